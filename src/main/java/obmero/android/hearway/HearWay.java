/*
 * Runs a walking-guide map screen that lets the user pick a start and a destination by tapping or
 * typing an address, asks a bound guide service for a route, draws it and speaks directions while
 * the user walks. Control starts in onCreate, which binds the service and registers a receiver for
 * its broadcasts. A tapped or geocoded destination reaches makeRequest. The service replies
 * through "what" broadcasts ("navpoints_available", "audiofiles_available"), which draw the path
 * and enable Start. Location fixes, real or simulated, then feed saySomething, which announces
 * nearby points of interest and the nearest route point. Spoken output is shared between a local
 * Talk engine and the service's audio, alternated through talkActive and the two pending flags.
 */
package obmero.android.hearway;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import nith.develop.android.Banner;
import nith.develop.android.Util;

/**
 * Main activity; also receives shake callbacks from Shaker and speech-finished callbacks from
 * Talk.
 */
public class HearWay extends MapActivity implements Shaker.Callback, Talk.Callback {

	private final String TAG = "TAG";
	public String oldName = "asvdfsdfsfs";
	/**
	 * OFF still lets real fixes through, because the location listener rejects only SIMULATE.
	 */
	public enum TrackingMode {OFF, GPS, SIMULATE};
	/**
	 * Read by the location listener, by btnStart's click handler and by the overlay, which labels
	 * the map "SIMULATED" when this is SIMULATE.
	 */
	protected TrackingMode trackingMode = TrackingMode.GPS;
    boolean audio_nav = true;
	
	/**
	 * Request code passed to startActivityForResult for the TTS data check and matched again in
	 * onActivityResult.
	 */
	public static final int MY_DATA_CHECK_CODE = 1231231241;
	public static final String SIMULATE_ACTION = "obmero.android.develop.simulate";
	
	/**
	 * Tap flow driven by MyOverlay.onTap: INIT, then TAP_TO_DEFINE_START, START_STORED,
	 * TAP_TO_DEFINE_DEST and DESTINATION_STORED; btnReset jumps back to TAP_TO_DEFINE_START.
	 */
	public enum State{INIT, TAP_TO_DEFINE_START, START_STORED, TAP_TO_DEFINE_DEST, DESTINATION_STORED, STARTED, STOPPED};
	
	HearWay myActivity;
	Button btnReset;
	Button btnStart;
	Button btnBanner;
	EditText editDest;
	public static final String LANGUAGE = "language";
    public static final String POI = "poi_string";
    public static final String ZOOMLEVEL = "ZoomLevel";
    public static final String POI_SERVER = "poi_server";
    IntentFilter intentFilter;
	/**
	 * Route points fetched from the service; null until a "navpoints_available" broadcast or Start
	 * fetches them, and saySomething skips route guidance while it is null.
	 */
	List <NavigationPoint> navPoints;
	/**
	 * Only MyOverlay.onTap and btnReset change this value.
	 */
	State state;  // current state
	GeoPoint start = null;
	GeoPoint dest = null;
	boolean satelliteMode = false;
    boolean playing = false;
    boolean verbalHints = true;
    /**
     * Cleared on the first onResume so the start hint toast is shown only once per activity
     * instance.
     */
    boolean firstFlag = true;  // on first call to onResume()
    boolean alignCompass = false;
	int compass = 0;
    protected boolean interactiveMode = false;
    /**
     * Stays true until the first GPS-provider fix arrives; meanwhile network fixes are also used
     * as the current location.
     */
    protected boolean pendingGPSstartPoint = true;  // first GPS fix defines the start point
    protected boolean startPointDefined = false;
    protected boolean destinationDefined = false;
	protected ProgressDialog busyDlg = null;
	/**
	 * Stays -1 until a POI category is picked from the menu; it is sent with every banner request.
	 */
	private int poi_int = -1;
    private String poi_string;
    private String poi_old_guide;
    private String language;
    private SharedPreferences prefs;

	MapView mapView;
	private MyPaths myPaths = null;
	MyOverlay myOverlay;
	private MyLocationListener locationListener = null;
	/**
	 * myLocation is what saySomething and shakingStarted measure from; it holds either the latest
	 * GPS fix or a network fix, as chosen in onLocationChanged.
	 */
	private Location myLocation = null;		// last known location
	private Location myGPSLocation = null;		// real GPS location
	private Location myNetworkLocation = null;		// network location
	private GeoPoint myPosition = null;		// last known position
	private GeoPoint myGPSPosition = null;		// real GPS location
	private GeoPoint myNetworkPosition = null;		// network location
	private MapController mapController = null;
	private MyLocationOverlay myLocationOverlay = null;
	private LocationManager myLocationManager = null;
	private SensorManager sensorMgr = null;
	/**
	 * Remembers the last route point announced, so tellAtWaypoint does not repeat the same point
	 * on every fix.
	 */
	private NavigationPoint lastSpokenPoint = null;
	protected Util ut;
	/**
	 * Minimum trigger distance for a waypoint announcement; it is also drawn as a red circle
	 * around the target point.
	 */
	protected int circleRadius = 30; // radius in meters
	protected int targetNavPointIndex = 0;
	protected NavigationPoint targetNavPoint;
	protected Location mySimulatedLocation = null;
	protected GeoPoint currentGpsStart = null;
	protected GeoPoint geoPointStart = null;
	protected GeoPoint geoPointDestination = null;
	protected GeoPoint poi_geo = null;
	/**
	 * Only one Simulate runs at a time; simulateTrackingOnOff stops any previous instance before
	 * creating a new one.
	 */
	protected Simulate simulate = null;
	/**
	 * Receives simulated positions broadcast under SIMULATE_ACTION; it is registered only while
	 * simulation runs.
	 */
	protected BroadcastReceiver mySimulationReceiver = null;
	protected Talk talk;	
	protected Shaker shaker; 
	/**
	 * Nearest POI found by the last saySomething call; the shake callback reads it to repeat its
	 * bearing and distance.
	 */
	protected Spots candSpot = null;
    /**
     * Rebuilt empty on each Start press and filled asynchronously on the UI thread from the POI
     * server response.
     */
    protected LinkedList<Spots> spotList;
	protected Banner banner;
    private Intent serviceIntent = null;
    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService; callers
     * such as makeRequest and setCenter check it before use.
     */
    private IGuide service = null;
	/**
	 * Lets setCenter request a banner only once, on the first centering after the service is
	 * connected.
	 */
	private boolean firstCenter = true;
    
	/**
	 * Publishes the guide service's binder as the IGuide interface and clears it on disconnect, so
	 * later calls see null rather than a dead proxy.
	 */
	private ServiceConnection svcConn = new ServiceConnection()
	{
	    public void onServiceConnected(ComponentName className, 
	                                   IBinder binder)
	    {
    	    Log.d(TAG, "Service  connected *******");
    	    service = IGuide.Stub.asInterface(binder);
	    }
	                    
	    public void onServiceDisconnected(ComponentName className) 
	    {
    	    Log.d(TAG, "Service disconnected *******");
	        service = null; 
	    }
	};

	/**
	 * Registered only while alignCompass is on (see compassOnOff); it reads the azimuth from
	 * values[0].
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float azimuth = event.values[0];
			int degrees = (int) azimuth;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public HearWay() {
		super();
	}

	/**
	 * On a shake, announces the direction and distance to the last nearest POI by toast and
	 * speech. Example: bearingTo returns -100, which is shifted to 260 and falls in the 241–290
	 * bucket, giving " West".
	 */
	@Override
	public void shakingStarted() {
		Log.d(TAG, "+++++shaking!");
		String dire = ""; 
		// Does nothing until saySomething has found a spot and a location exists.
		if(candSpot != null && myLocation != null) {
			   Location spotLocation = convertToLocation("WP", candSpot.mgp);
			   int deg = (int) myLocation.bearingTo(spotLocation);
			   double distance = myLocation.distanceTo(spotLocation);
			   
		       // Location.bearingTo yields -180..180; adding 360 to negatives maps it onto 0..359
		       // so the bucket ranges below cover every value.
		       if (deg<0) deg = deg+360;
		       Log.d(TAG, "+++ Degrees: "+deg);
		       if((deg>=340 && deg<=359)|| (deg>=0 && deg<=20)) dire=" North";
		       if(deg>=21 && deg<=60) dire=" North East";
		       if(deg>=61 && deg<=110) dire=" East";
		       if(deg>=111 && deg<=160) dire=" South East";
		       if(deg>=161 && deg<=200) dire=" South";
		       if(deg>=201 && deg<=240) dire=" South West";
		       if(deg>=241 && deg<=290) dire=" West";
		       if(deg>=291 && deg<=339) dire=" North West";
							 	
		   Toast.makeText(this, candSpot.mname+" at "+(int)distance+" meters from you at bearing "+dire, Toast.LENGTH_SHORT).show(); //popup toast
		   talk.speakMessage(candSpot.mname+" at "+(int)distance+" meters from you at bearing "+dire, Locale.ENGLISH);
	       // Hands the speech turn to the Talk engine after the message is queued; the service's
	       // own audio is paused meanwhile.
	       activateGoogleTalk();
		}
	}

