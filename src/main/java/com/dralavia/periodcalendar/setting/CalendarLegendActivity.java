/*
 * Shows a legend of calendar icons plus help rows that each open a separate help screen. onCreate
 * runs bindViews, then the empty loadData, then initData, which fills labels, attaches click
 * listeners and sets the toolbar title. When AppSettings.shouldShowExtraLegend(locale) is true,
 * initData also reworks some rows: it hides the edit-help row, adds info icons that open tip
 * dialogs, and reveals the start/end and change/delete rows. Each tip dialog logs an analytics
 * event before showing, and any exception is passed to AnalyticsTracker.logError with its own code
 * from 1 to 4. The toolbar home button and the back key both end the screen through closeActivity.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

public class CalendarLegendActivity extends BaseSettingActivity {

    @Override
    public void setPageName() {
        pageName = "日历图标说明页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.calendar_legend;
    }

    /**
     * Filled by bindViews and dereferenced in initData, so bindViews has to run before initData or
     * every listener setup throws a NullPointerException.
     */
    private TextView withoutCondomView, withCondomView, cannotSeeView, howToHideView, howToAdjustView, howToEditView, howToSwitchView, howToUseGdView, howToRestoreView, ovulationLegendView, fertileLegendView, startAndEndView, changeOrDeleteView;
    private ImageView howToEditLine, startAndEndLine, changeOrDeleteLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initData reads the view fields that bindViews assigns, and loadData does
        // nothing here.
        bindViews();
        loadData();
        initData();

    }

    public void bindViews() {
        withoutCondomView = (TextView) findViewById(R.id.without_condom);
        withCondomView = (TextView) findViewById(R.id.with_condom);
        cannotSeeView = (TextView) findViewById(R.id.can_not_see);
        howToHideView = (TextView) findViewById(R.id.how_to_hide);
        howToAdjustView = (TextView) findViewById(R.id.how_to_adjust);
        howToEditView = (TextView) findViewById(R.id.how_to_edit);
        howToSwitchView = (TextView) findViewById(R.id.how_to_switch);
        howToUseGdView = (TextView) findViewById(R.id.how_to_use_gd);
        howToRestoreView = (TextView) findViewById(R.id.how_to_restore);
        howToEditLine = (ImageView) findViewById(R.id.how_to_edit_line);
        ovulationLegendView = (TextView) findViewById(R.id.legend_ovulation);
        fertileLegendView = (TextView) findViewById(R.id.legend_fertile);
        startAndEndView = (TextView) findViewById(R.id.start_and_end);
        startAndEndLine = (ImageView) findViewById(R.id.start_and_end_line);
        changeOrDeleteView = (TextView) findViewById(R.id.change_or_delete);
        changeOrDeleteLine = (ImageView) findViewById(R.id.change_or_delete_line);
    }

    public void initData() {
        // The label joins the shared legend word, a space and the lowercased condom phrase;
        // toLowerCase() with no argument uses the device default locale.
        withoutCondomView.setText(getString(R.string.legend_intimate) + " " + getString(R.string.notelist_no_condom).toLowerCase());
        withCondomView.setText(getString(R.string.legend_intimate) + " " + getString(R.string.notelist_with_condom).toLowerCase());

        // Only this branch changes the optional rows; when the check is false, the start/end and
        // change/delete rows keep whatever visibility the layout gives them.
        if (AppSettings.shouldShowExtraLegend(locale)) {
            howToEditView.setVisibility(View.GONE);
            howToEditLine.setVisibility(View.GONE);
            // setCompoundDrawablePadding takes pixels, so the gap between text and icon is 10 px
            // whatever the screen density.
            ovulationLegendView.setCompoundDrawablePadding(10);
            fertileLegendView.setCompoundDrawablePadding(10);
            // The arguments are left, top, right, bottom drawable resource ids, and 0 means no
            // drawable, so the info icon appears only at the right end of the text.
            ovulationLegendView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_info, 0);
            fertileLegendView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_info, 0);
            // Only the two legend rows that get the info icon become clickable, and each opens its
            // own tip dialog.
            ovulationLegendView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOvulationTip();
                }
            });
            fertileLegendView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showFertileTip();
                }
            });

            // The separator lines are shown together with their rows so the list keeps its
            // dividers.
            startAndEndView.setVisibility(View.VISIBLE);
            startAndEndLine.setVisibility(View.VISIBLE);
            changeOrDeleteView.setVisibility(View.VISIBLE);
            changeOrDeleteLine.setVisibility(View.VISIBLE);
            startAndEndView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showStartAndEndTip();
                }
            });
            changeOrDeleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showChangeOrDeleteTip();
                }
            });
        }

        // Every help row follows one pattern: send a region-scoped analytics event named by the
        // page and an action, then start the matching help activity with an explicit intent.
        cannotSeeView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarLegendActivity.this, pageName, "为什么看不到受孕期", "", null);
                Intent intent = new Intent(CalendarLegendActivity.this, HowToSeeActivity.class);
                startActivity(intent);
            }

        });
        howToHideView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarLegendActivity.this, pageName, "如何隐藏排卵日", "", null);
                Intent intent = new Intent(CalendarLegendActivity.this, HowToHideActivity.class);
                startActivity(intent);
            }

        });
        howToAdjustView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarLegendActivity.this, pageName, "如何调整排卵日", "", null);
                Intent intent = new Intent(CalendarLegendActivity.this, HowToAdjustActivity.class);
                startActivity(intent);
            }

        });
        // This listener is attached in both cases; when the extra-legend branch has set the row to
        // GONE it cannot be tapped.
        howToEditView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarLegendActivity.this, pageName, "如何修改经期", "", null);
                Intent intent = new Intent(CalendarLegendActivity.this, HowToEditActivity.class);
                startActivity(intent);
            }

        });

        howToSwitchView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarLegendActivity.this, pageName, "如何更换手机", "", null);
                Intent intent = new Intent(CalendarLegendActivity.this, HowSwitchActivity.class);
                startActivity(intent);
            }

        });
        howToUseGdView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarLegendActivity.this, pageName, "如何使用gd", "", null);
                Intent intent = new Intent(CalendarLegendActivity.this, HowToUseGDActivity.class);
                startActivity(intent);
            }

        });
        howToRestoreView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarLegendActivity.this, pageName, "如何恢复数据", "", null);
                Intent intent = new Intent(CalendarLegendActivity.this, HowRestoreActivity.class);
                // Only the restore screen receives an extra, an int stored under the key "type"
                // with the value 2.
                intent.putExtra("type", 2);
                startActivity(intent);
            }

        });

        // The title is set after all listeners are in place and reuses the legend title string.
        setToolbarTitle(getString(R.string.legend_title));
    }

    /**
     * Logs the tip event, then shows the ovulation explanation; the string resource holds HTML
     * markup, so it goes through Html.fromHtml before display.
     */
    private void showOvulationTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "i系统", "新用户排卵期提示", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                    CalendarLegendActivity.this);
            builder.setMessage(Html
                    .fromHtml(getString(R.string.legend_ovulation_tip)));
            // A null listener gives a button that only closes the dialog.
            builder.setPositiveButton(getString(R.string.ok), null);
            // The dialog returned by create() is not kept; builder.show() is the call that puts a
            // dialog on screen.
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "CalendarLegendActivity", 1, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the ovulation tip, with the fertile-window text and error code 2.
     */
    private void showFertileTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "i系统", "新用户受孕期提示", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                    CalendarLegendActivity.this);
            builder.setMessage(Html
                    .fromHtml(getString(R.string.legend_fertile_tip)));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "CalendarLegendActivity", 2, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two legend tips, this message is plain text with no HTML parsing; failures are
     * logged with code 3.
     */
    private void showStartAndEndTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "i系统", "如何开始或结束经期", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                    CalendarLegendActivity.this);
            builder.setMessage(getString(R.string.calendar_tip_1));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "CalendarLegendActivity", 3, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the start/end tip, with the second calendar tip string and error code 4.
     */
    private void showChangeOrDeleteTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "i系统", "如何编辑和删除经期", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                    CalendarLegendActivity.this);
            builder.setMessage(getString(R.string.calendar_tip_2));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "CalendarLegendActivity", 4, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Shared exit path for the home button and the back key.
     */
    private void closeActivity() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up/home button.
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling does not run after
        // finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty, yet still called from onCreate between bindViews and initData.
     */
    public void loadData() {
    }

}
