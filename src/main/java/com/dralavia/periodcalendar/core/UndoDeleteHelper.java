/*
 * Remembers recent period changes — a save, a delete, an edit, an added or removed id and a set
 * period end — so that one Snackbar action can reverse them. showSnackbar shows the message, and
 * tapping Undo runs undoAll. undoAll reverses each recorded kind that is set and clears it, so a
 * second tap does nothing more. It then logs the undo, and the optional callback runs afterwards.
 * Records stay until they are undone, so a change recorded earlier and never undone is also
 * reversed by a later undo.
 */
package com.dralavia.periodcalendar.core;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;

/**
 * 撤销删除/保存操作的工具类
 * 管理保存、删除、编辑的回滚和撤销逻辑
 */
public class UndoDeleteHelper {

    /**
     * Each snapshot is a copy made through the PeriodCompat copy constructor when it is recorded;
     * null means nothing of that kind is pending.
     */
    private PeriodCompat savedPeriod;     // 刚保存的数据
    private PeriodCompat deletedPeriod;   // 刚删除的数据
    private PeriodCompat editedPeriod;    // 编辑前的数据
    /**
     * -1 means no id is recorded.
     */
    private long addedPeriodId = -1;      // 新增的数据ID
    private long removedPeriodId = -1;    // 删除的数据ID
    /**
     * Day of a period end that was just set, -1 when none. Undo removes that end again.
     */
    private long periodEnd = -1;

    /**
     * 记录保存操作
     */
    public void savePeriod(PeriodCompat period) {
        savedPeriod = new PeriodCompat(period);
    }

    /**
     * 记录删除操作
     */
    public void setDeletedPeriod(PeriodCompat period) {
        deletedPeriod = new PeriodCompat(period);
    }

    /**
     * 记录设置经期结束日
     */
    public void setPeriodEnd(long date) {
        periodEnd = date;
    }

    /**
     * 从保存操作回滚
     */
    private void rollbackSavedPeriod(Context context) {
        if (savedPeriod != null) {
            AppSettings.DateUtils.removePeriod(context, AppSettings.backupRepository, savedPeriod);
            // Cleared after use, so a second undo does not remove the same record again.
            savedPeriod = null;
        }
    }

    /**
     * 从删除操作回滚
     */
    private void rollbackDeletedPeriod(Context context) {
        if (deletedPeriod != null) {
            // Re-inserts the copied record and then clears it, so a later undo does not insert it
            // twice.
            AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, deletedPeriod);
            deletedPeriod = null;
        }
    }

    /**
     * 从编辑操作回滚
     */
    private void rollbackEditedPeriod(Context context) {
        if (editedPeriod != null) {
            // The copy is taken before removal, and it is the copy that is inserted again. The
            // period list is then reset and reloaded so that AppSettings.periods holds the
            // restored record.
            PeriodCompat temp = new PeriodCompat(editedPeriod);
            AppSettings.DateUtils.removePeriod(context, AppSettings.backupRepository, editedPeriod);
            AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, temp);
            AppSettings.periods = null;
            AppSettings.loadPeriods(context);
            editedPeriod = null;
        }
    }

    /**
     * 执行所有撤销操作（恢复+回滚）
     */
    private void undoAll(Context context) {
        // Order: the saved record is removed, the deleted one re-inserted, and the edited one
        // restored; then the id-based changes and the period end are reversed.
        rollbackSavedPeriod(context);
        rollbackDeletedPeriod(context);
        rollbackEditedPeriod(context);

        if (addedPeriodId != -1) {
            AppSettings.DateUtils.deletePeriodById(context, AppSettings.backupRepository, addedPeriodId);
            addedPeriodId = -1;
        }
        if (removedPeriodId != -1) {
            AppSettings.DateUtils.restorePeriodById(context, AppSettings.backupRepository, removedPeriodId);
            removedPeriodId = -1;
        }
        if (periodEnd != -1) {
            AppSettings.DateUtils.removePeriodEnd(context, AppSettings.backupRepository, periodEnd);
            periodEnd = -1;
        }

        // The undo is logged each time, even when nothing was recorded.
        TrackLog.getInstance().undo(context);
    }

    /**
     * 显示带撤销按钮的 Snackbar
     * @param activity 当前 Activity（可作为 Context）
     * @param id Snackbar 所依附的 View ID
     * @param resId 显示文本字符串ID
     * @param callback 撤销回调
     */
    public void showSnackbar(final Activity activity, int id, int resId, UndoCallback callback) {
        try {
            // If no view has the given id, Snackbar.make throws. The catch below then swallows it,
            // so no snackbar is shown and the recorded state stays.
            final Snackbar snackbar = Snackbar.make(activity.findViewById(id), resId, Snackbar.LENGTH_LONG);

            snackbar.setAction(activity.getString(R.string.undo).toUpperCase(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoAll(activity);
                    if (callback != null) {
                        callback.onUndo();
                    }
                    // Dismissed only after the reversals and the callback have run.
                    snackbar.dismiss();
                }
            });
            snackbar.setActionTextColor(activity.getResources().getColor(R.color.snack_bar_action_text_color));

            TextView content = (TextView) snackbar.getView().findViewById(
                    R.id.snackbar_text);
            // Keeps the message on one line.
            content.setSingleLine();

            View view = snackbar.getView();
            ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) view
                    .getLayoutParams();
            final float scale = activity.getResources().getDisplayMetrics().density;
            // The margin is 10 dp in pixels. At density 2.0 that is 20 px on every side; when the
            // activity's bottom layout is visible and 100 px high, the bottom margin becomes 120
            // px so the snackbar sits above it.
            int px = (int) (10 * scale);
            if (activity instanceof BaseActivity) {
                LinearLayout linearLayout = ((BaseActivity) activity).bottomLayout;
                if (linearLayout != null && linearLayout.getVisibility() == View.VISIBLE) {
                    parms.setMargins(px, px, px, px
                            + linearLayout.getLayoutParams().height);
                } else {
                    parms.setMargins(px, px, px, px);
                }
            } else {
                parms.setMargins(px, px, px, px);
            }

            view.setLayoutParams(parms);
            snackbar.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 撤销操作回调接口
     */
    public interface UndoCallback {
        /**
         * Called after undoAll has reversed the recorded changes, so the implementation can
         * refresh views from the restored data.
         */
        void onUndo();
    }
}
