/*
 * Lists symptoms or moods (listType 0 or 1), each with an icon, a name and a checkbox that
 * controls whether the id is hidden, and lets the user rename entries. The constructor loads the
 * hidden-id string and the rename JSON for the chosen type from AppSettings, and getView reads
 * both. Checkbox taps edit the hidden-id string, and the rename dialog's buttons rewrite the
 * rename JSON through saveRename or removeRename. Each change is saved straight back to
 * AppSettings and the list is rebound. The BaseActivity's isDialogShowing flag is set before a
 * rename dialog opens and cleared when it closes, so only one dialog is up at a time.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.VibratorHelper;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeSympListAdapter extends BaseAdapter {
    private Context context;
    private final int baseOffset = 0;
    /**
     * Holds a "symp_rename_list" or "mood_rename_list" array of single-key objects, each mapping
     * an id string to a custom name; it is rewritten in memory on every save so later lookups see
     * the change.
     */
    private String renameJson;
    /**
     * Maps each id to a map whose "img" entry is a drawable resource and whose "name" entry is a
     * string resource for the default name.
     */
    private LinkedHashMap<Integer, HashMap<String, Integer>> sympInfoMap;
    private ArrayList<Integer> itemIds;
    /**
     * Hidden ids as one delimited string, matched by substring as ",id,".
     */
    private String selectedIds;
    private int listType = 0;//0-symptom,1-mood
    private boolean rtl;

    public CustomizeSympListAdapter(Context context, LinkedHashMap<Integer, HashMap<String, Integer>> sympInfoMap, ArrayList<Integer> sympList, int listType) {
        this.context = context;
        this.sympInfoMap = sympInfoMap;
        this.itemIds = sympList;
        this.listType = listType;
        if (listType == 0) {
            renameJson = AppSettings.getSympRenameJson(context);
            selectedIds = AppSettings.getHiddenSymptoms(context);
        } else {
            renameJson = AppSettings.getMoodRenameJson(context);
            selectedIds = AppSettings.getHiddenMoodIds(context);
        }
        // The context must be a BaseActivity; the same cast is repeated for the isDialogShowing
        // flag.
        rtl = AppSettings.isRtl(((BaseActivity) context).locale);

    }

    @Override
    public int getCount() {

        // A null id list yields an empty list rather than an exception.
        if (itemIds != null) {
            return itemIds.size();
        } else
            return 0;

    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // New rows pick the right-to-left layout when the activity locale is RTL. Recycled rows
        // reuse the holder stored in the tag, so the direction is fixed once per inflated view.
        if (convertView == null) {
            if (rtl) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ldrtl_setting_appearance_symp_item, null);

            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_appearance_symp_item, null);
            }

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.symp_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.symp_text);
            holder.selectedLayout = (RelativeLayout) convertView.findViewById(R.id.is_selected_layout);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.is_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against a position past the current list by returning the row unbound.
        if (position >= itemIds.size()) {
            return convertView;
        }

        final int sympId = itemIds.get(position);
        final HashMap<String, Integer> sympInfo = sympInfoMap.get(sympId);
        // Uses the custom name from the rename JSON, or the default string resource when there is
        // none.
        String name = getSympName(sympId, sympInfo);

        // ids listed in selectedIds are shown unchecked
        final boolean selected = !(selectedIds.contains("," + sympId + ","));
        holder.checkBox.setChecked(selected);

        holder.icon.setImageResource(sympInfo.get("img"));
        holder.nameView.setText(name);
        final ViewHolder boundHolder = holder;
        // The click decides from selected as captured at bind time; notifyDataSetChanged then
        // rebinds the rows, which refreshes that captured value. Ids are matched as ",id," so 3
        // never matches inside 13. For example, with ",3," hiding 5 appends "5," to give ",3,5,",
        // and showing 3 again replaces ",3," with "," to leave ",5,". Each change is saved at once
        // to the setting for the current list type.
        holder.selectedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (selected) {
                    boundHolder.checkBox.setChecked(false);
                    // Keeps an id from being appended twice.
                    if (!selectedIds.contains("," + sympId + ",")) {
                        selectedIds += "" + sympId + ",";
                        if (listType == 0) {
                            AppSettings.setHiddenSympIds(context, selectedIds);
                        } else {
                            AppSettings.setHiddenMoodIds(context, selectedIds);
                        }
                    }
                } else {
                    boundHolder.checkBox.setChecked(true);
                    if (selectedIds.contains("," + sympId + ",")) {
                        selectedIds = selectedIds.replace("," + sympId + ",", ",");
                        if (listType == 0) {
                            AppSettings.setHiddenSympIds(context, selectedIds);
                        } else {
                            AppSettings.setHiddenMoodIds(context, selectedIds);
                        }
                    }
                }
                notifyDataSetChanged();

            }
        });


        // Tapping the row opens the rename dialog; the activity-wide flag stops a second dialog
        // while one is open.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!((BaseActivity) context).isDialogShowing) {
                    ((BaseActivity) context).isDialogShowing = true;
                    showRenameDialog(sympId, sympInfo, boundHolder.nameView);
                }

            }

        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!((BaseActivity) context).isDialogShowing) {
                    ((BaseActivity) context).isDialogShowing = true;
                    VibratorHelper.getInstance().vibrate(context);
                    showRenameDialog(sympId, sympInfo, boundHolder.nameView);
                }

                // Returning false leaves the event unconsumed, so the release can still reach the
                // click listener; the flag set just above keeps that from opening a second dialog.
                return false;
            }

        });


        return convertView;
    }

    /**
     * Scans the list array for the first object that has the id as a key. Empty or unparseable
     * rename JSON falls through to the default resource name. If that lookup also throws, the
     * error is logged and an empty string is returned.
     */
    private String getSympName(int sympId, HashMap<String, Integer> sympInfo) {

        String name = "";
        if (!renameJson.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(renameJson);
                JSONArray jsonArray = null;
                if (listType == 0) {
                    jsonArray = jsonObject.getJSONArray("symp_rename_list");
                } else {
                    jsonArray = jsonObject.getJSONArray("mood_rename_list");
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tempObject = jsonArray.getJSONObject(i);
                    if (tempObject.has(sympId + "")) {
                        name = tempObject.getString(sympId + "");
                        break;
                    }
                }
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(context, "CustomizeSympListAdapter", 0, e, "");
                e.printStackTrace();
            }
        }

        if (name.equals("")) {
            try {
                name = context.getString(sympInfo.get("name"));
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsTracker.getInstance().logError(context, "CustomizeSympListAdapter", 1, e, "");
            }
        }
        return name;
    }

    /**
     * The field starts with the shown name fully selected, so typing replaces it. Saving blank
     * text reopens the dialog with isDialogShowing still set. A name equal to the default resource
     * string removes the rename entry instead of storing a copy, and any other name is saved.
     * Reset removes the entry and restores the default name, and cancelling only hides the
     * keyboard. Every way out except the blank-save retry clears isDialogShowing.
     */
    private void showRenameDialog(final int sympId, final HashMap<String, Integer> sympInfo, final TextView nameView) {
        // show() can throw BadTokenException when the activity window is gone; the catch clears
        // isDialogShowing so the row can be tapped again.
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.rename));
            View layout = LayoutInflater.from(context).inflate(R.layout.rename_dialog, null);
            final EditText input = (EditText) layout.findViewById(R.id.name);
            String oldName = nameView.getText().toString().trim();
            input.setText(oldName);
            input.setSelection(0, oldName.length());
            builder.setView(layout);
            builder.setPositiveButton(context.getString(R.string.save),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            InputMethodManager imm = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(),
                                    0);
                            dialog.dismiss();
                            String str = input.getText().toString().trim();
                            if (str.equals("")) {
                                showRenameDialog(sympId, sympInfo, nameView);
                            } else {
                                ((BaseActivity) context).isDialogShowing = false;
                                if (!str.equals(context.getString(sympInfo.get("name")))) {
                                    saveRename(sympId, str, sympInfo);
                                    nameView.setText(str);
                                    notifyDataSetChanged();
                                } else {
                                    removeRename(sympId);
                                    nameView.setText(str);
                                    notifyDataSetChanged();
                                }

                            }

                        }
                    });
            builder.setNegativeButton(context.getString(R.string.reset),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            InputMethodManager imm = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(),
                                    0);
                            ((BaseActivity) context).isDialogShowing = false;
                            dialog.dismiss();
                            removeRename(sympId);
                            nameView.setText(context.getString(sympInfo.get("name")));
                            notifyDataSetChanged();

                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(((BaseActivity) context).getWindow().getDecorView().getWindowToken(), 0);
                    ((BaseActivity) context).isDialogShowing = false;
                }
            });
            builder.show();
            // The keyboard is toggled 100 ms after show(). SHOW_FORCED keeps it up until it is
            // hidden explicitly, which both buttons and cancelling do.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }, 100);

        } catch (WindowManager.BadTokenException e) {
            ((BaseActivity) context).isDialogShowing = false;
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(context, "CustomizeSympListAdapter", 2, e, "");
        }
    }

    /**
     * Removes the id from whichever list object holds it, which may leave that object empty, then
     * appends a new object mapping the id to the name; with no stored JSON it starts a fresh
     * object and array. Replacing the text "{}," drops emptied objects that are followed by
     * another element, so [{},{"5":"x"}] becomes [{"5":"x"}]. The result is cached in renameJson
     * and saved for the current list type.
     */
    private void saveRename(int sympId, String newName, HashMap<String, Integer> sympInfo) {
        try {
            JSONObject jsonObject;
            JSONArray jsonArray = null;
            if (!renameJson.equals("")) {
                jsonObject = new JSONObject(renameJson);
                if (listType == 0) {
                    jsonArray = jsonObject.getJSONArray("symp_rename_list");
                } else {
                    jsonArray = jsonObject.getJSONArray("mood_rename_list");
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tempObject = jsonArray.getJSONObject(i);
                    if (tempObject.has(sympId + "")) {
                        tempObject.remove(sympId + "");
                        break;
                    }
                }
            } else {
                jsonObject = new JSONObject();
                jsonArray = new JSONArray();
            }
            JSONObject object = new JSONObject();
            object.put(sympId + "", newName);
            jsonArray.put(object);
            if (listType == 0) {
                jsonObject.put("symp_rename_list", jsonArray);
                renameJson = jsonObject.toString().replace("{},", "");
                AppSettings.setSympRenameJson(context, renameJson);
            } else {
                jsonObject.put("mood_rename_list", jsonArray);
                renameJson = jsonObject.toString().replace("{},", "");
                AppSettings.setMoodRenameJson(context, renameJson);
            }


        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "CustomizeSympListAdapter", 3, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no rename JSON is stored. Otherwise it deletes the id's key from the first
     * object holding it, runs the same "{}," cleanup, and then caches and saves the result.
     */
    private void removeRename(int sympId) {
        if (!renameJson.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(renameJson);
                JSONArray jsonArray = null;
                if (listType == 0) {
                    jsonArray = jsonObject.getJSONArray("symp_rename_list");
                } else {
                    jsonArray = jsonObject.getJSONArray("mood_rename_list");
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tempObject = jsonArray.getJSONObject(i);
                    if (tempObject.has(sympId + "")) {
                        tempObject.remove(sympId + "");
                        break;
                    }

                }
                renameJson = jsonObject.toString().replace("{},", "");
                if (listType == 0) {
                    AppSettings.setSympRenameJson(context, renameJson);
                } else {
                    AppSettings.setMoodRenameJson(context, renameJson);
                }


            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(context, "CustomizeSympListAdapter", 4, e, "");
                e.printStackTrace();
            }

        }

    }

    /**
     * Caches a row's child views in the row's tag; it is filled once when the row is inflated.
     */
    class ViewHolder {
        TextView nameView;
        ImageView icon;
        RelativeLayout selectedLayout;
        CheckBox checkBox;
    }

}
