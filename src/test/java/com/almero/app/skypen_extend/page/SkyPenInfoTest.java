/*
 * Checks the information screen's topic list and detail pages. In portrait one pane shows at a
 * time, and Up walks back from a topic to the list and then finishes; in landscape both panes show
 * and horizontal swipes on the flipper move between topics, stopping at the last. start() builds
 * the activity through its full lifecycle, and page() identifies the shown page by the first
 * visible text under the detail layer.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SkyPenInfoTest {
	private SkyPenInfo mActivity;

	private void start() {
		Application app = RuntimeEnvironment.getApplication();
		// SkyPenSetting's information row, request 12
		mActivity = Robolectric.buildActivity(SkyPenInfo.class, new Intent(app, SkyPenInfo.class)).setup().get();
	}

	private ListView topics() {
		return (ListView) mActivity.findViewById(R.id.info_listView);
	}

	/**
	 * GONE and INVISIBLE both count as not shown.
	 */
	private boolean shown(int id) {
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The first text shown in this view tree. */
	private static String text(View v) {
		// A hidden subtree yields null so the search moves on to its siblings; the walk is
		// depth-first, so the first visible TextView in child order wins.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String s = text(((ViewGroup) v).getChildAt(i));
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	private String page() {
		return text(mActivity.findViewById(R.id.viewDetailLayer));
	}

	@Test
	public void portraitListsTheTopicsThenOpensOneAndUpGoesBack() {
		start();
		assertTrue(shown(R.id.info_menu_layout));
		assertEquals(View.GONE, mActivity.findViewById(R.id.info_detail_layout).getVisibility());
		assertEquals(11, topics().getAdapter().getCount());
		assertEquals(mActivity.getString(R.string.info_template), topics().getAdapter().getItem(0));

		// the handwriting recognition topic shows its basic page
		topics().performItemClick(null, 3, 3);
		assertTrue(shown(R.id.info_detail_layout));
		assertEquals(View.GONE, mActivity.findViewById(R.id.info_menu_layout).getVisibility());
		assertEquals(mActivity.getString(R.string.info_hwr), mActivity.getTitle().toString());
		assertEquals(mActivity.getString(R.string.info_hwr_text_sub), page());
		assertEquals(View.GONE, mActivity.findViewById(R.id.info_shape_text).getVisibility());

		// Up from a topic returns to the list and resets the title; a second Up finishes the
		// screen.
		mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(shown(R.id.info_menu_layout));
		assertEquals(mActivity.getString(R.string.information), mActivity.getTitle().toString());
		mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(mActivity.isFinishing());
	}

	private void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down at fromX, then up at toX 100 ms later at the same height; 400 to 50 moves left,
		// which turns to the next topic.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	@Config(qualifiers = "land")
	public void wideShowsBothPanesAndASwipeTurnsToTheNextTopic() {
		start();
		assertTrue(shown(R.id.info_menu_layout));
		assertTrue(shown(R.id.info_detail_layout));
		// The wide layout opens on the first topic's page.
		assertEquals(mActivity.getString(R.string.info_template_text), page());

		topics().performItemClick(null, 9, 9);
		assertEquals(mActivity.getString(R.string.info_cover_text), page());
		assertEquals(mActivity.getString(R.string.information), mActivity.getTitle().toString());

		View flipper = mActivity.findViewById(R.id.viewFlipper);
		swipe(flipper, 400, 50);
		assertEquals(mActivity.getString(R.string.info_noteManager_text1), page());
		// The list's checked row follows the swipe.
		assertEquals(10, topics().getCheckedItemPosition());
		// the last topic stays the last
		swipe(flipper, 400, 50);
		assertEquals(mActivity.getString(R.string.info_noteManager_text1), page());
		// A rightward swipe turns back to the previous topic.
		swipe(flipper, 50, 400);
		assertEquals(mActivity.getString(R.string.info_cover_text), page());
		assertEquals(9, topics().getCheckedItemPosition());
	}
}
