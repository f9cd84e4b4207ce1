/*
 * Screen that only sets its page name to "Report" and inherits everything else.
 */
package com.dralavia.periodcalendar.activity;

import com.dralavia.periodcalendar.BaseActivity;

public class ReportActivity extends BaseActivity {
    @Override
    public void setPageName() {
        pageName = "Report";
    }
}
