/*
 * Builds one SettingItem for each row type from 0 to 6, asks SettingItemAdapter.getView for each
 * row with no view to reuse, and checks which child views each type shows, hides or leaves out. It
 * then hands one row back to the adapter as a reused view, to check that the adapter binds the
 * changed item into the same view object.
 */
package com.dralavia.periodcalendar.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The settings list draws each row type 0-6 with its own look. */
@RunWith(RobolectricTestRunner.class)
public class SettingItemAdapterTest {

    @Test
    public void eachRowTypeDrawsItsLook() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<SettingItem> items = new ArrayList<>();
        for (int type = 0; type <= 6; type++) {
            SettingItem item = new SettingItem();
            item.setType(type);
            // Only type 6 gets HTML font markup in its title, and the assertion on row 6 expects
            // "Red row". So the adapter renders this type's title as HTML, not as raw text.
            item.setTitle(type == 6 ? "<font color='red'>Red</font> row" : "Row " + type);
            item.setSubtitle(type == 2 ? "subtitle" : "");
            // Resource 0 stands for no icon or image. Row 0 gets 0 for its image, and the
            // assertion on row 0 expects item_image to be GONE.
            item.setIcon(type == 2 ? R.drawable.pin_round : 0);
            item.setChecked(type == 1);
            item.setImageRes(type == 4 ? R.drawable.pin_round : 0);
            items.add(item);
        }
        SettingItemAdapter adapter = new SettingItemAdapter(activity, items);
        ListView list = new ListView(activity);
        View[] rows = new View[7];
        for (int i = 0; i < 7; i++) {
            // Passing null as the view to reuse makes the adapter inflate a new row for every
            // position.
            rows[i] = adapter.getView(i, null, list);
        }

        assertEquals("Row 0", title(rows[0]));
        assertEquals(View.GONE, rows[0].findViewById(R.id.item_switch).getVisibility());
        assertEquals(View.GONE, rows[0].findViewById(R.id.item_subtitle).getVisibility());
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.item_divider).getVisibility());

        SwitchCompat toggle = rows[1].findViewById(R.id.item_switch);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());

        assertEquals(View.VISIBLE, rows[2].findViewById(R.id.item_icon).getVisibility());
        assertEquals("subtitle", ((TextView) rows[2].findViewById(R.id.item_subtitle)).getText().toString());

        // Type 3 hides its divider, while type 0 keeps its divider visible.
        assertEquals(View.GONE, rows[3].findViewById(R.id.item_divider).getVisibility());
        assertEquals(View.VISIBLE, rows[4].findViewById(R.id.item_image).getVisibility());
        assertEquals(View.GONE, rows[0].findViewById(R.id.item_image).getVisibility());

        assertEquals("Row 5", title(rows[5]));
        // Type 5 inflates a layout that has no switch at all, so findViewById returns null instead
        // of a view set to GONE.
        assertNull(rows[5].findViewById(R.id.item_switch));

        assertEquals("Red row", title(rows[6]));

        // a recycled row of the same type shows the new item
        items.get(1).setChecked(false);
        // The same object must come back when row 1 is passed back in. The toggle taken from it
        // earlier must now read unchecked, which shows that the new item was bound into the reused
        // view.
        assertTrue(adapter.getView(1, rows[1], list) == rows[1]);
        assertTrue(!toggle.isChecked());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }
}
