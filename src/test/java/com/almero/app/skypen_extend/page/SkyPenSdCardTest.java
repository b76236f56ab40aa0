/*
 * Tests that SkyPenSdCard shows its no-card message while external storage is removed. Once
 * storage reads as mounted and a media-mounted broadcast arrives, it finishes with OK and
 * result_proc set to result_sdmount.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkyPenSdCardTest {

	@Test
	public void showsItsMessageWithoutACardAndReturnsWhenOneIsMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<SkyPenSdCard> controller = Robolectric.buildActivity(SkyPenSdCard.class).setup();
		SkyPenSdCard activity = controller.get();
		TextView text = (TextView) activity.findViewById(R.id.sd_text);
		assertEquals(activity.getString(R.string.no_sdcard), text.getText().toString());

		// The storage state changes first and the mount broadcast follows it; idling the main
		// looper delivers the broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///sdcard")));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("result_sdmount", shadowOf(activity).getResultIntent().getStringExtra("result_proc"));
	}
}
