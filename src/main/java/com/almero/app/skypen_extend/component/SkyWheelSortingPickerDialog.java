package com.almero.app.skypen_extend.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.almero.app.skypen_extend.R;

/**
 * An alert dialog wrapping the picker. The chosen sort reaches the caller only when the positive
 * button is pressed.
 */
public class SkyWheelSortingPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, SkyWheelSortingPicker.OnSortChangedListener {

    private final SkyWheelSortingPicker mSortPicker;
    private final OnSortSetListener mCallback;

    /**
     * Interface definition for a callback to be invoked when the sort is
     * set.
     */
    public interface OnSortSetListener {      

        void onSortSet(SkyWheelSortingPicker view, int mainType, int subType);
    }

    
    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the sort is set.
     */
    public SkyWheelSortingPickerDialog(Context context, 
            OnSortSetListener callBack) {
        // Theme 0 selects the context's default alert dialog theme.
        this(context, 0, callBack);
    }

    /**
     * @param context The context the dialog is to run in.
     * @param theme the theme to apply to this dialog
     * @param callBack How the parent is notified that the sort is set.
     */
    public SkyWheelSortingPickerDialog(Context context, 
            int theme,
            OnSortSetListener callBack) {
        super(context, theme);
        mCallback = callBack;
        
        
        setIcon(0);
        setTitle(context.getString(R.string.sort));
        
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), this);
        
        LayoutInflater inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflated without a parent; setView hands the view to the dialog.
        View view = inflater.inflate(R.layout.scrolling_sorting_picker_dialog, null);
        setView(view);
        mSortPicker = (SkyWheelSortingPicker) view.findViewById(R.id.sortingPicker);
        
        // Live wheel changes are ignored because onSortChanged is empty; the selection is read
        // once, when OK is pressed.
        mSortPicker.setOnSortChangedListener(this);
        
    }
    
    @Override
    protected void onCreate (Bundle saveInstanceState){
    	super.onCreate(saveInstanceState);
    	// A fixed window size in pixels, applied after super.onCreate has set up the window.
    	this.getWindow().setLayout(1026, 919);
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        // Cancel dismisses without calling the callback.
        case BUTTON_NEGATIVE:
        	dismiss();
        	break;
        case BUTTON_POSITIVE:
            // The callback runs before dismiss, while the picker still holds the chosen values.
            tryNotifyTimeSet();
            dismiss();
            break;
        }
    }

    public void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType) {
    }

    private void tryNotifyTimeSet() {
        if (mCallback != null) {
            // Focus is cleared before the wheel values are read.
            mSortPicker.clearFocus();
            mCallback.onSortSet(mSortPicker, mSortPicker.getCurrentMainType(),
            					mSortPicker.getCurrentSubType());
        }
    }
    
 
    @Override
    protected void onStop() { 
        super.onStop();
        mSortPicker.clearFocus();
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        return state;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
    }
    
    public void setInitPosition(int main, int sub){
    	if(mSortPicker!= null){
			mSortPicker.setInitValue(main, sub);
		}
    }
}