	@Override
	public void shakingStopped() {
		Log.d(TAG, "shakingStopped");

	}

	
	/**
	 * Completes the TTS data check started in onCreate; if voice data is missing, the system
	 * installer is launched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			// missing data, install it
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	
	/**
	 * Builds the map UI and overlays, binds the guide service, restores language and POI
	 * preferences, centers on a recent fix and subscribes to location updates. Any exception is
	 * logged and the rest of the setup is skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

        
		// The anonymous listeners below use myActivity as their Context, since inside them "this"
		// is the listener.
		myActivity = this;
	    locationListener = new MyLocationListener();
	    shaker = new Shaker(this, 1.99d, 500, this);
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ut  = new Util(this, TAG, prefs);
		poi_old_guide="";
					
		try {
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				// The result arrives later in onActivityResult under MY_DATA_CHECK_CODE.
				startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
			
		    setContentView(R.layout.main);
			mapView = (MapView) findViewById(R.id.mapView);
			mapController = mapView.getController(); 
	        // Zoom level saved in onDestroy is restored here, defaulting to 15.
	        mapController.setZoom(getZoomLevel());
	        LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.layout_zoom);  
	        View zoomView = mapView.getZoomControls();
	       
	        zoomLayout.addView(zoomView, 
	                new LinearLayout.LayoutParams(  
	                LinearLayout.LayoutParams.WRAP_CONTENT,  
	                LinearLayout.LayoutParams.WRAP_CONTENT)); 
	        myLocationOverlay = new MyLocationOverlay(this, mapView);
	        myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        // myLocationOverlay is added before myOverlay, so the custom markers are drawn on top
	        // of it.
	        mapView.getOverlays().add(myLocationOverlay);  

	        initButtons();
			myOverlay = new MyOverlay();
		    mapView.getOverlays().add(myOverlay); 		

		    mapView.displayZoomControls(true);
	    	mapView.setBuiltInZoomControls(true);
			// Tapping starts from INIT, so the first tap only shows the hint and the second tap
			// stores the start point.
			state = State.INIT;
			
		    // Binds and starts GuideService and registers the broadcast receiver; service stays
		    // null until the binding completes.
		    startService();		    
		    language= ut.getSharedPreference(LANGUAGE, "en");
		    poi_string = ut.getSharedPreference(POI, "0");
		    // prepareGPS must run after myLocationOverlay and myLocationManager are set, because
		    // it uses both.
		    prepareGPS();
	        subscribeGPS(true);
	    	talk = new Talk(this, this);
	    	// The shaker is enabled here and again in onResume, and disabled in onPause.
	    	shaker.enable();

		    sensorMgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		}//try
		catch (Exception  ex) {
			Log.d(TAG, "Exception: "+ex.getMessage());
		}
	}// end oncreate

	/**
	 * Looks up the buttons and address field and wires their handlers; Start and the address field
	 * stay hidden until the tap flow or the service reveals them.
	 */
	protected void initButtons() {
	    btnReset = ((Button)findViewById(R.id.btnReset));
	    btnStart = ((Button) findViewById(R.id.btnStart));
	    btnBanner =  ((Button) findViewById(R.id.btnBanner));
        editDest = (EditText) findViewById(R.id.editAddr);
        
        
	    // Reset returns to the start-tap state, clears both endpoints and the drawn path, stops
	    // playback and pauses GPS for 30 s so a fix does not recenter the map while the user taps.
	    btnReset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(myActivity, "Tap to set start position", 2000).show(); //popup toast
				Log.d(TAG, "btnReset.onClick()");
				// Jumps straight to TAP_TO_DEFINE_START, so the next tap stores the start without
				// the INIT hint.
				state = State.TAP_TO_DEFINE_START;
	            start = null;
				dest = null;
				playing = false;
				if(myPaths!= null) myPaths.clearPath();
				mapView.invalidate();
		        btnStart.setEnabled(false);
		        btnStart.setVisibility(View.INVISIBLE);
		        editDest.setVisibility(View.INVISIBLE);
		        editDest.setVisibility(View.GONE);
			    talk.releaseTTS();
			    oldName = "asvdfsdfsfs";
				// Gives the user 30 s in which incoming fixes are ignored by the location
				// listener.
				startBlockGPS(30);
			}
		});
	    
	    // Start optionally fetches POIs for the chosen category near start, then marks playing,
	    // pulls the route points from the service and speaks only the first one. In simulation
	    // mode it also launches the simulated walk; otherwise it lifts any GPS block.
	    btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try 
				{
					editDest.setVisibility(View.INVISIBLE);
			        editDest.setVisibility(View.GONE);
					// Re-reads the saved category, because setPOI may have changed it since
					// onCreate.
					poi_string = ut.getSharedPreference(POI,"0");
			        spotList = new LinkedList<Spots>();
			        spotList.clear();
			        // Only these category codes trigger a POI fetch; "0" (no POI) and other values
			        // skip it.
			        if(poi_string.equalsIgnoreCase("1") || poi_string.equalsIgnoreCase("3") || poi_string.equalsIgnoreCase("7") || poi_string.equalsIgnoreCase("14") || poi_string.equalsIgnoreCase("43"))
				    {
					spotList = new LinkedList<Spots>();
			        spotList.clear();
		            // Coordinates are sent in degrees. Example: a latitude E6 of 48123456 becomes
		            // 48.123456.
		            String poiUrl=ut.getSharedPreference(POI_SERVER, "http://www.poi-server.example/")+"xml_interface/getNodes_eproject.php?user_latitude=";
		   		    String lats = Double.toString(start.getLatitudeE6()/1000000.0);
		   		    String lons = Double.toString(start.getLongitudeE6()/1000000.0);			
		   		    poiUrl += lats;
		   		    poiUrl += "&user_longitude=";
		   		    poiUrl += lons; 
		   		    
		   		    poiUrl += "&user_category_id=";
		   		    poiUrl += poi_string;
		   		    poiUrl += "&user_distance_limit=10000";
		   		    poiUrl += "&maxNumNodes=80";
		   		    Log.d("Test ", "poiUrl="+poiUrl);
				    // Runs on a worker thread; spots appear in spotList some time after this
				    // returns.
				    DoHttpRequest(poiUrl, "Fetching local points ..");
				    }//if poi
			        playing = true;
			        // Throws if service is still null; the catch logs it and playPoints then runs
			        // with whatever navPoints already holds.
			        navPoints = service.getNavigationPoints();    
				    // With stopTime at 0, stillBlockingGPS returns false at once, so real fixes
				    // drive guidance immediately.
				    if (trackingMode==TrackingMode.SIMULATE)  
				    	myActivity.simulateTrackingOnOff(true); 
				  	else
					    stopTime = 0;
			    } catch(Exception ex) {
					Log.d(TAG, "service.getNavigationPoints() exception: "+ex.getMessage());
			    }
				// Called outside the try, so the first guide line is attempted even if the code
				// above failed.
				playPoints(true);
		    }
		});
	    
	    
	    // Both stay hidden until the tap flow or the "audiofiles_available" broadcast shows them.
	    btnStart.setEnabled(false);
        btnStart.setVisibility(View.GONE);
        editDest.setVisibility(View.GONE);
        // Geocodes the typed address when the keyboard action fires; any failure, including no
        // match, shows a toast. Returning false lets the default action handling continue.
        editDest.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              public boolean onEditorAction(TextView v, int action, KeyEvent event) {	  
        		  String addrTxt = editDest.getText().toString();
        			try
        			{ 
        				parseAddress(addrTxt);
        			}
        			catch(Exception ex)
        			{
    		    		ut.LogAndToast("Not a valid address");
        			}
        	return false;
              }});
	    
	    // Opens the current banner's target in AdView; this does nothing until a banner has been
	    // received.
	    btnBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "banner clicked!");
				if(banner!=null)
				{
					Intent i = new Intent(myActivity,
							obmero.android.hearway.AdView.class);
					// The banner ad id is appended as a query parameter to the ad server base URL.
					String url =ut.getSharedPreference(GuideService.AD_SERVER, "http://ads.example/")+"ad_interface/goToBannerDest.php?";
					url += "ad_id="+banner.getAd_Id();
					url += "&app_id=YOUR_APP_ID";
					i.putExtra("url", url);
					startActivity(i);
				}
			}
        });
	    // Stays hidden until a banner image has been downloaded in the receiver.
	    btnBanner.setVisibility(View.GONE);// initially set false
	    btnBanner.setEnabled(false);  // initially set false
	    
	}
	
	protected boolean isRouteDisplayed() {		
		return(false);
	}
	
	/**
	 * Stops shake detection while the activity is not visible; location updates keep running until
	 * onDestroy.
	 */
	@Override
	public void onPause() {
		super.onPause();
	    shaker.disable();
		Log.d(TAG, "onPause");
	}

	/**
	 * Requires external storage mounted read-write; otherwise the activity finishes. On the first
	 * resume only, it shows the start-tap hint.
	 */
	@Override
	public void onResume() {
		super.onResume();
	    shaker.enable();
		Log.d(TAG, "onResume");
		try
		{
			// A read-only mount also counts as unusable, so only MEDIA_MOUNTED passes.
			boolean canSaveExternal = false;
			String state = Environment.getExternalStorageState();
	
			if (Environment.MEDIA_MOUNTED.equals(state)) {
			    // We can read and write the media
			    canSaveExternal = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			    // We can only read the media
			    canSaveExternal = false;
			} else {
			    // Something else is wrong. It may be one of many other states, but all we need
			    //  to know is we can neither read nor write
			    canSaveExternal = false;
			}
			if (!canSaveExternal)
			{
				ut.LogAndToast("Hearway needs SD Card!");
				finish();
			}
			else if (firstFlag)
			{
				// Cleared before the toast so later resumes stay silent.
				firstFlag = false;
				Toast.makeText(myActivity, "Tap to set start position", Toast.LENGTH_LONG).show(); //popup toast
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG,"onResume exception: "+ex.getMessage());	
		}
	}
	
	/**
	 * Tears down in order: save zoom, unregister the receiver and stop the service, drop location
	 * updates, stop any simulation, release TTS, then unbind. Unbinding is wrapped because it
	 * throws if the service was never bound.
	 */
	@Override 
    public void onDestroy()
    {
		super.onDestroy(); 
		Log.d(TAG, "onDestroy");
		// Restored by getZoomLevel on the next onCreate.
		saveZoomLevel(mapView.getZoomLevel());		
		stopService();
	    stopGPS();
	    simulateTrackingOnOff(false);
	    talk.releaseTTS();
	    try
	    {
	    	unbindService(svcConn);
	    }
	    catch(Exception ex) {
	    	Log.d(TAG, "unbindService failed: "+ex.getMessage());
	    }
    }
	
	/**
	 * Geocodes the address to its first match, centers the map there and makes it the destination,
	 * then pauses GPS for 30 s so a fix does not move the map away. An empty result list makes
	 * list.get(0) throw, which the caller turns into a toast.
	 */
	protected void parseAddress(String address) throws IOException
	
	{
		Geocoder gCoder = new Geocoder(myActivity);
		List <Address> list = gCoder.getFromLocationName(address, 1);
		Address addr= list.get(0);
		if(addr.hasLatitude() && addr.hasLongitude())
		{
		    // Degrees are scaled by 1e6 into the integer microdegrees GeoPoint expects. Example:
		    // 48.123456 becomes 48123456.
		    GeoPoint  g = new GeoPoint((int)(addr.getLatitude()*1e6), (int)(addr.getLongitude()*1e6));
			setCenter(g);
			setDestination(g);
		}
		else ut.LogAndToast("Not a unique or valid address, please retry.");
		startBlockGPS(30);
	}
	
		/**
		 * Stores the destination and requests a route. When no start was tapped, it falls back to
		 * the last GPS position.
		 */
		protected void setDestination(GeoPoint p) {
			dest = p;
			if(start == null) start = myGPSPosition;
			// Without either endpoint only a toast is shown and no request is made.
			if ((start == null) || (dest == null))       ut.LogAndToast("no start position defined");
			else       makeRequest();
		}
		
		/**
		 * Downloads the body at url as text; it returns null when the URL is malformed or reading
		 * fails, which parseResponse treats as nothing to parse.
		 */
		private String fetchText(String url) {

			String s = null;
			try {
			InputStream is = (InputStream) this.fetch(url);
			s = convertStreamToString(is);
			} catch (MalformedURLException e) {
			e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
			}
			return s;
			}
		
	    /**
	     * Returns whatever URL.getContent yields; callers cast it to an InputStream.
	     */
	    public Object fetch(String address) throws MalformedURLException,IOException {
	        URL url = new URL(address);
	        return url.getContent();
	    }
	    
	    
		/**
		 * Reads the whole stream as UTF-8 line by line, ending every line with "\n", and always
		 * closes the stream. A null stream gives an empty string.
		 */
		public String convertStreamToString(InputStream is)
		    throws IOException {
		    if (is != null) {
		        StringBuilder sb = new StringBuilder();
		        String line;

		        try {
		            BufferedReader reader = new BufferedReader(
		                    new InputStreamReader(is, "UTF-8"));
		            while ((line = reader.readLine()) != null) {
		                sb.append(line).append("\n");
		            }
		        } finally {
		            is.close();
		        }
		        return sb.toString();
		    } else {        
		        return "";
		    }
		}
	    
		
	/**
	 * Asks the service for a banner near lat/lon for the current POI category; the image arrives
	 * later as a "banner_available" broadcast.
	 */
	protected void requestBanner(double lat, double lon) {
	    if(service!=null) {
   	    	try {
   	    		service.requestBanner(lat, lon, poi_int);
   	    	}
   	    	catch(Exception ex) {
   	    		Log.d(TAG, "requestBanner exception: "+ex.getMessage());
   	    	}
	    }
	}

	/**
	 * Asks the service to compute a walking route between start and dest in the chosen language.
	 * The busy dialog shown here is dismissed by the next guide broadcast, or at once if the call
	 * throws.
	 */
	protected void makeRequest() {
	    if(service!=null) {
   	    	try {
   	    		showBusyDialog(true, "Calculating path ..");
   	    		service.requestGuide("1", start.getLatitudeE6()/1e6, start.getLongitudeE6()/1e6, dest.getLatitudeE6()/1e6, dest.getLongitudeE6()/1e6, language, "w");
   	    	}
   	    	catch(Exception ex) {
   	    		Log.d(TAG, "makeRequest exception: "+ex.getMessage());
   	    		showBusyDialog(false, "");
   	    	}
	    }
	}
	
	
    
    /**
     * Binds with BIND_AUTO_CREATE and also starts the service, so the service can outlive the
     * binding. The receiver for its broadcasts is registered here and unregistered in stopService.
     */
    private void startService()
    {
    	Log.d(TAG, "startService()");
    	serviceIntent = new Intent(this, GuideService.class);
       	bindService(serviceIntent, svcConn, Context.BIND_AUTO_CREATE);
 		this.startService(serviceIntent);
	    intentFilter = new IntentFilter("obmero.android.develop.guideservice");
		registerReceiver(receiver, intentFilter);
    }

    /**
     * Unregisters the guide receiver first; the catch covers a receiver that was never registered.
     * The service is stopped only if it was bound.
     */
    private void stopService()
    {
    	Log.d(TAG, "stopService()");
	    try
	    {
	    	Log.d(TAG, "unregister BroadcastReceiver");
	    	unregisterReceiver(receiver);
	    }
	    catch (Exception e)
	    {
	    	Log.d(TAG, "unregisterReceiver:  exception "+e.getMessage());
	    }

    	// Needs both a live binding and the intent built in startService.
    	if(service!=null && serviceIntent != null) {
    		stopService(serviceIntent);
   	    }
    }

    public IGuide getService()
    {
    	return(service);
    }
    
    private void stopGPS() {
	    subscribeGPS(false);
	}

	/**
	 * Turns both GPS and network updates on or off together with the blue location overlay.
	 * Updates come at most every 10 s, or after 5 m of movement (GPS) or 10 m (network).
	 */
	protected void subscribeGPS(boolean on) {
		try
		{
			if(on) 
			{
				Log.d(TAG, "subscribeGPS  on!  Minimum change: 5 meters or 10 seconds");
				myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10*1000, 5, locationListener); 	
				myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*1000, 10, locationListener); 	
				myLocationOverlay.enableMyLocation();			
			}
			else
			{
				Log.d(TAG, "subscribeGPS  off!");
			    if (locationListener != null)
					myLocationManager.removeUpdates(locationListener);
				myLocationOverlay.disableMyLocation();
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG,"requestLocationUpdates failed: "+ex.getMessage());	
		}
	}

	/**
	 * Converts degrees to GeoPoint microdegrees by scaling by 1e6 and truncating toward zero.
	 */
	GeoPoint getGeoPoint(Location loc) {
		return new GeoPoint((int)(loc.getLatitude()*1e6), (int)(loc.getLongitude()*1e6));
	}
	
    //**********************************************
	void simulateTrackingOnOff(boolean on) {
		// Simulation starts only after a path has been drawn (myPaths non-null); otherwise this
		// goes to the off branch.
		if(on && myPaths != null) {
			trackingMode = TrackingMode.SIMULATE;
			// The receiver is removed and then added again, so only one simulation receiver is
			// ever registered.
			setupBroadcastReceiver(false);
			setupBroadcastReceiver(true);	
			try
			{
				// Get the navigation points if not retrieved already 
				if(navPoints==null)	navPoints = service.getNavigationPoints();    
				// Stops any earlier run before replacing it, so two simulators never broadcast at
				// once.
				if(simulate != null) simulate.stop();
				simulate = new Simulate(this, SIMULATE_ACTION, navPoints, 3);
				simulate.start();
			}
			catch(Exception  ex) {
				Log.d(TAG, "simulateOn  exception "+ex.getMessage());	
			}
		}
	    else {
		    // Switching off clears the highlight, the green simulated dot and the target circle,
		    // then pauses real GPS for 5 s.
		    trackingMode = TrackingMode.OFF;
		    if (simulate != null) {
		    	myPaths.hilightWayPoint(-1, false);
		    	mySimulatedLocation = null;
 		        targetNavPoint = null;
		        mapView.invalidate();
	   		    simulate.stop();
			    setupBroadcastReceiver(false);	
		    }
		    startBlockGPS(5);
	    }
	}
	
	
	//**********************************************
	protected void setupBroadcastReceiver(boolean on) {
		// on=true registers a fresh receiver for SIMULATE_ACTION; on=false unregisters and drops
		// it. Registration errors are only logged.
		try {
			if(on) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(SIMULATE_ACTION);	
				mySimulationReceiver = new BroadcastReceiver() {
					@Override
					public void  onReceive (final Context context, final Intent intent)
					{
						Log.d(TAG, "BroadcastReceiver:OnReceive");
						// Each simulated step carries the route index and a Location. Steps are
						// handled on the UI thread, because they touch views and the shared
						// guidance state.
						if (intent.getAction().equals(SIMULATE_ACTION))
						{
						    final int index = intent.getIntExtra("index", -1);
						    final Location loc = intent.getParcelableExtra("location");
					        runOnUiThread(new Runnable() {
						        public void run() {
								    // A missing index extra defaults to -1, and such broadcasts
								    // are ignored.
								    if(index >= 0) {
								    	mySimulatedLocation = loc;
										saySomething(loc);
										getMyBearing(loc);
										setCenter(getGeoPoint(loc));
										mapView.invalidate();
								    }}});
						}	
					}
				};
				registerReceiver(mySimulationReceiver, filter);
			} 
			else {
				if(mySimulationReceiver != null) {
			   	    unregisterReceiver(mySimulationReceiver);
		   	    	mySimulationReceiver = null;		    
		   	    }
	   	    }
		} catch(Exception ex) {
			Log.d(TAG, "RegisterReceiver creation exception"+ex.getMessage());
		}
	}

	/**
	 * Inflates the options menu from R.menu.menu; an inflation failure is logged and the base menu
	 * is still returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {

		try
		{
			(new MenuInflater(this)).inflate(R.menu.menu, menu);
		}
		catch(Exception ex)
		{
			Log.d(TAG,"onCreateOptionsMenu: "+ex.getMessage());
		}
		return super.onCreateOptionsMenu(menu);
	}//end onCreateOptionsMenu

		
	/**
	 * Syncs the check marks with current state before each display: the language code, the POI
	 * category string, satellite view, simulation, audio navigation and compass alignment.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.english);
		item.setChecked(language.equalsIgnoreCase("en"));
		item = menu.findItem(R.id.german);
		item.setChecked(language.equalsIgnoreCase("de"));
		item = menu.findItem(R.id.italian);
		item.setChecked(language.equalsIgnoreCase("it"));
		item = menu.findItem(R.id.korean);
		item.setChecked(language.equalsIgnoreCase("ko"));
		item = menu.findItem(R.id.swedish);
		item.setChecked(language.equalsIgnoreCase("sv"));
		item = menu.findItem(R.id.poi_food);
		item.setChecked(poi_string.equalsIgnoreCase("1"));
		item = menu.findItem(R.id.poi_hotel);
		item.setChecked(poi_string.equalsIgnoreCase("14"));
		item = menu.findItem(R.id.poi_pharmacy);
		item.setChecked(poi_string.equalsIgnoreCase("43"));
		item = menu.findItem(R.id.poi_none);
		item.setChecked(poi_string.equalsIgnoreCase("0"));
		item = menu.findItem(R.id.poi_nightclub);
		item.setChecked(poi_string.equalsIgnoreCase("7"));
		item = menu.findItem(R.id.poi_museum);
		item.setChecked(poi_string.equalsIgnoreCase("3"));
		item = menu.findItem(R.id.satelliteimage);
		item.setChecked(satelliteMode);
		item = menu.findItem(R.id.simulate);
		item.setChecked(trackingMode == TrackingMode.SIMULATE);
		item = menu.findItem(R.id.audio_nav);
		item.setChecked(audio_nav);
		item = menu.findItem(R.id.aligncompass);
		item.setChecked(alignCompass);
		return(true);
	}

	
	/**
	 * Applies a menu choice. Toggles flip their flags; language and POI choices are saved to
	 * preferences; unknown items are only logged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
	    {
		case R.id.submenu:
		    break;
		case R.id.satelliteimage:
			satelliteMode = !satelliteMode;
			mapView.setSatellite(satelliteMode);
			break;
		case R.id.audio_nav:
			audio_nav = !audio_nav;
			break;	
		case R.id.simulate:
			// Enabling only sets the mode; the simulated walk itself starts when Start is pressed.
			// Disabling stops it at once.
			if (trackingMode==TrackingMode.SIMULATE)  simulateTrackingOnOff(false);
			else
			{   
				trackingMode = TrackingMode.SIMULATE;
			}
			mapView.invalidate();
			break;	
			
		// The flag is flipped before compassOnOff, because compassOnOff reads it to decide between
		// registering and unregistering.
		case R.id.aligncompass:
			alignCompass = !alignCompass;
			compassOnOff();
			break;	
		case R.id.english:
			setLanguage("en");
			break;
		case R.id.german:
			setLanguage("de");
			break;
		case R.id.italian:
			setLanguage("it");
			break;
		case R.id.korean:
			setLanguage("ko");
			break;
		case R.id.swedish:
			setLanguage("sv");
			break;

		case R.id.poi_none:
			setPOI("0");
			break;
		case R.id.poi_food:
			setPOI("1");
			break;
		case R.id.poi_museum:
			setPOI("3");
			break;
		case R.id.poi_hotel:
			setPOI("14");
			break;
		case R.id.poi_nightclub:
			setPOI("7");
			break;
		case R.id.poi_pharmacy:
			setPOI("43");
			break;

	   	default:
	    	String s = "menu item not implemented: "+item.getTitle();
	    	Log.d(TAG, s);
	    	break;
	    }
		return true;
	}
	
	//**********************************************	
	protected void compassOnOff() {
		// Registers the orientation sensor listener at UI rate while alignment is on, and
		// unregisters it otherwise.
		if (alignCompass) sensorMgr.registerListener(sensorListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
		else  sensorMgr.unregisterListener(sensorListener);
	}

	/**
	 * Saved so that onCreate restores the language on the next launch.
	 */
	protected void setLanguage(String lang) {
		language = lang;
		ut.saveSharedPreference(LANGUAGE, lang);
	}

	/**
	 * The string is parsed to an int for banner requests and kept as a string for POI URLs and
	 * menu checks. A non-numeric value would throw before anything is saved.
	 */
	protected void setPOI(String poi) {
		poi_int = Integer.parseInt(poi);
		poi_string = poi;
		ut.saveSharedPreference(POI, poi_string);
	}

	/**
	 * Reads the saved zoom level, defaulting to 15.
	 */
	int getZoomLevel() {
		final int level = ut.getSharedPreference(ZOOMLEVEL, 15);
		Log.d(TAG, "getZoomLevel => " + level);
		return level;
	}
	
	//**********************************************	
	void saveZoomLevel(int zoom) {
		Log.d(TAG, "saveZoomLevel "+zoom);
		ut.saveSharedPreference(ZOOMLEVEL, zoom);
	}
	//**********************************************	

	private void prepareGPS() {
		// Centers the map on the best cached fix before any live update arrives. A fix counts as
		// fresh when it is under 300 s old, and GPS is preferred. Example: GPS 400 s old and
		// network 120 s old centers on network. If neither is fresh, the younger one wins; with no
		// cached fix, a built-in default point is used.
		Log.d(TAG, "prepareGPS()");
		// enableMyLocation returns false when no provider is enabled; a toast reports it, but
		// setup continues.
		if (!myLocationOverlay.enableMyLocation()) {
		    Toast.makeText(this, "No location provider available", Toast.LENGTH_LONG).show();
		}
		myGPSPosition = null;
		myNetworkPosition = null;
		myGPSLocation = null;
		myNetworkLocation = null;
		myPosition = null;
		myLocation = null;
		boolean done = false;
		// Both cached fixes may be null, for example after a reboot with location off.
		Location locGPS = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locNetWork = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Ages stay -1 when the matching fix is missing; the both-stale branch below runs only
		// when both fixes exist.
		long ageGPSfix = -1;
		long ageNetworkfix = -1;
		if(locGPS!=null) {
		    myGPSPosition = Util.getPoint(locGPS);
		    ageGPSfix = (System.currentTimeMillis()-locGPS.getTime())/1000;
		    Log.d(TAG, "age GPS fix: "+ageGPSfix+" seconds");								
		    // Example: a GPS fix taken 120 s ago passes; one taken 400 s ago falls through to the
		    // network check.
		    if(ageGPSfix < 300) {
				setCenter(myGPSPosition);
				Log.d(TAG, "using last GPS fix");
		    	done = true;
		    }
		}
		if(locNetWork!=null) {
		    myNetworkPosition= Util.getPoint(locNetWork);
		    ageNetworkfix = (System.currentTimeMillis()-locNetWork.getTime())/1000;
		    Log.d(TAG, "age Network fix: "+ageNetworkfix+" seconds");								
		    if(!done && ageNetworkfix < 300) {
				setCenter(myNetworkPosition);
				Log.d(TAG, "using last Network fix");
			    done = true;
		    }
		}
		// Both fixes exist but are stale; whichever is younger wins. Example: GPS 900 s old
		// against network 600 s old picks network.
		if(!done && myGPSPosition!=null && myNetworkPosition!=null) {
		    done=true;
		    if(ageGPSfix < ageNetworkfix) {
				setCenter(myGPSPosition);
				Log.d(TAG, "using last GPS fix");
		    }
		    else {
				setCenter(myNetworkPosition);
				Log.d(TAG, "using last Network fix");
		    }
		}
		if(!done) {
			setCenter(new GeoPoint(55418327, 12953196));  // default center
		}
		// Re-armed so the next real GPS fix becomes the start point.
		pendingGPSstartPoint = true;	// first GPS position received (not from Network) will define the start point
		}

	/**
	 * Moves the map center. The first time the service is available it also requests a banner for
	 * that spot; firstCenter is cleared only if that call succeeded, so a failed request is
	 * retried on the next centering.
	 */
	private void setCenter(GeoPoint gp) {
		mapView.getController().setCenter(gp);		
	    if(service!=null && firstCenter) {
   	    	try {
   	    		service.requestBanner(gp.getLatitudeE6()/1e6, gp.getLongitudeE6()/1e6, poi_int);
   	    		firstCenter = false;
   	    	}
   	    	catch(Exception ex) {
   	    		Log.d(TAG, "service.requestBanner() exception: "+ex.getMessage());
   	    	}

	    }
	}
	
	/**
	 * Stores an automatically found start point and redraws the overlays.
	 */
	private void setStartHere(GeoPoint gp, boolean centerMap) {
		Log.d(TAG, "setStartHere: "+gp);
		geoPointStart = gp;
		startPointDefined = true;
		if(centerMap) setCenter(gp);
	    mapView.invalidate();
	}
	
    //*************************************************************
	boolean isBearingOk(int myHeading, int bearingTo, int limit) {
		// True when target lies within ±limit degrees of the heading. Example: heading 350, target
		// 20 gives a relative bearing of 30, which passes a limit of 80.
		boolean ok = false;
		int diff = relativeBearing(myHeading, bearingTo);
		if(diff<=limit && diff >= -limit) ok = true;
		return(ok);
	}
	
	/**
	 * Returns the signed turn from heading to target, in -180..180. Example: heading 10, target
	 * 350 gives 340, which wraps to -20 (20° to the left).
	 */
	int relativeBearing(int heading, int target) {
		int diff = target-heading;
		if(diff >180) diff = diff - 360;
		else if(diff < -180) diff = diff + 360;
		return(diff);
	}
	
	private void LogThreadId(String text)
	{
		Log.d(TAG,"Thread " + Thread.currentThread().getId()+":  "+text);
	}     	 

    /**
     * Fetches the POI list on a worker thread so the network call does not block the UI. The busy
     * dialog is shown before the thread starts and dismissed on the UI thread after parsing.
     */
    private void DoHttpRequest(String url, String busyMsg)
	{
	   	LogThreadId("HearWay.DoHttpRequest("+url+")");
	   	showBusyDialog(true, busyMsg);
	        // http get request could take a few seconds if the network is throttling
	        // so it is important to use a thread in order to not block the UI thread.
	        Thread t = new Thread(new Runnable() {
	  	      // Fetching and parsing run on the worker thread; only the dialog dismissal and the
	  	      // spotList additions are posted back to the UI thread.
	  	      public void run() {
	  	    	 LogThreadId("HearWay.DoHttpRequest.Thread.Run()");
		    	 // Get response from HTTP get request.
	    	     String response = fetchText(url);
	    	     // Parse response.
		    	   	 parseResponse(response);
		    	 // We need to be able to communicate with the user so we return
		    	 // to the UI thread before doing anything else. 
		    	 runOnUiThread(new Runnable() {
		    		public void run() {
				  	   	LogThreadId("HearWay.DoHttpRequest("+url+")");		    			 
		    			showBusyDialog(false,"");
		  	      }
		    	 });
	  	       }
	        	
	  	   	// Scans the XML reply by string search rather than a parser. For each "<node>" it cuts
	  	   	// out the text between <lat>, <lon> and <name> and their closing tags, which must
	  	   	// appear in that order, then makes a Spots from them. Parsing stops when no further
	  	   	// "<node>" is found.
	  	   	void parseResponse(String poiData)
	  	   		{
	  	   		Log.d("Test ", "poiData="+poiData);
	  	   		// fetchText returns null on a failed download; in that case no spots are added.
	  	   		if(poiData == null) return;
	  	   		int old_posn=0;
	  	   		int numOfNodes=0;
	  	   		while(true)
	  			{
	  	   		int posn=poiData.indexOf("<node>", old_posn);
	  			if(-1 == posn) return;
	  	   		// Each offset constant is the length of the tag just matched: 6 for "<node>" and
	  	   		// "<name>", 5 for "<lat>" and "<lon>".
	  	   		old_posn=posn+6;
	  	   		posn=poiData.indexOf("<lat>",old_posn)+5;
	  	   		int posStartLat=posn;
	  	   		int posEndLat=poiData.indexOf("</lat>",posn);
	  	   		old_posn=posEndLat;
	  	   		posn=poiData.indexOf("<lon>",old_posn)+5;
	  	   	    int posStartLon=posn;
				int posEndLon=poiData.indexOf("</lon>",posn);
	  	   	    old_posn=posEndLon;
	  	   	    posn=poiData.indexOf("<name>",old_posn)+6;
	  	   	    int posStartName=posn;
				int posEndName=poiData.indexOf("</name>",posn);
	  	   	
				// numOfNodes counts the parsed nodes; the loop ends on a missing "<node>", not on
				// this count.
				numOfNodes++;
				final String lati = poiData.substring(posStartLat, posEndLat);
				final String loni = poiData.substring(posStartLon, posEndLon);
				final String name = poiData.substring(posStartName, posEndName);
	  	   	
			    Log.d("TAG","++++++++++spot lat: "+lati);
			    Log.d("TAG","++++++++++spot lon: "+loni);
			    Log.d("TAG","++++++++++spot name: "+name);
			    final Spots spot = new Spots(Double.valueOf(lati),Double.valueOf(loni),name,poi_string);
			    // spotList is also read on the UI thread by saySomething, so additions are posted
			    // there instead of being made from this thread.
			    runOnUiThread(new Runnable() {
			    	public void run() {
			    		spotList.addLast(spot);
			    	}
			    });
			    // Continues the search after the closing name tag so the same node is not matched
			    // again.
			    old_posn=posEndName+1;
	  	   	}		  	   	
        }// end parseResponse


	      });
	      t.start();
	   	
	}//end http request
	
	 
    /**
     * Shows a new indeterminate, cancelable progress dialog, or dismisses the current one. Only
     * the latest dialog is tracked, so a second "on" call replaces the reference.
     */
    void showBusyDialog(boolean on, String text) {
		Log.d(TAG, "showBusyDlg("+on+")");		
		if(on) {
			busyDlg = new ProgressDialog(myActivity);
		    busyDlg.setMessage(text);
		    busyDlg.setIndeterminate(true);
		    busyDlg.setCancelable(true);
		    busyDlg.show();
		}
		else
		{
			if(busyDlg != null) {
			   busyDlg.dismiss();
			   busyDlg = null;
			}
		}
	}

	//**********************************************	
	
	private void playPoints(boolean onlyFirstSound) {
		// Toasts and (with audio navigation on) speaks route points in order. With onlyFirstSound
		// it stops after the first one. A null navPoints throws inside the try and is only logged.
		try {
			for(NavigationPoint np: navPoints) {
				Toast.makeText(myActivity, np.guidingString, 1000).show(); //popup toast		
				if(audio_nav)	
				{
					service.speakGuideLine(np.id);
					activateMp3Talk();
				}
				// Start passes true, so only the opening instruction is spoken; the rest come as
				// each waypoint is reached.
				if(onlyFirstSound) break;
			}
		}
		catch(Exception ex)	{
			Log.d(TAG, "playPoints()  exception: "+ex.getMessage());
		}
	}


	/**
	 * Formats a coordinate with exactly five decimals for log lines. Example: 12.3 becomes
	 * "12.30000".
	 */
	private String roundLat(double value) {
		DecimalFormat fivePlaces = new DecimalFormat("0.00000");
		return fivePlaces.format(value);
	}
	
	
	//**********************************************	
	void tellAtWaypoint(NavigationPoint wp) {
		// Announces a waypoint once. Reaching the same point again, by id, is ignored until a
		// different point has been spoken.
		if(lastSpokenPoint == null || wp.id!=lastSpokenPoint.id) {
			try	{
				if(audio_nav)
				{
					service.speakGuideLine(wp.id);
					activateMp3Talk();
				}
				lastSpokenPoint = wp;
				// lastSpokenPoint and the spoken mark are set only if the speech request did not
				// throw, so a failed attempt is retried on the next fix.
				wp.markSpoken();
			}
			catch(Exception ex)	{
				Log.d(TAG, "tellAtWaypoint  exception: "+ex.getMessage());
			}
			// The highlight runs even when the speech call failed.
			myPaths.hilightWayPoint(wp, true);
		}
	}
	
		
	//**********************************************	
	Location convertToLocation(String provider, GeoPoint gp) {
		// Builds a bare Location, with only latitude and longitude, so that the Location distance
		// and bearing methods can be used on GeoPoints.
		Location ll = new Location(provider);
		ll.setLatitude(gp.getLatitudeE6()/1e6);
		ll.setLongitude(gp.getLongitudeE6()/1e6);
		return(ll);
	}

	//**********************************************	
	protected void drawPath() {
		// Draws the route once the service has supplied points, then takes start and dest from the
		// first and last points so the markers match the route. An empty list throws and is
		// logged, leaving the old endpoints.
		Log.d(TAG, "HearWay.drawPath()");		
		// MyPaths is created only once; later calls redraw with the same instance.
		if(myPaths == null) myPaths = new MyPaths(this, mapView);		
		myPaths.drawPath();
		try	{
		    start = navPoints.get(0).gp;
		    dest = navPoints.get(navPoints.size()-1).gp;
		}
		catch(Exception ex)	{
			Log.d(TAG, "navPoint did not exist.   Exception "+ex.getMessage());
		}
	}
	        
	//**********************************************	
	// Flat-earth (equirectangular) approximation
	private int cDirection (GeoPoint from, GeoPoint to) {
	
		// Returns a compass bearing from north, clockwise, in 0..359, treating the small area as
		// flat. Longitude differences are shrunk by the cosine of the mean latitude. Example: a
		// point due east gives atan2(positive, 0), which is 90.
		double lat1 = Math.toRadians(from.getLatitudeE6()/1e6);
		double lng1 = Math.toRadians(from.getLongitudeE6()/1e6);
		double lat2 = Math.toRadians(to.getLatitudeE6()/1e6);
		double lng2 = Math.toRadians(to.getLongitudeE6()/1e6);
		
		double cosMeanLat = Math.cos((lat1+lat2)/2);
		double dLat = lat2-lat1;
		double dLon =  (lng2-lng1)*cosMeanLat;
		double angle = Math.atan2(dLon, dLat);
		double heading = Math.toDegrees(angle);
		int bearing = (int)heading;
	    if(bearing<0) bearing = bearing+360;
		return(bearing);
	}	
	//**********************************************	
	// Flat-earth (equirectangular) approximation
	private double calcDistance (GeoPoint from, GeoPoint to) {
	
		// Flat-earth distance in meters: Pythagoras on the latitude difference and the
		// cosine-scaled longitude difference, times the Earth radius. Example: 0.001° of latitude
		// is 1.745e-5 rad, times 6370000, about 111 m.
		double lat1 = Math.toRadians(from.getLatitudeE6()/1e6);
		double lng1 = Math.toRadians(from.getLongitudeE6()/1e6);
		double lat2 = Math.toRadians(to.getLatitudeE6()/1e6);
		double lng2 = Math.toRadians(to.getLongitudeE6()/1e6);
		
		double R = 6370000; // meters
		double cosMeanLat = Math.cos((lat1+lat2)/2);
		double dLat = lat2-lat1;
		double dLon =  (lng2-lng1)*cosMeanLat;
		double distance = Math.sqrt(dLon*dLon+dLat*dLat)*R;
		return(distance);
	}	
	
	
	//**********************************************	
	private void saySomething(Location myLoc) {
		// Two passes per fix. First it announces the nearest POI if it is within 400 m and differs
		// from the last announced name. Then it finds the nearest route point and either speaks
		// it, once within the threshold, or shows a direction toast. 1000000 m serves as the
		// initial "nothing found yet" distance.
		double distance=1000000;
		NavigationPoint candidate = null;
		// Cleared each time, so the shake callback sees only a spot found on this fix.
		candSpot = null;
		Location nearestLocation = null;
		int degrees;
		boolean ignoreAgain = false;
		if(spotList != null) 
		{
		  for(Spots spo:spotList)
		  {
		   Location spotLocation = convertToLocation("WP", spo.mgp);   // location of the spot
		   double d = myLoc.distanceTo(spotLocation);
		   if (d < distance)
		   {
			   distance = d;
			   nearestLocation = spotLocation;
			   candSpot = spo;
		   }
		  }
		   // With an empty spot list candSpot stays null, and nothing is announced.
		   if(candSpot==null) { ignoreAgain = true;  }
		     else if(distance<400)
		     {
			    // oldName makes each spot announced only once in a row. Reset puts oldName back to
			    // its initial value so spots can be announced again.
			    if (oldName.equalsIgnoreCase(candSpot.mname)) ignoreAgain = true;
			    else 
			    {
			   	   ignoreAgain = false;
			   	   oldName = candSpot.mname;
			    }
		     }
		   if(ignoreAgain == false) 
		   {
		   // Also guards the case where the nearest spot is 400 m or more away, where ignoreAgain
		   // was left false.
		   if(distance<400)
		   {
		   		String cat_str="";
	    	   	distance = myLoc.distanceTo(nearestLocation);   //just near spot
				String dire ="";
			    degrees = (int) myLoc.bearingTo(nearestLocation);
		        if (degrees<0) degrees = degrees+360;
		        if((degrees>=340 && degrees<=359)|| (degrees>=0 && degrees<=20)) dire=" North";
		        if(degrees>=21 && degrees<=60) dire=" North East";
		        if(degrees>=61 && degrees<=110) dire=" East";
		        if(degrees>=111 && degrees<=160) dire=" South East";
		        if(degrees>=161 && degrees<=200) dire=" South";
		        if(degrees>=201 && degrees<=240) dire=" South West";
		        if(degrees>=241 && degrees<=290) dire=" West";
		        if(degrees>=291 && degrees<=339) dire=" North West";
		        		        		       	   		       
		        // The overlay draws the exclamation marker at this spot on the next redraw.
		        poi_geo = candSpot.mgp; //show this point on map
		        cat_str = ""; //add to message
		       	poi_old_guide = candSpot.mname+" at "+(int)distance+" meters"+" towards"+dire;
		       	Toast.makeText(this, candSpot.mname+" at "+(int)distance+" meters"+" towards"+dire, Toast.LENGTH_LONG).show(); //popup toast
		       	talk.speakMessage(cat_str+candSpot.mname+" at "+(int)distance+" meters"+" towards"+dire, Locale.ENGLISH);
	            activateGoogleTalk();
		    }//if distance
		   }// ignore second point
		}

		
		// Resets the search state for the route pass, independent of the POI pass above.
		distance = 1000000;
		degrees = 0;
		int myHeading = -1;
		int index = 0;
		int targetIndex = -1;
	   	// Route guidance needs both a drawn path and the route points.
	   	if(myPaths!=null && navPoints!=null)
    	{
    	   for(NavigationPoint wp: navPoints)
		   {
			Location ll = convertToLocation("WP", wp.gp);
	        double d = myLoc.distanceTo(ll);
	        // Every point's nearest flag is cleared first, so at most the chosen candidate ends up
	        // flagged.
	        wp.setNearest(false);
	        if (d < distance)
			{
				candidate = wp;
				int degreesWP = (int) myLoc.bearingTo(ll);
				if(degreesWP<0) degreesWP = degreesWP+360;
				degrees = degreesWP;
				distance = d;
				targetIndex = index;
			}
	        index++;
		   }
    	   if(candidate!=null) 
    	   {
    		  // Without a bearing (typically when standing still) the heading check is skipped,
    		  // myHeading stays -1 and the nearest point is used as it is.
    		  if(myLoc.hasBearing())
    		  {
    			 myHeading = getMyBearing(myLoc);
    			 // If the nearest point lies within 80° of the walking direction it stays the
    			 // target. Otherwise the user has likely passed it, and the following point is
    			 // tried instead.
    			 if(isBearingOk(myHeading, degrees,80))
    			 {
    				candidate.setNearest(true);
    			 }
      			 else  // try next navPoint
    			 {
    				 // Only the point directly after the nearest one is tried, and only if it also
    				 // lies within 80° of the heading.
    				 NavigationPoint next=null;
    				 int index2 = targetIndex+1;
    				 if(index2 < myPaths.wayPoints.size())
    				 {
   						try 
   						{
   							next = myPaths.wayPoints.get(index2);
   						} 
   						catch(Exception ex) 
   						{
   						}
   						if(next!=null)
					   {
						   Location locNext = convertToLocation("WP", next.gp);
						   int degreesNext = (int) myLoc.bearingTo(locNext);
						   if(degreesNext<0) degreesNext = degreesNext+360;
						   if(isBearingOk(myHeading, degreesNext,80))
						   {
								next.setNearest(true);
								candidate.setNearest(false);
								candidate = next;
								targetIndex = index2;
									
							    distance = myLoc.distanceTo(locNext);
							    degrees = degreesNext;
							    Log.d(TAG, "saySomething: switching to candidate["+candidate.id+"] "+candidate.locationName+" at dist="+(int)distance+" in bearing "+degrees);
	
						   }
					   }// if exists
    				 }
    			 }
    		  }
    		  // Shared with the overlay, which draws the circle around targetNavPoint.
    		  targetNavPointIndex = targetIndex;
    		  targetNavPoint = candidate;
			  // Threshold is the larger of the fix accuracy and circleRadius. Example: accuracy 12
			  // m gives 30 m, so a point 25 m away is announced; accuracy 50 m gives 50 m.
			  float threshold = myLoc.getAccuracy(); 
			  if(threshold < circleRadius) threshold = circleRadius;
			  // Outside the threshold, or with audio navigation off, a direction toast is shown
			  // instead of speech.
			  if(distance < threshold && audio_nav)  // nav gets triggered at a threshold in meters
			  {
				tellAtWaypoint(candidate);
			  }
			  else
				 giveGuidanceToast(distance, degrees, myHeading);   
    	   }
    	}
	}
	
	//**********************************************	
	int oldDist = 0;
	/**
	 * oldSector starts at 10, a value no real sector takes, so the first guidance call always
	 * shows a toast.
	 */
	int oldRelativeDirection = 0;
	int oldSector = 10;
	/**
	 * This field is separate from the local threshold in saySomething: it is the distance change,
	 * in meters, that triggers a new toast.
	 */
	int threshold = 20;
	/**
	 * Shows "Next point at N meters <direction>" only when the distance changed by more than 20 m
	 * since the last toast, or the sector changed, which keeps toasts from repeating on every fix.
	 */
	private void giveGuidanceToast(double dist, int bearing, int myHeading) {
		String msg;
		int d = (int)dist;
		int changedDist = d-oldDist;
		int relativeDirection = relativeBearing(myHeading, bearing);
		// Integer division truncates toward zero, so relative bearings in -44..44 give sector 0
		// (ahead), 45..134 give 1 or 2 (right), and 135..180 give 3 or 4 (behind). Example: 100
		// gives 2, "to the right"; -30 gives 0, "straight ahead".
		int sector = relativeDirection/45;
		if(changedDist > threshold || changedDist < -threshold || sector != oldSector) {
			String dir = null;
			switch(sector) {
				case 1:
				case 2:
					dir = "to the right";
					break;
				case -1:
				case -2:
					dir = "to the left";
					break;
				case 3:
				case -3:
				case 4:
				case -4:
					dir = "behind you";
					break;
				case 0:
				dir = "straight ahead";
				break;
			}
			msg = "Next point at "+d+" meters "+dir;
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); //popup toast
			oldSector = sector;
			oldDist = d;
		}
	}
	


	//************************************* 
	public static int metersToPixels(float meters, MapView map, double latitude) {
	    	// Converts meters to screen pixels at a latitude. metersToEquatorPixels gives the
	    	// equator scale, which is divided by cos(latitude) because the map stretches away from
	    	// the equator. Example: at 60° the factor is 2.
	    	return (int) (map.getProjection().metersToEquatorPixels(meters) * (1 / Math.cos(Math.toRadians(latitude))));
	}	  
	
	//************************************* 
	int getMyBearing(Location l) {
		// Truncates the fix bearing to whole degrees in 0..359; a fix without a bearing yields 0.
		int bearing = (int) l.getBearing();
		if(bearing <0) bearing += 360;
		return(bearing);
	}
	
	//************************************* 
	boolean isGPS_Fresh(long limit) {
		// True when the last GPS fix is younger than limit seconds; it is false when no GPS fix
		// has arrived.
		boolean ok = false;
		if(myGPSLocation!=null) {
			long delta = (System.currentTimeMillis()-myGPSLocation.getTime())/1000;
			if(delta < limit) ok = true;
		}
		return(ok);
	}
	
	//************************************* 
	long stopTime = 0;  // end of the GPS blocking period, 0 when not blocking
	
	/**
	 * True while the block set by startBlockGPS is still running. Once the time has passed,
	 * stopTime is reset to 0, so later calls return false without reading the clock.
	 */
	boolean stillBlockingGPS() {
		boolean ok = false;
		if(stopTime != 0) {
			if(System.currentTimeMillis() < stopTime) ok = true;
			else stopTime = 0;
		}
		return(ok);
	}

	void startBlockGPS(int seconds) {
		// Example: seconds = 30 blocks fixes until 30000 ms from now. A new call replaces any
		// earlier end time instead of extending it.
		stopTime = System.currentTimeMillis()+seconds*1000;
		Log.d(TAG, "startBlockGPS("+seconds+")");
	}
	
	
	//***************************************************************************************************
	private enum TalkActive {NONE, GOOGLETALK, MP3TALK}; 
	
	/**
	 * The pending flags remember that a channel still has speech queued while the other one holds
	 * the turn, so it is reactivated when the turn ends.
	 */
	private boolean googleTalkPending = false;
	private boolean mp3TalkPending = false;
	/**
	 * Only one speech source is active at a time: the local Talk engine (GOOGLETALK) or the
	 * service's audio (MP3TALK).
	 */
	TalkActive talkActive = TalkActive.NONE;
	/**
	 * Created on the UI thread during construction, so the delayed talk tasks run on the UI
	 * thread.
	 */
	Handler handler = new Handler();
	
	
    private void setTalkState(TalkActive newMode) {
    	Log.d(TAG, "HearWay.setTalkState = "+newMode.toString()+" *********");
        talkActive = newMode;
    }

	/**
	 * Called when the service finishes its audio. It frees the turn, records whether more audio is
	 * queued, pauses the service channel and, if local speech is waiting, hands it the turn.
	 */
	public void mp3TalkDone(int id, boolean moreExists) {
        if(talkActive != TalkActive.MP3TALK) Log.d(TAG, "HearWay.mp3TalkDone() called in wrong state! "+talkActive.toString());
        else setTalkState(TalkActive.NONE);
        try {
        	Log.d(TAG, "HearWay.mp3TalkDone():  More Mp3 exists?" + moreExists);
            // A true moreExists keeps MP3 pending, so talkDone gives the turn back after the local
            // speech ends.
            mp3TalkPending = moreExists;
    	    service.TalkEnable(2, false);     	
            if(googleTalkPending) activateGoogleTalk();
        } catch(Exception ex) {
        	Log.d(TAG, "talkDone Exception "+ex.getMessage());
        }
	}


    // enable the mp3 talk after a delay, unless googleTalk is busy
    private void activateMp3Talk() {
    	mp3TalkPending = true;
    	// If local speech holds the turn, the request only stays pending; talkDone reactivates it
    	// later.
    	if(talkActive != TalkActive.GOOGLETALK) {
    		setTalkState(TalkActive.MP3TALK);
			// The local engine is paused first; the service channel is enabled 2 s later by
			// mp3TalkTask.
			talk.TalkEnable(1, false); // deactivate during wait
			handler.postDelayed(mp3TalkTask, 2000);
		}
		else Log.d(TAG, "Conflict! Requesting MP3 talk while googleTalk is busy.  Wait ..");
    }
    
    // enable the googleTalk after a delay, unless mp3 talk is busy
    private void activateGoogleTalk() {
    	Log.d(TAG, "activateGoogleTalk()");
    	// The request is kept pending even when refused, so mp3TalkDone can hand over the turn
    	// later.
    	googleTalkPending = true;
    	if(talkActive != TalkActive.MP3TALK) {
			setTalkState(TalkActive.GOOGLETALK);
			try	{
		    	   // The service audio is paused before the local engine is enabled 2 s later by
		    	   // mGoogleTalkTask.
		    	   service.TalkEnable(2, false);           
			} catch (Exception exc)	{
				Log.d(TAG,"service.TalkEnable(false) exception: "+exc.getMessage());
			}
		   	handler.postDelayed(mGoogleTalkTask, 2000);
    	}
    	else Log.d(TAG, "Conflict! Requesting GoogleTalk while MP3 talk is busy. Wait ..");
    }

	/**
	 * Called when the local engine has finished. It frees the turn and remembers whether its queue
	 * still has messages. It pauses the engine and, if service audio is waiting, hands it the
	 * turn.
	 */
	@Override
	public void talkDone(boolean isEmpty) {
    	Log.d(TAG, "HearWay.talkDone("+isEmpty+")");
        if(talkActive != TalkActive.GOOGLETALK) Log.d(TAG, "HearWay.talkdone() called in wrong state! "+talkActive.toString());
        else setTalkState(TalkActive.NONE);
        try {
    		// isEmpty false means messages remain, so the local engine must get the turn back
    		// after the next MP3 turn.
    		googleTalkPending = !isEmpty;
    	    talk.TalkEnable(1, false);      
    	    if(mp3TalkPending) activateMp3Talk();    
        } catch(Exception ex) {
        	Log.d(TAG, "talkDone Exception "+ex.getMessage());
        }
	}

	/**
	 * Marks local speech as pending when the engine starts speaking on its own.
	 */
	@Override
	public void talkStarted() {
    	Log.d(TAG, "HearWay.talkStarted()");
		googleTalkPending = true;
	}
	
	/**
	 * Runs 2 s after activateGoogleTalk and lets the local engine speak.
	 */
	private Runnable mGoogleTalkTask = new Runnable() {
	    public void run() {
        	Log.d(TAG, "mGoogleTalkTask: run() TalkEnable! ..");
	    	talk.TalkEnable(1, true);
	    }
	};
    
	/**
	 * Runs 2 s after activateMp3Talk and lets the service play its audio. If service is null here,
	 * the call throws NullPointerException, which this catch does not handle.
	 */
	private Runnable mp3TalkTask = new Runnable() {
	    public void run() {
	    	try	{
	    		Log.d(TAG, "mp3TalkTask: run() TalkEnable!..");
	    		service.TalkEnable(2, true);
			}
			catch(RemoteException e) {
				Log.d(TAG, "HearWay.mp3TalkTask  exception: "+e.getMessage());
			}
	    }
	};
	
	
	
	//***********************************************************************************************
	public class MyLocationListener implements LocationListener {
		
		/**
		 * oldStatus and oldSatelliteCount remember what was last logged, so status lines are
		 * written only on change.
		 */
		protected int oldStatus = -1;
	    protected int oldSatelliteCount = 0;
	    /**
	     * Counts consecutive reports above or below the smoothed count; the count moves by one
	     * only after six reports in the same direction, which damps satellite-count jitter.
	     */
	    protected int satelliteDiff = 0;

		/**
		 * Ignores fixes while GPS is blocked or simulation is on. A GPS fix becomes the current
		 * location, recenters the map and, the first time, sets the start point. A network fix is
		 * used only until the first GPS fix, or once GPS is more than 60 s old. While playing,
		 * every accepted fix drives saySomething.
		 */
		@Override
		public void onLocationChanged(Location loc) {
			final String la = roundLat(loc.getLatitude());
			final String lo = roundLat(loc.getLongitude());
			final String stmp = ut.stmp(new Date(loc.getTime()));
			String provider = loc.getProvider();
			// Compared against the literal provider name used by LocationManager.GPS_PROVIDER.
			boolean isGPS = provider.equals("gps");
			Log.d(TAG, stmp+" onLocationChanged: "+provider+": "+la+"  "+lo+"  accuracy: "+loc.getAccuracy()+" speed: "+loc.getSpeed()+" bearing: "+getMyBearing(loc));
			GeoPoint geoPoint = Util.getPoint(loc);

			
			if(!stillBlockingGPS() && trackingMode != TrackingMode.SIMULATE)    {
		    	if(isGPS) {
		    	    myGPSLocation = loc;
					myLocation = loc;
		    		myGPSPosition = geoPoint;
					mapController.animateTo(geoPoint);
					// Only the first GPS fix sets the start; network fixes never clear this flag.
					if(pendingGPSstartPoint) {
						Log.d(TAG, "got pending start position from '"+provider+"'");
			    		setStartHere(myGPSPosition, true);
			    		pendingGPSstartPoint = false;
			    		 ut.LogAndToast("got first GPS position");
			    	}			
		    	}
		    	else {	// network
		    	    myNetworkLocation = loc;
		    		myNetworkPosition = geoPoint;
					// While a GPS fix younger than 60 s exists, network fixes update only the
					// network fields and do not move the current location.
					if(pendingGPSstartPoint || isGPS_Fresh(60)==false)   { // use network position if no recent GPS position
			    		 myLocation = loc;
			    		 myPosition = geoPoint;
						 mapController.animateTo(geoPoint);
			    		 ut.LogAndToast("using network position");
					}
		    	}
				// Runs for both providers. A network fix that was not adopted above still re-runs
				// guidance from the previous myLocation.
				if(playing) saySomething(myLocation);
		   }
		}

		/**
		 * Toasts the provider name followed directly by "disabled", with no space between them.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled: "+provider);
			Toast.makeText(myActivity, provider+"disabled", Toast.LENGTH_LONG).show(); //popup toast
		}

		@Override
		public void onProviderEnabled(String provider) {
    		Log.d(TAG, "onProviderEnaabled: "+provider);
		    Toast.makeText(myActivity, provider+"enaabled", Toast.LENGTH_LONG).show(); //popup toast
		}

		/**
		 * Logs provider status changes and smoothed satellite count changes. Example: a count of 4
		 * followed by six reports of 5 satellites moves the count to 5 on the sixth report and
		 * resets the counter.
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
	        boolean countChanged = false;
			int satellites = extras.getInt("satellites");
			// A missing "satellites" extra reads as 0.
			if(satellites > oldSatelliteCount) {  // increasing satellites
				if(++satelliteDiff > 5) {
			    	oldSatelliteCount++;
				    countChanged = true;
				    satelliteDiff =0;
				}
			}
			else if(satellites < oldSatelliteCount) { //  decreasing satellites
				if(--satelliteDiff < -5) {
				    oldSatelliteCount--;
			        countChanged = true;
				    satelliteDiff =0;
				}
			}
            Log.d(TAG, "satelliteDiff: "+satelliteDiff+ "    satellites; "+oldSatelliteCount);			
			// Logs only when the status code changes or the smoothed count moved.
			if(oldStatus != status || countChanged==true) {
				oldStatus = status;
				String txt = "?";
				switch(status)	{
					case LocationProvider.OUT_OF_SERVICE:
						txt = "OUT_OF_SERVICE";
						break;
					case LocationProvider.TEMPORARILY_UNAVAILABLE:
						txt = "TEMPORARILY_UNAVAILABLE";
						break;
					case LocationProvider.AVAILABLE:
						txt = "AVAILABLE";
						break;
				}
				String msg = provider+" "+txt+". satellites: "+satellites;
				Log.d(TAG, msg);
			}
		}
	}

	
	//***********************************************************************************************
	protected class MyOverlay extends Overlay {

	/**
	 * Draws the start and destination markers, the target circle, the simulated position, the
	 * current POI marker and the simulation label. Taps on this overlay advance the
	 * start/destination tap flow.
	 */
	Bitmap poi_marker = null;
	Bitmap marker = null;
	Paint paint = new Paint();
	Paint paintMe = new Paint();
	Paint paintText = new Paint();
	int h, w, poi_h, poi_w;

	/**
	 * Bitmaps are decoded once here, not on each draw.
	 */
	MyOverlay() {
	    marker = BitmapFactory.decodeResource(getResources(),R.drawable.eproj_pointer);
	    // Drawing at (x-w, y-h) places the bitmap pixel one row above the bottom and three columns
	    // from the right edge exactly on the geo point.
	    h = marker.getHeight()-1;
	    w = marker.getWidth()-3;

	    poi_marker = BitmapFactory.decodeResource(getResources(),R.drawable.e_proj_exmark);
	    poi_h = poi_marker.getHeight()-1;
	    poi_w = poi_marker.getWidth()-3;
	    
	    paint.setColor(Color.RED);
	    paint.setStrokeWidth(0.0f);       
	    paintMe.setStrokeWidth(0.0f);       
	    paintMe.setColor(Color.GREEN);
	    paintText.setTextSize(48);
	    paintText.setColor(Color.RED);
	    paintText.setAlpha(100);
	}

	/**
	 * Dragging the map blocks GPS for 30 s, so incoming fixes do not animate the view away while
	 * the user pans.
	 */
	public boolean onTouchEvent(MotionEvent ev, MapView mv) {
		if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			startBlockGPS(30);
		}	
		return false;
	}

	/**
	 * Advances the tap state machine by one step per tap: a hint, store the start, a hint, store
	 * the destination. Storing the destination sends the route request. Returns false so other
	 * overlays also see the tap.
	 */
	public boolean onTap(GeoPoint p, MapView mv) {
	   String msg=null;
	   Log.d(TAG, "onTap called in state "+state.name());
	   // In INIT the tap is not used as a position; it only moves to TAP_TO_DEFINE_START.
	   if(state == State.INIT) {
			msg = "Tap to set start position!";
			state = State.TAP_TO_DEFINE_START;
	   }
	   else if(state == State.TAP_TO_DEFINE_START) {
   		   // Storing a start also reveals the address field as an alternative way to enter the
   		   // destination.
   		   msg = "Start position stored";
   		   state = State.START_STORED;
		   setStart(p);
		   editDest.setVisibility(View.VISIBLE);
	   }
	   else if(state == State.START_STORED) {
		   	msg = "Tap to set destination!";
			state = State.TAP_TO_DEFINE_DEST;
	   }
	   else if(state == State.TAP_TO_DEFINE_DEST) {
		    msg = "Destination stored!";
			state = State.DESTINATION_STORED;
		    setDestination(p);
	    }
	   else if(state == State.DESTINATION_STORED || state == State.STARTED || state == State.STOPPED) {
			// nothing to do in these states
	    }
	   else
		   Log.d(TAG, "undefined state");
	   
	   if(msg != null) ut.LogAndToast(msg);
		
	    return false;
	}

