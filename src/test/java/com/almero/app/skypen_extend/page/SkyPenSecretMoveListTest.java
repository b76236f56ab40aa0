/*
 * Tests the secret-box move list, opened through SkyPenLauncher with the SECRET_MOVE_LIST action.
 * The launcher hands over to SkyPenSecretMoveList, which asks the lock screen for a result as it
 * opens. A note tapped in its grid is then sent, through the select action button, as an id to
 * MoveNoteService.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The list of notes to move into the secret box, as another app opens it through the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class SkyPenSecretMoveListTest {

	@Test
	public void aNoteTappedInTheListIsHandedToTheMoveService() {
		Context context = RuntimeEnvironment.getApplication();
		Phone phone = new Phone(null);
		// This is the same data path SkyPenMainTest uses, and its saveNote writes the note there.
		SkyPenConst.setDataPathForMarket();
		int alps = SkyPenMainTest.saveNote(context, "Alps", 1000000L, 0);
		// The intent goes to SkyPenLauncher; the class check below shows which activity ends up on
		// top.
		Activity list = phone.launch(new Intent("com.almero.app.skypen_extend.action.SECRET_MOVE_LIST")
				.setClass(context, SkyPenLauncher.class));
		assertEquals(SkyPenSecretMoveList.class, list.getClass());
		// the list asks for the lock screen as it opens
		ShadowActivity.IntentForResult lock = phone.outside.get(phone.outside.size() - 1);
		assertEquals("com.almero.app.safebox.lockscreen", lock.intent.getAction());
		assertEquals(SkyPenConst.REQUEST_FINGERSCAN_RESTART, lock.requestCode);
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.sketch_list_grid);
		// Tapping the tile selects the note, and the select action button then sends the
		// selection.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		phone.settle();
		// The button is found through the window's decor view rather than the activity's content
		// view.
		list.getWindow().getDecorView().findViewById(R.id.select_action_delete).performClick();
		Intent move = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SkyPenConst.SERVICE_PACKAGE_NAME + ".service.MoveNoteService", move.getComponent().getClassName());
		// The service receives the selected row ids as an int array, here holding just the one
		// note.
		assertArrayEquals(new int[] { alps }, move.getIntArrayExtra("MoveNoteId"));
	}
}
