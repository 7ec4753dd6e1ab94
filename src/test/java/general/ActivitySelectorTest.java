/*
 * Checks that the item picker opens from an intent resolved through the manifest, builds one row
 * per JSON item with the row's colour applied, and, when a row is tapped, finishes with RESULT_OK
 * and hands back that item as JSON. The JSON passed in gives a title and two items.
 */
package general;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Harness;
import tracking.solutions.framework.R;

/** The picker, started from an intent as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySelectorTest {
    @Test
    public void pickerReturnsTheChosenItem() throws Exception {
        // The component is set by class name, so the launch resolves through the manifest. The
        // first item carries a RowColor, checked below as Color.RED, and the second a UnitID,
        // which comes back in the result.
        Intent intent = new Intent().setClassName(Harness.app(), ActivitySelector.class.getName())
                .putExtra("JSONParams", "{\"Title\":\"Pick a unit\",\"Items\":[{\"Name\":\"Bus 101\",\"RowColor\":\"#ff0000\"},{\"Name\":\"Bus 102\",\"UnitID\":102}]}");
        // A non-null resolution shows the manifest registers the picker for this intent.
        assertNotNull(Harness.app().getPackageManager().resolveActivity(intent, 0));
        ActivitySelector picker = Robolectric.buildActivity(ActivitySelector.class, intent).setup().get();

        ListView list = picker.findViewById(R.id.lst);
        // setup() has laid out the list, so its child views are the two rows built from Items.
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.txtTitle);
        assertEquals("Bus 101", first.getText().toString());
        assertEquals(Color.RED, first.getCurrentTextColor());

        // Clicks position 1, the second item, "Bus 102", whose UnitID must come back.
        Shadows.shadowOf(list).performItemClick(1);
        ShadowActivity shadow = Shadows.shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result carries the whole chosen item as a JSON string under JSONItem, so fields the
        // row never shows, such as UnitID, still arrive.
        assertEquals(102, new JSONObject(shadow.getResultIntent().getStringExtra("JSONItem")).getInt("UnitID"));
    }
}
