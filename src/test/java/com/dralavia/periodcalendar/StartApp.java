/*
 * Drives the app from its launcher intent through a scripted list of steps, keeping its own stack
 * of activity controllers in place of the system back stack. launch opens the launcher activity,
 * and each step then runs perform. After both, settle pumps the main looper, opens any activity
 * the app started, tears down finished ones and hands a result to the screen below. show then
 * prints the top screen's texts and saves pictures of it and of any showing dialog. The stack and
 * the picture counter are shared by all of these, so settle runs before show each time.
 */
package com.dralavia.periodcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The README's start command. Runs the app under Robolectric the way a phone would: the manifest's
 * MAIN/LAUNCHER activity, then each activity it starts. Every screen it reaches is printed (activity,
 * visible texts, a dialog on top) and saved as target/screens/NN-Name.png (-Dscreens=DIR: elsewhere).
 * It passes no lock and no first-run screen by itself: steps in -Dsteps, separated by ';', act on the screen in turn:
 * tap:TEXT (the view showing TEXT, or with the id name TEXT), type:ID=VALUE, back, restart (the
 * launcher again on the same data), wait:SECONDS, date:DAYS (the date picker on the screen to today plus
 * DAYS, e.g. date:-10), down (scrolls the list on the screen). Not a test (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Controllers in start order, with the last one being the screen on top; open adds to it,
     * settle removes from it and restart clears it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Numbers the saved pictures so their file names sort in the order they were taken: 01-...,
     * 02-...
     */
    private int shot = 0;

    @Test
    public void start() throws Exception {
        launch();
        String steps = System.getProperty("steps", "");
        // An unset property splits to one empty string, which the trim check skips, so no steps
        // shows only the launch screen; "tap:OK;;back" runs two steps.
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("\n>>> " + step.trim());
            perform(step.trim());
            settle();
            show();
        }
    }

    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
        settle();
        show();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The screen being covered is paused and stopped as on a phone; a finishing one is left
        // for settle to destroy.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        // setup takes the new activity through create, start and resume, so it is on screen before
        // the next idle.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the main looper and the app's worker threads until no new screen comes. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // quiet counts passes that open nothing and is reset by each started activity, so the loop
        // ends only after 20 such passes in a row, at least five seconds of looper time.
        for (int quiet = 0; quiet < 20; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // idleFor advances only the main looper's clock; the real sleep gives worker threads
            // time to post their work to it.
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                quiet = 0;
                continue;
            }
            Activity done = null;
            // Walks from the top down so a removal never shifts an index still to be checked; a
            // finishing screen lower down is only destroyed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> gone = stack.remove(i);
                    // After the removal, i equal to the new size means the removed controller was
                    // the top one.
                    if (i == stack.size()) {
                        done = gone.get();
                        gone.pause().stop();
                    }
                    gone.destroy();
                }
            }
            if (done != null && !stack.isEmpty()) {
                // the screen below comes back, with the result of its startActivityForResult
                try {
                    // receiveResult throws when the screen below never started done for a result;
                    // the catch then skips delivery and the screen still comes back.
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started with startActivity
                }
                // restart then resume brings the revealed screen back to the foreground, where
                // onActivityResult has already run.
                stack.get(stack.size() - 1).restart().resume();
            }
            quiet++;
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * A dismissed latest dialog gives null, so every dialog lookup falls back to the activity.
     */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== no screen: the app has finished");
            return;
        }
        Activity a = top();
        System.out.println("== screen: " + a.getClass().getName());
        print(a.getWindow().getDecorView(), "   ");
        save(a.getWindow().getDecorView(), a.getClass().getSimpleName());
        Dialog d = dialog();
        if (d != null) {
            System.out.println("   -- dialog on top:");
            print(d.getWindow().getDecorView(), "      ");
            save(d.getWindow().getDecorView(), a.getClass().getSimpleName() + "-dialog");
        }
    }

    /**
     * Depth-first, printing a hint for an empty field and edit fields in brackets; a view that is
     * not visible hides its whole subtree.
     */
    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t == null || t.length() == 0) {
                t = ((TextView) v).getHint();
            }
            if (t != null && t.length() > 0) {
                System.out.println(indent + (v instanceof EditText ? "[" + t + "]" : t));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    private void save(View v, String name) throws Exception {
        // A view not yet laid out has zero size, and a zero-sized bitmap cannot be made, so no
        // picture is saved.
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // twice: some views pick their colours while drawing, as a phone's next frame shows
        v.draw(new Canvas(bitmap));
        v.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        // The third picture, taken of a dialog over MainActivity, is 03-MainActivity-dialog.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + file.getPath() + ")");
    }

    private void perform(String step) throws Exception {
        // Everything after the first colon, so "type:note=a:b" keeps "a:b" whole.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("tap:")) {
            View v = find(arg);
            if (v == null) {
                throw new IllegalStateException("nothing on the screen shows " + arg);
            }
            tap(v);
        } else if (step.startsWith("type:")) {
            // ID is the text before the first '=' and VALUE all after it: "type:note=a=b" puts
            // "a=b" into the view found as note.
            View v = find(arg.substring(0, arg.indexOf('=')));
            ((EditText) v).setText(arg.substring(arg.indexOf('=') + 1));
        } else if (step.equals("back")) {
            // A showing dialog takes back first, as on a device; otherwise the activity gets a
            // full key down and key up pair.
            Dialog d = dialog();
            if (d != null) {
                d.onBackPressed();
            } else {
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.equals("restart")) {
            // The old controllers are dropped without being destroyed, while the app's stored data
            // stays, so the launcher starts again on it.
            stack.clear();
            Application app = RuntimeEnvironment.getApplication();
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        } else if (step.startsWith("date:")) {
            // A picker inside a showing dialog is chosen over one on the activity.
            DatePicker picker = findPicker(dialog() != null ? dialog().getWindow().getDecorView()
                    : top().getWindow().getDecorView());
            if (picker == null) {
                throw new IllegalStateException("no date picker on the screen");
            }
            Calendar day = Calendar.getInstance();
            // date:-10 on the 5th of a month lands on a day of the month before; Calendar carries
            // month and year, and its 0-based month is what updateDate takes.
            day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(arg.trim()));
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        } else if (step.startsWith("wait:")) {
            // Advances only the looper clock; settle still follows, as for every step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
        } else if (step.equals("down")) {
            // Two thirds of the height keeps part of the earlier view on screen: a 960 px list
            // moves 640 px.
            View list = findScrollable(top().getWindow().getDecorView());
            if (list == null) {
                throw new IllegalStateException("nothing on the screen scrolls");
            }
            // List views scroll through their items with scrollListBy; any other view just moves
            // its scroll offset.
            if (list instanceof AbsListView) {
                ((AbsListView) list).scrollListBy(list.getHeight() * 2 / 3);
            } else {
                list.scrollBy(0, list.getHeight() * 2 / 3);
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * The first visible view, depth-first, that can still scroll down; one already at its end is
     * passed over.
     */
    private View findScrollable(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.canScrollVertically(1)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findScrollable(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unlike find, it also searches views that are not visible.
     */
    private DatePicker findPicker(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DatePicker found = findPicker(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The showing dialog is searched first, then the top activity.
     */
    private View find(String key) {
        Dialog d = dialog();
        View v = d != null ? find(d.getWindow().getDecorView(), key) : null;
        return v != null ? v : find(top().getWindow().getDecorView(), key);
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly, case included.
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // A view without an id has NO_ID (-1) and is skipped; otherwise its id entry name counts,
        // e.g. "btn_start".
        if (v.getId() > 0) {
            try {
                if (key.equals(v.getResources().getResourceEntryName(v.getId()))) {
                    return v;
                }
            } catch (Exception ignored) {
                // a view id that names no resource
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view: its nearest clickable self or parent inside a list row, else the row. */
    private void tap(View v) {
        View child = v;
        // Climbs with child one level below p: the first clickable view met is clicked, and
        // reaching an AdapterView clicks child as that list's item at its position.
        for (ViewParent p = v.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
            if (child.isClickable()) {
                child.performClick();
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // No list and no clickable view on the way up: the first clickable self or ancestor,
        // checked again up to the root.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable()) {
                c.performClick();
                return;
            }
        }
        // Nothing clickable: performClick still runs any listener set on the view itself.
        v.performClick();
    }
}
