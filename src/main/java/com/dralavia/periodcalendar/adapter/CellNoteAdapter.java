/*
 * Renders the editable entries for one calendar day as RecyclerView rows, each built from that
 * day's Cell and its note. The itemTypes list gives each position's view type. onBindViewHolder
 * clears the recycled card and hands off to one build method per type, which inflates a row, fills
 * it from cell.getNote() and wires its clicks. A click either opens a sub-note activity with
 * startActivityForResult and records the row in selectedPosition, or changes the note in place and
 * reports through CellActionListener. The builders share the fields cell, noteDate,
 * selectedPosition and listener, so setCell and setListener should be called before rows are bound
 * or clicked.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.ForumActivity;
import com.dralavia.periodcalendar.subnote.NoteAddNoteActivity;
import com.dralavia.periodcalendar.subnote.NoteIntercourseActivity;
import com.dralavia.periodcalendar.subnote.NoteMoodActivity;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.subnote.NoteSymptomActivity;
import com.dralavia.periodcalendar.subnote.NoteTempActivity;
import com.dralavia.periodcalendar.subnote.NoteWeightActivity;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class CellNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the LinearLayout with id parent from base_cardview. Binding empties and refills it, so
     * a recycled holder can show any entry type.
     */
    public static class NoteViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout parentLayout;
        public NoteViewHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView
                    .findViewById(R.id.parent);
        }

        public LinearLayout getParentLayout() {
            return parentLayout;
        }
    }

    /**
     * Inflates rows and starts the temperature, weight, mood, symptom and pill screens. The other
     * builders use the Context argument, which onBindViewHolder passes as this same activity.
     */
    private BaseActivity activity;
    /**
     * The day being shown. Builders read its note and several click handlers change that note
     * directly, so callers see those changes on their own Cell reference.
     */
    private Cell cell;
    /**
     * Cached copy of the note's date, taken in setCell. The period start and end rows compare it
     * with the current time.
     */
    private long noteDate;
    /**
     * One int per row, which is also that row's view type. Types 1 to 10 and 12 have builders. Any
     * other value leaves the card empty.
     */
    private ArrayList<Integer> itemTypes;
    /**
     * Stays -1 until a row that opens a sub-note screen is clicked. It then holds that row's
     * adapter position, so the caller can tell which row an activity result belongs to.
     */
    private int selectedPosition = -1;
    private CellActionListener listener;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Keeps noteDate in step with the new cell. It does not notify the RecyclerView, so the caller
     * must refresh the rows itself. The cell and its note must be non-null.
     */
    public void setCell(Cell cell) {
        this.cell = cell;
        noteDate = cell.getNote().getDate();
    }

    /**
     * Goes through setCell so that noteDate is set before any row is bound.
     */
    public CellNoteAdapter(BaseActivity activity, ArrayList<Integer> itemTypes, Cell cell) {
        super();
        this.activity = activity;
        this.itemTypes = itemTypes;
        setCell(cell);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the root layout_ attributes of base_cardview
        // are not applied here. RecyclerView supplies default layout params when it attaches the
        // row.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.base_cardview, null);
        return new NoteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates NoteViewHolder.
        LinearLayout parent = ((NoteViewHolder) holder).getParentLayout();
        if (parent == null) {
            return;
        }
        // Holders are recycled, so without this clear a rebound card would stack the new row under
        // the previous one.
        parent.removeAllViews();
        View view;
        // Builders return null when an entry should stay hidden (ovulation test, intercourse,
        // period start and end). The card is then left empty but still takes its slot. Type 11 has
        // no case.
        switch (getItemViewType(position)) {
            case 1:
                view = buildPeriodStartView(activity);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 2:
                view = buildPeriodEndView(activity);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 3:
                view = buildNoteView(activity, position);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 4:
                view = buildPillView(activity, position);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 5:
                view = buildSymptomView(activity, position);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 6:
                view = buildMoodView(activity, position);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 7:
                view = buildWeightView(activity, position);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 8:
                view = buildTemperatureView(activity, position);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 9:
                view = buildIntercourseView(activity, position);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 10:
                view = buildOvulationTestView(activity);
                if (view != null) {
                    parent.addView(view);
                }
                break;
            case 12:
                view = buildStarsView(activity);
                if (view != null) {
                    parent.addView(view);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored int unchanged, so the switch in onBindViewHolder keys on the same
        // values that callers put in itemTypes.
        return itemTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    // 流量星级
    private View buildStarsView(Context context) {
        // Shows the flow level as four star checkboxes. The level is read from the symptom string:
        // '#'-separated tokens in id:value form, where the token with id 24 holds the level. For
        // example, "3:1#24:2" skips id 3, finds id 24 with value 2, and checks stars 1 and 2. Each
        // token must contain ':' with an integer before it and, for id 24, after it.
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_star, null);
        final CheckBox star_1 = (CheckBox) view.findViewById(R.id.star_1);
        final CheckBox star_2 = (CheckBox) view.findViewById(R.id.star_2);
        final CheckBox star_3 = (CheckBox) view.findViewById(R.id.star_3);
        final CheckBox star_4 = (CheckBox) view.findViewById(R.id.star_4);
        ImageView iv_logo = (ImageView) view.findViewById(R.id.icon);
        iv_logo.setImageResource(R.drawable.ic_classic_new_flow);
        String symptoms = cell.getNote().getSymptoms();
        if (symptoms != null) {
            StringTokenizer n = new StringTokenizer(symptoms, "#");
            while (n.hasMoreElements()) {
                String each = n.nextElement().toString();
                int id = Integer.valueOf(each.substring(0, each.lastIndexOf(":")));
                if (id == 24) {
                    int key = Integer.valueOf(each.substring(each.lastIndexOf(":") + 1));
                    // Any value outside 1 to 4 matches no case, so all stars stay unchecked, which
                    // is their state after inflation.
                    switch (key) {
                        case 1:
                            star_1.setChecked(true);
                            star_2.setChecked(false);
                            star_3.setChecked(false);
                            star_4.setChecked(false);

                            break;
                        case 2:
                            star_1.setChecked(true);
                            star_2.setChecked(true);
                            star_3.setChecked(false);
                            star_4.setChecked(false);
                            break;
                        case 3:
                            star_1.setChecked(true);
                            star_2.setChecked(true);
                            star_3.setChecked(true);
                            star_4.setChecked(false);
                            break;
                        case 4:
                            star_1.setChecked(true);
                            star_2.setChecked(true);
                            star_3.setChecked(true);
                            star_4.setChecked(true);
                            break;
                    }
                    // Stops at the first id-24 token, so any later duplicate is ignored.
                    break;
                }
            }
        }

        // A CheckBox toggles itself before onClick runs, so isChecked() is already the new state.
        // Checking star N fills stars 1 to N, clears the higher ones and reports level N.
        // Unchecking any star clears all four and reports (0, false). For example, with three
        // stars lit, tapping star 2 unchecks it, so the whole row clears rather than dropping to
        // two stars.
        star_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (star_1.isChecked()) {
                    star_1.setChecked(true);
                    star_2.setChecked(false);
                    star_3.setChecked(false);
                    star_4.setChecked(false);

                    // The note itself is not changed here; storing the level is up to the
                    // listener.
                    if (listener != null) {
                        listener.onStarSelected(1, true);
                    }
                } else {
                    star_1.setChecked(false);
                    star_2.setChecked(false);
                    star_3.setChecked(false);
                    star_4.setChecked(false);

                    if (listener != null) {
                        listener.onStarSelected(0, false);
                    }
                }

            }
        });
        star_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (star_2.isChecked()) {
                    star_1.setChecked(true);
                    star_2.setChecked(true);
                    star_3.setChecked(false);
                    star_4.setChecked(false);

                    if (listener != null) {
                        listener.onStarSelected(2, true);
                    }
                } else {
                    star_1.setChecked(false);
                    star_2.setChecked(false);
                    star_3.setChecked(false);
                    star_4.setChecked(false);

                    if (listener != null) {
                        listener.onStarSelected(0, false);
                    }
                }

            }
        });
        star_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (star_3.isChecked()) {
                    star_1.setChecked(true);
                    star_2.setChecked(true);
                    star_3.setChecked(true);
                    star_4.setChecked(false);

                    if (listener != null) {
                        listener.onStarSelected(3, true);
                    }
                } else {
                    star_1.setChecked(false);
                    star_2.setChecked(false);
                    star_3.setChecked(false);
                    star_4.setChecked(false);

                    if (listener != null) {
                        listener.onStarSelected(0, false);
                    }
                }

            }
        });
        star_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (star_4.isChecked()) {
                    star_1.setChecked(true);
                    star_2.setChecked(true);
                    star_3.setChecked(true);
                    star_4.setChecked(true);

                    if (listener != null) {
                        listener.onStarSelected(4, true);
                    }
                } else {
                    star_1.setChecked(false);
                    star_2.setChecked(false);
                    star_3.setChecked(false);
                    star_4.setChecked(false);

                    if (listener != null) {
                        listener.onStarSelected(0, false);
                    }
                }

            }
        });

        return view;
    }

    // 排卵试纸
    private View buildOvulationTestView(final Context context) {
        // The row exists only when the setting is on and the day is either not a menses day or
        // only a predicted one. Otherwise this returns null and the card stays empty.
        boolean isShowTestOvulation = AppSettings.isShowOvulationTest(context);
        View view = null;
        if (isShowTestOvulation && (!cell.isMensesDay() || ((cell.isPrediction())))) {
            view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_test, null);
            final TextView text = (TextView) view.findViewById(R.id.text);
            ImageView iv_logo = (ImageView) view.findViewById(R.id.icon);
            iv_logo.setImageResource(R.drawable.ic_classic_new_ovulation_test);
            text.setText(R.string.notelist_ovulation_test);

            final AppCompatImageView testResult = (AppCompatImageView) view.findViewById(R.id.test_result);
            // A positive result shows the positive icon, a negative one the negative icon, and 0
            // means no result, so the icon is hidden.
            if (cell.getNote().getOvulationTestResult() > 0) {
                testResult.setVisibility(View.VISIBLE);
                testResult.setImageResource(R.drawable.ic_ovulation_test_positive);
            } else if (cell.getNote().getOvulationTestResult() < 0) {
                testResult.setVisibility(View.VISIBLE);
                testResult.setImageResource(R.drawable.ic_ovulation_test_negative);
            } else {
                testResult.setVisibility(View.GONE);
            }

            // The icon view is handed to the dialog so a choice can update it in place without
            // rebinding the row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOvulationTestDialog(context, testResult);
                }
            });
        }
        return view;
    }

    // 排卵试纸结果选择
    private void showOvulationTestDialog(final Context context, final ImageView testResult) {
        // Builds the choice list from two facts: whether the locale language is English and
        // whether a result is already stored. The order is Positive, Negative, then Delete only
        // when a result exists, then Information, then Try to conceive only for English. With
        // English and no result that gives 4 items; English with a result gives 5; other languages
        // give 3 without a result and 4 with one.
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);

            // Needs a BaseActivity for its locale field. Any other context makes the cast throw,
            // and the catch below reports that.
            String language = ((BaseActivity) context).locale.getLanguage();
            boolean isEnglish = language.toLowerCase().equals("en");

            int itemCount;
            if (isEnglish) {
                if (cell.getNote().getOvulationTestResult() != 0) {
                    itemCount = 5;
                } else {
                    itemCount = 4;
                }
            } else if (cell.getNote().getOvulationTestResult() == 0) {
                itemCount = 3;
            } else {
                itemCount = 4;
            }

            String[] listItems = new String[itemCount];
            Resources resources = context.getResources();
            listItems[0] = resources.getString(R.string.result_position);
            listItems[1] = resources.getString(R.string.result_negative);
            if (cell.getNote().getOvulationTestResult() != 0) {
                listItems[2] = resources.getString(R.string.delete);
                listItems[3] = resources.getString(R.string.information);
                if (isEnglish) {
                    listItems[4] = resources.getString(R.string.try_to_conceive);
                }
            } else {
                listItems[2] = resources.getString(R.string.information);
                if (isEnglish) {
                    listItems[3] = resources.getString(R.string.try_to_conceive);
                }
            }

            // There are four separate handlers because Delete shifts the positions of Information
            // and the forum item. itemCount tells which list is showing: 4 in English and 3
            // otherwise mean no stored result. Adding an item means changing both the count and
            // the matching handler.
            if (isEnglish) {
                if (itemCount == 4) {
                    builder.setItems(listItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case 0:
                                    // 阳性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_positive);
                                    // The result is written into the shared note before the
                                    // listener is told, so the listener sees the new value on the
                                    // cell it receives.
                                    cell.getNote().setOvulationTestResult(1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 1:
                                    // 阴性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_negative);
                                    cell.getNote().setOvulationTestResult(-1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 2:
                                    // 说明
                                    showOvulationNotice(context);
                                    break;
                                case 3:
                                    // 打开论坛
                                    openForum(context);
                                    break;
                            }
                            // Every choice, including Information and the forum, closes the list.
                            dialog.dismiss();
                        }

                    });
                } else {
                    builder.setItems(listItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case 0:
                                    // 阳性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_positive);
                                    cell.getNote().setOvulationTestResult(1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 1:
                                    // 阴性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_negative);
                                    cell.getNote().setOvulationTestResult(-1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 2:
                                    // 删除
                                    testResult
                                            .setVisibility(View.GONE);
                                    // Resetting to 0 is the "no result" state, which the row shows
                                    // by hiding the icon, matching how buildOvulationTestView
                                    // treats 0.
                                    cell.getNote().setOvulationTestResult(0);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 3:
                                    // 说明
                                    showOvulationNotice(context);
                                    break;
                                case 4:
                                    // 打开论坛
                                    openForum(context);
                                    break;
                            }

                            dialog.dismiss();
                        }
                    });
                }
            } else {
                if (itemCount == 3) {
                    builder.setItems(listItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case 0:
                                    // 阳性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_positive);
                                    cell.getNote().setOvulationTestResult(1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 1:
                                    // 阴性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_negative);
                                    cell.getNote().setOvulationTestResult(-1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 2:
                                    // 说明
                                    showOvulationNotice(context);
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    builder.setItems(listItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case 0:
                                    // 阳性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_positive);
                                    cell.getNote().setOvulationTestResult(1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 1:
                                    // 阴性
                                    testResult
                                            .setVisibility(View.VISIBLE);
                                    testResult
                                            .setImageResource(R.drawable.ic_ovulation_test_negative);
                                    cell.getNote().setOvulationTestResult(-1);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 2:
                                    // 删除
                                    testResult
                                            .setVisibility(View.GONE);
                                    cell.getNote().setOvulationTestResult(0);
                                    if (listener != null) {
                                        listener.onCellChanged(cell);
                                    }
                                    break;
                                case 3:
                                    // 说明
                                    showOvulationNotice(context);
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                }
            }

            builder.create();

            builder.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is reported instead of being thrown
            // to the click handler.
            CrashHelper.getInstance().reportException(context, e);
        }
    }

    /**
     * 打开论坛
     */
    private void openForum(Context context) {
        // Opens the forum screen with extra Type set to 1; what that value selects is decided in
        // ForumActivity.
        Intent intent = new Intent(context, ForumActivity.class);
        intent.putExtra("Type", 1);
        context.startActivity(intent);
    }

    /**
     * 排卵试纸详情
     */
    private void showOvulationNotice(Context context) {
        try {
            // Shows the ovulation-test explanation in a TextView that turns web URLs into links.
            // Padding is 24 density units at the sides and 16 at top and bottom, converted to
            // pixels. At density 2.0 that is 48 px and 32 px. The OK button's listener does
            // nothing.
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.tip));
            TextView text = new TextView(context);
            text.setAutoLinkMask(Linkify.WEB_URLS);
            text.setText(context.getString(R.string.ovulation_notice_content));
            text.setTextAppearance(context, R.style.holo_dialog_text);
            int padding = (int) ((context.getResources().getDisplayMetrics().density) * 24);
            int padding_top = (int) ((context.getResources().getDisplayMetrics().density) * 16);
            text.setPadding(padding, padding_top, padding, padding_top);
            builder.setView(text);
            builder.setPositiveButton(context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });

            builder.create();

            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(context, e);
        }
    }

    // 同房
    private View buildIntercourseView(final Context context, final int position) {
        // Returns null when the intercourse setting is off, leaving the card empty.
        boolean isShowIntimate = AppSettings.isShowIntercourse(context);
        if (!isShowIntimate) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_checkbox, null);
        final TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_intercourse);
        textView.setText(R.string.notelist_intercourse);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.is_selected);
        if (cell.getNote().isIntimate()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        // A tap on the row itself always marks the note intimate and saves it before opening the
        // detail screen with request code 11, even if it was already marked.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cell.getNote().setIntimate(true);
                // The save happens before the detail screen starts, so the flag is already stored
                // when that screen receives the cell.
                DateUtils.saveNote(context, AppSettings.backupRepository, cell.getNote());
                Intent intent3 = new Intent(context, NoteIntercourseActivity.class);
                intent3.putExtra("cell", cell);
                ((BaseActivity) context).startActivityForResult(intent3, 11);
                selectedPosition = position;
            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox toggles before onClick, so a checked state here means the user just
                // ticked it. That path repeats the row-click behaviour. Unticking clears the flag,
                // strips a leading '#' from the mood string and sets the count to 0. It does not
                // save; persisting is left to the listener, which is called even if the note was
                // not marked.
                if (checkBox.isChecked()) {
                    cell.getNote().setIntimate(true);
                    DateUtils.saveNote(context, AppSettings.backupRepository, cell.getNote());
                    Intent intent3 = new Intent(context, NoteIntercourseActivity.class);
                    intent3.putExtra("cell", cell);
                    ((BaseActivity) context).startActivityForResult(intent3, 11);
                    selectedPosition = position;
                } else {
                    if (cell.getNote().isIntimate()) {
                        cell.getNote().setIntimate(false);
                        String moods = cell.getNote().getMoods();
                        // buildMoodView also drops a leading '#' before reading mood ids, so that
                        // prefix is never parsed as a mood. For example, "#2,5" becomes "2,5" and
                        // a lone "#" becomes "".
                        if (moods != null && moods.startsWith("#")) {
                            if (moods.length() > 1) {
                                moods = moods.substring(1, moods.length());
                            } else {
                                moods = "";
                            }
                            cell.getNote().setMoods(moods);
                        }
                        cell.getNote().setIntimateCount(0);
                    }
                    if (listener != null) {
                        listener.onCellChanged(cell);
                    }
                }

            }
        });

        return view;
    }

    // 体温记录
    private View buildTemperatureView(Context context, final int position) {
        // Shows the stored temperature, or an arrow when none is recorded. Unit index 0 shows the
        // value as stored with the C suffix. Any other index converts with ×9/5+32, using 5
        // decimals for the division. For example, 36.6 becomes 97.88 F. Spanish inserts a space
        // before the unit.
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_arrow, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_temperature);
        textView.setText(R.string.notelist_temp);
        TextView temperatureView = (TextView) view.findViewById(R.id.result_text);
        final ImageView arrow = (ImageView) view.findViewById(R.id.next_arrow);

        Configuration config = context.getResources().getConfiguration();
        String language = config.locale.getLanguage();
        boolean isSpanish = language.equals("es");
        // Both unit branches show the value and hide the arrow. The zero check further down
        // overrides this when there is no reading.
        if (AppSettings.getTempUnitIndex(context) == 0) {
            temperatureView.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. Going through doubleValue() drops
            // trailing zeros, so 36.50 is shown as "36.5".
            BigDecimal b = new BigDecimal(cell.getNote().getTemperature()).setScale(2, 4);
            temperatureView.setText(b.doubleValue() + (isSpanish ? " " : "") + context.getString(R.string.C));
        } else {
            temperatureView.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            BigDecimal b = new BigDecimal(cell.getNote().getTemperature()).multiply(new BigDecimal(9.0)).divide(new BigDecimal(5.0), 5, BigDecimal.ROUND_HALF_UP).add(new BigDecimal(32.0)).setScale(2, 4);
            temperatureView.setText(b.doubleValue() + (isSpanish ? " " : "") + context.getString(R.string.F));
        }

        // 0 means no temperature was entered, so the value is hidden and the arrow shown instead.
        if (cell.getNote().getTemperature() == 0) {
            temperatureView.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, NoteTempActivity.class);
                i.putExtra("cell", cell);
                activity.startActivityForResult(i, 8);
                selectedPosition = position;
            }
        });

        return view;
    }

    // 体重记录
    private View buildWeightView(final Context context, final int position) {
        // Weight is displayed in pounds as stored when the unit index is 0. Otherwise it is
        // multiplied by 0.45359237 and rounded half up to 2 decimals. For example, 150 becomes
        // 68.04 kg. A stored 0 hides the value and shows the arrow, as in the temperature row.
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_arrow, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_weight);
        textView.setText(R.string.notelist_weight);
        TextView weightView = (TextView) view.findViewById(R.id.result_text);
        final ImageView arrow = (ImageView) view.findViewById(R.id.next_arrow);
        Configuration config = context.getResources().getConfiguration();
        String language = config.locale.getLanguage();
        boolean isSpanish = language.equals("es");
        if (AppSettings.getWeightUnit(context) == 0) {
            weightView.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            BigDecimal b = new BigDecimal(cell.getNote().getWeight()).setScale(2, 4);
            weightView.setText(b.doubleValue() + (isSpanish ? " " : "") + context.getString(R.string.lb));
        } else {
            weightView.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            BigDecimal b = new BigDecimal(cell.getNote().getWeight()).multiply(new BigDecimal(0.45359237)).setScale(2, 4);
            weightView.setText(b.doubleValue() + (isSpanish ? " " : "") + context.getString(R.string.kg));
        }
        if (cell.getNote().getWeight() == 0) {
            weightView.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NoteWeightActivity.class);
                intent.putExtra("cell", cell);
                activity.startActivityForResult(intent, 7);
                selectedPosition = position;
            }
        });

        return view;
    }

    // 心情记录
    @SuppressWarnings("rawtypes")
    private View buildMoodView(final Context context, final int position) {
        // Shows up to three mood icons, 30 density units square, from the comma-separated mood ids
        // after any leading '#' is removed. Every id must exist in MoodIconProvider's icon map.
        // When a fourth id is reached, the total count is shown in brackets instead of more icons.
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_arrow, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_mood);
        textView.setText(R.string.notelist_mood);
        LinearLayout moodLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        MoodIconProvider moodIcon = new MoodIconProvider(context);
        String moods = cell.getNote().getMoods();
        if (moods == null) {
            moods = "";
        }
        if (moods.startsWith("#")) {
            if (moods.length() > 1) {
                moods = moods.substring(1);
            } else {
                moods = "";
            }
        }
        StringTokenizer tokenizer = new StringTokenizer(moods, ",");
        int count = 0;
        while (tokenizer.hasMoreElements()) {
            count++;
            if (count > 3) {
                TextView more = new TextView(context);
                more.setSingleLine(true);
                more.setTextColor(0xff796145);
                // The fourth token has not been consumed yet, so countTokens() still includes it,
                // and adding the three shown gives the total. For example, "1,2,3,4,5" shows three
                // icons and "(5)".
                more.setText("(" + (tokenizer.countTokens() + 3) + ")");
                moodLayout.addView(more);
                break;
            }
            ImageView icon = new ImageView(context);
            // Converts 30 density units to pixels. At density 3.0 the icon is 90 px square.
            int size = (int) (AppSettings.getDensity((BaseActivity) context) * 30);
            icon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            String key = tokenizer.nextElement().toString();
            HashMap map = (HashMap) moodIcon.getIcons().get(Integer.valueOf(key));
            icon.setImageResource((Integer) map.get("img"));
            moodLayout.addView(icon);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, NoteMoodActivity.class);
                i.putExtra("cell", cell);
                activity.startActivityForResult(i, 6);
                selectedPosition = position;
            }
        });

        return view;
    }

    // 症状记录
    private View buildSymptomView(final Context context, final int position) {
        // Shows up to three symptom icons from the '#'-separated id:value tokens. Ids missing from
        // SymptomIconProvider's map are skipped and not counted, so entries such as the flow level
        // appear only if the map holds their id. Once three icons are shown, the next pass adds
        // the bracketed total and stops.
        final View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_arrow, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_symptoms);
        textView.setText(R.string.notelist_symptom);
        LinearLayout symptomLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        SymptomIconProvider iconProvider = new SymptomIconProvider(context);
        String symptoms = cell.getNote().getSymptoms();
        if (symptoms == null) {
            symptoms = "";
        }
        StringTokenizer tokenizer = new StringTokenizer(symptoms, "#");
        int count = 0;
        LinkedHashMap<Integer, HashMap<String, Integer>> allSymptomMap = iconProvider.getIcons();
        HashMap<String, Integer> map = null;
        while (tokenizer.hasMoreElements()) {
            if (count <= 2) {
                String key = "" + tokenizer.nextElement();
                int symptomId = Integer.valueOf(key.substring(0, key.lastIndexOf(":")));
                map = allSymptomMap.get(symptomId);

                if (map != null) {
                    count++;
                    ImageView icon = new ImageView(context);
                    int size = (int) (AppSettings.getDensity((BaseActivity) context) * 30);
                    icon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
                    icon.setImageResource(map.get("img"));
                    symptomLayout.addView(icon);
                }
            } else {
                TextView more = new TextView(context);
                more.setSingleLine(true);
                more.setTextColor(0xff796145);
                // count is 3 here and countTokens() is the number of tokens not yet read. For
                // example, five known symptoms give three icons and "(5)". Tokens skipped earlier
                // are not part of the total.
                more.setText("(" + (count + tokenizer.countTokens()) + ")");
                symptomLayout.addView(more);
                break;
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, NoteSymptomActivity.class);
                i.putExtra("cell", cell);
                activity.startActivityForResult(i, 5);
                selectedPosition = position;
            }
        });

        return view;
    }

    // 避孕药记录
    private View buildPillView(final Context context, final int position) {
        final View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_arrow, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_take_pill);
        textView.setText(R.string.notelist_pill);
        TextView noteView = (TextView) view.findViewById(R.id.content_text);
        noteView.setText(cell.getNote().getPills());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, NotePillActivity.class);
                i.putExtra("cell", cell);
                activity.startActivityForResult(i, 4);
                selectedPosition = position;
            }
        });
        return view;
    }

    // 记事本记录
    private View buildNoteView(final Context context, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_arrow, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        ImageView arrow = (ImageView) view.findViewById(R.id.next_arrow);
        iv.setImageResource(R.drawable.ic_classic_new_note);
        textView.setText(R.string.notelist_note);
        TextView noteView = (TextView) view.findViewById(R.id.content_text);
        noteView.setText(cell.getNote().getNote());

        arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(context, NoteAddNoteActivity.class);
                intent1.putExtra("cell", cell);
                ((BaseActivity) context).startActivityForResult(intent1, 3);
                selectedPosition = position;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(context, NoteAddNoteActivity.class);
                intent1.putExtra("cell", cell);
                ((BaseActivity) context).startActivityForResult(intent1, 3);
                selectedPosition = position;
            }
        });

        return view;
    }

    // 月经结束日期
    private View buildPeriodEndView(Context context) {
        // Hidden for days more than 7 days after the current time, as computed by
        // DateUtils.addDays.
        if (noteDate > DateUtils.addDays(System.currentTimeMillis(), 7)) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_checkbox, null);
        final TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_period_end);
        textView.setText(R.string.notelist_period_end);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.is_selected);
        // Not clickable, so a tap goes to the row. The listener gets this checkbox and decides its
        // new state.
        checkBox.setClickable(false);
        // Ticked only for a recorded, non-predicted menses end. Each bind inflates a new view, so
        // the other case starts unticked.
        if (cell.isMensesEnd() && !cell.isPrediction()) {
            checkBox.setChecked(true);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (listener != null) {
                   listener.onPeriodEndToggled(checkBox);
               }
            }
        });

        return view;
    }

    // 月经开始日期
    private View buildPeriodStartView(Context context) {
        // max hides the row for days more than one day after the current time.
        boolean max = noteDate > DateUtils.addDays(System.currentTimeMillis(), 1);
        boolean min;
        // min hides the row for days shortly after the current period start. When the period is
        // set and its length is not negative, the cutoff is menses_start plus |safe length| plus 2
        // days. A day that is itself the start always stays visible. For example, with a start day
        // D and safe length 5, non-start days up to addDays(D, 7) are hidden.
        if (cell.getPeriod() == null || cell.getPeriod().getMenses_length() < 0) {
            min = false;
        } else {
            PeriodCompat p = cell.getPeriod();
            if ((DateUtils.addDays(p.getMenses_start(), Math.abs(p.getSafeMensesLength(true)) + 2) >= noteDate)
                    && !cell.isMensesStart()) {
                min = true;
            } else {
                min = false;
            }
        }
        if (max || min) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.classic_new_entry_list_checkbox, null);
        final TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_classic_new_period_start);
        textView.setText(R.string.notelist_period_start);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.is_selected);
        // Same arrangement as the period end row: the row takes the tap and the listener sets the
        // checkbox.
        checkBox.setClickable(false);
        if (cell.isMensesStart() && !cell.isPrediction()) {
            checkBox.setChecked(true);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPeriodStartToggled(checkBox);
                }
            }
        });
        return view;
    }

    /**
     * A null listener is allowed. Every callback site checks for it, and the change is then simply
     * not reported.
     */
    public void setListener(CellActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for changes the adapter cannot finish alone. onCellChanged receives the cell after
     * its note was changed in place. The period callbacks receive the row's non-clickable checkbox
     * for the receiver to update. onStarSelected receives a flow level from 1 to 4 with true, or 0
     * with false when the stars are cleared.
     */
    public interface CellActionListener {
        void onCellChanged(Cell cell);
        void onPeriodStartToggled(CheckBox idCheckBox);
        void onPeriodEndToggled(CheckBox idCheckBox);
        void onStarSelected(int idSelected, boolean isSelected);
    }
}
