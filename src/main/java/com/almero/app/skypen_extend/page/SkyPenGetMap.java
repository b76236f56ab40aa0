/*
 * Shows a map screen that finds the device's position, labels it with a reverse-geocoded address
 * and, on Done, returns a snapshot image and the coordinates to the caller. onCreate checks the
 * saved canvas size, builds the Done/Cancel bar and limits the zoom. The first window focus sizes
 * the address box and starts getMyLocation. That call checks the network, registers a location
 * listener, shows a progress dialog and posts FindAct, whose Handler polls mLatitude/mLongitude
 * every 300 ms until an address comes back or the tick budget runs out. The listener, the poll and
 * onDestroy share these location fields, and mFinish stops a search still queued when the screen
 * closes.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

import java.util.List;
import java.util.Locale;

public class SkyPenGetMap extends MapActivity{
	
	private Toast mToast;

    private ProgressDialog mLocationDialogRun;
    private MapView mMapView;
    private MapController mMapController;
    /**
     * Latest coordinates in degrees, written by the listener and the poll, read by the poll and by
     * getLocImage; 0/0 means no fix yet.
     */
    private double mLatitude;
	private double mLongitude;
	private LocationManager mLocM;
	private LocationListener mLocL;
	private String mBestProvider;
	private Location mCurrLocation;
	/**
	 * Number of fixes the listener has received since initLocation reset it.
	 */
	private int mLocCnt;
	private ViewGroup mTopLayout;
	private ViewGroup mLeftLayout;
	private ViewGroup mLocationLayout;
	private TextView mAddrTextView;
	private ImageButton mFindBtn;
	private Button mDone;
	private Button mCancel;
	private int mEditWidth;
	private int mEditHeight;
	private ActionBar mActionBar;
	private Locale mLocale;
    
    /**
     * Zoom is kept between these levels by the zoom listener and dispatchTouchEvent.
     */
    private final int MAP_ZOOM_MIN = 2;
	private final int MAP_ZOOM_MAX = 20;
    
    /**
     * Poll ticks allowed before giving up; at 300 ms per tick, 50 ticks is about 15 seconds.
     */
    private final int LBS_WAIT_MAX_CNT = 50;
	/**
	 * The listener ignores fixes until this many have arrived, so the first one is never stored.
	 */
	private final int LBS_SEARCH_MAX_CNT = 2;
    /**
     * Poll tick counter; the back key and the provider fallback push it to LBS_WAIT_MAX_CNT to end
     * the search early.
     */
    private int mFindCnt;
    private Handler mLocHandler; 
    private boolean mLocState = false;
    /**
     * Set when the screen is closing so a FindAct still queued does nothing.
     */
    private boolean mFinish = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
      
    	setContentView(R.layout.custom_mapview);
    	setTitle(R.string.findlocation);
    	
    	mToast = Toast.makeText(getApplicationContext(), getString(R.string.size_error), Toast.LENGTH_SHORT);
    	
    	int[] canvasSize = SettingInfo.getCanvasSize(this);
		mEditWidth = canvasSize[0];
		mEditHeight = canvasSize[1];
		
		// A zero canvas dimension would make the address box size zero, so the screen shows a
		// toast and closes instead.
		if(mEditWidth == 0 || mEditHeight == 0)
		{
			Util.callToast(mToast, R.string.size_error);
			mapFinish();
		}
		else
		{
			mActionBar = this.getActionBar();
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			
			View actionView = LayoutInflater.from(this).inflate(R.layout.done_cancel, null);
			mDone = (Button)actionView.findViewById(R.id.action_button_done);
			mCancel = (Button) actionView.findViewById(R.id.action_button_cancel);
			mDone.setOnClickListener(doneClickListener);
			mCancel.setOnClickListener(cancelClickListener);
			
			RelativeLayout.LayoutParams actionViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The -1 argument is the RelativeLayout.TRUE value, which pins the Done/Cancel bar to
			// the bottom of the main layout.
			actionViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			((RelativeLayout) findViewById(R.id.main)).addView(actionView, actionViewLp);
			
			Configuration mConfig = Resources.getSystem().getConfiguration();
			
			mLocale = mConfig.locale;

			// mLocale was just taken from this same configuration, so the locale check inside is
			// false and nothing is reloaded here.
			onConfigurationChanged(mConfig);
			
			mMapView = (MapView) findViewById(R.id.GetMapView);
			mMapView.setBuiltInZoomControls(true);
		    mMapController = mMapView.getController();
		    ZoomButtonsController Zbc = mMapView.getZoomButtonsController();
		    
		    // Built-in zoom buttons can pass the limits, so each press is checked against
		    // MAP_ZOOM_MIN and MAP_ZOOM_MAX before zooming.
		    Zbc.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
		        public void onVisibilityChanged(boolean visible) {
		             if(mMapView != null && mMapView.getZoomLevel() > MAP_ZOOM_MAX)
		                 mMapController.setZoom(MAP_ZOOM_MAX);
		        }
		             public void onZoom(boolean zoomIn) {
		                  if(zoomIn)
		                  {
		                      if(mMapView != null && mMapView.getZoomLevel() < MAP_ZOOM_MAX)
		                          mMapController.zoomIn();
		                  }
		                  else
		                  {
		                      if(mMapView != null && mMapView.getZoomLevel() > MAP_ZOOM_MIN)
		                          mMapController.zoomOut();
		                  }
		              }
		          });
		    // GeoPoint takes microdegrees, so these integers are a fixed starting view shown until
		    // a fix arrives.
		    GeoPoint point = new GeoPoint(37541000, 126986000);
		    mMapController.animateTo(point);
		    mMapController.setZoom(18);
			
		}
    }
    
    @Override
	protected void onDestroy() {
    	
    	mMapController = null;
    	mMapView = null;
    	mTopLayout = null;
		mLeftLayout = null;
		mLocationLayout = null;
		mBestProvider = null;
		mFindBtn = null;
		mAddrTextView = null;
		// Any FindAct already posted to the map view sees this and returns without building a new
		// poll Handler.
		mFinish = true;
		if(mLocHandler != null)
			mLocHandler.removeCallbacksAndMessages(null);
		mLocHandler = null;
	
		if(mLocM != null)
		{
			mLocM.removeUpdates(mLocL);
			mLocM = null;
		}
		
		mLocL = null;
		mLocationDialogRun = null;
		mDone = null;
		mCancel = null;
		mActionBar = null;
		mLocale = null;
		
		mToast = null;
		
		clearResLocation();
		
		

		// Walks the view tree through RecycleUtils to release view resources before the activity
		// is torn down.
		Window window = getWindow();
		if ( window != null ) {
		 RecycleUtils.recursiveRecycle(window.getDecorView());
		}
	    
		System.gc();
		
		super.onDestroy();
	}
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// mLocationLayout is still null only on the first focus, when the layouts have real sizes,
		// so this setup and the first search run once.
		if(mLocationLayout == null)
		{
			mTopLayout = (ViewGroup) findViewById(R.id.TopLayout);
			mLeftLayout = (ViewGroup) findViewById(R.id.LeftLayout);
			mLocationLayout = (ViewGroup) findViewById(R.id.LocationLayout);
			mAddrTextView = (TextView) findViewById(R.id.AddrTextView);
			mFindBtn = (ImageButton) findViewById(R.id.ImgBtn_FindLoc);
			mFindBtn.setOnClickListener(new View.OnClickListener()
			{
		        public void onClick(View arg0)
		        {
		        	getMyLocation();
		        }
		     });
			
			initView();
			getMyLocation();
		}
	}
    
    private void initView(){
    	// The address box gets three quarters of the canvas width and a third of its height;
    	// integer division comes first, so a width of 802 gives 802/4=200, times 3 = 600.
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mEditWidth / 4 * 3,
				mEditHeight / 3);
		mLocationLayout.setLayoutParams(params);
    }
    
    private void initLocation()
	{	
		if(mLocM == null)
			mLocM = (LocationManager) getSystemService(LOCATION_SERVICE);

		if(mLocL == null)
			mLocL = new MyLocationListener();
		
		// Resetting to 0/0 makes the poll treat the position as unknown until a new fix arrives.
		mLatitude = 0;
		mLongitude = 0;
		mLocCnt = 0;
		
		mAddrTextView.setText(R.string.search_addr);

		Criteria cri = new Criteria();
		// With an empty Criteria and enabledOnly true, this returns the best enabled provider, or
		// null when none is enabled.
		mBestProvider = mLocM.getBestProvider(cri, true);
	
		if(mBestProvider != null && mLocL != null)
			mLocM.requestLocationUpdates(mBestProvider, 0, 0, mLocL);
	} 
    
    private void clearResLocation()
	{
		if(mLocM != null)
		{
			mLocM.removeUpdates(mLocL);
			mLocM = null;
			mLocL = null;
		}
	}
    
    /**
     * Needs mobile or Wi-Fi connectivity because the address comes from Geocoder; with no network,
     * or no enabled provider, it shows a toast and marks the address as failed without starting a
     * search.
     */
    private boolean getMyLocation()
	{
		boolean isConnectMobile = false;
	    boolean isConnectWifi = false;
	    
	    ConnectivityManager cm = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    isConnectMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
	    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    isConnectWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
	    
		if(!isConnectMobile && !isConnectWifi)
		{
			Util.callToast(mToast, R.string.connect_network);
			mAddrTextView.setText(R.string.search_addr_fail);
			return mLocState;
		}	
		else
		{
			initLocation();
			if(mBestProvider == null)
			{
				clearResLocation();
				Util.callToast(mToast, R.string.settingloc);
				mAddrTextView.setText(R.string.search_addr_fail);
				return mLocState;
			}
			else
			{	
				// The dialog must exist before FindAct runs, because the poll only moves the map
				// and sets the address while the dialog is still referenced.
				locationFindPopupRun();

				// The first poll starts one second after updates are requested, giving the
				// provider time to deliver fixes.
				mMapView.postDelayed(new FindAct(), 1 * 1000);
				
				return mLocState;
			}
		}
	}
    
    /**
     * Returns true when providerId is in the list of currently enabled providers.
     */
    private boolean isEnableProvider(String providerId){
		
		List<String> providers = mLocM.getProviders(true);
		boolean bRet = false;
		for(int i=0;i<providers.size();i++)
		{
			if(providers.get(i).equals(providerId))
			{	
				bRet = true;
				break;
			}
		}

		return bRet;
	}
	
	class FindAct implements Runnable {	    
	    public void run() {
	    	
	    	findLocation();  	
	    }
	}
	
	public void findLocation()
	{
		if(mFinish == true)
		{
			return;	
		}
		
		// One Geocoder is captured by the Handler and reused for every tick of this search.
		final Geocoder goecoder= new Geocoder(getApplicationContext(),Locale.getDefault());
			
		// Each search restarts the tick budget from zero.
		mFindCnt = 0;
		
		mLocHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				double latitude = mLatitude;
				double longitude = mLongitude;
								
				String addrString = showNowHere(latitude, longitude, goecoder);
				
				// While Util.checkEmptyString returns false for the address, the search keeps
				// polling; when it returns true, the else branch ends the search and shows the
				// result.
				if (!Util.checkEmptyString(addrString))
				{ 
					if (mFindCnt < LBS_WAIT_MAX_CNT)
					{	
						// The provider's last known location overrides the listener's value
						// whenever it is non-null and neither coordinate is exactly zero.
						mCurrLocation = mLocM.getLastKnownLocation(mBestProvider);

						if (mCurrLocation != null && Double.compare(mCurrLocation.getLatitude(), 0.0) != 0 && Double.compare(mCurrLocation.getLongitude(), 0.0) != 0)
						{
							mLatitude = mCurrLocation.getLatitude();
							mLongitude = mCurrLocation.getLongitude();
						}

						// Halfway through the budget, at tick 25, with still no usable fix, a GPS
						// search switches to the network provider when that is enabled; otherwise
						// the counter jumps to the maximum, so after the increment the next tick
						// takes the failure branch.
						if (mFindCnt == LBS_WAIT_MAX_CNT/2 && (mCurrLocation == null || (Double.compare(mCurrLocation.getLatitude(), 0.0) == 0 && Double.compare(mCurrLocation.getLongitude(), 0.0) == 0)))
						{
							if( mBestProvider.equals(LocationManager.GPS_PROVIDER) && isEnableProvider(LocationManager.NETWORK_PROVIDER) )
							{
								mBestProvider = LocationManager.NETWORK_PROVIDER;
							}
							else
								mFindCnt = LBS_WAIT_MAX_CNT;
						}
					
						++mFindCnt;
						// Schedules the next tick 300 ms later; the loop runs only through these
						// delayed messages.
						mLocHandler.sendEmptyMessageDelayed(0, 300);
					}
					else
					{
						// Budget spent: the dialog is closed, failure is shown and location
						// updates are released.
						mFindCnt = 0;
						if(mLocationDialogRun != null)
						{
							mLocationDialogRun.dismiss();
							mLocationDialogRun = null;
						}
		
						mAddrTextView.setText(R.string.search_addr_fail);
						Util.callToast(mToast, R.string.findlocfail);
						clearResLocation();
					}
				}
				else
				{
					// The map moves only while the dialog is still referenced, so a search that
					// already finished cannot move the map a second time.
					if(mLocationDialogRun != null)  
				    {
				    	mLocationDialogRun.dismiss();
				    	mLocationDialogRun = null;
				    	
				    	// Add Map Draw		
						GeoPoint point = new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000));
					    mMapController.animateTo(point);
					    mMapController.setZoom(18);
					    
				        // 주소 Text 변경
				        mAddrTextView.setText(addrString);
				        
				        // Toast 띄우기
				        Util.callToast(mToast, R.string.changelocationtoast);    	
				    }

					// Updates are released whether or not the map moved, so a finished search
					// leaves no listener registered.
					clearResLocation();
					
				}			
			}		
		};
		
		mLocHandler.sendEmptyMessageDelayed(0, 0);
	}
	
	private String showNowHere( double latitude, double longitude, Geocoder goecoder ) {
		
		StringBuilder geoString = new StringBuilder();
		
		// 0/0 is treated as no fix, and an empty string is returned without calling the geocoder.
		if( Double.compare(latitude, 0.0 ) ==  0  && Double.compare(longitude, 0.0) == 0){
			return geoString.toString();
		}
		try {
				// Asks for at most one address; this call can fail with an exception, which is
				// caught below.
				List<Address> addressList = goecoder.getFromLocation(latitude, longitude,1);
				int listSize = addressList.size();
						
				if(listSize>0){
					Address findAddress = addressList.get(0);
		    	
					// Locality and thoroughfare must both be present and non-empty to build
					// "locality thoroughfare feature"; otherwise the failure text is returned, and
					// an empty result list leaves the string empty.
					if( findAddress.getLocality() != null && findAddress.getThoroughfare() != null){
				   		
						if (findAddress.getLocality().length() > 0 && findAddress.getThoroughfare().length() > 0 ){
							
							geoString.append(findAddress.getLocality()).append(" ");
				            geoString.append(findAddress.getThoroughfare()).append(" ");
				            geoString.append(findAddress.getFeatureName());
				            
				        }else {
				        	
				        	geoString.append(getString(R.string.search_addr_fail));
				        }
				            
					}else {
						
						geoString.append(getString(R.string.search_addr_fail));
					}
				}		
		}catch ( Exception e ) 
		{
			geoString.append(getString(R.string.search_addr_fail));
			e.printStackTrace();
		}
		
	    return geoString.toString();
	} 
	
	private void locationFindPopupRun()  {
		if( mLocationDialogRun == null)
		{
			mLocationDialogRun = new ProgressDialog(this);
		}

		// Reuses a dialog that is already showing, so repeated Find presses do not stack dialogs.
		if(mLocationDialogRun.isShowing()){
			return;
		}
		mLocationDialogRun.setMessage(getString(R.string.finding_location));
		mLocationDialogRun.setCancelable(false);
		mLocationDialogRun.setOnKeyListener(new DialogInterface.OnKeyListener(){
			   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if (keyCode == KeyEvent.KEYCODE_BACK) {
			     // Back cannot close the dialog because it is not cancelable; instead it exhausts
			     // the tick budget so the next poll tick ends the search.
			     mFindCnt = LBS_WAIT_MAX_CNT;
			     return true;
			    } else {
			     return false;
			    }
			   }
			});
		mLocationDialogRun.show();

	}	
	
	// LocationListener를 구현한 inner class 를 생성한다.
	public class MyLocationListener implements LocationListener {
		
	    @Override
		public void onLocationChanged ( Location location ) {	    	
	    	// Counts every fix, but stores coordinates only from the second one on, so the first
	    	// fix after initLocation is never stored.
	    	++mLocCnt;
	    	
			if(mLocCnt >= LBS_SEARCH_MAX_CNT ) {
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
			}
								
		}

		@Override
		public void onProviderDisabled ( String s ) {
		}
		
		@Override
		public void onProviderEnabled ( String s ) {
		}
		
		@Override
		public void onStatusChanged ( String s, int status, Bundle extras ) {
		}
	}

	private View.OnClickListener doneClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Sets RESULT_OK with the snapshot before finishing; if the views are gone, no result
			// is set and the default result is RESULT_CANCELED.
			getLocImage();
			mapFinish();
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			setResult(RESULT_CANCELED);
			mapFinish();
		}
	};
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{	
		switch (item.getItemId()) 
		{
	          case android.R.id.home:
	        	  setResult(RESULT_CANCELED);
			      mapFinish();
	        	  break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	    
    private void getLocImage(){
    	if(mMapView != null && mLocationLayout!= null ){
    	    	
    		mMapView.setDrawingCacheEnabled(true);
    		mMapView.buildDrawingCache();
    		// Crops the map cache at the offset given by the left panel's width and the top
    		// panel's height, using the address box's size, so the crop is the map area under the
    		// box.
    		Bitmap mapBitmap = Bitmap.createBitmap(mMapView.getDrawingCache() ,
    				mLeftLayout.getWidth() , mTopLayout.getHeight(),
    				mLocationLayout.getWidth() ,
    				mLocationLayout.getHeight()   );
    		mMapView.destroyDrawingCache();
    		mMapView.setDrawingCacheEnabled(false);
    		
    		mLocationLayout.setDrawingCacheEnabled(true);
    		mLocationLayout.buildDrawingCache();
    		Bitmap addrBitmap = Bitmap.createBitmap( mLocationLayout.getDrawingCache());
    		mLocationLayout.destroyDrawingCache();
    		mLocationLayout.setDrawingCacheEnabled(false);
    		
    		// The address box snapshot is drawn over the map crop in an ARGB_8888 bitmap of the
    		// box's size, giving one image of map plus address text.
    		Bitmap bitmapOverlay = Bitmap.createBitmap(addrBitmap.getWidth(), addrBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(bitmapOverlay);
    		canvas.drawBitmap(mapBitmap, 0,0,null);
    		canvas.drawBitmap(addrBitmap, 0,0,null);
    		
    		byte[] dataByte = Util.bitmap2Byte(bitmapOverlay);
        	
    		// The bitmaps are recycled only after bitmap2Byte has produced the byte array, which
    		// is what goes into the result.
    		mapBitmap.recycle();
    		addrBitmap.recycle();
    		bitmapOverlay.recycle();
           
        	Intent intent = new Intent();
	        intent.putExtra("MAP_DATA", dataByte);
	        // Coordinates are sent as a two-element array in latitude, longitude order.
	        intent.putExtra("LOCATION_DATA", new double[]{mLatitude, mLongitude});
	        setResult(RESULT_OK, intent);
        }
    }
     
    @Override
    protected boolean isRouteDisplayed() {
    return false;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// If the map has passed MAP_ZOOM_MAX, the zoom is clamped and this touch is consumed
    	// instead of dispatched.
    	if(mMapView.getZoomLevel() > MAP_ZOOM_MAX){
            mMapController.setZoom(MAP_ZOOM_MAX);
            return true;
    	}
    	else{
    		return super.dispatchTouchEvent(ev);
    	}
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real locale change relabels the buttons, resizes the address box and restarts the
		// location search.
		if(!newConfig.locale.equals(mLocale)){

			mDone.setText(getResources().getString(R.string.done));

			mCancel.setText(getResources().getString(
					R.string.cancel));
		
			initView();
			getMyLocation();
			
			mLocale = newConfig.locale;
		}	
	}
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Delete and back both cancel the screen; the case then falls into default's break, and
		// the key still goes to super.
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			mapFinish();
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
    
    public void mapFinish()
    {
    	// Set before finish so a queued FindAct skips the search.
    	mFinish = true;
    
		finish();
    }
}
