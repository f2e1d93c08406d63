/*
 * Drives the HearWay activity under Robolectric and checks it through its views, its started and
 * stopped services, toasts, preferences and the text-to-speech engine's state. The tests cover
 * launch, the choice of map centre from last known fixes, missing external storage, the voice-data
 * check result, reset, the options menu and closing. Most tests start with launch(). The centre
 * and storage tests build a Host by hand, because the location manager or the storage state must
 * be set before the activity starts. Fixes built by fix() differ only in latitude and age, so the
 * centre's latitude alone tells which fix the activity chose.
 */
package obmero.android.hearway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import obmero.android.hearway.host.Host;

/** Launch, voice data, reset, menu and close. */
public class HearWayTest extends AppTest {

	/**
	 * Builds a last known fix at longitude 13, stamped ageSeconds in the past; for example, 400
	 * puts its time 400 000 ms before now, which lets the centre tests make one fix older than
	 * another.
	 */
	private static Location fix(String provider, double lat, long ageSeconds) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(13);
		l.setTime(System.currentTimeMillis() - ageSeconds * 1000);
		return l;
	}

	@Test
	public void launchShowsTheMainScreen() throws Exception {
		launch();
		assertEquals(55418327, app.mapView.getMapCenter().getLatitudeE6());
		assertEquals(12953196, app.mapView.getMapCenter().getLongitudeE6());
		assertEquals(15, app.mapView.getZoomLevel());
		assertEquals(1, ((ViewGroup) app.findViewById(R.id.layout_zoom)).getChildCount());
		assertEquals(View.VISIBLE, app.btnReset.getVisibility());
		assertNotEquals(View.VISIBLE, app.btnStart.getVisibility(), app.editDest.getVisibility(), app.btnBanner.getVisibility());
		// Robolectric's getNext calls take the entry off their queue, so the first started service
		// must be GuideService and the first activity started for a result must be the voice-data
		// check.
		assertEquals(GuideService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(app.getService());
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
		assertTrue(toasted("Tap to set start position"));
	}

	/**
	 * Fails if any of the given visibilities equals visible, and checks nothing if none is given;
	 * unlike JUnit's assertNotEquals, it takes one value to avoid and many values to test.
	 */
	private static void assertNotEquals(int visible, int... visibilities) {
		for (int v : visibilities) assertFalse(v == visible);
	}

	/**
	 * Sets the last known GPS and network fixes on a fresh Host before launching, since the centre
	 * is chosen as the activity starts; the centre's latitude, in microdegrees divided by 1e6,
	 * must equal lat to within 1e-6.
	 */
	private void assertCentre(double lat, Location gps, Location network) throws Exception {
		host = new Host();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		app = host.launch().activity;
		assertEquals(lat, app.mapView.getMapCenter().getLatitudeE6() / 1e6, 1e-6);
	}

	@Test
	public void centreIsAFreshGpsFix() throws Exception {
		// A GPS fix 100 s old is expected to win over a network fix 10 s old.
		assertCentre(1, fix("gps", 1, 100), fix("network", 2, 10));
	}

	@Test
	public void centreIsAFreshNetworkFixWithoutAFreshGpsFix() throws Exception {
		// At 400 s old the GPS fix loses to the 10 s network fix, giving latitude 2.
		assertCentre(2, fix("gps", 1, 400), fix("network", 2, 10));
	}

	@Test
	public void centreIsTheFresherOfTwoOldFixes() throws Exception {
		// Both fixes are old here (400 s and 500 s); the GPS one, 100 s newer, gives latitude 1.
		assertCentre(1, fix("gps", 1, 400), fix("network", 2, 500));
	}

	@Test
	public void noExternalStorageFinishes() throws Exception {
		host = new Host();
		// new Host() mounts storage, so it is set to removed only afterwards and before launch, so
		// that the activity sees it missing from its first start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app = host.launch().activity;
		assertTrue(toasted("Hearway needs SD Card!"));
		assertTrue(app.isFinishing());
	}

	@Test
	public void voiceDataMissingAsksToInstallIt() throws Exception {
		launch();
		Intent check = shadowOf(app).getNextStartedActivityForResult().intent;
		// Drains the queue of plain started activities, so the assertNull below sees only what the
		// check result itself causes.
		shadowOf(app).getNextStartedActivity();
		// A passing check result must start nothing; a cancelled one must start the install
		// action.
		shadowOf(app).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(app).receiveResult(check, Activity.RESULT_CANCELED, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void resetClearsTheRoute() throws Exception {
		route();
		app.talk.speakMessage("hello", Locale.ENGLISH);
		host.pass(100);
		// Speaking once makes the engine exist; the engine is read before the click so that its
		// shutdown can be checked on this same instance afterwards.
		TextToSpeech tts = app.talk.tts;
		app.btnReset.performClick();
		host.pass(100);
		assertNull(app.start);
		assertNull(app.dest);
		Canvas pins = new Canvas();
		((Markers) app.mapView.getOverlays().get(3)).draw(pins, app.mapView, false);
		assertEquals("", shadowOf(pins).getDescription());
		assertNotEquals(View.VISIBLE, app.btnStart.getVisibility(), app.editDest.getVisibility());
		assertTrue(shadowOf(tts).isShutdown());
		assertEquals(HearWay.State.TAP_TO_DEFINE_START, app.state);
		// After reset, the first tap must again store the start position.
		host.tap(55.4183, 12.9532);
		assertTrue(toasted("Start position stored"));
	}

	@Test
	public void menuSetsAndChecksItsChoices() throws Exception {
		launch();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		int listeners = shadowOf(sm).getListeners().size();
		// Clicks each item once; of these, only aligncompass is expected to change the sensor
		// listener count, raising it by one.
		for (int id : new int[] {R.id.german, R.id.poi_museum, R.id.satelliteimage, R.id.audio_nav, R.id.aligncompass}) {
			shadowOf(app).clickMenuItem(id);
		}
		assertEquals(listeners + 1, shadowOf(sm).getListeners().size());
		MenuBuilder menu = new MenuBuilder(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		for (int id : new int[] {R.id.german, R.id.poi_museum, R.id.satelliteimage, R.id.aligncompass}) {
			assertTrue(menu.findItem(id).isChecked());
		}
		// audio_nav was clicked but must end unchecked, and the untouched english, poi_none and
		// simulate items must also be unchecked.
		for (int id : new int[] {R.id.english, R.id.poi_none, R.id.audio_nav, R.id.simulate}) {
			assertFalse(menu.findItem(id).isChecked());
		}
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString(HearWay.POI, null));
		// A second click on aligncompass must remove the listener that the first click added.
		shadowOf(app).clickMenuItem(R.id.aligncompass);
		assertEquals(listeners, shadowOf(sm).getListeners().size());
		tapRoute();
		// The German choice must reach the route request; the test waits up to 5 s for a log line
		// holding language_directions=de.
		assertTrue(host.until(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("language_directions=de")), 5));
	}

	@Test
	public void closeSavesZoomAndReleasesAll() throws Exception {
		launch();
		// Zoom 17 differs from the launch zoom of 15, so reading it back proves that closing saved
		// it.
		app.mapView.getController().setZoom(17);
		app.talk.speakMessage("hello", Locale.ENGLISH);
		host.pass(100);
		TextToSpeech tts = app.talk.tts;
		host.controller.pause().stop().destroy();
		assertEquals(17, PreferenceManager.getDefaultSharedPreferences(app).getInt(HearWay.ZOOMLEVEL, 0));
		assertEquals(GuideService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Exactly one service connection must have been unbound by the close.
		assertEquals(1, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(tts).isShutdown());
		host.close();
		host = new Host();
		// A new Host reads the same default preferences, so its activity must start at the saved
		// zoom of 17.
		assertEquals(17, host.launch().activity.mapView.getZoomLevel());
	}
}
