/*
 * Shows two linked wheels for choosing a sort: the main wheel picks an entry of sort_items and the
 * sub wheel an entry of sort_rule. Turning the main wheel rebuilds the sub wheel for the new main
 * value, sets the sub wheel to 0 and reports the pair. Turning the sub wheel only reports the
 * pair. Each report sends an accessibility selection event and calls the registered
 * OnSortChangedListener with the values read back from the wheels. SavedState keeps both values,
 * and setInitValue puts them back on the wheels; callers can also use it to open the picker on a
 * given sort.
 */
package com.almero.app.skypen_extend.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.almero.app.skypen_extend.R;

import java.util.Locale;

public class SkyWheelSortingPicker extends FrameLayout {
	
	private static final int INPUT_LENGTH_TWO = 2;
	
	private static final boolean DEFAULT_ENABLED_STATE = true;
	
	private SkyWheelSortingNumberPicker mMainPicker;
	
	private EditText mMainInput;
	
	private SkyWheelSortingNumberPicker mSubPicker;
	
	private EditText mSubInput;
	
	private Locale mCurrentLocale;
			
	private OnSortChangedListener mOnSortChangedListener;
	
	private int mCurrentMainType;
	
	private int mCurrentSubType;
	
	/**
	 * Starts true, matching a view's default enabled state, so the guard in setEnabled lets only a
	 * real change through.
	 */
	private boolean mIsEnabled = DEFAULT_ENABLED_STATE;
	
