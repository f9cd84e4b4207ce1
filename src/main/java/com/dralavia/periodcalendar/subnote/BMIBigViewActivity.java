/*
 * Shows a BMI value full-screen: it builds a BMIBigView in code, adds it to the layout's container
 * so it fills it, then passes it the float from the "bmiValue" extra and sets the toolbar title.
 * onCreate must run bindViews before showBmiValue, because the view only exists once bindViews has
 * made it.
 */
package com.dralavia.periodcalendar.subnote;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.BMIBigView;

public class BMIBigViewActivity extends BaseSettingActivity {
    private LinearLayout bmiLayout;
    private BMIBigView bmiView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        showBmiValue();
        setupTitle();
    }

    public void bindViews() {
        bmiLayout = (LinearLayout) findViewById(R.id.bmi_big_view_layout);
        bmiView = new BMIBigView(this);
        bmiView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bmiLayout.addView(bmiView);
    }

    public void setupTitle() {
        setToolbarTitle(getString(R.string.bmi));
    }

    public void showBmiValue() {
        // A missing extra reads as 0, so the view is given 0; postInvalidate then asks for a
        // redraw with the new result.
        float bmiV = getIntent().getFloatExtra("bmiValue", 0);
        bmiView.setResult(bmiV);
        bmiView.postInvalidate();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bmi_big_view;
    }

    @Override
    public void setPageName() {
        pageName = "BMI大图页面";
    }
}
