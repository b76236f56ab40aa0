/*
 * Checks that a DndGridView of six items in three columns turns a long press on child 0, a move
 * over child 4 and a lift into drag and drop callbacks, in that order. Both listeners append to
 * one list. The main looper is idled and then advanced, so layout and the long-press delay both
 * happen before the touches that depend on them.
 */
package com.almero.app.skypen_extend.page.customview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DndGridViewTest {

	@Test
	public void longPressMoveAndLiftReportFromAndTo() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DndGridView grid = new DndGridView(activity);
		grid.setNumColumns(3);
		grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c", "d", "e", "f" }));
		activity.setContentView(grid);
		// Runs the pending layout so the grid's children exist and have bounds before getChildAt
		// and touch read them.
		shadowOf(Looper.getMainLooper()).idle();

		final List<String> calls = new ArrayList<String>();
		grid.setDragListener(new DndGridView.DragListener() {
			public void drag(int from, int to) {
				calls.add("drag " + from + " " + to);
			}
		});
		grid.setDropListener(new DndGridView.DropListener() {
			public void drop(int from, int to) {
				calls.add("drop " + from + " " + to);
			}
		});

		View from = grid.getChildAt(0);
		View to = grid.getChildAt(4);
		touch(grid, MotionEvent.ACTION_DOWN, from);
		// Moves the looper clock past the long-press timeout, which yields the first expected
		// callback, drag 0 0, before any move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(grid, MotionEvent.ACTION_MOVE, to);
		touch(grid, MotionEvent.ACTION_UP, to);

		assertEquals("[drag 0 0, drag 0 4, drop 0 4]", calls.toString());
	}

	private static void touch(View grid, int action, View cell) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action,
				(cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f, 0);
		grid.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
