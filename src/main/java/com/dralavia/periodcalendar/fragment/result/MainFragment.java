/*
 * Hosts the main page: a vertically paged list of cards, plus an add button and four shortcut
 * items whose taps go to listener. setupListeners builds the position-to-card-type map, creates a
 * CalendarStatus model and hands both to MainAdapter. Later, handleActivityResult chooses by
 * request code whether to rebuild the map, reload or recompute the model, or redo the whole setup.
 */
package com.dralavia.periodcalendar.fragment.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.adapter.MainAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.model_compat.CalendarStatus;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.HashMap;
import java.util.Map;

public class MainFragment extends BaseResultFragment {
    private RecyclerView recyclerView;
    private MainAdapter adapter;
    /**
     * Status model given to the adapter; handleActivityResult reloads or recomputes it in place
     * and then notifies the adapter.
     */
    private CalendarStatus cycleModel;

    private RelativeLayout addButtonLayout;
    private LinearLayout item1Layout;
    private TextView item1Text;
    private LinearLayout item2Layout;
    private TextView item2Text;
    private LinearLayout item3Layout;
    private TextView item3Text;
    private LinearLayout item4Layout;
    private TextView item4Text;

    /**
     * List position to card type; buildItemIndexMap fills positions from 0 upward with no gaps.
     */
    private Map<Integer, Integer> itemIndexMap;


    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 当显示主要屏幕时，设置主页的语言
        LanguageUtils.setAppLanguage(getActivity(), AppSettings.getLanguageIndex(getContext()));
        final View rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.pro_frag_main, null);

        initViews(rootView);
        setupListeners();

        return rootView;
    }

    private void initViews(View rootView) {
        //显示卡片
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mainpage_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(null);

        //将触摸斜率设为分页模式
        recyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);

        addButtonLayout = (RelativeLayout) rootView.findViewById(R.id.main_buttom_add);
        item1Layout = (LinearLayout) rootView.findViewById(R.id.item_1_layout);
        item1Text = (TextView) rootView.findViewById(R.id.item_1_text);
        item2Layout = (LinearLayout) rootView.findViewById(R.id.item_2_layout);
        item2Text = (TextView) rootView.findViewById(R.id.item_2_text);
        item3Layout = (LinearLayout) rootView.findViewById(R.id.item_3_layout);
        item3Text = (TextView) rootView.findViewById(R.id.item_3_text);
        item4Layout = (LinearLayout) rootView.findViewById(R.id.item_4_layout);
        item4Text = (TextView) rootView.findViewById(R.id.item_4_text);
    }

    /**
     * Also rerun for request code 101, which creates a new model and a new adapter in place of the
     * old ones.
     */
    private void setupListeners() {
        //根据条件生成不同的items
        buildItemIndexMap();

        //初始化model
        cycleModel = new CalendarStatus((BaseActivity) getActivity());
        //绑定主页的adapters
        adapter = new MainAdapter((BaseActivity) getActivity(), itemIndexMap, cycleModel, recyclerView);
        recyclerView.setAdapter(adapter);

        addButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener is used with no null check, so setListener must have run before any of
                // these taps.
                listener.onAddButtonClick();
            }
        });

        item1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItem1Click();
            }
        });

        item2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItem2Click();
            }
        });
        item3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItem3Click();
            }
        });
        item4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItem4Click();
            }
        });
    }

    // 位置 -> 卡片类型
    private void buildItemIndexMap() {
        // After the first call, the same map instance is cleared and refilled instead of being
        // replaced.
        if (itemIndexMap == null) {
            itemIndexMap = new HashMap<>();
        } else {
            itemIndexMap.clear();
        }
        itemIndexMap.put(0, 0);
        itemIndexMap.put(1, 1);
        itemIndexMap.put(2, 2);
        itemIndexMap.put(3, 7);
        itemIndexMap.put(4, 5);

        // Optional cards take the next free positions, and card type 11 always goes last. With no
        // reminder set and the optional card shown, types 9, 10 and 11 sit at 5, 6 and 7; with
        // both left out, 11 sits at 5 and the map has six entries.
        int nextIndex = 5;
        if (!SessionState.getInstance().isReminderSet) {
            itemIndexMap.put(nextIndex++, 9);
        }

        if (!AppSettings.isOptionalCardHidden(getContext())) {
            itemIndexMap.put(nextIndex++, 10);
        }

        itemIndexMap.put(nextIndex, 11);
    }

    @Override
    public void handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK change nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    setupListeners();
                    break;
                // Codes 9 and 10 only change which cards exist, so the model is left as it is.
                case 9:
                case 10:
                    buildItemIndexMap();
                    adapter.setCardTypes(itemIndexMap);
                    adapter.notifyDataSetChanged();
                    break;
                // Codes 3 and 7 keep the card layout and only reload the model's cell.
                case 3:
                case 7:
                    cycleModel.loadCell();
                    adapter.notifyDataSetChanged();
                    break;
                case 0:
                    // Both the card map and the computed status are updated before notifyDataSetChanged().
                    buildItemIndexMap();
                    adapter.setCardTypes(itemIndexMap);
                    cycleModel.computeStatus();
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        // Runs for every request code and result, after any update above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
