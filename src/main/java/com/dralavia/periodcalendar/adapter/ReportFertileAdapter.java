/*
 * Feeds a report RecyclerView with a cycle chart card and a fertile-window list card, chosen per
 * position by the Integer codes in types (0 chart, 1 list). Both cards read the shared
 * CycleSettings: its begin, end and check times and three indexes drive the chart, and its visible
 * flag picks the list the fertile card shows. The popup menu changes visible and then calls
 * notifyDataSetChanged so the cards are bound again, while the More button only raises mode and
 * tells the optional MoreClickListener. Card builders log failures with codes 1 to 3 and return
 * null or nothing, leaving that row empty.
 */
package com.dralavia.periodcalendar.adapter;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;
import com.dralavia.periodcalendar.model_compat.CycleSettings;
import com.dralavia.periodcalendar.model_compat.FertileWindow;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.view.ClassicNewReportPeriodView;

import java.util.ArrayList;
import java.util.Calendar;

public class ReportFertileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Optional; while null, More clicks still raise the mode but notify no one.
     */
    private MoreClickListener listener;
    private BaseActivity activity;
    /**
     * Shared state read at each bind and changed by the menu and the More button; visible true
     * means the history list, false the prediction list.
     */
    private CycleSettings reportData;
    private ArrayList<Integer> types;

    public static class ReportCardHolder extends RecyclerView.ViewHolder {
        private final LinearLayout parent;

        public ReportCardHolder(View itemView) {
            super(itemView);
            this.parent = (LinearLayout) itemView.findViewById(R.id.parent);
        }

        public LinearLayout getParent() {
            return this.parent;
        }
    }

    /**
     * Called after More has raised the report mode; the adapter does not rebind itself in that
     * case.
     */
    public interface MoreClickListener {
        void onMoreClick();
    }

    public ReportFertileAdapter(BaseActivity activity, ArrayList<Integer> types, CycleSettings reportData) {
        this.activity = activity;
        this.types = types;
        this.reportData = reportData;
    }

    /**
     * The field is read when More is clicked, not when the card is built, so it may be set after
     * binding.
     */
    public void setListener(MoreClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.types.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ((Integer) this.types.get(position)).intValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ReportCardHolder(LayoutInflater.from(this.activity).inflate(R.layout.base_cardview, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LinearLayout parent = ((ReportCardHolder) holder).getParent();
        if (parent != null) {
            // Clears the last card of a recycled holder; a card that is skipped leaves an empty
            // frame.
            parent.removeAllViews();
            View view = null;
            switch (getItemViewType(position)) {
                case 0:
                    // The chart is hidden in pregnancy mode and whenever any of the three times is
                    // 0.
                    if (!AppSettings.isPregnancyMode(this.activity) && this.reportData.getBeginTime() != 0 && this.reportData.getEndTime() != 0 && this.reportData.getCheckTime() != 0) {
                        view = createPeriodCard();
                        if (view != null) {
                            parent.addView(view);
                            return;
                        }
                        return;
                    }
                    return;
                case 1:
                    view = createFertileCard();
                    if (view != null) {
                        parent.addView(view);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds the chart card by passing the three times and three indexes to a
     * ClassicNewReportPeriodView placed in log_period_view.
     */
    private View createPeriodCard() {
        try {
            View mView = LayoutInflater.from(this.activity).inflate(R.layout.report_card_period_view, null);
            LinearLayout log_period_view = (LinearLayout) mView.findViewById(R.id.log_period_view);
            log_period_view.removeAllViews();
            log_period_view.addView(new ClassicNewReportPeriodView(this.activity, this.reportData.getBeginTime(), this.reportData.getEndTime(), this.reportData.getCheckTime(), this.reportData.getFirstIndex(), this.reportData.getSecondIndex(), this.reportData.getThirdIndex()));
            return mView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this.activity, "ReportFertileAdapter", 1, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the list card. Title, list source and More button all follow reportData: visible
     * gives the history list from getItems with More when isEnabled, otherwise the prediction list
     * from getExtraItems without More. Each FertileWindow becomes a row with its start, ovulation
     * and end dates formatted for the activity locale.
     */
    private View createFertileCard() {
        try {
            final View mView = LayoutInflater.from(this.activity).inflate(R.layout.report_card_fertile_list, null);
            TextView list_title = (TextView) mView.findViewById(R.id.list_title);
            ImageView list_icon = (ImageView) mView.findViewById(R.id.list_icon);
            LinearLayout log_list = (LinearLayout) mView.findViewById(R.id.log_list);
            LinearLayout btn_layout = (LinearLayout) mView.findViewById(R.id.btn_layout);
            TextView btn_more = (TextView) mView.findViewById(R.id.btn_more);
            // Hidden here so that More appears only in the enabled history case; the card is
            // inflated anew on each bind, so this runs every build.
            btn_layout.setVisibility(View.GONE);
            btn_more.setText(this.activity.getString(R.string.more).toUpperCase());

            // The menu icon appears only when a period record exists, and it anchors the popup at
            // dialog_position.
            if (AppSettings.hasPeriodRecord(this.activity)) {
                list_icon.setVisibility(View.VISIBLE);
                list_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReportFertileAdapter.this.showMenu(mView.findViewById(R.id.dialog_position));
                    }
                });
            } else {
                list_icon.setVisibility(View.GONE);
            }
            log_list.removeAllViews();
            ArrayList<FertileWindow> items = new ArrayList<>();
            if (this.reportData.isVisible()) {
                list_title.setText(this.activity.getString(R.string.history));
                items.addAll(this.reportData.getItems());
                if (this.reportData.isEnabled()) {
                    btn_layout.setVisibility(View.VISIBLE);
                    btn_more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTracker.getInstance().sendEventByRegion(ReportFertileAdapter.this.activity, "报告受孕期页面", "点击更多", "", null);
                            // Each click raises mode by one on the shared object, e.g. 0 becomes
                            // 1; this card is not redrawn here.
                            ReportFertileAdapter.this.reportData.setMode(ReportFertileAdapter.this.reportData.getMode() + 1);
                            if (ReportFertileAdapter.this.listener != null) {
                                ReportFertileAdapter.this.listener.onMoreClick();
                            }
                        }
                    });
                }
            } else {
                list_title.setText(this.activity.getString(R.string.prediction));
                items.addAll(this.reportData.getExtraItems());
            }
            for (int i = 0; i < items.size(); i++) {
                View fertile_item = LayoutInflater.from(this.activity).inflate(R.layout.fertile_list_item, null);
                TextView fertile_start_year = (TextView) fertile_item.findViewById(R.id.fertile_start);
                TextView fertile_ov_day = (TextView) fertile_item.findViewById(R.id.ovulation_day);
                TextView fertile_end_year = (TextView) fertile_item.findViewById(R.id.fertile_end);
                TextView year = (TextView) fertile_item.findViewById(R.id.year);
                FertileWindow windowBean = (FertileWindow) items.get(i);
                fertile_start_year.setText(DateUtils.formatDate(this.activity, windowBean.getFertileStart(), this.activity.locale));
                fertile_ov_day.setText(DateUtils.formatDate(this.activity, windowBean.getOvulationDay(), this.activity.locale));
                fertile_end_year.setText(DateUtils.formatDate(this.activity, windowBean.getFertileEnd(), this.activity.locale));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(windowBean.getFertileStart());
                // Field 1 of Calendar is YEAR, read in the default time zone.
                int iYear = calendar.get(1);
                // The year label is shown on the last entry of each year
                year.setVisibility(View.GONE);
                // For starts in 2021, 2021 and 2022, row 0 is followed by the same year and stays
                // unlabeled, row 1 is followed by 2022 and shows 2021, and row 2 is last and shows
                // 2022; if years alternate, a label appears at each change.
                if (i == items.size() - 1) {
                    year.setVisibility(View.VISIBLE);
                    year.setText(String.valueOf(iYear));
                } else {
                    calendar.setTimeInMillis(((FertileWindow) items.get(i + 1)).getFertileStart());
                    if (calendar.get(1) != iYear) {
                        year.setVisibility(View.VISIBLE);
                        year.setText(String.valueOf(iYear));
                    }
                }
                log_list.addView(fertile_item);
            }
            return mView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this.activity, "ReportFertileAdapter", 2, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops a popup under v that offers only the switch to the other list: prediction while
     * history is shown, history while prediction is shown, and the add entry is always hidden.
     * Choosing an entry flips visible, rebinds all cards so the fertile card rebuilds from the
     * other list, then closes the popup.
     */
    private void showMenu(View v) {
        try {
            View popupView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_menu_period, null);
            RelativeLayout pre_layout = (RelativeLayout) popupView.findViewById(R.id.pre_layout);
            RelativeLayout his_layout = (RelativeLayout) popupView.findViewById(R.id.his_layout);
            RelativeLayout add_layout = (RelativeLayout) popupView.findViewById(R.id.add_layout);
            // -2 is WRAP_CONTENT for both sizes; the popup takes focus and gets a fully
            // transparent background drawable.
            final PopupWindow popupWindow = new PopupWindow(popupView, -2, -2);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setAnimationStyle(R.style.popup_animation);
            if (this.reportData.isVisible()) {
                his_layout.setVisibility(View.GONE);
            } else {
                pre_layout.setVisibility(View.GONE);
            }
            add_layout.setVisibility(View.GONE);
            pre_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(ReportFertileAdapter.this.activity, "报告受孕期页面", "menu点击预测", "", null);
                    ReportFertileAdapter.this.reportData.setVisible(false);
                    ReportFertileAdapter.this.notifyDataSetChanged();
                    popupWindow.dismiss();
                }
            });
            his_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(ReportFertileAdapter.this.activity, "报告受孕期页面", "menu点击历史", "", null);
                    ReportFertileAdapter.this.reportData.setVisible(true);
                    ReportFertileAdapter.this.notifyDataSetChanged();
                    popupWindow.dismiss();
                }
            });
            // Zero offsets place the popup directly below the anchor.
            popupWindow.showAsDropDown(v, 0, 0);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this.activity, "ReportFertileAdapter", 3, e, "");
            e.printStackTrace();
        }
    }
}
