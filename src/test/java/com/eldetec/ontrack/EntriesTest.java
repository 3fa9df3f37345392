package com.eldetec.ontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.types.EntryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	private Entry entry(long id) {
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		try {
			return dbh.getEntryDAO().getEntry(id);
		} finally {
			dbh.close();
		}
	}

	/** selects the entry type in a type spinner and lets the selection callback run */
	private static void selectType(Spinner spr, int type) {
		for (int i = 0; i < spr.getCount(); i++) {
			if (((EntryType) spr.getItemAtPosition(i)).getType() == type) {
				spr.setSelection(i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	@Test
	public void addScreenSavesEachCardAndReturnsItsIds() {
		AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class).setup().get();
		LinearLayout cards = (LinearLayout) a.findViewById(R.id.entriesLayout);
		View first = cards.getChildAt(0);
		selectType((Spinner) first.findViewById(R.id.sprType), 5);
		assertEquals(View.VISIBLE, first.findViewById(R.id.row_values_second).getVisibility());
		type(first, R.id.edtValue, "120");
		type(first, R.id.edtValue2, "80");
		type(first, R.id.edtNote, "after walk");

		a.findViewById(R.id.v40_add_add_another_btn).performClick();
		assertEquals(2, cards.getChildCount());
		View second = cards.getChildAt(1);
		selectType((Spinner) second.findViewById(R.id.sprType), 0);
		type(second, R.id.edtValue, "98");

		a.findViewById(R.id.top_bar_menu_btn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		long[] ids = shadowOf(a).getResultIntent().getLongArrayExtra(AddEntryActivity.EXTRA_ENTRY_IDENTIFIERS);
		assertEquals(2, ids.length);
		Entry bp = entry(ids[0]);
		assertEquals(5, bp.getType());
		assertEquals("120/80", bp.getFormattedValue(new com.eldetec.ontrack.types.EntryContext(ctx)));
		assertEquals("after walk", bp.getNote());
		Entry glucose = entry(ids[1]);
		assertEquals(0, glucose.getType());
		assertEquals(98, glucose.getValue(), 0.001);
	}
}
