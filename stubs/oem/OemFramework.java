/*
 * Stand-in for the phone maker's framework additions (a device, not rebuilt): the rear touch pad
 * callback of Window, the oemFlags of WindowManager.LayoutParams, the voice command listener of
 * View, the rear touch switch of list views, the safe box of ActivityManager and the one-argument
 * hasNavigationBar of IWindowManager. Stock Android has none of them; the app reaches them here,
 * behind its SkyPenFeature flags. The rear pad callback (per window) and the voice listener (per
 * view) are kept for the device side, which delivers the gestures and phrases to them; nothing
 * here calls them. This device has no safe box, so those calls keep nothing.
 */
package oem;

import java.util.ArrayList;
import java.util.WeakHashMap;

import android.app.ActivityManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.view.IWindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;

public final class OemFramework {

	/** Window.RearCallback: gestures on the rear touch pad. */
	public interface RearCallback {
		boolean onTouchDown(MotionEvent e);
		boolean onTouchUp(MotionEvent e);
		boolean onRearTouchEvent(MotionEvent e);
		boolean onScratchEvent(MotionEvent e1, MotionEvent e2);
		boolean onFlingUp(MotionEvent e1, MotionEvent e2, float velocity);
		boolean onFlingDown(MotionEvent e1, MotionEvent e2, float velocity);
		boolean onFlingLeft(MotionEvent e1, MotionEvent e2, float velocity);
		boolean onFlingRight(MotionEvent e1, MotionEvent e2, float velocity);
		default boolean onDoubleTap(MotionEvent e) {
			return false;
		}
		void onLongPress(MotionEvent e);
		void onLongPressWithGyroscope(MotionEvent e);
	}

	/** View.OnVoiceListListener: the phrases a voice command was recognised as. */
	public interface OnVoiceListListener {
		boolean onVoiceList(View v, ArrayList<String> list);
	}

	/** The oemFlags field of a WindowManager.LayoutParams. */
	public static class OemParams {
		public int oemFlags;
	}

	private static final WeakHashMap<WindowManager.LayoutParams, OemParams> sParams =
			new WeakHashMap<WindowManager.LayoutParams, OemParams>();

	public static synchronized OemParams of(WindowManager.LayoutParams params) {
		OemParams oem = sParams.get(params);
		if (oem == null) {
			oem = new OemParams();
			sParams.put(params, oem);
		}
		return oem;
	}

	private static final WeakHashMap<Window, RearCallback> sRearCallbacks =
			new WeakHashMap<Window, RearCallback>();
	private static final WeakHashMap<View, OnVoiceListListener> sVoiceListeners =
			new WeakHashMap<View, OnVoiceListListener>();

	/** Window.setRearCallback: the window's rear pad gestures go to callback; null clears it. */
	public static synchronized void setRearCallback(Window window, RearCallback callback) {
		sRearCallbacks.put(window, callback);
	}

	/** The device side: the callback the window's rear pad gestures go to, or null. */
	public static synchronized RearCallback getRearCallback(Window window) {
		return sRearCallbacks.get(window);
	}

	/** View.setOnVoiceListListener: the phrases recognised for the view go to listener; null clears it. */
	public static synchronized void setOnVoiceListListener(View view, OnVoiceListListener listener) {
		sVoiceListeners.put(view, listener);
	}

	/** The device side: the listener the view's recognised phrases go to, or null. */
	public static synchronized OnVoiceListListener getOnVoiceListListener(View view) {
		return sVoiceListeners.get(view);
	}

	public static void setDisableRearTouchEvent(AbsListView view, boolean disable) {
	}

	public static void addSafeBoxPackage(ActivityManager am, String packageName) {
	}

	public static void removeSafeBoxPackage(ActivityManager am, String packageName) {
	}

	/** The device side: whether the device has a navigation bar; null leaves it to config_showNavigationBar. */
	public static Boolean sNavigationBar;

	/** Answers what the device side set, else as stock Android: from config_showNavigationBar. */
	public static boolean hasNavigationBar(IWindowManager wm) throws RemoteException {
		if (sNavigationBar != null) {
			return sNavigationBar;
		}
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		return id != 0 && res.getBoolean(id);
	}
}
