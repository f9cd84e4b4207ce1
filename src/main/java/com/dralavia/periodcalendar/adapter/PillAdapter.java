/*
 * Shows one day's medication list as cards whose content depends on the "type" value in each
 * HashMap entry: 2 is a title read from a string resource id under "title", 3 is a Pill row under
 * "pill", and 4 is a footer. Every entry uses the same base_cardview holder, and each bind clears
 * its parent layout and rebuilds the content. A pill row's button, and the popup menu opened from
 * its icon, use the pill's classify value, its pill type and the adapter's date to choose which
 * action label to show. They then pass the pill and a status number to OnTakeListener, while
 * delete and setting go to their own listeners. Listeners are read when a click happens, so they
 * can be set after the adapter is attached.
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
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillFormatter;
import com.dralavia.periodcalendar.pill.PillInjection;
import com.dralavia.periodcalendar.pill.PillPatch;
import com.dralavia.periodcalendar.pill.PillVRing;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class PillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * All three listeners are null until their setter is called. Each click handler checks for
     * null, so a click with no listener set does nothing beyond dismissing the popup.
     */
    private OnDeleteListener deleteListener;
    private OnTakeListener takeListener;
    private OnSettingListener settingListener;

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnTakeListener(OnTakeListener listener) {
        takeListener = listener;
    }


    public void setOnSettingListener(OnSettingListener listener) {
        settingListener = listener;
    }


    /**
     * The activity serves as the Context for inflating, reading strings and logging errors. It is
     * also passed to the Pill helper types.
     */
    private BaseActivity activity;
    /**
     * The list is kept by reference, so the caller must call the RecyclerView notify methods after
     * changing it.
     */
    private ArrayList<HashMap<String, Object>> items;
    /**
     * Passed unchanged to getReminderText and to the PillFormatter day checks, so every row is
     * judged against this same day.
     */
    private long date;

    public PillAdapter(BaseActivity activity, ArrayList<HashMap<String, Object>> items, long date) {
        this.activity = activity;
        this.items = items;
        this.date = date;
    }//PillAdapter

    @Override
    public int getItemCount() {
        return items.size();
    }//getItemCount

    @Override
    public int getItemViewType(int position) {
        // Unboxes the "type" value. An entry without "type" throws a NullPointerException here,
        // and a non-Integer value throws a ClassCastException.
        int type = (int) items.get(position).get("type");


        return type;
    }//getItemViewType

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vType) {
        // The layout is inflated without a parent, and vType is ignored, because every type fills
        // the same card later in onBindViewHolder.
        View view = LayoutInflater.from(activity).inflate(R.layout.base_cardview, null);
        PillHolder holder = new PillHolder(view);
        return holder;
    }//onCreateViewHolder

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PillHolder pillHolder = (PillHolder) holder;
        LinearLayout parent = pillHolder.getParentLayout();
        if (parent != null) {
            // Holders are recycled across types, so a card that showed a title may now hold a pill
            // row. Without clearing, the old child views would stay and new ones would stack under
            // them.
            parent.removeAllViews();
            int type = getItemViewType(position);

            // A type other than 2, 3 or 4 leaves the card empty.
            switch (type) {
                case 2:
                    View titleView = createTitleView((int) items.get(position).get("title"));
                    if (titleView != null) {
                        parent.addView(titleView);
                    }
                    break;
                case 3:
                    View itemView = createPillView((Pill) items.get(position).get("pill"));
                    if (itemView != null) {
                        parent.addView(itemView);
                    }
                    break;
                case 4:
                    View bottomView = createBottomView();
                    if (bottomView != null) {
                        parent.addView(bottomView);
                    }
                    break;
            }
        }
    }//onBindViewHolder


    /**
     * Looks up the string for the given resource id. Any failure is logged with code 1 and returns
     * null, which onBindViewHolder skips, so the card stays empty.
     */
    private View createTitleView(int titleId) {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_pill_title, null);
            TextView title = view.findViewById(R.id.title);

            title.setText(activity.getString(titleId));

            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "PillAdapter", 1, e, "");
            e.printStackTrace();
        }
        return null;
    }//createTitleView

    private View createPillView(Pill pill) {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_pill_content, null);
            ImageView icon = view.findViewById(R.id.item_icon);
            TextView title = view.findViewById(R.id.item_title);
            TextView detail = view.findViewById(R.id.item_detail);
            TextView btnTake = view.findViewById(R.id.btn_take);
            // 1 is the default status passed to onTake. Only the ring branch replaces it with the
            // ring state.
            btnTake.setTag(1);
            title.setText(pill.getName());

            // An empty reminder text hides the detail line entirely rather than showing a blank
            // line.
            if (pill.getReminderText(activity, date).equals("")) {
                detail.setVisibility(View.GONE);
            } else {
                detail.setVisibility(View.VISIBLE);
                detail.setText(pill.getReminderText(activity, date));
            }
            // With classify 1, the button depends on the pill type. Types 9 and 7 show it only on
            // a matching day, type 5 shows it for ring states -1 and 1, and any other type always
            // shows it.
            if (pill.getClassify() == 1) {
                switch (pill.getPillType()) {
                    default:
                        btnTake.setVisibility(View.VISIBLE);
                        if (pill.isTaken()) {
                            btnTake.setText(activity.getString(R.string.undo).toUpperCase());
                        } else {
                            btnTake.setText(activity.getString(R.string.take_pill).toUpperCase());
                        }
                        break;

                    case 9:
                        PillInjection pillInjection = new PillInjection(activity, pill);
                        if (PillFormatter.isInjectionDay(pillInjection, date)) {
                            btnTake.setVisibility(View.VISIBLE);
                            if (pill.isTaken()) {
                                btnTake.setText(activity.getString(R.string.undo).toUpperCase());
                            } else {
                                btnTake.setText(activity.getString(R.string.take_injeciton).toUpperCase());
                            }
                        } else {
                            btnTake.setVisibility(View.GONE);
                        }
                        break;

                    case 7:
                        PillPatch pillPath = new PillPatch(activity, pill);
                        if (PillFormatter.isPatchDay(pillPath, date)) {
                            btnTake.setVisibility(View.VISIBLE);
                            if (pill.isTaken()) {
                                btnTake.setText(activity.getString(R.string.undo).toUpperCase());
                            } else {
                                btnTake.setText(activity.getString(R.string.apply_patch).toUpperCase());
                            }
                        } else {
                            btnTake.setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        PillVRing pillVRing = new PillVRing(activity, pill);
                        int status = PillFormatter.getRingState(activity, pillVRing, date);
                        // The ring state is stored as the tag, so a click passes it to onTake. For
                        // example, state -1 gives onTake(pill, -1).
                        btnTake.setTag(status);
                        switch (status) {
                            case -1:
                                btnTake.setVisibility(View.VISIBLE);
                                if (pill.isTaken()) {
                                    btnTake.setText(activity.getString(R.string.undo).toUpperCase());
                                } else {
                                    btnTake.setText(activity.getString(R.string.v_rings_remove_tip).toUpperCase());
                                }
                                break;
                            case 1:
                                btnTake.setVisibility(View.VISIBLE);
                                if (pill.isTaken()) {
                                    btnTake.setText(activity.getString(R.string.undo).toUpperCase());
                                } else {
                                    btnTake.setText(activity.getString(R.string.insert_ring).toUpperCase());
                                }
                                break;
                            default:
                                // Any other ring state hides the button.
                                btnTake.setVisibility(View.GONE);
                        }
                        break;
                }
            } else {
                // Classify values other than 1 always show the button, with the take or undo label
                // chosen by isTaken().
                btnTake.setVisibility(View.VISIBLE);
                if (pill.isTaken()) {
                    btnTake.setText(activity.getString(R.string.undo).toUpperCase());
                } else {
                    btnTake.setText(activity.getString(R.string.take_pill).toUpperCase());
                }
            }

            // The tag is read at click time, so it reflects the last value set in this method.
            btnTake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (takeListener != null) {
                        takeListener.onTake(pill, (int) btnTake.getTag());
                    }
                }
            });


            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the dialog_position view inside this row, not to
                    // the icon that was tapped.
                    showPillMenu(view.findViewById(R.id.dialog_position), pill);
                }
            });
            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "PillAdapter", 2, e, "");
            e.printStackTrace();
        }
        return null;
    }//createPillView

    private View createBottomView() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_pill_bottom, null);
            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "PillAdapter", 3, e, "");
            e.printStackTrace();
        }
        return null;
    }//createBottomView


    /**
     * Builds a new popup every time it is opened, so its entries reflect the pill state at that
     * moment. Exceptions are logged with code 4 and no menu is shown.
     */
    private void showPillMenu(View anchor, final Pill pill) {
        try {

            View menuView = LayoutInflater.from(activity).inflate(R.layout.dialog_menu_pill, null);
            RelativeLayout takeLayout = menuView.findViewById(R.id.take_layout);
            final TextView takeText = menuView.findViewById(R.id.take);
            // Non-ring pills report status 1 from both the take and undo entries. Only the ring
            // branch overwrites this tag.
            takeText.setTag(1);
            final RelativeLayout undoLayout = menuView.findViewById(R.id.undo_layout);


            RelativeLayout deleteLayout = menuView.findViewById(R.id.delete_layout);

            RelativeLayout settingLayout = menuView.findViewById(R.id.setting_layout);


            final PopupWindow popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            // Color 0 gives a fully transparent background, so only the inflated menu layout is
            // visible.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setAnimationStyle(R.style.popup_animation);

            // Both entries start hidden so that at most one is made visible below. If no branch
            // matches, the menu offers only delete and, for classify 1, settings.
            takeLayout.setVisibility(View.GONE);
            undoLayout.setVisibility(View.GONE);
            if (pill.getClassify() == 1) {
                // Unlike the row button, in mode 1 the menu offers take or undo only while
                // getNotificationSwitch() is 1. Otherwise neither entry appears.
                if (pill.getNotificationSwitch() == 1) {
                    switch (pill.getPillType()) {
                        default:
                            if (pill.isTaken()) {
                                undoLayout.setVisibility(View.VISIBLE);
                            } else {
                                takeLayout.setVisibility(View.VISIBLE);
                                takeText.setText(activity.getString(R.string.take_pill));
                            }
                            break;
                        case 9:
                            PillInjection pillInjection = new PillInjection(activity, pill);
                            if (PillFormatter.isInjectionDay(pillInjection, date)) {
                                if (pill.isTaken()) {
                                    undoLayout.setVisibility(View.VISIBLE);
                                } else {
                                    takeLayout.setVisibility(View.VISIBLE);
                                    takeText.setText(activity.getString(R.string.take_injeciton));
                                }
                            }
                            break;
                        case 7:
                            PillPatch pillPath = new PillPatch(activity, pill);
                            if (PillFormatter.isPatchDay(pillPath, date)) {
                                if (pill.isTaken()) {
                                    undoLayout.setVisibility(View.VISIBLE);
                                } else {
                                    takeLayout.setVisibility(View.VISIBLE);
                                    takeText.setText(activity.getString(R.string.apply_patch));
                                }
                            }
                            break;
                        case 5:
                            PillVRing pillVRing = new PillVRing(activity, pill);
                            int status = PillFormatter.getRingState(activity, pillVRing, date);
                            // The undo entry also reads this tag, so undoing a ring action passes
                            // the same ring state as taking it.
                            takeText.setTag(status);
                            // Ring states other than -1 and 1 show neither entry.
                            switch (status) {
                                case -1:
                                    if (pill.isTaken()) {
                                        undoLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        takeLayout.setVisibility(View.VISIBLE);
                                        takeText.setText(activity.getString(R.string.v_rings_remove_tip));

                                    }
                                    break;
                                case 1:
                                    if (pill.isTaken()) {
                                        undoLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        takeLayout.setVisibility(View.VISIBLE);
                                        takeText.setText(activity.getString(R.string.insert_ring));

                                    }
                                    break;
                            }
                            break;
                    }
                }
            } else {
                if (pill.isTaken()) {
                    undoLayout.setVisibility(View.VISIBLE);
                } else {
                    takeLayout.setVisibility(View.VISIBLE);
                    takeText.setText(activity.getString(R.string.take_pill));
                }
            }
            // The settings entry appears only for classify 1 pills.
            if (pill.getClassify() == 1) {
                settingLayout.setVisibility(View.VISIBLE);
            } else {
                settingLayout.setVisibility(View.GONE);
            }

            takeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (takeListener != null) {
                        takeListener.onTake(pill, (int) takeText.getTag());
                    }
                    // Each entry closes the popup whether or not a listener is set.
                    popupWindow.dismiss();
                }
            });
            undoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (takeListener != null) {
                        takeListener.onTake(pill, (int) takeText.getTag());
                    }
                    popupWindow.dismiss();
                }
            });
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(pill);
                    }
                    popupWindow.dismiss();
                }
            });
            settingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settingListener != null) {
                        settingListener.onSetting(pill);
                    }
                    popupWindow.dismiss();
                }
            });

            // Shown directly below the anchor with no offset.
            popupWindow.showAsDropDown(anchor, 0, 0);

        } catch (Exception e1) {
            e1.printStackTrace();
            AnalyticsTracker.getInstance().logError(activity, "PillAdapter", 4, e1, "");
        }
    }//showPillMenu

    /**
     * Looks up the card's parent LinearLayout once, at creation. If the layout has no view with
     * that id, the field is null and onBindViewHolder leaves the card untouched.
     */
    public static class PillHolder extends RecyclerView.ViewHolder {

        private final LinearLayout parentLayout;

        public PillHolder(View itemView) {
            super(itemView);
            parentLayout = itemView.findViewById(R.id.parent);
        }


        public LinearLayout getParentLayout() {
            return parentLayout;
        }
    }//PillHolder

    /**
     * Take and undo send the same call. The status is 1, or the ring state for type 5 pills, so
     * the receiver can tell take from undo only by pill.isTaken().
     */
    public interface OnTakeListener {
        void onTake(Pill pill, int status);
    }

    public interface OnDeleteListener {
        void onDelete(Pill pill);
    }


    public interface OnSettingListener {
        void onSetting(Pill pill);
    }
}//PillAdapter