/**
 * Sets only the start endpoint, which the overlay then marks.
 */
protected void setStart(GeoPoint p)  {
    Log.d(TAG, "setStart("+p+")");
	start = p;  
}

/**
 * Geocodes the address, centers the map on the first match and makes it the destination. Unlike
 * the activity's method of the same name, it does not pause GPS afterwards.
 */
protected void parseAddress(String address) throws IOException
	
	{
		Geocoder gCoder = new Geocoder(myActivity);
		List <Address> list = gCoder.getFromLocationName(address, 1);
		Address addr= list.get(0);
		if(addr.hasLatitude() && addr.hasLongitude())
		{
		    GeoPoint  g = new GeoPoint((int)(addr.getLatitude()*1e6), (int)(addr.getLongitude()*1e6));
			setCenter(g);
			setDestination(g);
		}
		else ut.LogAndToast("Not a unique or valid address, please retry.");
	}
	  
	/**
	 * Everything is drawn only in the non-shadow pass, so each item is painted once per frame.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);
		if(shadow == false) {
			if (start !=null) {
        	    Point screenPts = new Point();
        	    mapView.getProjection().toPixels(start, screenPts);
    			// Start and destination use the same bitmap.
    			canvas.drawBitmap(marker, screenPts.x-w, screenPts.y-h, null); 				
			}
			if (dest!=null) {
        	    Point screenPts = new Point();
        	    mapView.getProjection().toPixels(dest, screenPts);
    			canvas.drawBitmap(marker, screenPts.x-w, screenPts.y-h, null); 				
			}
		    // draw the threshold circle around the nearest navPoint
			if(circleRadius != 0) {
				// targetNavPoint is set by saySomething and cleared when simulation is switched
				// off.
				if(targetNavPoint != null) {
	        	    Point screenPts = new Point();
	        	    mapView.getProjection().toPixels(targetNavPoint.gp, screenPts);
	           	    // The radius is converted from meters at the point's own latitude, so the
	           	    // circle keeps its real-world size across zoom levels and latitudes.
	           	    int r = metersToPixels(circleRadius, mapView, targetNavPoint.gp.getLatitudeE6()/1e6); 
		 			canvas.drawCircle(screenPts.x,  screenPts.y, r,  paint);
				
				}
			}
			// An 8-pixel green dot marks the simulated walker.
			if (mySimulatedLocation!=null) {
        	    Point screenPts = new Point();
        	    mapView.getProjection().toPixels(getGeoPoint(mySimulatedLocation), screenPts);
    			canvas.drawCircle(screenPts.x, screenPts.y, 8, paintMe); 				
			}
			if (poi_geo!=null) {
        	    Point screenPts = new Point();
        	    mapView.getProjection().toPixels(poi_geo, screenPts);
    			canvas.drawBitmap(poi_marker, screenPts.x-poi_w, screenPts.y-poi_h, null); 				
			}
			if (trackingMode == TrackingMode.SIMULATE) {
				String s = "SIMULATED";
				// Centers the label horizontally by halving the leftover canvas width; it is drawn
				// 80 px from the top.
				int x = (int)((canvas.getWidth() - paintText.measureText(s)) / 2);
				canvas.drawText(s, x, 80, paintText);
			}
		}
		return false;
	}

	}//internal class my overlay


/**
 * Handles the guide service's broadcasts, keyed by the "what" extra. Every broadcast with the
 * service action first dismisses the busy dialog. The dialog opened for "navpoints_available"
 * therefore stays up until the next broadcast, typically "audiofiles_available".
 */
