/*
 * Result fragment made by newInstance with an empty argument bundle; handleActivityResult does
 * nothing for any code.
 */
package com.dralavia.periodcalendar.fragment.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 无任何效果
 */
public class SilentResultFragment extends BaseResultFragment {
    public static SilentResultFragment newInstance() {
        SilentResultFragment fragment = new SilentResultFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No listener call and no view change happen here, whatever the request or result.
     */
    @Override
    public void handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }
}
