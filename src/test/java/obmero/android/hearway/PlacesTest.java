/*
 * Tests places of interest. A shake before any place is known must say nothing. After the food
 * category is chosen and a route is started, the places must arrive; the nearest must be announced
 * once on a GPS fix, and a later shake must tell it again with the distance from the newer fix. A
 * second test checks that with no category, no place request is made.
 */
package obmero.android.hearway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

/** The places that Start asks for, a nearby place, a shake. */
public class PlacesTest extends AppTest {

	private Location here(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	/**
	 * Builds the expected announcement from the first place in spotList; the distance is truncated
	 * to whole meters by the int cast, the same way the messages are expected to show it.
	 */
	private String aboutHarbourCafe(Location from) {
		Spots cafe = app.spotList.getFirst();
		return "Harbour Cafe at " + (int) from.distanceTo(app.convertToLocation("", cafe.mgp)) + " meters";
	}

	@Test
	public void nearbyPlaceIsAnnouncedOnceThenShakeTellsIt() throws Exception {
		launch();
		host.shake();
		assertFalse(host.heard.stream().anyMatch(h -> h.startsWith("speech:")));
		shadowOf(app).clickMenuItem(R.id.poi_food);
		tapRoute();
		assertTrue(host.until(() -> app.btnStart.isShown(), 10));
		app.btnStart.performClick();
		// the places are read on a worker thread, and join the list on the UI thread, which fixes read
		for (int i = 0; i < 100 && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.endsWith("name: Old Mill Pizzeria")); i++) Thread.sleep(50);
		Thread.sleep(200);
		assertTrue(app.spotList.isEmpty());
		// Only as the main looper runs do the three places join the list.
		assertTrue(host.until(() -> app.spotList.size() == 3, 5));
		assertEquals("Harbour Cafe,Market Bakery,Old Mill Pizzeria", app.spotList.stream().map(s -> s.mname).collect(Collectors.joining(",")));
		Location start = here(55.4183, 12.9532);
		host.fix("gps", 55.4183, 12.9532, 5, -1);
		String announced = aboutHarbourCafe(start) + " towards North East";
		assertTrue(toasted(announced));
		assertTrue(host.until(() -> host.heard.contains("speech: " + announced), 8));
		assertEquals(app.spotList.getFirst().mgp, app.poi_geo);
		// Ten seconds later, a fix 0.0001° further north must not announce the place again:
		// exactly one toast for Harbour Cafe with the word towards may exist.
		host.pass(10000);
		host.fix("gps", 55.4184, 12.9532, 5, -1);
		host.pass(3000);
		assertEquals(1, host.heard.stream().filter(h -> h.startsWith("toast: Harbour Cafe") && h.contains("towards")).count());
		host.shake();
		// The shake's wording differs from the announcement (from you at bearing, with two
		// spaces), and its distance is measured from the newer fix.
		String told = aboutHarbourCafe(here(55.4184, 12.9532)) + " from you at bearing  North East";
		assertTrue(toasted(told));
		assertTrue(host.until(() -> host.heard.contains("speech: " + told), 8));
	}

	@Test
	public void noCategoryAsksForNoPlaces() throws Exception {
		route();
		app.btnStart.performClick();
		host.pass(2000);
		assertTrue(app.spotList.isEmpty());
		// Without a category, no log line may name getNodes_eproject, and poi_geo stays null.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("getNodes_eproject")));
		assertNull(app.poi_geo);
	}
}
