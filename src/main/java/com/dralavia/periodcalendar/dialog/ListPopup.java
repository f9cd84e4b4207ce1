/*
 * Shows a scrollable drop-down list of strings under an anchor view and reports the tapped row's
 * index through ItemSelectListener. showListPopup inflates a ScrollView container and adds one row
 * per item, each with its own click handler. It shades the row at selectPosition, schedules a
 * scroll to that row, and then shows the popup below the anchor.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralavia.periodcalendar.pro.R;

public class ListPopup {
    public interface ItemSelectListener {
        void select(int position);
    }

    public static void showListPopup(Context context, View view, String[] items, int selectPosition, ItemSelectListener listener) {
        try {
            // 构造一个PopupWindow，参数依次是加载的View，宽高
            final ScrollView scrollView = (ScrollView)LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
            final PopupWindow popupWindow = new PopupWindow(scrollView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Focusable with a non-null transparent background, so the popup takes focus and can
            // be closed by the back key or a touch outside.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            LinearLayout listLayout = (LinearLayout)scrollView.findViewById(R.id.list_layout);
            for (int i = 0; i < items.length; i++) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_dialog_list, null);
                TextView textView = (TextView)itemView.findViewById(R.id.value);
                textView.setText(items[i]);
                if (selectPosition == i) {
                    itemView.findViewById(R.id.bg).setBackgroundColor(0x10000000);
                }
                // Copied to a final local so that each listener reports its own row index, not the
                // loop counter.
                final int index = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismissal; a null listener would throw here on
                        // tap, not when the popup is built.
                        listener.select(index);
                        popupWindow.dismiss();
                    }
                });
                listLayout.addView(itemView);
            }
            // Deferred 50 ms so the scroll runs after showAsDropDown below has shown the popup.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rows are taken as 48dp high: selectPosition 3 at density 2.0 scrolls to
                    // 48*3*2 = 288 px. A selectPosition matching no item highlights nothing.
                    scrollView.scrollTo(0, (int)(48 * selectPosition * context.getResources().getDisplayMetrics().density));
                }
            }, 50);

            // 设置好参数之后再show
            popupWindow.showAsDropDown(view, 0, 0);

        } catch (Exception ee) {
            // Every step that can throw comes before showAsDropDown, so a failure is printed and
            // no popup appears.
            ee.printStackTrace();
        }
    }
}
