// The host stand-in: what Android does for HearWay, done under Robolectric and no more. It starts
// the stand-in servers and points the settings at them, mounts external storage, gives the device
// an accelerometer and a compass, turns location on, creates GuideService and registers its binder
// so that bindService reaches it, creates the activity, and feeds the device's stand-ins as a
// device would: the main looper's time, the text-to-speech engine's start, the media player's
// length of play, location fixes, taps and shakes. screen() tells what the screen shows.
package obmero.android.hearway.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import obmero.android.hearway.GuideService;
import obmero.android.hearway.HearWay;
import obmero.android.hearway.R;

public class Host {
	public final GuideServer guideServer;
	public final PoiServer poiServer;
	public final AdServer adServer;
	public final GuideService service;
	public final ActivityController<HearWay> controller;
	public final HearWay activity;
	/** What a user saw or heard since screen() last told: toasts, guide line audio, speech. */
	public final List<String> heard = new ArrayList<String>();
	private final Application app = RuntimeEnvironment.getApplication();
	private TextToSpeech startedTts;
	/** 1: the main looper's clock keeps to the wall's, as for a user; tests go 5 times faster. */
	public int slowdown = 5;
	private int spoken, toasts;
	private boolean launched;

	public Host() throws IOException {
		guideServer = new GuideServer();
		poiServer = new PoiServer();
		adServer = new AdServer();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(GuideService.GUIDE_SERVER, guideServer.address())
				.putString(HearWay.POI_SERVER, poiServer.address())
				.putString(GuideService.AD_SERVER, adServer.address()).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ShadowMediaPlayer.setMediaInfoProvider(this::play);
		service = Robolectric.buildService(GuideService.class).create().get();
		// On a device, bindService finds GuideService through its manifest entry; here the binder
		// of this single service instance is registered by hand, so every bind gets that same
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GuideService.class), service.onBind(null));
		controller = Robolectric.buildActivity(HearWay.class);
		activity = controller.get();
	}

	/** The device plays a guide line's audio file: as long as its text takes to say. */
	private ShadowMediaPlayer.MediaInfo play(DataSource source) {
		String text = "?";
		try {
			text = Files.readString(Path.of((String) ReflectionHelpers.getField(source, "dataSource")));
		} catch (IOException | RuntimeException e) {
			text = source.toString();
		}
		heard.add("audio: " + text);
		// A real MediaPlayer takes the length from the decoded audio; here it is 60 ms per
		// character of the text read from the file, so a 20-character line lasts 1200 ms.
		return new ShadowMediaPlayer.MediaInfo(60 * text.length(), 0);
	}

	public Host launch() {
		launched = true;
		controller.setup();
		step(0);
		return this;
	}

	/** Time goes on by ms, in steps, on the main looper's clock (the wall's goes 1 / slowdown of that). */
	public void pass(long ms) {
		for (long t = 0; t < ms; t += 50) step(50);
	}

	/** Time goes on until cond holds; false if it did not within the seconds. */
	public boolean until(Callable<Boolean> cond, int seconds) {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		while (System.nanoTime() < end) {
			step(50);
			try {
				if (cond.call()) return true;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	private void step(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != startedTts && !shadowOf(tts).isShutdown()) {
			startedTts = tts;
			// On a device the engine calls onInit by itself once it connects; here step() calls it
			// with SUCCESS, once for each new engine that is not shut down, so an engine starts
			// only when time is passed.
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
		if (tts != null) {
			List<String> said = shadowOf(tts).getSpokenTextList();
			for (; spoken < said.size(); spoken++) heard.add("speech: " + said.get(spoken));
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			heard.add("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		}
		try {
			// On a device the looper keeps to the wall clock; here the main looper jumps ms ahead
			// while the thread sleeps only ms / slowdown, which is 10 ms per 50 ms step at the
			// default of 5.
			Thread.sleep(ms / slowdown);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public MapView map() {
		return (MapView) activity.findViewById(R.id.mapView);
	}

	/** A finger's tap on the map at that point. */
	public void tap(double lat, double lng) {
		android.graphics.Point p = map().getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
		long now = SystemClock.uptimeMillis();
		map().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, p.x, p.y, 0));
		step(0);
	}

	/** A fix from the GPS or the network provider, stamped now. */
	public void fix(String provider, double lat, double lng, float accuracy, float bearing) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(accuracy);
		if (bearing >= 0) loc.setBearing(bearing);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		step(0);
	}

	/** The device shaken: one reading of 2.5 g, then at rest once the gap is past. */
	public void shake() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A real accelerometer keeps reporting; here only two readings are sent, 2.5 g and then 1
		// g, 600 ms of looper time apart.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 2.5f * SensorManager.GRAVITY_EARTH}).build());
		pass(600);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, SensorManager.GRAVITY_EARTH}).build());
		step(0);
	}

	public void close() {
		if (launched && !activity.isDestroyed()) controller.pause().stop().destroy();
		guideServer.server.stop(0);
		poiServer.server.stop(0);
		adServer.server.stop(0);
	}

	private static String shown(View v) {
		return v.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	/** What the screen shows now, and what came to be seen or heard since the last call. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		MapView map = map();
		s.append(String.format("map: centre %.6f,%.6f zoom %d, %d overlays%n", map.getMapCenter().getLatitudeE6() / 1e6,
				map.getMapCenter().getLongitudeE6() / 1e6, map.getZoomLevel(), map.getOverlays().size()));
		for (int id : new int[] {R.id.btnReset, R.id.btnStart, R.id.editAddr, R.id.btnBanner}) {
			TextView v = (TextView) activity.findViewById(id);
			s.append(activity.getResources().getResourceEntryName(id)).append(": ").append(shown(v));
			if (v.length() > 0) s.append(" '").append(v.getText()).append("'");
			s.append('\n');
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof ProgressDialog && d.isShowing()) s.append("busy: ").append(shadowOf((ProgressDialog) d).getMessage()).append('\n');
		for (String h : heard) s.append(h).append('\n');
		heard.clear();
		if (activity.isFinishing()) s.append("(the activity has finished)\n");
		return s.toString();
	}

}
