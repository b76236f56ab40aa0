/*
 * Shows a dimmed, screen-on tutorial overlay whose content depends on the "TUTORIAL MODE" extra.
 * The mode picks a layout and an array of page view ids, and for four modes a "TUTORIAL RANGE"
 * extra positions highlight images. mTutorialPage is shared state: the left and right buttons step
 * it, setTutorialPage shows the matching page view, and the button labels track it. Stepping past
 * the last page finishes the activity with RESULT_OK and the mode in the result intent. onDestroy
 * records the mode through Util when the tutorial database exists.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.page.customview.DrawPen;

import oem.OemFramework;

public class SkyPenTutorial extends Activity {
	/**
	 * Each array lists one mode's page views in order, and its length is that mode's page count:
	 * edit 4, master 3, handwrite, object and move 2 each. Index length-1 is the page where the
	 * right button reads "OK".
	 */
	static private int[] mTutorialEditId = {R.id.TutorialEdit01, R.id.TutorialEdit02, R.id.TutorialEdit03, R.id.TutorialEdit04};
	static private int[] mTutorialMasterId = {R.id.TutorialMaster01, R.id.TutorialMaster02, R.id.TutorialMaster03};
	static private int[] mTutorialHandwriteId = {R.id.TutorialHandwrite01, R.id.TutorialHandwrite02};
	static private int[] mTutorialObjectId = {R.id.TutorialObject01, R.id.TutorialObject02};
	static private int[] mTutorialMoveId = {R.id.TutorialMove01, R.id.TutorialMove02};

	/**
	 * Zero-based index into the current mode's id array.
	 */
	private int mTutorialPage;
	private String mTutorialMode;
    /**
     * One line per highlight image, each holding "left top width height" as space-separated
     * integers. It is read only for the edit, master, handwrite and object modes.
     */
    private String mTutorialRange;
	private Button mTutorialLBtn;
	private Button mTutorialRBtn;
	private ViewGroup mTutorialMain;
    private ViewGroup mTutorialSub;
    /**
     * Exists only while page 1 of the edit mode is shown; setTutorialPage removes and recreates
     * it.
     */
    private DrawPen mDrawView;

   	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Keeps the display on while the tutorial is open and dims whatever is behind the
            // window to half brightness (dimAmount 0.5).
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            if (SkyPenFeature.USE_HIDE_NAVIBAR) {
                // SDK_INT > 15 means API level 16 or later.
                if (Build.VERSION.SDK_INT > 15) {
                    // OEM window flag that hides the navigation bar
                    OemFramework.of(lp).oemFlags |= 0x10;
                }
            }
            window.setAttributes(lp);
        }

    	Intent intent = getIntent();
    	if(intent != null) {
    		Bundle bundle = intent.getExtras();
    		if(bundle != null) {
    			mTutorialMode = bundle.getString("TUTORIAL MODE");
                // Move mode has no highlight images, so its range stays null; initTutorial never
                // splits the range for that mode.
                if(mTutorialMode.equals("tutorial_edit") ||
                   mTutorialMode.equals("tutorial_master") ||
                   mTutorialMode.equals("tutorial_handwrite") ||
                   mTutorialMode.equals("tutorial_object")) {
                    mTutorialRange = bundle.getString("TUTORIAL RANGE");
                }
    		}
    	}

        setContentView(R.layout.tutorial_layout);

        mTutorialMain = (ViewGroup) findViewById(R.id.TutorialLayout);
		// initTutorial must run before setTutorialPage, because it inflates mTutorialSub, which
		// setTutorialPage reads to show page 0.
		mTutorialPage = 0;
		initTutorial();
		setTutorialPage();

		mTutorialLBtn = (Button) findViewById(R.id.TutorialLButton);
		// Page 0 is the first page, so there is nothing to go back to yet.
		mTutorialLBtn.setVisibility(View.GONE);
		mTutorialLBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Decrements and clamps at 0, then refreshes the page and both buttons.
				mTutorialPage--;
				if(mTutorialPage < 0) {
					mTutorialPage = 0;
				}
				setTutorialPage();

				if(mTutorialPage == 0) {
					mTutorialLBtn.setVisibility(View.GONE);
				} else {
					mTutorialLBtn.setVisibility(View.VISIBLE);
				}

				// "OK" on the mode's last page, "Next" otherwise. For example, master mode has
				// length 3, so page 2 gets "OK".
				if ((mTutorialMode.equals("tutorial_edit") && mTutorialPage == (mTutorialEditId.length - 1)) ||
					(mTutorialMode.equals("tutorial_master") && mTutorialPage == (mTutorialMasterId.length - 1)) ||
					(mTutorialMode.equals("tutorial_handwrite") && mTutorialPage == (mTutorialHandwriteId.length - 1)) ||
					(mTutorialMode.equals("tutorial_object") && mTutorialPage == (mTutorialObjectId.length - 1)) ||
					(mTutorialMode.equals("tutorial_move") && mTutorialPage == (mTutorialMoveId.length - 1))) {
					mTutorialRBtn.setText(R.string.tutorial_ok);
				} else {
					mTutorialRBtn.setText(R.string.tutorial_next);
				}
			}
		});

		// The left button's listener reads mTutorialRBtn, which is assigned here; that listener
		// runs only on a click, after onCreate has finished.
		mTutorialRBtn = (Button) findViewById(R.id.TutorialRButton);
		mTutorialRBtn.setVisibility(View.VISIBLE);
		mTutorialRBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTutorialPage++;
				if(mTutorialPage < 0) {
					mTutorialPage = 0;
				}
				// Past the last page, the activity finishes with the mode echoed back. For
				// example, in edit mode page 3 plus one is 4, and 4 >= 4 finishes.
				if((mTutorialMode.equals("tutorial_edit") && mTutorialPage >= mTutorialEditId.length) ||
				   (mTutorialMode.equals("tutorial_master") && mTutorialPage >= mTutorialMasterId.length) ||
				   (mTutorialMode.equals("tutorial_handwrite") && mTutorialPage >= mTutorialHandwriteId.length) ||
				   (mTutorialMode.equals("tutorial_object") && mTutorialPage >= mTutorialObjectId.length) ||
				   (mTutorialMode.equals("tutorial_move") && mTutorialPage >= mTutorialMoveId.length)) {
					Intent intent = new Intent();
					intent.putExtra("TUTORIAL MODE", mTutorialMode);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					setTutorialPage();

					if(mTutorialPage == 0) {
						mTutorialLBtn.setVisibility(View.GONE);
					} else {
						mTutorialLBtn.setVisibility(View.VISIBLE);
					}

					if ((mTutorialMode.equals("tutorial_edit") && mTutorialPage == (mTutorialEditId.length - 1)) ||
						(mTutorialMode.equals("tutorial_master") && mTutorialPage == (mTutorialMasterId.length - 1)) ||
						(mTutorialMode.equals("tutorial_handwrite") && mTutorialPage == (mTutorialHandwriteId.length - 1)) ||
						(mTutorialMode.equals("tutorial_object") && mTutorialPage == (mTutorialObjectId.length - 1)) ||
						(mTutorialMode.equals("tutorial_move") && mTutorialPage == (mTutorialMoveId.length - 1))) {
						mTutorialRBtn.setText(R.string.tutorial_ok);
					} else {
						mTutorialRBtn.setText(R.string.tutorial_next);
					}
				}
			}
		});

		// For these three modes both buttons move to the top corners, sized 100x35 dp, 55 dp from
		// the top and 20 dp from their side.
		if (mTutorialMode.equals("tutorial_handwrite") ||
			mTutorialMode.equals("tutorial_object") ||
			mTutorialMode.equals("tutorial_move")) {

            RelativeLayout.LayoutParams lm = new RelativeLayout.LayoutParams(Util.getPxFromDip(this, 100), Util.getPxFromDip(this, 35));
            lm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lm.topMargin = Util.getPxFromDip(this, 55);
            lm.leftMargin = Util.getPxFromDip(this, 20);
            mTutorialLBtn.setLayoutParams(lm);

			RelativeLayout.LayoutParams rm = new RelativeLayout.LayoutParams(Util.getPxFromDip(this, 100), Util.getPxFromDip(this, 35));
			rm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rm.topMargin = Util.getPxFromDip(this, 55);
			rm.rightMargin = Util.getPxFromDip(this, 20);
			mTutorialRBtn.setLayoutParams(rm);
		}
    }

	@Override
	protected void onDestroy() {
		// Runs on every destroy, including a back press, and marks this mode only when Util
		// reports that the tutorial database was created.
		if(Util.getTutorialDbCreate(this)) {
			Util.setTutorialDbUpdate(this, mTutorialMode, true);
		}
		super.onDestroy();
	}

	/**
	 * Tokens are read as left, top, width, height. For example, "10 20 300 40" gives a 300x40
	 * image at left margin 10 and top margin 20. Missing tokens stay 0, and a token that fails to
	 * parse ends the loop, leaving it and the tokens after it at 0.
	 */
	void initRangeImage(ImageView view, String[] range)
	{
		int[] intRange = new int[4];

		try {
			for(int i=0; i<range.length; i++) {
				intRange[i] = Integer.parseInt(range[i]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		view.setLayoutParams(new RelativeLayout.LayoutParams(intRange[2], intRange[3]));
		((RelativeLayout.LayoutParams)view.getLayoutParams()).leftMargin = intRange[0];
		((RelativeLayout.LayoutParams)view.getLayoutParams()).topMargin = intRange[1];
	}

	/**
	 * Inflates the layout for the mode and sizes its highlight images from the range text, then
	 * adds the result to the main layout.
	 */
	void initTutorial()
	{
		mTutorialSub = null;

		if (mTutorialMode.equals("tutorial_edit")) {
			mTutorialSub = (ViewGroup) View.inflate(this, R.layout.tutorial_edit, null);
			// Lines map in order to RangeImage1, RangeImage2 and RangeImage3; extra lines are
			// ignored. For example, "0 0 50 50\n60 0 50 50" sets only the first two images.
			String[] line = mTutorialRange.split("\n");

			for(int i=0; i<line.length; i++) {
				String[] range = line[i].split(" ");

				if(i == 0) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage1), range);
				} else if(i == 1) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage2), range);
				} else if(i == 2) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage3), range);
				}
			}
		} else if (mTutorialMode.equals("tutorial_master")) {
			mTutorialSub = (ViewGroup) View.inflate(this, R.layout.tutorial_master, null);
			String[] line = mTutorialRange.split("\n");

			for(int i=0; i<line.length; i++) {
				String[] range = line[i].split(" ");

				if(i == 0) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage1), range);
				} else if(i == 1) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage2), range);
				} else if(i == 2) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage3), range);
				}
			}
		} else if (mTutorialMode.equals("tutorial_handwrite")) {
			mTutorialSub = (ViewGroup) View.inflate(this, R.layout.tutorial_handwrite, null);
			String[] line = mTutorialRange.split("\n");

			for(int i=0; i<line.length; i++) {
				String[] range = line[i].split(" ");

				if(i == 0) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage1), range);
				} else if(i == 1) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage2), range);
				} else if(i == 2) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage3), range);
				}
			}
		} else if (mTutorialMode.equals("tutorial_object")) {
			mTutorialSub = (ViewGroup) View.inflate(this, R.layout.tutorial_object, null);
			String[] line = mTutorialRange.split("\n");

			for(int i=0; i<line.length; i++) {
				String[] range = line[i].split(" ");

				// Object mode uses only the first range line, for RangeImage1.
				if(i == 0) {
					initRangeImage((ImageView)mTutorialSub.findViewById(R.id.RangeImage1), range);
				}
			}
		} else if (mTutorialMode.equals("tutorial_move")) {
			mTutorialSub = (ViewGroup) View.inflate(this, R.layout.tutorial_move, null);
		}

		mTutorialMain.addView(mTutorialSub);
	}

	void setTutorialPage()
	{
		// Shows only the view at index mTutorialPage and hides the others with GONE, so they take
		// no space.
		if(mTutorialSub != null) {
			if (mTutorialMode.equals("tutorial_edit")) {
				for(int i=0; i<mTutorialEditId.length; i++) {
					if(i == mTutorialPage) {
						mTutorialSub.findViewById(mTutorialEditId[i]).setVisibility(View.VISIBLE);
					} else {
						mTutorialSub.findViewById(mTutorialEditId[i]).setVisibility(View.GONE);
					}
				}

                // The drawing view is removed on every page change and rebuilt only on page 1, so
                // anything drawn is cleared when that page is left and revisited.
                if(mDrawView != null) {
                    mTutorialMain.removeView(mDrawView);
                    mDrawView = null;
                }

				if(mTutorialPage == 1) {
                    // Sized to the main layout and using the current pen kind. Page 1 is reached
                    // only by a button click, after layout, so the width and height have been
                    // measured by then.
                    mDrawView = new DrawPen(this, mTutorialMain.getWidth(), mTutorialMain.getHeight(), SettingInfo.mPenKind);
                    mTutorialMain.addView(mDrawView);
				}
			} else if (mTutorialMode.equals("tutorial_master")) {
				for(int i=0; i<mTutorialMasterId.length; i++) {
					if(i == mTutorialPage) {
						mTutorialSub.findViewById(mTutorialMasterId[i]).setVisibility(View.VISIBLE);
					} else {
						mTutorialSub.findViewById(mTutorialMasterId[i]).setVisibility(View.GONE);
					}
				}
			} else if (mTutorialMode.equals("tutorial_handwrite")) {
				for(int i=0; i<mTutorialHandwriteId.length; i++) {
					if(i == mTutorialPage) {
						mTutorialSub.findViewById(mTutorialHandwriteId[i]).setVisibility(View.VISIBLE);
					} else {
						mTutorialSub.findViewById(mTutorialHandwriteId[i]).setVisibility(View.GONE);
					}
				}
			} else if (mTutorialMode.equals("tutorial_object")) {
				for(int i=0; i<mTutorialObjectId.length; i++) {
					if(i == mTutorialPage) {
						mTutorialSub.findViewById(mTutorialObjectId[i]).setVisibility(View.VISIBLE);
					} else {
						mTutorialSub.findViewById(mTutorialObjectId[i]).setVisibility(View.GONE);
					}
				}
			} else if (mTutorialMode.equals("tutorial_move")) {
				for(int i=0; i<mTutorialMoveId.length; i++) {
					if(i == mTutorialPage) {
						mTutorialSub.findViewById(mTutorialMoveId[i]).setVisibility(View.VISIBLE);
					} else {
						mTutorialSub.findViewById(mTutorialMoveId[i]).setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
