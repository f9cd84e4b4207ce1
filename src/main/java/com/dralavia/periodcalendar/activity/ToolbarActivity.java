/*
 * Abstract base for EntryActivity whose onCreate only forwards to BaseActivity, adding no
 * behaviour of its own.
 */
package com.dralavia.periodcalendar.activity;

import android.os.Bundle;

import com.dralavia.periodcalendar.BaseActivity;

public abstract class ToolbarActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
