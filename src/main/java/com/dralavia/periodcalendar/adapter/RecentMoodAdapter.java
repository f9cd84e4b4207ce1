/*
 * Lists the mood chips given by cell.visibleSymptomIds. Each chip's label is taken from renameJson
 * when a rename exists, otherwise from the resource string id stored under "name" in that mood's
 * map. Renames are kept in the form {"mood_rename_list":[{"<moodId>":"<name>"},...]}. saveMoodName
 * and removeMoodName rewrite the in-memory renameJson and write it through AppSettings in the same
 * step, so later getMoodName calls see the change. Every selection change or rename notifies the
 * listener with onMoodChanged(1, 25).
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model_compat.CellDetail;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.VibratorHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mood chips for one cell. A tap toggles the mood id in cell.moodIds. A long press renames it,
 * with renames kept as JSON in renameJson and persisted through AppSettings.
 */
public class RecentMoodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both as the category for analytics events and as the source name when logging errors.
     */
    private final String tag = "RecentMoodAdapter";
    private CellDetail cell;
    private Context context;
    private MoodListener l;
    /**
     * Read once in the constructor. Afterwards only saveMoodName and removeMoodName update it,
     * keeping it in step with AppSettings.
     */
    private String renameJson;

    public RecentMoodAdapter(Context context, CellDetail cell, MoodListener l) {
        this.context = context;
        this.cell = cell;
        this.l = l;
        renameJson = AppSettings.getMoodRenameJson(context);
    }

    @Override
    public int getItemCount() {
        // The chip count follows the visible ids, not the selected ones in cell.moodIds.
        return cell.visibleSymptomIds.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.note_mood_recent_item, null);
        MoodHolder holder = new MoodHolder(view);
        return holder;
    }//onCreateViewHolder

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int moodId = cell.visibleSymptomIds.get(position);
        // The map holds resource ids under "img" for the icon and "name" for the default label.
        final HashMap<String, Integer> map = cell.symptomNames.get(moodId);
        MoodHolder moodHolder = (MoodHolder) holder;
        View rootView = moodHolder.getItemView();
        final LinearLayout moodLayout = moodHolder.getMoodLayout();


        ImageView moodImg = moodHolder.getMoodImg();
        final TextView moodText = moodHolder.getMoodText();


        // Each chip is one 3.5th of the screen width. For example, a 1080 px wide screen gives
        // (int) 308.57, which is 308 px, so about three and a half chips fit across.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (context.getResources().getDisplayMetrics().widthPixels / 3.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);


        moodImg.setImageResource(map.get("img"));

        moodText.setText(getMoodName(moodId, map));

        // The background shows whether this mood is selected, since a recycled holder may still
        // have the previous chip's background.
        if (cell.moodIds.contains(moodId)) {
            moodLayout.setBackgroundResource(R.drawable.bg_mood_on);

        } else {
            moodLayout.setBackgroundResource(R.drawable.bg_mood);

        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEvent(context, "Click", String.valueOf(moodId), tag, null);
                if (cell.moodIds.contains(moodId)) {
                    moodLayout.setBackgroundResource(R.drawable.bg_mood);
                    // Boxing the value makes the call remove(Object), so the mood id itself is
                    // removed. With remove(int), an id of 3 would remove whatever element sits at
                    // index 3.
                    cell.moodIds.remove(new Integer(moodId));
                } else {
                    moodLayout.setBackgroundResource(R.drawable.bg_mood_on);
                    cell.moodIds.add(moodId);
                }
                l.onMoodChanged(1, 25);
            }
        });
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AnalyticsTracker.getInstance().sendEvent(context, "LongClick", String.valueOf(moodId), tag, null);
                VibratorHelper.getInstance().vibrate(context);
                showRenameDialog(moodId, map, moodText);
                return true;
            }
        });
    }

    /**
     * The parameter is the mood id, used as the JSON key. The first array object holding that key
     * wins. For example, {"mood_rename_list":[{"3":"Calm"}]} with id 3 gives "Calm". When there is
     * no rename, or the JSON is bad, it falls back to the resource name, and it returns an empty
     * string if that lookup fails too.
     */
    private String getMoodName(int position, HashMap<String, Integer> map) {
        String name = "";
        if (!renameJson.equals("")) {
            try {
                JSONObject root = new JSONObject(renameJson);
                JSONArray array = root.getJSONArray("mood_rename_list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.has("" + position)) {
                        name = object.getString("" + position);
                        break;
                    }
                }
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(context, tag, 1, e, "");
                e.printStackTrace();
            }
        }
        if (name.equals("")) {
            try {
                name = context.getString(map.get("name"));
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(context, tag, 2, e, "");
                e.printStackTrace();
            }
        }
        return name;
    }


    /**
     * The dialog is prefilled with the chip's current label, fully selected, so typing replaces
     * it.
     */
    private void showRenameDialog(final int position, final HashMap<String, Integer> map, final TextView moodText) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.rename));

            View view = LayoutInflater.from(context).inflate(R.layout.rename_dialog, null);
            final EditText editText = view.findViewById(R.id.name);
            String name = moodText.getText().toString().trim();
            editText.setText(name);
            editText.setSelection(0, name.length());
            builder.setView(view);

            builder.setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    // The dialog is closed before the input is read. A blank input then opens a
                    // new dialog instead of keeping this one.
                    dialog.dismiss();
                    String name = editText.getText().toString().trim();
                    // Blank input reopens the dialog with the label unchanged, and isDialogShowing
                    // is left as it is.
                    if (name.equals("")) {
                        showRenameDialog(position, map, moodText);
                    } else {
                        ((BaseActivity) context).isDialogShowing = false;
                        // Names that differ from the default resource string are stored and
                        // applied; the default name clears any stored rename.
                        if (!name.equals(context.getString(map.get("name")))) {
                            saveMoodName(position, name, map);
                            moodText.setText(name);
                            l.onMoodChanged(1, 25);

                        } else {
                            removeMoodName(position);
                            moodText.setText(name);
                            l.onMoodChanged(1, 25);
                        }
                    }

                }
            });
            // When the locale's language is "de", a fixed German label replaces the resource
            // string.
            String resetText = context.getString(R.string.reset);
            String language = context.getResources().getConfiguration().locale.getLanguage();
            if (language.equals("de")) {
                resetText = "Zurücksetzen";
            }

            builder.setNegativeButton(resetText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEvent(context, "reSetName", String.valueOf(position), tag, null);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    ((BaseActivity) context).isDialogShowing = false;
                    dialog.dismiss();
                    // Deletes the stored rename and shows the default resource name again.
                    removeMoodName(position);
                    moodText.setText(context.getString(map.get("name")));
                    l.onMoodChanged(1, 25);
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The cancel path has no field token to use, so it hides the keyboard through
                    // the activity's decor view window token.
                    imm.hideSoftInputFromWindow(((BaseActivity) context).getWindow().getDecorView().getWindowToken(), 0);
                    ((BaseActivity) context).isDialogShowing = false;

                }
            });
            builder.show();
            // The keyboard is forced open 100 ms after show(). The save, reset and cancel handlers
            // hide it again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }, 100);

        } catch (WindowManager.BadTokenException exception) {
            AnalyticsTracker.getInstance().logError(context, tag, 3, exception, "");
            exception.printStackTrace();
        }


    }

    /**
     * Clears this id's key from the first object that holds it, which leaves {}. It then appends a
     * new object and strips every "{}," from the text. For example, [{"3":"Calm"},{"5":"Tired"}]
     * with id 3 renamed to "Happy" becomes [{},{"5":"Tired"},{"3":"Happy"}], and after stripping
     * it is [{"5":"Tired"},{"3":"Happy"}].
     */
    private void saveMoodName(int position, String name, HashMap<String, Integer> map) {
        AnalyticsTracker.getInstance().sendEvent(context, "addNewName", String.valueOf(position) + "--" + name, tag, null);
        try {
            JSONObject root;
            JSONArray array;
            if (!renameJson.equals("")) {
                root = new JSONObject(renameJson);
                array = root.getJSONArray("mood_rename_list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.has("" + position)) {
                        object.remove("" + position);
                        break;
                    }
                }
            } else {
                root = new JSONObject();
                array = new JSONArray();
            }


            JSONObject object1 = new JSONObject();

            object1.put("" + position, name);
            array.put(object1);

            root.put("mood_rename_list", array);
            // Only an empty object followed by a comma is stripped. The appended object is always
            // last, so any {} left here always has a comma after it.
            renameJson = root.toString().replace("{},", "");
            AppSettings.setMoodRenameJson(context, renameJson);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, tag, 4, e, "");
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no renames are stored. If the emptied object is the last one in the array,
     * no comma follows it, so a {} stays. getMoodName passes over it because has() finds no key.
     */
    private void removeMoodName(int position) {

        if (!renameJson.equals("")) {
            try {
                JSONObject root = new JSONObject(renameJson);
                JSONArray array = root.getJSONArray("mood_rename_list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.has("" + position)) {
                        object.remove("" + position);
                        break;
                    }
                }

                // Persisted right away, like saveMoodName, so AppSettings and the field never
                // disagree.
                renameJson = root.toString().replace("{},", "");

                AppSettings.setMoodRenameJson(context, renameJson);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(context, tag, 5, e, "");
                e.printStackTrace();
            }

        }

    }


    /**
     * Looks up the chip's views once, at creation, so that each bind can reuse them.
     */
    class MoodHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private LinearLayout moodLayout;
        private ImageView moodImg;
        private TextView moodText;


        public View getItemView() {
            return itemView;
        }

        public LinearLayout getMoodLayout() {
            return moodLayout;
        }

        public ImageView getMoodImg() {
            return moodImg;
        }

        public TextView getMoodText() {
            return moodText;
        }

        public MoodHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            moodLayout = itemView.findViewById(R.id.mood_layout);
            moodImg = itemView.findViewById(R.id.mood_img);
            moodText = itemView.findViewById(R.id.mood_text);
        }
    }
}
