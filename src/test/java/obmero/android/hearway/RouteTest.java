/*
 * Exercises routes end to end against the servers that Host starts. Taps or an address must give a
 * route with pins and waypoints, and a dead server must give a single failure toast. Start must
 * play the first guide line, GPS fixes must move the target waypoint and the next-point toast, and
 * dragging the map must hold GPS. The simulated walk is checked as it starts, restarts and stops
 * along with its broadcast receiver. Two tests build Simulate and Talk directly, without the
 * activity, and all timing goes through host.pass and host.until, which advance the main looper.
 */
package obmero.android.hearway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/** Route by taps and by address, start, walking, the simulated walk, speech turns. */
public class RouteTest extends AppTest {

	/**
	 * Looks through every dialog shown so far, not only the latest, so a busy dialog that has
	 * already been replaced still counts.
	 */
	private boolean busyShown(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && message.equals(shadowOf((ProgressDialog) d).getMessage().toString())) return true;
		}
		return false;
	}

	/** A GPS fix at a waypoint, once the 10 s that HearWay asks between fixes are past. */
	private void fixAt(int waypoint, float bearing) {
		host.pass(10000);
		GeoPoint gp = app.navPoints.get(waypoint).gp;
		// Latitude and longitude come from the waypoint's microdegrees; a negative bearing leaves
		// the fix without any bearing.
		host.fix("gps", gp.getLatitudeE6() / 1e6, gp.getLongitudeE6() / 1e6, 5, bearing);
	}

	@Test
	public void tapsGiveARouteDrawnWithPins() throws Exception {
		launch();
		tapRoute();
		for (String step : new String[] {"Tap to set start position!", "Start position stored", "Tap to set destination!", "Destination stored!"}) {
			assertTrue(step, toasted(step));
		}
		// Both busy messages must have appeared: one while the path is calculated and one while
		// the audio is fetched.
		assertTrue(busyShown("Calculating path .."));
		assertTrue(host.until(() -> app.btnStart.getVisibility() == View.VISIBLE, 10));
		assertTrue(busyShown("Getting audio landscape .."));
		List<?> overlays = app.mapView.getOverlays();
		// Overlay 2 must be the path and overlay 3 must hold four markers, and the fourth waypoint
		// must lie at the destination.
		assertTrue(overlays.get(2) instanceof MyPathOverlay);
		assertEquals(4, ((Markers) overlays.get(3)).size());
		assertTrue(app.getService().getPath().length > 10);
		assertEquals(app.navPoints.get(3).gp.getLatitudeE6(), app.dest.getLatitudeE6());
	}

	@Test
	public void serverDownSaysRequestFailed() throws Exception {
		launch();
		host.controller.pause().resume();
		// Stopping the guide server makes the route request fail.
		host.guideServer.server.stop(0);
		tapRoute();
		assertTrue(toasted("Request to server failed"));
		// Half a second later the failure must still have been toasted only once, and the start
		// button must stay hidden.
		host.pass(500);
		assertEquals(1, host.heard.stream().filter(h -> h.equals("toast: Request to server failed")).count());
		assertFalse(app.btnStart.getVisibility() == View.VISIBLE);
	}

	@Test
	public void addressGivesARouteThere() throws Exception {
		launch();
		host.tap(55.4183, 12.9532);
		host.tap(55.4183, 12.9532);
		app.editDest.setText("Nowhere");
		// An address that is not found must toast Not a valid address; a known one must recentre
		// the map on it and route there, with the last waypoint at its latitude.
		app.editDest.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue(toasted("Not a valid address"));
		app.editDest.setText("harbour cafe");
		app.editDest.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(55419500, app.mapView.getMapCenter().getLatitudeE6());
		assertEquals(12955200, app.mapView.getMapCenter().getLongitudeE6());
		assertTrue(host.until(() -> app.btnStart.getVisibility() == View.VISIBLE, 10));
		assertEquals(55419500, app.navPoints.get(3).gp.getLatitudeE6());
	}

	@Test
	public void startPlaysTheFirstGuideLine() throws Exception {
		route();
		app.btnStart.performClick();
		String line = app.navPoints.get(0).guidingString;
		assertTrue(toasted(line));
		// The first guide line must be both toasted and played as audio; talkActive is compared
		// through its string, which must read NONE once playback ends.
		assertTrue(host.until(() -> host.heard.contains("audio: " + line), 5));
		assertTrue(host.until(() -> String.valueOf(app.talkActive).equals("NONE"), 5));
		assertTrue(app.playing);
	}

	@Test
	public void fixesGuideToEachWaypoint() throws Exception {
		launch();
		host.fix("network", 55.4183, 12.9532, 50, -1);
		assertTrue(toasted("using network position"));
		host.fix("gps", 55.4183, 12.9532, 5, -1);
		assertTrue(toasted("got first GPS position"));
		assertTrue(app.startPointDefined);
		// After the first GPS fix defines the start, a later network fix must not move the centre,
		// which stays at 55.4183, or 55418300 in microdegrees.
		host.fix("network", 55.5, 12.9532, 50, -1);
		assertEquals(55418300, app.mapView.getMapCenter().getLatitudeE6());
		tapRoute();
		assertTrue(host.until(() -> app.btnStart.getVisibility() == View.VISIBLE, 10));
		app.btnStart.performClick();
		fixAt(1, -1);
		NavigationPoint second = app.navPoints.get(1);
		// Ten seconds on and at the second waypoint, its guide line must have been spoken and
		// toasted.
		assertTrue(second.isSpoken());
		assertTrue(toasted(second.guidingString));
		// West of the third waypoint, heading east: it is straight ahead. Heading north: it is passed
		// by for the fourth, north-east, straight ahead. Heading south, neither lies ahead: the
		// third, to the left.
		GeoPoint gp = app.navPoints.get(2).gp;
		float[] bearings = {90, 0, 180};
		int[] targets = {2, 3, 2};
		String[] directions = {"straight ahead", "straight ahead", "to the left"};
		for (int i = 0; i < 3; i++) {
			host.pass(10000);
			Location here = new Location("gps");
			here.setLatitude(gp.getLatitudeE6() / 1e6);
			// Each fix lies west of the third waypoint, at offsets of 0.0030, 0.0031 and 0.0032
			// degrees.
			here.setLongitude(gp.getLongitudeE6() / 1e6 - 0.003 - i * 0.0001);
			host.fix("gps", here.getLatitude(), here.getLongitude(), 5, bearings[i]);
			NavigationPoint target = app.navPoints.get(targets[i]);
			assertTrue(app.targetNavPoint == target);
			// The distance is truncated to whole meters, as the toast is expected to show it.
			int meters = (int) here.distanceTo(app.convertToLocation("", target.gp));
			assertEquals("Next point at " + meters + " meters " + directions[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void draggingTheMapHoldsGps() throws Exception {
		launch();
		long now = SystemClock.uptimeMillis();
		app.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		app.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 160, 100, 0));
		host.fix("gps", 55.5, 12.9532, 5, -1);
		assertFalse(app.startPointDefined);
		// A 60-pixel drag before the GPS fix must keep the fix from defining the start and must
		// put stopTime about 30 s ahead, within 1 s.
		assertEquals(30000, app.stopTime - System.currentTimeMillis(), 1000);
	}

	@Test
	public void simulateWalksTheRoute() throws Exception {
		route();
		shadowOf(app).clickMenuItem(R.id.simulate);
		app.btnStart.performClick();
		assertEquals(HearWay.TrackingMode.SIMULATE, app.trackingMode);
		// The simulated walk must reach the second waypoint within 6 s of real time.
		assertTrue(host.until(() -> app.mySimulatedLocation != null && app.targetNavPoint == app.navPoints.get(1), 6));
		assertTrue(toasted("Next point at " + (int) app.mySimulatedLocation.distanceTo(app.convertToLocation("", app.targetNavPoint.gp)) + " meters straight ahead"));
		Canvas canvas = new Canvas();
		app.myOverlay.draw(canvas, app.mapView, false, 0);
		// The last text that the location overlay draws must be SIMULATED.
		assertEquals("SIMULATED", shadowOf(canvas).getDrawnTextEvent(shadowOf(canvas).getTextHistoryCount() - 1).text);
		// Start again: the walk begins anew, the first one stopped
		Simulate first = app.simulate;
		app.btnStart.performClick();
		// A second start must cancel the first walk's timer and leave only one receiver for
		// SIMULATE_ACTION.
		assertTrue(stopped(first));
		assertEquals(1, simulationReceivers());
		shadowOf(app).clickMenuItem(R.id.simulate);
		// Clicking simulate again must turn tracking off and drop the receiver.
		assertEquals(HearWay.TrackingMode.OFF, app.trackingMode);
		assertNull(app.mySimulationReceiver);
		// closed while walking
		shadowOf(app).clickMenuItem(R.id.simulate);
		app.btnStart.performClick();
		// Destroying the activity mid-walk must stop the timer and unregister the receiver.
		host.controller.pause().stop().destroy();
		assertTrue(stopped(app.simulate));
		assertEquals(0, simulationReceivers());
	}

	private long simulationReceivers() {
		// Counts the broadcast receivers registered on the application for SIMULATE_ACTION.
		return shadowOf(app.getApplication()).getReceiversForIntent(new Intent(HearWay.SIMULATE_ACTION)).size();
	}

	/** A cancelled timer takes no task. */
	private static boolean stopped(Simulate simulate) {
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled; on a
		// live timer the empty task stays scheduled and would run only after 60 s.
		try {
			simulate.timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void simulationReachesADiagonalLegsEndAndResumes() {
		// a leg with fifths of 22 m north and 115 m east
		List<NavigationPoint> points = List.of(new NavigationPoint("1", "w", "55.418,12.95", "a", "A", new String[0]),
				new NavigationPoint("2", "w", "55.419,12.96", "b", "B", new String[0]));
		Simulate simulate = new Simulate(RuntimeEnvironment.getApplication(), HearWay.SIMULATE_ACTION, points, 3);
		// Steps the walk task by hand, at most 200 times, until it reaches the second point; a leg
		// that never ends fails the assertion below instead of hanging.
		for (int i = 0; i < 200 && simulate.navPointNumber == 0; i++) simulate.simulTask.step();
		assertEquals(1, simulate.navPointNumber);
		simulate.start();
		simulate.stop();
		simulate.resume();
		// After start, stop and resume, the timer must still take tasks.
		assertFalse(stopped(simulate));
		simulate.stop();
	}

	@Test
	public void speechReleasedMidSentenceStillEndsTheNext() {
		List<Boolean> done = new ArrayList<Boolean>();
		Talk talk = new Talk(Robolectric.buildActivity(Activity.class).get(), new Talk.Callback() {
			public void talkDone(boolean eom) {
				done.add(eom);
			}

			public void talkStarted() {
			}
		});
		talk.TalkEnable(1, true);
		talk.speakMessage("one", Locale.ENGLISH);
		TextToSpeech first = talk.tts;
		shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The first engine is released after it has started but before its sentence ends.
		talk.releaseTTS();
		first.setOnUtteranceProgressListener(null);   // a shut-down engine calls back no more
		talk.TalkEnable(1, true);
		talk.speakMessage("two", Locale.ENGLISH);
		shadowOf(talk.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		// Only one done callback, with true, may arrive, and it comes from the second engine's
		// sentence.
		assertEquals(List.of(true), done);
	}

	@Test
	public void speechWaitsForTheGuideLineAndBack() throws Exception {
		launch();
		shadowOf(app).clickMenuItem(R.id.poi_food);
		tapRoute();
		assertTrue(host.until(() -> app.btnStart.getVisibility() == View.VISIBLE, 10));
		app.btnStart.performClick();
		assertTrue(host.until(() -> String.valueOf(app.talkActive).equals("NONE") && !app.spotList.isEmpty(), 8));
		// The history is cleared once the first guide line is over and places are known, so that
		// only what the waypoint fix causes is checked.
		host.heard.clear();
		fixAt(0, -1);
		assertTrue(host.until(() -> host.heard.stream().anyMatch(h -> h.startsWith("audio:")), 10));
		String first = host.heard.stream().filter(h -> !h.startsWith("toast:")).findFirst().get();
		// The first thing heard after the fix, toasts aside, must be the place speech and not the
		// guide line audio.
		assertTrue(first, first.startsWith("speech: Harbour Cafe at"));
	}
}
