/*
 * Robolectric test of the tutorial screen in move mode. It walks the two pages with the next and
 * back buttons, checking which page is visible, whether the back button shows, and the next
 * button's label. It then checks that a final next finishes the screen with RESULT_OK, returning
 * the mode in the result intent. It also checks that the shown state of the tutorial is stored
 * only when the activity is torn down.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SkyPenTutorialTest {

	@Test
	public void theMoveTutorialPagesOnReturnsOkAndIsNotShownAgain() {
		Application app = RuntimeEnvironment.getApplication();
		// SkyPenMoveList.initTutorial: request 23
		Util.getTutorialDbCreate(app);
		Intent intent = new Intent(app, SkyPenTutorial.class);
		// The mode extra selects which tutorial's pages are shown; the same value comes back in
		// the result.
		intent.putExtra("TUTORIAL MODE", "tutorial_move");
		ActivityController<SkyPenTutorial> controller = Robolectric.buildActivity(SkyPenTutorial.class, intent).setup();
		SkyPenTutorial tutorial = controller.get();
		Button back = (Button) tutorial.findViewById(R.id.TutorialLButton);
		Button next = (Button) tutorial.findViewById(R.id.TutorialRButton);
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.TutorialMove01).getVisibility());
		assertEquals(View.GONE, tutorial.findViewById(R.id.TutorialMove02).getVisibility());
		// On the first page the back button is hidden, not just disabled.
		assertEquals(View.GONE, back.getVisibility());

		next.performClick();
		assertEquals(View.GONE, tutorial.findViewById(R.id.TutorialMove01).getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.TutorialMove02).getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		// On the last page the next button's label changes to OK, and going back restores it to
		// next.
		assertEquals(tutorial.getString(R.string.tutorial_ok), next.getText().toString());
		back.performClick();
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.TutorialMove01).getVisibility());
		assertEquals(tutorial.getString(R.string.tutorial_next), next.getText().toString());

		next.performClick();
		// The first click moves to page two; the second, on page two, finishes the screen.
		next.performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
		assertEquals("tutorial_move", shadowOf(tutorial).getResultIntent().getStringExtra("TUTORIAL MODE"));
		// The shown state is still false after the screen finishes, and it is written only once
		// the controller runs pause, stop and destroy.
		assertFalse(Util.getTutorialState(app, "tutorial_move"));
		controller.pause().stop().destroy();
		assertTrue(Util.getTutorialState(app, "tutorial_move"));
	}
}