private BroadcastReceiver receiver = new BroadcastReceiver() {
	
	@Override
	public void  onReceive (final Context context, final Intent intent)  {
		String action = intent.getAction();
		final String what = intent.getStringExtra("what");
		Log.d(TAG, "BroadcastReceiver: Action="+action+" , what="+what);

		// Registered in startService with a filter for this action only; the check also rejects
		// any other action.
		if(action.equals("obmero.android.develop.guideservice")) {
			showBusyDialog(false, "");
			// A broadcast without a "what" extra makes equals throw here.
			if(what.equals("audiofiles_available"))	{
				runOnUiThread(new Runnable() {
					public void run() {
						btnStart.setEnabled(true);
						btnStart.setVisibility(View.VISIBLE);
						editDest.setVisibility(View.INVISIBLE);
						editDest.setVisibility(View.GONE);
						Log.d(TAG, "Audio files are now available");
						}	
					});
			}
			else if(what.equals("navpoints_available")) {
				runOnUiThread(new Runnable() {
					public void run() {
				    	Log.d(TAG, "Navigation points are now available. Retrieve the data and draw the path.");
						try	{
					        // Playback stops while a new route loads; Start resumes it.
					        playing = false;
							navPoints = service.getNavigationPoints();    
					        showBusyDialog(true, "Getting audio landscape ..");
					        drawPath();
						} catch (Exception ex) {
					    	Log.d(TAG, "get nav points exception "+ex.getMessage());
					    }
					}
				});
			}
			else if(what.equals("banner_available")) {
				// Assigned only when present, so a broadcast without a banner keeps the previous
				// one.
				Banner newBanner = intent.getParcelableExtra("banner");
				if(newBanner!=null) {
					banner = newBanner;
					// the image is downloaded off the UI thread, and shown on it
					new Thread(new Runnable() {
						// Downloads the banner image on a worker thread, then shows it on the
						// button from the UI thread.
						public void run() {
							Log.d(TAG, "Banner "+banner.getAd_Id()+" is now available. Show it");
							try {
								String url = banner.getFile();
								setBanner(url);
							} 
							catch (Exception ex) {
					    		Log.d(TAG, "get nav points exception "+ex.getMessage());
					    	}
						}		
						private void setBanner(String url) {
							// try-with-resources closes the image stream whether decoding succeeds
							// or fails.
							try (InputStream is = (InputStream)fetch(url)) {
						        final Drawable myDraw = Drawable.createFromStream(is, "src");
						        runOnUiThread(new Runnable() {
						        	public void run() {
						        		btnBanner.setBackgroundDrawable(myDraw);
						        		btnBanner.setVisibility(View.VISIBLE);
						        		btnBanner.setEnabled(true);
						        	}
						        });
							} catch (MalformedURLException e) {
								Log.d(TAG, "setBanner: MalformedURLException "+e.getMessage());
							} catch (IOException e) {
								Log.d(TAG, "setBanner: IOException "+e.getMessage());
							}						}
					}).start();
				}
			}
			else if(what.equals("http_request_failed")) {
				// Dismisses the dialog again on the UI thread, together with the failure toast.
				runOnUiThread(new Runnable() {
					public void run() {
						ut.LogAndToast("Request to server failed");
						showBusyDialog(false, null);
					}
				});
			}
			else if(what.equals("talk_done")) {
				// A missing "MORE" extra counts as more audio queued, which keeps MP3 pending.
				final boolean more = intent.getBooleanExtra("MORE", true);
				runOnUiThread(new Runnable() {
					public void run() {
						myActivity.mp3TalkDone(2, more);
					}
				});
			}
		}
	}
	
};
			

}
