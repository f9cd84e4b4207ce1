/*
 * Result fragment whose handleActivityResult ignores every request and result; newInstance
 * attaches only an empty bundle.
 */
package com.dralavia.periodcalendar.fragment.result;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NoopResultFragment extends BaseResultFragment {
    public static NoopResultFragment newInstance() {
        NoopResultFragment fragment = new NoopResultFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Neither listener nor any view is touched for any code.
     */
    @Override
    public void handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }
}
