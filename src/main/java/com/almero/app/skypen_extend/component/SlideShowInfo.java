/*
 * Serializable holder of slide show settings: effect, duration, delay, repeat flag, status and
 * slide index.
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;

public class SlideShowInfo implements Serializable {
	private static final long serialVersionUID = 2661533451613495632L;
	public int mEffect;
	public int mDuration;
	public int mDelayTime;
	public boolean mRepeat;
	public int mStatus;
	public int mSlideIndex;
}
