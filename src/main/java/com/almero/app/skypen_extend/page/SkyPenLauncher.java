/*
 * Shows a loading screen that prepares storage, the settings database and the preload data, then
 * sends the launching intent on to the right screen and closes itself. onCreate sets the feature
 * flags and paths and creates the data folder. It then opens a canvas-size screen, an SD card
 * screen, or calls procConfig directly. The results of those child screens come back through
 * onActivityResult and call procConfig. procConfig runs runSync on a background thread. runSync
 * either forwards edit, call, secret-list and picker intents directly, or posts a delayed
 * ACTICITY_START to the handler. The handler opens the main screen and schedules ACTICITY_FINISH.
 * mBack, set by the back key, turns any pending step into a plain finish.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SdCardEvent;
import com.almero.app.skypen_extend.component.listener.SdCardListener;
import com.almero.app.skypen_extend.data.SettingInfo;

import java.io.File;
import java.util.List;

//스카펜 런쳐 화면.
public class SkyPenLauncher extends Activity implements SdCardListener {
        /**
         * Created in initHandler with the no-argument constructor on the UI thread, so messages
         * posted from runSync's background thread are handled on the UI thread.
         */
        private Handler        mHandler = null;
	/**
	 * Last step scheduled: 0 before any, ACTICITY_START once runSync has posted the start,
	 * ACTICITY_FINISH once the main screen was started; onPause reads it.
	 */
	private int            mHandlerState  = 0;
	/**
	 * Set when the back key is released. runSync and handleMessage both check it, so a pending
	 * start closes the launcher instead of opening the main screen, and they then reset it.
	 */
	private boolean        mBack;
	/**
	 * Registered SD card receiver, or null while unregistered; onResume uses null to decide
	 * whether to register again.
	 */
	private SdCardEvent    mSdCardReceiver;
	
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode of the selection callback.
	 */
	private ActionMode mSelectionMode;
	private SelectionModeCallback mLastSelectionModeCallback;
	
	/**
	 * Handler message codes, also stored in mHandlerState.
	 */
	public static final int ACTICITY_START        = 1;
	public static final int ACTICITY_FINISH        = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_loading);
		
		// Must run before the USE_SDCARD_STORAGE and USE_MARKET flags are read below.
		SkyPenFeature.setModelFeature();
		
		// The handler has to exist before procConfig can start runSync, which posts to it.
		initHandler();
		
		if(SkyPenFeature.USE_SDCARD_STORAGE) {
	            SkyPenConst.SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	            SkyPenConst.DEFAULT_PATH         = "/" + ".almero.sketchpad"; 
		}
		
		boolean isImModel = Build.MODEL.substring(0, 2).equals("IM");
		
		if (!isImModel && isImModel == true) {
		    Toast.makeText(this, R.string.not_support_device, Toast.LENGTH_LONG).show();
			finish();       
	        
		} else {
		    // Set Sketchpad path
		    if (SkyPenFeature.USE_MARKET) {
                SkyPenConst.setDataPathForMarket();
            }
		    
		    // mkdir creates only the last folder level, so this succeeds only when the parent
		    // already exists.
		    File sketchpadDir = new File(SkyPenConst.SKYPEN_PATH);
            if (sketchpadDir.isDirectory() == false) {
                sketchpadDir.mkdir();
            }
            
            // When isSkypenRunning reports the app's screens are already in another task, the
            // launcher closes without starting anything.
            if(isSkypenRunning()) {
                finish();
            } else {
                // A width or height of zero or less means no canvas size was chosen yet. Example:
                // {0, 0} opens the size screen, whose REQUEST_SETSIZE result calls procConfig;
                // {800, 1280} goes on to the SD card check.
                int[] canvasSize = SettingInfo.getCanvasSize(this);
                if(canvasSize[0] <= 0 || canvasSize[1] <= 0) {
                    Intent intent = new Intent(this, SkyPenSetCanvasSize.class);
                  	startActivityForResult(intent, SkyPenConst.REQUEST_SETSIZE);
                } else {
                    // initSdCard registers the receiver either way. procConfig runs here only when
                    // the card is present; otherwise it runs after the SD card screen reports a
                    // mount.
                    if (initSdCard()) {
                        procConfig();
                    }
                  	
                }
            }
		}
	}
	
	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg)
			{
				// Back was pressed, so either message, START or FINISH, just closes the launcher.
				if (mBack == true) {
					finish();
					mBack = false;
				} else {
					switch(msg.what)
	                {
						case ACTICITY_START:
							// Copies the launching intent's action and extras so the main screen
							// sees the same request.
							Intent intent = new Intent(SkyPenLauncher.this, SkyPenMain.class);
							if (SkyPenLauncher.this.getIntent() != null) {
							    intent.setAction(SkyPenLauncher.this.getIntent().getAction());
							    if (SkyPenLauncher.this.getIntent().getExtras() != null) {
							    intent.putExtras(SkyPenLauncher.this.getIntent().getExtras());
							    }
							}
							startActivityForResult(intent, 100);
							// The launcher closes itself one second after starting the main
							// screen. The state lets onPause finish earlier and drop this message.
							mHandler.sendEmptyMessageDelayed(ACTICITY_FINISH, 1000);
							mHandlerState = ACTICITY_FINISH;
							break;
	
						case ACTICITY_FINISH:
							finish();
							break;
	                }
				}
			}
		};
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{	
		// Only records the key; the finish happens at the next handler message or in runSync.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mBack = true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void procConfig() {
		// Checked and restored on the calling thread before the background sync begins.
		if (!Util.checkDataBase()) {
		    Util.restoreDataBase();
		}
		
		// runSync runs off the UI thread; it reaches the UI only through the handler and
		// runOnUiThread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		    @Override
		    protected Void doInBackground(Void... params) {
		        System.gc();
		        runSync();
		        return null;
		    }
		};
        task.execute();
	}
	
	@Override
	protected void onDestroy()
	{
        mSelectionMode = null;
		mLastSelectionModeCallback = null;
		// exitSdCard tolerates an already unregistered receiver, since onPause may have cleared
		// it.
		exitSdCard();
		super.onDestroy();
	}

    /**
     * Returns true only when the card is available now. The receiver is registered in both cases,
     * so a later unmount still opens the SD card screen.
     */
    private boolean initSdCard() {
        boolean ret = false;
        
        mSdCardReceiver = new SdCardEvent();
        mSdCardReceiver.setSdCardListener(this);
        registerReceiver(mSdCardReceiver, Util.getSdCardIntentFilter());
        
        if (Util.isSdCard() == false) {
            Intent intent = new Intent(this, SkyPenSdCard.class);
            startActivityForResult(intent, SkyPenConst.REQUEST_RESULT);
            // Zero animation ids switch screens without a transition.
            overridePendingTransition(0, 0);
        } else {
            ret = true;
        }
        
         return ret;
    }
    
    private void exitSdCard() {
        if (mSdCardReceiver != null) {
            unregisterReceiver(mSdCardReceiver);
        }
        // Cleared so a second call, onPause then onDestroy, does not unregister twice.
        mSdCardReceiver = null;
    }

    @Override
    public void isSdCardAction(String nowAction) {
        // Only ACTION_MEDIA_UNMOUNTED reacts; other broadcast actions are ignored. The result
        // returns under REQUEST_RESULT.
        if (nowAction.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
            Intent intent = new Intent(this, SkyPenSdCard.class);
            startActivityForResult(intent, SkyPenConst.REQUEST_RESULT);
            overridePendingTransition(0, 0);
        }
    }
    
	@Override
	protected void onPause()
	{
		// Once the main screen has been started, hiding the launcher finishes it at once and
		// cancels the delayed finish.
		if (mHandlerState == ACTICITY_FINISH) {
			mHandler.removeMessages(ACTICITY_FINISH);
			finish();
		}

        // The receiver is not kept while paused; onResume registers it again.
        if (mSdCardReceiver != null) {
            exitSdCard();
        }

		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();

	    // On the first resume initSdCard may already have registered it; after each onPause the
	    // field is null and a new one is registered.
	    if (mSdCardReceiver == null) {
	        reinitSdCard();
	    }
	}
	
    /**
     * Same registration as initSdCard, without the card presence check.
     */
    private void reinitSdCard() {
        mSdCardReceiver = new SdCardEvent();
        mSdCardReceiver.setSdCardListener(this);
        registerReceiver(mSdCardReceiver, Util.getSdCardIntentFilter());
    }

	/**
	 * Runs on a background thread, started from procConfig or onNewIntent. It loads config,
	 * unpacks preload data and syncs pages, then routes on the launching intent's action.
	 */
	protected void runSync()
	{
		Util.loadConfig(this);

		String themeVersion = SettingInfo.getThemeVersion(this);

		// Only a stored theme version of exactly "1.1.1" unzips with false and skips saving. A
		// null or any other version unzips with true and saves the config.
		if (themeVersion != null && themeVersion.equals("1.1.1"))
			Util.unZipPreloadData(false);
		else {
			Util.unZipPreloadData(true);
			Util.saveConfig(this);
		}
		
		// Both the image pages and the template pages are synced before any screen opens.
		Util.syncSketchPad(this, SkyPenProvider.CONTENT_URI);		// 이미지 페이지
		Util.syncSketchPad(this, SkyPenProvider.CONTENT_TEMPLATE_URI);
		
		if(getIntent() != null) {
			String intetnGetAction = getIntent().getAction();
			if(intetnGetAction != null) {
				if(intetnGetAction.equals(Intent.ACTION_GET_CONTENT) || intetnGetAction.equals(Intent.ACTION_PICK)) {
				  
					// Starting the action mode ties the launcher to it: onDestroyActionMode also
					// finishes the activity. The action bar's views belong to the UI thread.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					runOnUiThread(new Runnable() {
						public void run() {
							updateSelectionMode(false);
						}
					});
		            finish();

				}
				else if(intetnGetAction.contentEquals(Intent.ACTION_SEND) == true ||
						intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.EDIT_DRAW") == true || 
						intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.EDIT_ICON") == true ||
		    			intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.EDIT_SKYPEN") == true || 
		    			intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.SECRET_EDIT_DRAW") == true) {
					
					// Send and edit actions open the edit screen at page 0, copying action, data,
					// and TEMPLATE_SET (default 1).
					Intent intent = new Intent(SkyPenLauncher.this, SkyPenEdit.class);
					Intent inte = getIntent();
					intent.putExtra("FIRST_PGAE_INDEX", 0);
					int startPage = 0;
					intent.putExtra("INDEX", startPage);
					intent.putExtra("TEMPLATE_SET", inte.getIntExtra("TEMPLATE_SET", 1));
					
					intent.setAction(inte.getAction());
					intent.setData(inte.getData());
					intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					
					if(intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.EDIT_DRAW") == true ||
					        intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.SECRET_EDIT_DRAW") == true) {
						// Only the two draw actions carry a color, defaulting to black.
						int color = inte.getIntExtra("SEND_AOT_COLOR", Color.BLACK);
						intent.putExtra("SEND_AOT_COLOR", color);						
					}
					if(inte.getExtras() != null ) {

						// The stream extra is copied as is, even when absent.
						Uri uri = (Uri) inte.getExtras().getParcelable(Intent.EXTRA_STREAM);
			    		intent.putExtra(Intent.EXTRA_STREAM, uri);
			    		
			    		String text = inte.getExtras().getString(Intent.EXTRA_TEXT);
			    		// Text is forwarded under TEXT_DATA only when non-empty.
			    		if( text != null && text.length() > 0){
			    		    intent.putExtra("TEXT_DATA", text);
			    		}
					}
		    		startActivityForResult(intent, 0);
					// Only the two draw actions finish here. For the other actions the launcher
					// stays so onActivityResult can hand the edit screen's result back to the
					// caller.
					if(intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.EDIT_DRAW") == true ||
							intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.SECRET_EDIT_DRAW") == true)
						finish();
					// Returning skips the delayed main-screen start at the end.
					return;
				}
				else if(intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.EDIT_CALL_DRAW") == true) {		
					// Call drawing opens the edit screen in a new, separate task, with the
					// caller's name and number copied from the PhoneName and PhoneNumber extras.
					Intent intent = new Intent(SkyPenLauncher.this, SkyPenEdit.class);
					Intent inte = getIntent();
					intent.putExtra("FIRST_PGAE_INDEX", 0);
					int startPage = 0;
					intent.putExtra("INDEX", startPage);
					
					intent.setAction(inte.getAction());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.putExtra("CALL_NAME", inte.getStringExtra("PhoneName"));
					intent.putExtra("CALL_NUM", inte.getStringExtra("PhoneNumber"));
		    		startActivityForResult(intent, 0);
		    		overridePendingTransition(0, 0);
		    		finish();
		    		return;
				}
				else if(intetnGetAction.contentEquals("com.almero.app.skypen_extend.action.SECRET_MOVE_LIST") == true) {
					// The launcher stays open until this screen returns its result.
					Intent intent = new Intent(SkyPenLauncher.this, SkyPenSecretMoveList.class);
					Intent inte = getIntent();
					intent.putExtra("FIRST_PGAE_INDEX", 0);
					intent.setAction(inte.getAction());
					intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		    		startActivityForResult(intent, 0);
					return;
				}
				
			}
		}
		
		// Any other or missing action ends here. Back pressed closes now; otherwise the main
		// screen starts after 400 ms. The state becomes ACTICITY_START in both cases.
		if (mBack == true) {
			finish();
			mBack = false;
		} else {
			mHandler.sendEmptyMessageDelayed(ACTICITY_START, 400);
		}
		mHandlerState = ACTICITY_START;
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Only this action reruns the sync. runSync still reads getIntent(), which this method
        // does not replace, so routing follows the original launch intent.
        if(action != null && action.equals("com.almero.app.Sketchpad.MAIN")) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    runSync();
                    return null;
                }
            };
            task.execute();
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes every key-down, so back is handled only through onKeyUp's flag rather than
		// closing the screen at once.
		return true;
	}

	/**
	 * true ends the current mode. false refreshes an active mode or starts a new one with a fresh
	 * callback.
	 */
	public void updateSelectionMode(boolean finishActionMode) {
		if (finishActionMode) {
			finishSelectionMode();
		} else if (isInSelectionMode()) {
			updateSelectionModeView();
		} else {
			mLastSelectionModeCallback = new SelectionModeCallback();
			startActionMode(mLastSelectionModeCallback);
		}
	}

	private void finishSelectionMode() {
		if (isInSelectionMode())
			mSelectionMode.finish();
	}

	public boolean isInSelectionMode() {
		return mSelectionMode != null;
	}

	private void updateSelectionModeView() {
		mSelectionMode.invalidate();
	}

	/**
	 * Tracks the mode in mSelectionMode. It offers no menu items or click handling, and ending the
	 * mode closes the launcher.
	 */
	private class SelectionModeCallback implements ActionMode.Callback {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mSelectionMode = mode;
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
			mSelectionMode = null;
            SkyPenLauncher.this.finish();	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // After the canvas size screen, configuration continues whatever the result code.
	    if(SkyPenConst.REQUEST_SETSIZE == requestCode) {
	        procConfig();
	    } else {
	        // The lock cancel code is passed on, though a later setResult(RESULT_OK) replaces it
	        // when data is present.
	        if( resultCode ==  SkyPenConst.RESULT_CANCEL_FROM_LOCK) {
	            setResult(SkyPenConst.RESULT_CANCEL_FROM_LOCK);
	        }
	        if(data != null) {
	            // An SD card screen result of result_sdmount continues configuration and keeps the
	            // launcher open. Any other result with data is returned as RESULT_OK with the same
	            // data and extras, then the launcher finishes, also when data is null.
	            if (SkyPenConst.REQUEST_RESULT == requestCode && 
	                    data.getStringExtra("result_proc").equals("result_sdmount")) {
	                procConfig();
	                return;
	            } else {
        	        Intent intent = new Intent();
        	        intent.setData(data.getData());
        	        if(data.getExtras() != null)
        	        intent.putExtras(data.getExtras());
        	        setResult(RESULT_OK, intent);
	            }
	        }
    	    finish();
	    }
	}
	
    /**
     * Checked only for ACTION_MAIN launches. It reports running when the first task's base
     * activity is not this launcher and that task holds more than two activities. Example: base is
     * the main screen with 3 activities → true; base is this launcher → false.
     */
    private boolean isSkypenRunning() {
        boolean isRunning = false;
        Intent intent = getIntent();
        String intentAction = intent.getAction();

        if(intentAction != null && intentAction.equals(Intent.ACTION_MAIN)){
            ActivityManager acm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ComponentName cn  = null;
    
            List<ActivityManager.RunningTaskInfo> taskInfos = acm.getRunningTasks(1); 
            cn = taskInfos.get(0).baseActivity;
            if(!cn.getClassName().equals(getComponentName().getClassName())){
                if(taskInfos.get(0).numActivities > 2){
                    isRunning = true;
                }
            }
            taskInfos.clear();
        }
        return isRunning;
    }

}
