package com.almero.app.skypen_extend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The phone's part in running the app: a mounted SD card, the launcher's MAIN/LAUNCHER start, and
 * the activity stack (each started activity is created and shown, the one below is paused and
 * stopped, a finished one hands its result to its caller). Optionally draws every screen shown into
 * a PNG.
 */
public class Phone {

	/** The phone the app runs on: a 360x640 dp portrait screen. */
	public static final String QUALIFIERS = "w360dp-h640dp-port-hdpi";

	/** One activity of the task. */
	static class Record {
		ActivityController<? extends Activity> controller;
		Intent request;
		int requestCode;
		int index;
		boolean shot;
	}

	final List<Record> mStack = new ArrayList<Record>();
	/** The activity closed last, which may still start another. */
	private Record mClosed;
	/** What the app sent to other apps (camera, file manager, converters...), in order; they are not run. */
	public final List<ShadowActivity.IntentForResult> outside = new ArrayList<ShadowActivity.IntentForResult>();
	/** Names of the activities shown, in order. */
	public final List<String> shown = new ArrayList<String>();
	private final File mScreens;
	private Bitmap mFrame;

	public Phone(File screens) {
		mScreens = screens;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a 16 GB card with 8 GB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 2000000, 2000000);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/**
	 * The phone starts a service by action for an app that targets API 17, as Android does below
	 * target 21 (Robolectric asks every app for an explicit service intent). Use with
	 * {@code @Config(shadows = Phone.Target17Services.class)}.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class Target17Services extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
		}
	}

	/** The phone's media database as API 15-17 keep it: each row with the file path (_data) it was given. */
	public static class Media extends ContentProvider {
		private final List<ContentValues> mRows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			mRows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, mRows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			ContentValues row = mRows.get((int) ContentUris.parseId(uri) - 1);
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "mime_type", "_display_name" });
			c.addRow(new Object[] { ContentUris.parseId(uri), row.get("_data"), row.get("mime_type"), row.get("_display_name") });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Starts the app as the home screen does and runs it until it settles; returns the top activity. */
	public Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setPackage(null);
		main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return launch(main);
	}

	/** Starts the activity another app asks for with this intent and runs it until it settles. */
	public Activity launch(Intent intent) {
		start(intent, -1);
		return settle();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	/** The newest activity of the given class in the task, or null. */
	public <T extends Activity> T find(Class<T> cls) {
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Activity activity = mStack.get(i).controller.get();
			if (cls.isInstance(activity)) {
				return cls.cast(activity);
			}
		}
		return null;
	}

	/** Runs the main looper and worker threads until nothing more happens; returns the top activity. */
	public Activity settle() {
		int quiet = 0;
		for (int round = 0; quiet < 10 && round < 1000; round++) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			boolean working = workers.getActiveCount() > 0 || !workers.getQueue().isEmpty();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// background threads such as a list's filter
				working |= looper != Looper.getMainLooper() && !shadowOf(looper).isIdle();
			}
			quiet = step() || working ? 0 : quiet + 1;
		}
		if (!mStack.isEmpty()) {
			// the screen shows its frame
			draw(mStack.get(mStack.size() - 1));
			shoot(mStack.get(mStack.size() - 1));
		}
		return top();
	}

	/** Presses and releases BACK on the top activity. */
	public Activity back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return settle();
	}

	/** Follows one start or finish; false when there was none. */
	private boolean step() {
		for (int i = mStack.size() - 2; i >= 0; i--) {
			Record r = mStack.get(i);
			if (r.controller.get().isFinishing()) {
				r.controller.destroy();
				mClosed = mStack.remove(i);
				setTasks();
				return true;
			}
		}
		if (mStack.isEmpty()) {
			// a start a closed activity still makes opens, with no one to answer (the list of
			// started activities is the app's, read through any of its activities)
			ShadowActivity.IntentForResult late = mClosed == null ? null : shadowOf(mClosed.controller.get()).getNextStartedActivityForResult();
			if (late != null) {
				follow(late, -1);
			}
			return late != null;
		}
		Record top = mStack.get(mStack.size() - 1);
		ShadowActivity shadow = shadowOf(top.controller.get());
		ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
		if (next != null) {
			follow(next, next.requestCode);
			return true;
		}
		if (top.controller.get().isFinishing()) {
			shoot(top);
			top.controller.pause();
			mClosed = mStack.remove(mStack.size() - 1);
			if (!mStack.isEmpty()) {
				Record caller = mStack.get(mStack.size() - 1);
				if (top.requestCode >= 0 && !caller.controller.get().isFinishing()) {
					shadowOf(caller.controller.get()).receiveResult(top.request, shadow.getResultCode(),
							shadow.getResultIntent());
				}
				caller.controller.restart().start().resume().windowFocusChanged(true);
			}
			top.controller.stop().destroy();
			setTasks();
			return true;
		}
		return false;
	}

	/** Opens one of the app's screens; an action goes to the phone's chooser and other apps. */
	private void follow(ShadowActivity.IntentForResult next, int requestCode) {
		String app = RuntimeEnvironment.getApplication().getPackageName();
		if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(app)) {
			start(next.intent, requestCode);
		} else {
			outside.add(next);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Record below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (below != null) {
			shoot(below);
			below.controller.windowFocusChanged(false).pause();
		}
		Record r = new Record();
		r.request = intent;
		r.requestCode = requestCode;
		r.controller = Robolectric.buildActivity(cls, intent);
		mStack.add(r);
		setTasks();
		shown.add(cls.getSimpleName());
		r.index = shown.size();
		System.out.println("Activity: " + cls.getName());
		r.controller.setup().windowFocusChanged(true);
		if (below != null && !below.controller.get().isFinishing()) {
			below.controller.saveInstanceState(new android.os.Bundle()).stop();
		}
	}

	/** The task as ActivityManager reports it. */
	private void setTasks() {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (!mStack.isEmpty()) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = mStack.get(0).controller.get().getComponentName();
			task.topActivity = top().getComponentName();
			task.numActivities = mStack.size();
			tasks.add(task);
		}
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(
				Collections.unmodifiableList(tasks));
	}

	/** Draws the activity's window as the screen shows it; null before it is laid out. */
	private Bitmap draw(Record r) {
		View decor = r.controller.get().getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return null;
		}
		if (mFrame == null || mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight()) {
			mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		}
		mFrame.eraseColor(0);
		decor.draw(new Canvas(mFrame));
		return mFrame;
	}

	/** Writes the activity's screen into target/screens/NN-Name.png, once per activity. */
	private void shoot(Record r) {
		if (mScreens == null || r.shot) {
			return;
		}
		Bitmap bitmap = draw(r);
		if (bitmap == null) {
			return;
		}
		r.shot = true;
		mScreens.mkdirs();
		File file = new File(mScreens, String.format("%02d-%s.png", r.index, shown.get(r.index - 1)));
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("Screen: " + file);
	}
}
