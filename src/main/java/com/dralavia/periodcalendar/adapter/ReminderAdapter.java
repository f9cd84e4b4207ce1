/*
 * Fills a RecyclerView of reminder settings for ReminderActivity, one card per entry in the types
 * list, whose Integer values are also the view types. Each bind clears the card frame and, by
 * type, builds an active card from the symptom and day records, a pill card from the mood records,
 * or a cycle card from the note records of the DayRecordBundle. Every card is a titled list of
 * rows made by createItemView, which draws a SettingItem with an optional switch or action button
 * and sends row clicks back to the activity. The adapter keeps the list and bundle by reference,
 * so each bind shows their state at that moment.
 */
package com.dralavia.periodcalendar.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.DayRecordBundle;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.ReminderActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.ArrayList;

public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Card kinds in display order; values 1, 2 and 3 produce cards, and any other value binds an
     * empty frame.
     */
    private ArrayList<Integer> types;
    /**
     * Record lists that feed the cards, and the source of the Pill objects opened from a row
     * click.
     */
    private DayRecordBundle reminderData;
    private ReminderActivity activity;

    /**
     * Holder for the generic card frame; only the inner LinearLayout with id parent is kept, and
     * each bind replaces its children.
     */
    public static class ReminderCardHolder extends RecyclerView.ViewHolder {
        private final LinearLayout parent;

        public ReminderCardHolder(View itemView) {
            super(itemView);
            this.parent = (LinearLayout) itemView.findViewById(R.id.parent);
        }

        public LinearLayout getParent() {
            return this.parent;
        }
    }

    public ReminderAdapter(ReminderActivity activity, ArrayList<Integer> types, DayRecordBundle reminderData) {
        this.activity = activity;
        this.types = types;
        this.reminderData = reminderData;
    }

    @Override
    public int getItemCount() {
        return this.types.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored Integer is the view type itself, so the codes used in onBindViewHolder must
        // match the values put into types.
        return ((Integer) this.types.get(position)).intValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every view type gets the same frame and the content is chosen only at bind time, so a
        // recycled holder can be reused for any type.
        return new ReminderCardHolder(LayoutInflater.from(this.activity).inflate(R.layout.base_cardview, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LinearLayout parent = ((ReminderCardHolder) holder).getParent();
        if (parent != null) {
            // A recycled holder still carries the card of its last position, so children are
            // cleared first; when a type's condition fails the row stays an empty frame.
            parent.removeAllViews();
            View view = null;
            switch (getItemViewType(position)) {
                case 1:
                    // The active card is built only if there is at least one symptom or day
                    // record; with both lists empty nothing is drawn.
                    if (this.reminderData.getDayRecords().size() > 0 || this.reminderData.getSymptomRecords().size() > 0) {
                        view = createActiveCard(position);
                        if (view != null) {
                            parent.addView(view);
                            return;
                        }
                        return;
                    }
                    return;
                case 2:
                    // Unlike the other two types, the pill card has no size check and is drawn
                    // even with an empty list, showing only its title.
                    view = createPillCard();
                    if (view != null) {
                        parent.addView(view);
                        return;
                    }
                    return;
                case 3:
                    if (this.reminderData.getNoteRecords().size() > 0) {
                        view = createCycleCard();
                        if (view != null) {
                            parent.addView(view);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds the card titled active, with symptom-record rows first and then day-record rows, each
     * in list order. Any exception is logged with code 1 and null is returned, which leaves the
     * row empty in onBindViewHolder.
     */
    private View createActiveCard(int position) {
        try {
            View mView;
            // Both layouts must contain list_title and list_layout, since the same lookups follow
            // either choice.
            if (AppSettings.isRtl(this.activity.locale)) {
                mView = LayoutInflater.from(this.activity).inflate(R.layout.ldrtl_reminder_card, null);
            } else {
                mView = LayoutInflater.from(this.activity).inflate(R.layout.reminder_card, null);
            }
            ((TextView) mView.findViewById(R.id.list_title)).setText(this.activity.getString(R.string.active));
            LinearLayout list = (LinearLayout) mView.findViewById(R.id.list_layout);
            list.removeAllViews();
            for (int i = 0; i < this.reminderData.getSymptomRecords().size(); i++) {
                list.addView(createItemView((SettingItem) this.reminderData.getSymptomRecords().get(i)));
            }
            for (int i2 = 0; i2 < this.reminderData.getDayRecords().size(); i2++) {
                list.addView(createItemView((SettingItem) this.reminderData.getDayRecords().get(i2)));
            }
            return mView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this.activity, "ReminderAdapter", 1, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same shape as createActiveCard but titled for birth-control pills and filled from
     * getMoodRecords; failures are logged with code 2.
     */
    private View createPillCard() {
        try {
            View mView;
            if (AppSettings.isRtl(this.activity.locale)) {
                mView = LayoutInflater.from(this.activity).inflate(R.layout.ldrtl_reminder_card, null);
            } else {
                mView = LayoutInflater.from(this.activity).inflate(R.layout.reminder_card, null);
            }
            ((TextView) mView.findViewById(R.id.list_title)).setText(this.activity.getString(R.string.pill_birth_control_reminder_title));
            LinearLayout list = (LinearLayout) mView.findViewById(R.id.list_layout);
            list.removeAllViews();
            for (int i = 0; i < this.reminderData.getMoodRecords().size(); i++) {
                list.addView(createItemView((SettingItem) this.reminderData.getMoodRecords().get(i)));
            }
            return mView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this.activity, "ReminderAdapter", 2, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cycle reminder card filled from the note records; failures are logged with code 3.
     */
    private View createCycleCard() {
        try {
            View mView;
            if (AppSettings.isRtl(this.activity.locale)) {
                mView = LayoutInflater.from(this.activity).inflate(R.layout.ldrtl_reminder_card, null);
            } else {
                mView = LayoutInflater.from(this.activity).inflate(R.layout.reminder_card, null);
            }
            ((TextView) mView.findViewById(R.id.list_title)).setText(this.activity.getString(R.string.cycle_reminder_title));
            LinearLayout list = (LinearLayout) mView.findViewById(R.id.list_layout);
            list.removeAllViews();
            for (int i = 0; i < this.reminderData.getNoteRecords().size(); i++) {
                list.addView(createItemView((SettingItem) this.reminderData.getNoteRecords().get(i)));
            }
            return mView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this.activity, "ReminderAdapter", 3, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inflates one reminder row, mirrored for right-to-left locales, and binds the item's title,
     * subtitle and icon, then the control chosen by getType: 1 shows a switch, 4 shows an action
     * button, and other types show neither unless the layout does. Exceptions here are not caught
     * locally; they reach the catch of the card builder that called this.
     */
    private View createItemView(final SettingItem item) {
        View mView;
        if (AppSettings.isRtl(this.activity.locale)) {
            mView = LayoutInflater.from(this.activity).inflate(R.layout.ldrtl_reminder_list_item, null);
        } else {
            mView = LayoutInflater.from(this.activity).inflate(R.layout.reminder_list_item, null);
        }
        TextView item_name = (TextView) mView.findViewById(R.id.item);
        ImageView iconIV = (ImageView) mView.findViewById(R.id.icon);
        TextView item_value = (TextView) mView.findViewById(R.id.item_detail_key);
        final SwitchCompat checkBox = (SwitchCompat) mView.findViewById(R.id.item_checkbox);


        ImageButton button = (ImageButton) mView.findViewById(R.id.item_button);
        item_name.setText(item.getTitle());
        String detail = item.getSubtitle();
        // An empty subtitle hides the detail line rather than leaving a blank gap.
        if (detail.equals("")) {
            item_value.setVisibility(View.GONE);
        } else {
            item_value.setText(detail);
        }
        // Icon 0 means no image, and the ImageView then keeps the visibility set in the layout.
        if (item.getIcon() != 0) {
            iconIV.setVisibility(View.VISIBLE);
            iconIV.setImageResource(item.getIcon());
        }
        switch (item.getType()) {
            case 1:
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setClickable(item.isClickable());
                // A click handler, not a checked-change listener, is used, so the setChecked calls
                // inside it and below do not run the item logic again.
                if (item.getOnSwitchChangeListener() != null) {
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The item is flipped before the listener runs, so a listener that
                            // sets the item back (a display option is off) keeps the old state,
                            // and the switch then shows the item's state.
                            item.setChecked(!item.isChecked());
                            item.getOnSwitchChangeListener().onSwitchChanged(item.isChecked(), item);
                            checkBox.setChecked(item.isChecked());
                        }
                    });
                }
                // Sets the starting state from the item after the handler is attached; setChecked
                // does not fire onClick.
                checkBox.setChecked(item.isChecked());
                break;
            case 4:
                button.setVisibility(View.VISIBLE);
                button.setClickable(item.isClickable());
                button.setImageResource(item.getActionIcon());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is read at click time, so one set on the item after the row
                        // was built is still used.
                        if (item.getOnItemClickListener() != null) {
                            item.getOnItemClickListener().onItemClick();
                        }
                    }
                });
                break;
        }
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows are told apart by their name resource id. Each alert needs future periods
                // shown first, which is otherwise reported with tip 0.
                int id = item.getTitleRes();
                // Period and input-reminder rows need only prediction; each alert passes its own
                // code (1, 2, 4 or 64) to showReminderNotification.
                if (id == R.string.period_alert) {
                    if (AppSettings.isPredictionEnabled(ReminderAdapter.this.activity)) {
                        ReminderAdapter.this.activity.showReminderNotification(1);
                    } else {
                        ReminderAdapter.this.activity.showEnableTip(0);
                    }
                } else if (id == R.string.fertility_alert) {
                    // Fertility and ovulation alerts also need ovulation display. Prediction is
                    // checked first, so with both off the user gets tip 0, and tip 1 appears only
                    // with prediction on and ovulation hidden.
                    if (!AppSettings.isPredictionEnabled(ReminderAdapter.this.activity)) {
                        ReminderAdapter.this.activity.showEnableTip(0);
                    } else if (AppSettings.isOvulationShown(ReminderAdapter.this.activity)) {
                        ReminderAdapter.this.activity.showReminderNotification(2);
                    } else {
                        ReminderAdapter.this.activity.showEnableTip(1);
                    }
                } else if (id == R.string.ovulation_alert) {
                    if (!AppSettings.isPredictionEnabled(ReminderAdapter.this.activity)) {
                        ReminderAdapter.this.activity.showEnableTip(0);
                    } else if (AppSettings.isOvulationShown(ReminderAdapter.this.activity)) {
                        ReminderAdapter.this.activity.showReminderNotification(4);
                    } else {
                        ReminderAdapter.this.activity.showEnableTip(1);
                    }
                } else if (id == R.string.period_input_reminder_title) {
                    if (AppSettings.isPredictionEnabled(ReminderAdapter.this.activity)) {
                        ReminderAdapter.this.activity.showReminderNotification(64);
                    } else {
                        ReminderAdapter.this.activity.showEnableTip(0);
                    }
                } else if (id == R.string.add_pill_title) {
                    // The add-pill row opens its dialog without checking any setting.
                    ReminderAdapter.this.activity.showAddPillDialog();
                } else if (id >= 0 && id < ReminderAdapter.this.reminderData.getPills().size()) {
                    // Any other id is taken as an index into the pill list
                    ReminderAdapter.this.activity.openPillSettings((Pill) ReminderAdapter.this.reminderData.getPills().get(id), 0, false);
                }
            }
        });
        return mView;
    }
}