	private static final OnSortChangedListener NO_OP_CHANGE_LISTENER = new OnSortChangedListener() {
		public void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType) {		
		}
	};
	

	public SkyWheelSortingPicker(Context context) {
		this(context, null);
	}
	
	public SkyWheelSortingPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public SkyWheelSortingPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context ctx, AttributeSet attrs){
		final Context context = ctx;
		setCurrentLocale(Locale.getDefault());
	
		TypedArray attributesArray =  
				context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
		
		// index 13 of the NumberPicker styleable holds the layout resource
		int layoutResId = attributesArray.getResourceId(13, 
				R.layout.scrolling_sorting_picker_holo);

		attributesArray.recycle();
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, this, true);
        
        
        mMainPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.main);
        // The main range is 0 to the length of sort_items minus 1, so each wheel position is an
        // index into that array.
        mMainPicker.setMinValue(0);
        mMainPicker.setMaxValue(getResources().getStringArray(R.array.sort_items).length -1);
        mMainPicker.setDisplayedValues(getResources().getStringArray(R.array.sort_items));
        mMainPicker.setOnValueChangedListener(
        		new SkyWheelSortingNumberPicker.OnValueChangeListener() {
			// The listener is notified after the sub wheel is rebuilt and reset, so
			// getCurrentSubType already returns the new sub value.
			public void onValueChange(SkyWheelSortingNumberPicker picker, int oldVal, int newVal) {
				updateInputState();		
			
				// The sub wheel must be rebuilt before it is set to 0, because main value 2
				// shrinks its range to the single position 0.
				updateCurrentSubType(newVal);
				mSubPicker.setValue(0);
				setCurrentMainType(newVal);
			}
		});
        
        mMainInput = (EditText) mMainPicker.findViewById(R.id.sortingpicker_input);
        // No input type and no focus, so the wheel's text field cannot be typed into and the value
        // changes only by scrolling.
        mMainInput.setInputType(InputType.TYPE_NULL);
        mMainInput.setFocusable(false);
        
        mSubPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.sub);
        mSubPicker.setMinValue(0);
        mSubPicker.setMaxValue(getResources().getStringArray(R.array.sort_rule).length -1);
        mSubPicker.setDisplayedValues(getResources().getStringArray(R.array.sort_rule));
        mSubPicker.setOnValueChangedListener(
        		new SkyWheelSortingNumberPicker.OnValueChangeListener() {
			public void onValueChange(SkyWheelSortingNumberPicker picker, int oldVal, int newVal) {
				updateInputState();		
				setCurrentSubType(newVal);
			}
		});
        
        mSubInput = (EditText) mSubPicker.findViewById(R.id.sortingpicker_input);
        mSubInput.setInputType(InputType.TYPE_NULL);
        mSubInput.setFocusable(false);
        
        setOnSortChangedListener(NO_OP_CHANGE_LISTENER);
        
        // mIsEnabled starts true, so a view inflated as disabled passes the guard in setEnabled,
        // and that call disables both wheels.
        if (!super.isEnabled()) {
            setEnabled(false);
        }
        
        if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Without this guard a repeated call would re-enable or re-disable the wheels for nothing;
		// the stored flag, not super.isEnabled, is what isEnabled returns.
		if(mIsEnabled!= enabled){
			super.setEnabled(enabled);
			mSubPicker.setEnabled(enabled);
			mMainPicker.setEnabled(enabled);
			mIsEnabled = enabled;
		}
	}
	
	@Override
	public boolean isEnabled(){
		return mIsEnabled;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		setCurrentLocale (newConfig.locale);
	}
	
	/**
	 * Only records the locale when it differs from the stored one; equals is called on the
	 * argument, so it must not be null.
	 */
	private void setCurrentLocale (Locale locale){
		if(locale.equals(mCurrentLocale)){
			return;
		}
		
		mCurrentLocale = locale;
	}
	
	@Override 
	protected Parcelable onSaveInstanceState(){
		Parcelable superState = super.onSaveInstanceState();
		// The saved values are read from the wheels, not from mCurrentMainType and
		// mCurrentSubType.
		return new SavedState(superState, getCurrentMainType(), getCurrentSubType());
	}
	
	@Override 
	protected void onRestoreInstanceState(Parcelable state){
		// The cast assumes the state came from onSaveInstanceState above. setInitValue moves both
		// wheels, stores the types and notifies the listener.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		setInitValue(ss.getMainType(), ss.getSubType());
	}
	

	public void setOnSortChangedListener(OnSortChangedListener sortChangedListener) {
		mOnSortChangedListener = sortChangedListener;
	}
	
	/**
	 * Both getters read the wheels directly, so they can differ from the fields set by
	 * setCurrentMainType and setCurrentSubType.
	 */
	public int getCurrentMainType(){
		return mMainPicker.getValue();
	}
	
	public int getCurrentSubType(){
		return mSubPicker.getValue();
	}
	
	/**
	 * The stored field is written, but the listener reached through onSortChanged gets the wheel
	 * values.
	 */
	public void setCurrentMainType(int currentMainType){
		mCurrentMainType = currentMainType;
		onSortChanged();
	}
	
	public void setCurrentSubType(int currentSubType){
		mCurrentSubType = currentSubType;
		onSortChanged();
	}
	
	@Override
	public int getBaseline(){
		return mMainPicker.getBaseline();
	}

	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event){
		// Returning true after populating only this view means the event is not passed on to the
		// child wheels.
		onPopulateAccessibilityEvent(event);
		return true;
	}

	
	@Override 
	public void onPopulateAccessibilityEvent(AccessibilityEvent event){
		super.onPopulateAccessibilityEvent(event);

	}
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(SkyWheelSortingPicker.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(SkyWheelSortingPicker.class.getName());
	}

	private void onSortChanged() {
	    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
	    
	    // init installs a no-op listener, but setOnSortChangedListener accepts null, so the check
	    // is still needed.
	    if (mOnSortChangedListener != null) {
	       mOnSortChangedListener.onSortChanged(this, getCurrentMainType(), getCurrentSubType());
	    }
	  }
	
	/**
	 * Clears focus and hides the soft keyboard if the main picker or the sub wheel's text field
	 * holds the input connection, so a scroll does not leave the keyboard open.
	 */
	private void updateInputState() {
		InputMethodManager inputMethodManager =
				(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			if (inputMethodManager.isActive(mMainPicker)) {
				mMainPicker.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			} else if (inputMethodManager.isActive(mSubInput)) {
				mSubInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}
	  
	public interface OnSortChangedListener {
    	void onSortChanged (SkyWheelSortingPicker view, int mainType, int subType);
    }
	/**
	 * Carries the two wheel values through a parcel after the parent view state.
	 */
	private static class SavedState extends BaseSavedState {	
		private final int mMainType;
		private final int mSubType;
		
		private SavedState(Parcelable superState, int mainType, int subType) {
			 super(superState);
			 mMainType = mainType;
			 mSubType = subType;
		}
		
		/**
		 * Reads the two ints in the same order writeToParcel writes them; changing one order
		 * without the other swaps main and sub.
		 */
		private SavedState(Parcel in) {
			 super(in);
			 mMainType = in.readInt();
			 mSubType = in.readInt();
		}
		
		public int getMainType() {
			return mMainType;
		}
		
		public int getSubType(){
			return mSubType;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mMainType);
			dest.writeInt(mSubType);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
			 public SavedState createFromParcel(Parcel in) {
				 return new SavedState(in);
			 }
			 public SavedState[] newArray(int size) {
				 return new SavedState[size];
			 }
		 };
	 }
	
	/**
	 * The listener fires twice, with the wheel values as they are after these moves. The sub
	 * wheel is set last because updateCurrentSubType may shrink its range to 0.
	 */
	public void setInitValue(int main, int sub) {
        this.mMainPicker.setValue(main);
        // The sub range is rebuilt for the new main value before the sub value is set, so the sub
        // value is applied to the range that fits that main value.
        updateCurrentSubType(main);
        this.mSubPicker.setValue(sub);
		setCurrentMainType(main);
		setCurrentSubType(sub);
	}
	
	/**
	 * Main values 0 and 1 give the full sort_rule list with arrows, 2 gives one blank position
	 * with arrows hidden, and any other value leaves the sub wheel as it was.
	 */
	private void updateCurrentSubType(int CurrentMainType){
		switch(CurrentMainType){
		case 0:
        	mSubPicker.setDisplayedValues(getResources().getStringArray(R.array.sort_rule));
			mSubPicker.setMaxValue(getResources().getStringArray(R.array.sort_rule).length -1);
        	mSubPicker.setVisibilityArrowDrawable(true);
			break;
		case 1:
        	mSubPicker.setDisplayedValues(getResources().getStringArray(R.array.sort_rule));
			mSubPicker.setMaxValue(getResources().getStringArray(R.array.sort_rule).length -1);
        	mSubPicker.setVisibilityArrowDrawable(true);
			break;
		case 2:
			 	// The maximum becomes 0 before the one-entry label array is set, so the range 0..0
			 	// and the labels agree in size.
			 	mSubPicker.setMaxValue(0);
	        	mSubPicker.setDisplayedValues(new String[]{""});
	        	mSubPicker.setVisibilityArrowDrawable(false);
		default:
		}
		
		mSubPicker.invalidate();
	}
	
}
