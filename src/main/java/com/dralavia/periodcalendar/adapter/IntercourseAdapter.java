/*
 * Builds the cards of the intercourse note screen as a RecyclerView list, where each entry of
 * itemTypes is a card type (0 condom, 1 orgasm choice, 3 orgasm report, 4 sex count, 6 chart, 7
 * forum posts, 8 frequency, 9 More). Every position uses the same card holder, and on bind the
 * type picks a create method whose view is put into that holder's parent layout. The shared
 * DayCellDisplay carries both the user's edits and two flags: a card hidden in AppSettings is
 * skipped and sets showMoreCard, the More card then shows, and tapping it sets showAllCards so
 * every card shows. Tapping a card opens a popup that hides or shows that card type, stores the
 * choice in AppSettings and asks the list to rebind. Mode 1 is the only mode in which the condom,
 * orgasm and sex-count cards are built.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import com.dralavia.periodcalendar.model_compat.BBSItem;
import com.dralavia.periodcalendar.model_compat.DayCellDisplay;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.ForumActivity;
import com.dralavia.periodcalendar.subnote.NoteIntercourseActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.view.OrgansmChart;

import java.math.BigDecimal;
import java.util.ArrayList;

public class IntercourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Time of the last accepted tap on either orgasm button; both listeners read and write it, so
     * a quick tap on the other button is also ignored.
     */
    private long lastClickTime = 0;

    /**
     * Position-to-type table: the value at each position is both the view type and the card that
     * position shows.
     */
    private ArrayList<Integer> itemTypes;
    private Context context;
    /**
     * Shared state that the click listeners write to directly (condom choice, orgasm choice, sex
     * count) and that holds the showAllCards and showMoreCard flags read by every bind.
     */
    private DayCellDisplay display;
    /**
     * Only the value 1 is tested; in mode 1 the editable cards are built, in any other mode their
     * create methods return null.
     */
    private int mode;

    public IntercourseAdapter(Context context, ArrayList<Integer> itemTypes, DayCellDisplay display, int mode) {
        this.context = context;
        this.itemTypes = itemTypes;
        this.display = display;
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    /** Redraws the card of one type, wherever it sits in the list. */
    public void refreshItem(int type) {
        // indexOf gives the first position holding this type, or -1 when the type is not in the
        // list, in which case nothing is redrawn.
        int position = itemTypes.indexOf(type);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Types need not be contiguous; every type gets the same holder layout, so the value only
        // steers the switch in onBindViewHolder.
        return itemTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Inflated into the list so the card keeps its full width; the weighted rows of the cards
        // collapse inside a wrap-content card.
        View cardView = LayoutInflater.from(context).inflate(R.layout.base_cardview, parent, false);
        // The holder finds its inner parent layout once here; the real card content is added later
        // on each bind.
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        LinearLayout parentLayout = ((ViewHolder)holder).getParentLayout();
        // The holder's parent is null when the card layout has no view with the parent id; the
        // position then stays blank.
        if (parentLayout == null) {
            return;
        }

        // A recycled holder may still hold the card of another type, so it is emptied before the
        // new card is added.
        parentLayout.removeAllViews();
        View cardView = null;
        // Types not handled here (such as 2 or 5) leave the holder empty, and a create method that
        // returns null does the same.
        switch (getItemViewType(position)) {
            case 0:
                // Outside mode 1 the condom card is never built (createCondomView returns null).
                // Hiding it therefore does not call for a More card there, so showMoreCard is left
                // alone.
                if(!AppSettings.isCondomOptionShown(context) && !display.showAllCards) {
                    if(mode == 1) {
                        display.showMoreCard = true;
                    }
                    break;
                }
                cardView = createCondomView(context);
                if(cardView != null) {
                    parentLayout.addView(cardView);
                }
                break;
            case 1:
                if(!AppSettings.isOrgOptionShown(context) && !display.showAllCards) {
                    if(mode == 1) {
                        display.showMoreCard = true;
                    }
                    break;
                }
                cardView = createOrganismView(context);
                if(cardView != null) {
                    parentLayout.addView(cardView);
                }
                break;
            case 3:
                if(!AppSettings.isOrgReportOptionShown(context) && !display.showAllCards) {
                    // Unlike types 0 and 1, this and the later cards set showMoreCard in any mode.
                    display.showMoreCard = true;
                    break;
                }
                cardView = createOrganismReportView(context);
                if(cardView != null) {
                    parentLayout.addView(cardView);
                }
                break;
            case 4:
                if(!AppSettings.isSexTimesOptionShown(context) && !display.showAllCards) {
                    display.showMoreCard = true;
                    break;
                }
                cardView = createSexTimesView(context);
                if(cardView != null) {
                    parentLayout.addView(cardView);
                }
                break;
            case 6:
                if(!AppSettings.isChartOptionShown(context) && !display.showAllCards) {
                    display.showMoreCard = true;
                    break;
                }
                cardView = createChartView(context);
                if(cardView != null) {
                    parentLayout.addView(cardView);
                }
                break;
            case 7:
                if(!AppSettings.isBbsOptionShown(context) && !display.showAllCards) {
                    display.showMoreCard = true;
                    break;
                }
                // Without forum data no card is built, and showMoreCard is not set for this type.
                if(display.bbsItem != null) {
                    cardView = createBbsView(context);
                    if(cardView != null) {
                        parentLayout.addView(cardView);
                    }
                }
                break;
            case 8:
                if(!AppSettings.isFreqOptionShown(context) && !display.showAllCards) {
                    display.showMoreCard = true;
                    break;
                }
                cardView = createFrequencyView(context);
                if(cardView != null) {
                    parentLayout.addView(cardView);
                }
                break;
            case 9:
                // The More card appears only if showMoreCard is already true when this item binds.
                // Earlier cases set it when they skip a hidden card. If this item binds before
                // those cards, it stays empty until the list is bound again.
                if(display.showMoreCard) {
                    cardView = createMoreView(context);
                    if(cardView != null) {
                        parentLayout.addView(cardView);
                    }
                }
                break;
        }
    }

    /**
     * Returns null outside mode 1 or when inflating or binding fails; the error is logged under
     * code 0.
     */
    private View createCondomView(final Context context) {
        try {
            if(mode != 1) {
                return null;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null root the layout params of the XML root are dropped; the holder's parent
            // layout applies its own.
            View cardView = inflater.inflate(R.layout.note_intercourse_condom, null);

            cardView.setFocusable(true);
            cardView.setFocusableInTouchMode(true);

            RelativeLayout noCondomLayout = (RelativeLayout) cardView.findViewById(R.id.no_condom_layout);
            RelativeLayout withCondomLayout = (RelativeLayout) cardView.findViewById(R.id.with_condom_layout);
            ImageView imageNoCondomView = (ImageView) cardView.findViewById(R.id.img_no_condom);
            ImageView imageCondomView = (ImageView) cardView.findViewById(R.id.img_use_condom);

            // withCondom true marks the with-condom option as selected, and false marks the
            // no-condom option.
            if (display.withCondom) {
                noCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                withCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
            } else {
                noCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
                withCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
            }

            // Under an Arabic locale both option images are hidden and only the text of each
            // option remains.
            if (context.getResources().getConfiguration().locale.getLanguage().equals("ar")) {
                imageNoCondomView.setVisibility(View.GONE);
                imageCondomView.setVisibility(View.GONE);
            }

            // Each option tap writes withCondom into display and repaints both backgrounds in
            // place, without a rebind; the choice lives only in display here.
            noCondomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择不带套", "", null);
                    display.withCondom = false;
                    noCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
                    withCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                }
            });

            withCondomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择带套", "", null);
                    display.withCondom = true;
                    noCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    withCondomLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
                }
            });

            // A tap on the card body opens the hide/show menu under the dialog_position view,
            // passing the current setting so only the opposite action is offered, and type 0.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = AppSettings.isCondomOptionShown(context);
                    showOptionMenu(context, cardView.findViewById(R.id.dialog_position), cardView, checked, "condom_option", 0);
                }
            });

            return cardView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 0, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the two-choice orgasm card in mode 1 only, painting the selection from
     * display.orgasmChoice; errors are logged under code 1.
     */
    private View createOrganismView(final Context context) {
        try {
            if(mode != 1) {
                return null;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            View organism = inflater.inflate(R.layout.note_intercourse_organsm, null);
            final RelativeLayout noOrgLayout = (RelativeLayout) organism.findViewById(R.id.no_org_layout);
            final RelativeLayout orgLayout = (RelativeLayout) organism.findViewById(R.id.org_layout);

            // orgasmChoice holds the organism choice: 1 is NO, 2 is YES, and any other value leaves
            // both options unselected.
            switch (display.orgasmChoice) {
                case 1://NO
                    noOrgLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
                    orgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    break;
                case 2://YES
                    noOrgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    orgLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
                    break;
                default:
                    noOrgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    orgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    break;
            }

            // Tapping NO when it is already selected clears the choice to 0; otherwise NO is
            // selected. For example, choice 2 becomes 1, and choice 1 becomes 0.
            noOrgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ignore taps arriving within 300 ms of the previous one
                    if (System.currentTimeMillis() - lastClickTime < 300) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    if (display.orgasmChoice == 1) {//NO
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择高潮_取消", "", null);
                        display.orgasmChoice = 0;
                        noOrgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                        orgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    } else {
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择高潮_NO", "", null);
                        display.orgasmChoice = 1;
                        noOrgLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
                        orgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    }
                    ((NoteIntercourseActivity) context).onOrgasmChanged();
                }
            });

            orgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same 300 ms guard as the NO button, on the shared lastClickTime.
                    if (System.currentTimeMillis() - lastClickTime < 300) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    // Mirror of the NO button: tapping YES when choice is 2 clears it to 0,
                    // otherwise sets 2.
                    if (display.orgasmChoice == 2) {//YES
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择高潮_取消", "", null);
                        display.orgasmChoice = 0;
                        noOrgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                        orgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                    } else {
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择高潮_YES", "", null);
                        display.orgasmChoice = 2;
                        noOrgLayout.setBackgroundColor(context.getResources().getColor(R.color.no_color));
                        orgLayout.setBackgroundColor(context.getResources().getColor(R.color.intercourse_on));
                    }
                    ((NoteIntercourseActivity) context).onOrgasmChanged();
                }
            });

            organism.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = AppSettings.isOrgOptionShown(context);
                    showOptionMenu(context, organism.findViewById(R.id.dialog_position), organism, checked, "org_option", 1);
                }
            });
            return organism;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 1, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the orgasm report card for any mode: a percentage of orgasms per intercourse drawn by
     * an OrgansmChart; errors are logged under code 2.
     */
    private View createOrganismReportView(final Context context) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View cardView = inflater.inflate(R.layout.note_intercourse_organsm_report, null);
            LinearLayout chartLayout = (LinearLayout) cardView.findViewById(R.id.organsm_chart_layout);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = AppSettings.isOrgReportOptionShown(context);
                    showOptionMenu(context, cardView.findViewById(R.id.dialog_position), cardView, checked, "org_report_option", 3);
                }
            });

            // Stays 0 when intercourseTotal is 0, which skips a float division by zero whose
            // Infinity or NaN result would make the BigDecimal constructor throw.
            int num = 0;
            if (display.intercourseTotal != 0) {
                // Percentage of intercourseTotal that orgasmCount represents, rounded half-up to a
                // whole number. For example, 3 and 7 give 42.857…, which shows as 43. The
                // computation runs in float before it becomes a BigDecimal, so tiny float errors
                // can tip a .5 boundary.
                BigDecimal bigDecimal = new BigDecimal(display.orgasmCount * 100.0f / display.intercourseTotal);
                num = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }

            // Clears whatever the inflated chart container holds before the single chart view is
            // added.
            chartLayout.removeAllViews();

            // The chart gets the rounded whole percentage, 0 to 100 when orgasmCount does not
            // exceed intercourseTotal.
            OrgansmChart chart = new OrgansmChart(context, num);
            chartLayout.addView(chart);
            return cardView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 2, e, "");
            e.printStackTrace();
        }

        return null;
    }

    private View createChartView(final Context context) {
        try {
            // No event list means no chart card; the position stays empty.
            if(display.events == null) {
                return null;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            final View cardView = inflater.inflate(R.layout.note_intercourse_chart, null);
            cardView.setTag("chart_index");

            RecyclerView intercourseSexRecycler = (RecyclerView) cardView.findViewById(R.id.intercourse_sex_chart_layout);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = AppSettings.isChartOptionShown(context);
                    showOptionMenu(context, cardView.findViewById(R.id.dialog_position), cardView, checked, "chart_option", 6);
                }
            });

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // Starts the horizontal list at its last entry, so the latest events are in view
            // first.
            linearLayoutManager.scrollToPosition(display.events.size() - 1);
            intercourseSexRecycler.setLayoutManager(linearLayoutManager);
            // Turns off item animations for the inner chart list.
            intercourseSexRecycler.setItemAnimator(null);
            // A nested adapter draws one chart entry per event from display.events.
            IntercourseChartAdapter eventAdapter = new IntercourseChartAdapter(context, display.events);
            intercourseSexRecycler.setAdapter(eventAdapter);
            return cardView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 3, e, "");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the forum card with a hot post and a newest post, each hidden when its URL is empty,
     * plus a link to the whole forum; errors are logged under code 4 and give null.
     */
    public View createBbsView(final Context context) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View cardView = inflater.inflate(R.layout.note_intercourse_bbs, null);

            LinearLayout bbs_hot_layout = (LinearLayout) cardView.findViewById(R.id.bbs_hot_layout);

            ImageView bbs_hot_imageView = (ImageView) cardView.findViewById(R.id.bbs_hot_image);
            TextView bbs_hot_tv_poster = (TextView) cardView.findViewById(R.id.bbs_hot_poster);
            TextView bbs_hot_tv_title = (TextView) cardView.findViewById(R.id.bbs_hot_title);
            TextView bbs_hot_tv_content = (TextView) cardView.findViewById(R.id.bbs_hot_content);

            TextView bbs_hot_tv_view_count = (TextView) cardView.findViewById(R.id.bbs_hot_view_count);
            TextView bbs_hot_tv_reply_count = (TextView) cardView.findViewById(R.id.bbs_hot_reply_count);

            LinearLayout bbs_new_layout = (LinearLayout) cardView.findViewById(R.id.bbs_new_layout);

            ImageView bbs_new_imageView = (ImageView) cardView.findViewById(R.id.bbs_new_image);
            TextView bbs_new_tv_poster = (TextView) cardView.findViewById(R.id.bbs_new_poster);
            TextView bbs_new_tv_title = (TextView) cardView.findViewById(R.id.bbs_new_title);
            TextView bbs_new_tv_content = (TextView) cardView.findViewById(R.id.bbs_new_content);

            TextView bbs_new_tv_view_count = (TextView) cardView.findViewById(R.id.bbs_new_view_count);
            TextView bbs_new_tv_reply_count = (TextView) cardView.findViewById(R.id.bbs_new_reply_count);

            TextView tv_more = (TextView) cardView.findViewById(R.id.bbs_name);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = AppSettings.isBbsOptionShown(context);
                    showOptionMenu(context, cardView.findViewById(R.id.dialog_position), cardView, checked, "bbs1_option", 7);
                }
            });

            // onBindViewHolder calls this only when bbsItem is non-null; if any getter used below
            // returns null, the equals or text calls throw and the catch returns no card.
            final BBSItem item = display.bbsItem;

            if (item.getHotUrl().equals("")) {
                bbs_hot_layout.setVisibility(View.GONE);
            } else {
                bbs_hot_layout.setVisibility(View.VISIBLE);

                bbs_hot_tv_poster.setText(item.getHotUsername());

                // The post title is shown between double quotes.
                bbs_hot_tv_title.setText("\"" + item.getHotTitle() + "\"");
                // Post text is rendered as HTML markup rather than plain text.
                bbs_hot_tv_content.setText(Html.fromHtml(item.getHotText()));
                // Appending "" turns the count into a String; setText with a bare int would read
                // it as a resource id.
                bbs_hot_tv_view_count.setText(item.getHotViews() + "");
                bbs_hot_tv_reply_count.setText(item.getHotReplies() + "");

                bbs_hot_layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击帖子_ap_最热", "", null);
                        Intent intent = new Intent(context, ForumActivity.class);
                        // Each forum tap opens ForumActivity with Type 7 and the URL of the chosen
                        // post or forum.
                        intent.putExtra("Type", 7);
                        intent.putExtra("Url", item.getHotUrl());
                        context.startActivity(intent);
                    }
                });
            }

            if (item.getNewsUrl().equals("")) {
                bbs_new_layout.setVisibility(View.GONE);
            } else {
                bbs_new_layout.setVisibility(View.VISIBLE);

                bbs_new_tv_poster.setText(item.getNewsUsername());

                bbs_new_tv_title.setText("\"" + item.getNewsTitle() + "\"");
                bbs_new_tv_content.setText(Html.fromHtml(item.getNewsText()));
                bbs_new_tv_view_count.setText(item.getNewsViews() + "");
                bbs_new_tv_reply_count.setText(item.getNewsReplies() + "");

                bbs_new_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击帖子_ap_最新", "", null);
                        Intent intent = new Intent(context, ForumActivity.class);
                        intent.putExtra("Type", 7);
                        intent.putExtra("Url", item.getNewsUrl());
                        context.startActivity(intent);
                    }
                });
            }

            tv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击帖子_ap_更多", "", null);
                    Intent intent = new Intent(context, ForumActivity.class);
                    intent.putExtra("Type", 7);
                    intent.putExtra("Url", item.getForumUrl());
                    context.startActivity(intent);
                }
            });

            // Under a Spanish locale the forum name is left out of the link text; the context must
            // be a BaseActivity, since its locale field is read.
            if (!((BaseActivity) context).locale.getLanguage().toLowerCase().equals("es")) {
                tv_more.setText((this.context.getString(R.string.see_more_in) + " " + item.getForumName()).toUpperCase());
            } else {
                tv_more.setText((this.context.getString(R.string.see_more_in)).toUpperCase());
            }

            // A recycled bitmap is skipped because drawing it would throw; the hot post uses
            // bitmap and the newest post uses thumbnail.
            if(display.bitmap != null && !display.bitmap.isRecycled()) {
                bbs_hot_imageView.setImageBitmap(display.bitmap);
            }

            if(display.thumbnail != null && !display.thumbnail.isRecycled()) {
                bbs_new_imageView.setImageBitmap(display.thumbnail);
            }
            return cardView;

        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 4, e, "");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Shows how often intercourse and orgasm happen, from daysPerIntercourse and daysPerOrgasm;
     * errors are logged under code 5.
     */
    private View createFrequencyView(final Context context) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View cardView = inflater.inflate(R.layout.note_intercourse_freq, null);
            TextView tvSex = (TextView) cardView.findViewById(R.id.freg_sex);
            TextView tvOrgasm = (TextView) cardView.findViewById(R.id.freg_org);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked= AppSettings.isFreqOptionShown(context);
                    showOptionMenu(context, cardView.findViewById(R.id.dialog_position), cardView, checked, "freq_option", 8);
                }
            });

            // Language code from the BaseActivity locale, lowercased, picks the unit text below;
            // the context must be a BaseActivity.
            String language = ((BaseActivity) context).locale.getLanguage().toLowerCase();
            // A negative value means no figure and shows a backslash.
            if (display.daysPerIntercourse < 0) {
                tvSex.setText("\\");
            } else {
                // Korean and Japanese take the fixed times_a_day text; other languages ask
                // LanguageUtils for a day unit that depends on the number, so 3 shows as "3 "
                // followed by the unit chosen for 3.
                if(language.equals("ko") || language.equals("ja")) {
                    tvSex.setText(display.daysPerIntercourse + " " + context.getString(R.string.times_a_day));
                } else {
                    tvSex.setText(display.daysPerIntercourse + " " + LanguageUtils.getDayUnit(display.daysPerIntercourse, context));
                }
            }

            // Same rule as the intercourse line: negative shows a backslash, otherwise number,
            // space, unit.
            if (display.daysPerOrgasm < 0) {
                tvOrgasm.setText("\\");
            } else {
                if(language.equals("ko") || language.equals("ja")) {
                    tvOrgasm.setText(display.daysPerOrgasm + " " + context.getString(R.string.times_a_day));
                } else {
                    tvOrgasm.setText(display.daysPerOrgasm + " " + LanguageUtils.getDayUnit(display.daysPerOrgasm, context));
                }

            }
            return cardView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 5, e, "");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the More card whose tap expands the list to every card; errors are logged under code
     * 6.
     */
    private View createMoreView(final Context context) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View cardView = inflater.inflate(R.layout.note_intercourse_more, null);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击More", "", null);
                    // showAllCards makes every hide check in onBindViewHolder pass, so all cards show.
                    // Clearing showMoreCard removes the More card itself, and the full refresh rebinds
                    // every position with the new flags.
                    display.showAllCards = true;
                    display.showMoreCard = false;
                    notifyDataSetChanged();
                }
            });

            return cardView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 6, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the sex-count stepper in mode 1 only; errors are logged under code 7.
     */
    private View createSexTimesView(final Context context) {
        try {
            if(mode != 1) {
                return null;
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            final View cardView = inflater.inflate(R.layout.note_intercourse_times, null);
            TextView muti_sex_count = (TextView) cardView.findViewById(R.id.muti_sex_count);
            ImageView muti_sex_reduce = (ImageView) cardView.findViewById(R.id.muti_sex_reduce);
            ImageView muti_sex_plus = (ImageView) cardView.findViewById(R.id.muti_sex_plus);

            // intercourseCount holds the sex count and is edited in place by the buttons below.
            muti_sex_count.setText("" + display.intercourseCount);

            muti_sex_reduce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Minus stops at 1: at count 1 the tap does nothing and sends no event.
                    if (display.intercourseCount > 1) {
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择做爱次数-", "", null);
                        display.intercourseCount --;
                        muti_sex_count.setText("" + display.intercourseCount);
                    }
                }
            });

            muti_sex_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plus stops at 99, so the buttons keep the count within 1 to 99.
                    if (display.intercourseCount < 99) {
                        AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击选择做爱次数+", "", null);
                        display.intercourseCount ++;
                        muti_sex_count.setText("" + display.intercourseCount);
                    }
                }
            });

            // Body tap opens the hide/show menu for type 4 with the current setting.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = AppSettings.isSexTimesOptionShown(context);
                    showOptionMenu(context, cardView.findViewById(R.id.dialog_position), cardView, checked, "sex_times_option", 4);
                }
            });

            return cardView;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 7, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a popup under anchor offering Hide when checked is true or Show when it is false,
     * saves the choice for the given option key, then asks the list to rebind; errors are logged
     * under code 8.
     */
    private void showOptionMenu(final Context context, final View anchor, View view, boolean checked, final String option, final int type) {
        try {
            // The popup is inflated with the adapter's own context, while the listeners below use
            // the context passed in.
            LayoutInflater inflater = LayoutInflater.from(IntercourseAdapter.this.context);
            final View popupMenu = inflater.inflate(R.layout.dialog_menu_intercourse, null);
            RelativeLayout hideLayout = (RelativeLayout) popupMenu.findViewById(R.id.hide_layout);
            RelativeLayout showLayout = (RelativeLayout) popupMenu.findViewById(R.id.show_layout);

            final PopupWindow popup = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup with a background drawable closes when the user taps outside it or
            // presses back.
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setAnimationStyle(R.style.popup_animation);

            // Only one of the two actions is visible, the one that flips the current setting.
            if (checked) {
                showLayout.setVisibility(View.GONE);
            } else {
                hideLayout.setVisibility(View.GONE);
            }

            hideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(context, "做爱信息页面", "点击隐藏", option, null);
                    // the condom card keeps its own state value (2 = hidden, 1 = shown)
                    if (option.equals("condom_option")) {
                        // The condom card is stored through setCondomOption; every other card is a
                        // boolean preference named by the option key, and commit writes it before
                        // the list rebinds.
                        AppSettings.setCondomOption(context, 2);
                    } else {
                        AppSettings.getPreferences(context).edit().putBoolean(option, false).commit();
                    }
                    // Once all cards are shown (showAllCards), hiding only changes the setting and the
                    // list is left as it is.
                    if(!display.showAllCards) {
                        if(mode == 1) {
                            notifyItemChanged(type);
                        } else {
                            // Outside mode 1 the first five positions are rebound.
                            notifyItemRangeChanged(0, 5);
                        }
                    }
                    // The popup closes after the setting is saved and the rebind is requested.
                    popup.dismiss();
                }
            });

            showLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown state is saved the same way as hidden: 1 through setCondomOption for
                    // the condom card, true under the option key for the others.
                    if (option.equals("condom_option")) {
                        AppSettings.setCondomOption(context, 1);
                    } else {
                        AppSettings.getPreferences(context).edit().putBoolean(option, true).commit();
                    }
                    // After a card is turned back on in collapsed view, showMoreCard is set so the More
                    // card (type 9) qualifies when that card is refreshed.
                    if(!display.showAllCards && !display.showMoreCard) {
                        display.showMoreCard = true;
                        refreshItem(9);
                    }
                    popup.dismiss();
                }
            });
            // The popup opens below the card's dialog_position view with no offset.
            popup.showAsDropDown(anchor, 0, 0);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "IntercourseAdapter", 8, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Card holder that keeps the inner parent layout each bind empties and fills with one card
     * view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout parentLayout;

        public ViewHolder(View view) {
            super(view);
            // Looked up once per holder; null when the card layout has no parent id, which
            // onBindViewHolder checks.
            parentLayout = (LinearLayout) view.findViewById(R.id.parent);
        }

        public LinearLayout getParentLayout() {
            return parentLayout;
        }


    }
}
