/*
 * Shows one card per day for 367 consecutive days starting at startDate, marking recorded period
 * days, days with notes and one highlighted position. loadData fills two maps keyed by the
 * formatted date for the whole range. onBindViewHolder derives each card's date from its position,
 * looks that date up in both maps and styles the card. CardViewHolder only caches the child views,
 * and taps go to an optional OnItemClickListener with the position. The context must be a
 * BaseActivity, since its locale is read during binding.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.CalendarDataBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CalendarCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private int itemWidth;
    private long startDate;
    private HashMap<String, Cell> cellMap;
    private HashMap<String, NoteCompat> noteMap;
    private OnItemClickListener listener;
    /**
     * The constructor always overwrites this value through setTodayPosition before any binding
     * reads it.
     */
    private int todayPosition = 184;

    /**
     * The fields are assigned before loadData because it reads context and startDate; itemWidth is
     * applied to every card's width when it is bound.
     */
    public CalendarCardAdapter(Context context, long startDate, int todayPosition, int itemWidth) {
        this.context = context;
        this.startDate = startDate;
        this.itemWidth = itemWidth;
        setTodayPosition(todayPosition);
        loadData();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Only stores the index; cards already on screen keep their old highlight until they are
     * rebound.
     */
    public void setTodayPosition(int todayPosition) {
        this.todayPosition = todayPosition;
    }

    /**
     * Rebuilds both lookup maps for startDate through startDate plus 366 days, the same span that
     * getItemCount exposes. Both maps are keyed by DateUtils.formatDate, which onBindViewHolder
     * uses again for lookups; a missing key reads back as null and leaves that card's icons
     * hidden.
     */
    public void loadData(){
        long endDate = AppSettings.DateUtils.addDays(startDate, 366);
        cellMap = new CalendarDataBuilder().buildCellMap(context, AppSettings.DateUtils, AppSettings.backupRepository, startDate, endDate);
        noteMap = AppSettings.backupRepository.getNotesByDay(context, startDate, endDate);
    }

    @Override
    public int getItemCount() {
        // 367 positions cover day offsets 0 to 366 from startDate, matching the range loaded in
        // loadData; for example, position 0 is startDate itself and position 366 is the end date.
        return 367;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout params are not kept; onBindViewHolder
        // sets the width and height explicitly instead.
        View view = LayoutInflater.from(context).inflate(R.layout.entry_card_date_item, null);
        CardViewHolder viewHolder = new CardViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The position is the day offset from startDate, so position 10 is ten days after it; the
        // formatted date is the key into both maps.
        long currDate = AppSettings.DateUtils.addDays(startDate, position);
        String key = AppSettings.DateUtils.formatDate(currDate);
        Cell cell = cellMap.get(key);
        NoteCompat note = noteMap.get(key);

        CardViewHolder cardHolder = (CardViewHolder) holder;

        View itemView = cardHolder.getItemView();
        RelativeLayout dateLayout = cardHolder.getDateLayout();
        TextView dateText = cardHolder.getDateText();
        TextView weekText = cardHolder.getWeekText();
        ImageView flowView = cardHolder.getFlowView();
        ImageView noteView = cardHolder.getNoteView();
        ImageView todayView = cardHolder.getTodayView();

        // Holders are recycled, so both icons are reset first and then shown again only when this
        // day qualifies.
        flowView.setVisibility(View.INVISIBLE);
        noteView.setVisibility(View.INVISIBLE);

        if (cell != null) {
            // Only recorded menses days get the flow icon; predicted ones stay hidden.
            if (cell.isMensesDay() && !cell.isPrediction()) {
                flowView.setVisibility(View.VISIBLE);
            }
        }

        if (note != null) {
            if (note.hasContent()) {
                noteView.setVisibility(View.VISIBLE);
            }
        }


        // Pattern "d" gives the day of month without padding, e.g. 7 rather than 07, in the
        // activity's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d", ((BaseActivity) context).locale);
        Date d0 = new Date();
        d0.setTime(currDate);
        String dateStr = sdf.format(d0);
        dateText.setText(dateStr);

        // Compares exact long values with DateUtils.getToday(); any other day shows its weekday
        // name instead.
        if (currDate == AppSettings.DateUtils.getToday()) {
            weekText.setText(context.getString(R.string.today));
        }else {
            weekText.setText(AppSettings.DateUtils.formatWeekday(context, currDate, ((BaseActivity) context).locale));
        }

        // The highlight follows todayPosition, not the date check above, so it can sit on a card
        // other than the one labeled today. Both branches set every style, so a recycled view
        // never keeps the other branch's look; the plain cards use white at 0x99 alpha.
        if (position == todayPosition){
            todayView.setVisibility(View.VISIBLE);
            dateText.setTextColor(Color.parseColor("#FFFFFF"));
            weekText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            weekText.setTextColor(Color.parseColor("#FFFFFF"));
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) weekText.getLayoutParams();
            // A 2 dp top margin, e.g. 5 px at density 2.625.
            marginLayoutParams.setMargins(0, (int) (context.getResources().getDisplayMetrics().density * 2), 0, 0);
        }else {
            todayView.setVisibility(View.INVISIBLE);
            dateText.setTextColor(Color.parseColor("#99FFFFFF"));
            weekText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            weekText.setTextColor(Color.parseColor("#99FFFFFF"));
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) weekText.getLayoutParams();
            marginLayoutParams.setMargins(0, (int) (context.getResources().getDisplayMetrics().density * 4), 0, 0);
        }

        itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The click handler reports the position captured at bind time; each bind replaces the
        // previous listener.
        itemView.setTag(Integer.valueOf(position));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onItemClick(position);
                }
            }
        });
    }

    /**
     * Looks up the card's child views once per inflated view, so binding does not search the
     * layout again.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {

        private View itemView;

        private RelativeLayout dateLayout;
        private TextView dateText;
        private TextView weekText;
        private ImageView flowView;
        private ImageView noteView;
        private ImageView todayView;

        public ImageView getTodayView() {
            return todayView;
        }

        public RelativeLayout getDateLayout() {
            return dateLayout;
        }

        public TextView getDateText() {
            return dateText;
        }

        public TextView getWeekText() {
            return weekText;
        }

        public ImageView getFlowView() {
            return flowView;
        }

        public ImageView getNoteView() {
            return noteView;
        }

        public View getItemView() {
            return itemView;
        }

        public CardViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.dateLayout = (RelativeLayout) itemView.findViewById(R.id.card_item_date_layout);
            this.dateText = (TextView) itemView.findViewById(R.id.card_item_date);
            this.weekText = (TextView) itemView.findViewById(R.id.card_item_week);
            this.flowView = (ImageView) itemView.findViewById(R.id.card_item_flow);
            this.noteView = (ImageView) itemView.findViewById(R.id.card_item_note);
            this.todayView = (ImageView) itemView.findViewById(R.id.card_item_today);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
