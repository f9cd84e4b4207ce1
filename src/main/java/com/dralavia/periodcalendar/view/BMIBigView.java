package com.dralavia.periodcalendar.view;

import android.content.Context;

/**
 * The BMI gauge drawn large, for the full-screen BMI page.
 */
public class BMIBigView extends BMIView {

    public BMIBigView(Context context) {
        super(context);
        scale = 2f;
    }

    public void setResult(float value) {
        setBMIValue(value);
    }
}
