/*
 * Tests three parts apart from the activity, under the plain RobolectricTestRunner with no Host
 * and no servers. It checks the ITalkControl binder stub, called both locally and through a remote
 * binder. It checks the request line that DoHttpRequest logs with its service key masked. It
 * checks Util's word-list history and its typed shared-preference helpers.
 */
package obmero.android.hearway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import nith.develop.android.Util;

/** ITalkControl, DoHttpRequest and Util. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	@Test
	public void talkDoneCrossesToTheStub() throws Exception {
		List<String> done = new ArrayList<String>();
		ITalkControl.Stub stub = new ITalkControl.Stub() {
			@Override
			public void talkDone(int id, boolean error) {
				done.add(id + " " + error);
			}
		};
		// asInterface on the stub itself must return the stub; on the binder from
		// GuideServiceTest.remote it returns a proxy, whose calls must arrive in order with their
		// arguments intact.
		assertSame(stub, ITalkControl.Stub.asInterface(stub));
		ITalkControl proxy = ITalkControl.Stub.asInterface(GuideServiceTest.remote(stub));
		proxy.talkDone(7, true);
		proxy.talkDone(2, false);
		assertEquals(List.of("7 true", "2 false"), done);
	}

	@Test
	public void guideRequestIsLoggedWithTheKeyMasked() {
		// Constructing the request is enough for it to be logged under tag TAG; microdegrees are
		// printed with five decimals, so 12953196 becomes 12.95320.
		new DoHttpRequest(new GeoPoint(55605000, 12953196), new GeoPoint(55422000, 12960000));
		String logged = ShadowLog.getLogsForTag("TAG").get(0).msg;
		assertEquals("http://serverUrl/getaudionavigation?servicekey=***&latitude_start=55.60500&longitude_start=12.95320"
				+ "&latitude_end=55.42200&longitude_end=12.96000&language_directions=en&navigation_type=w", logged);
	}

	/**
	 * Copies an adapter's items into an array for assertArrayEquals; an item that is not a String
	 * fails the cast.
	 */
	private static String[] entries(ArrayAdapter<?> adapter) {
		String[] s = new String[adapter.getCount()];
		for (int i = 0; i < s.length; i++) s[i] = (String) adapter.getItem(i);
		return s;
	}

	@Test
	public void entryHistoryAndSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Util ut = new Util(RuntimeEnvironment.getApplication(), "TAG", prefs);
		for (int i = 1; i <= 12; i++) ut.saveInWordList("h", "e" + i);
		// Twelve entries are saved, but only eleven must be kept, newest first, so e1, the oldest,
		// is gone.
		assertArrayEquals(new String[] {"e12", "e11", "e10", "e9", "e8", "e7", "e6", "e5", "e4", "e3", "e2"}, entries(ut.restoreWordList("h")));
		// Saving an entry that is already held must move it to the front and keep the count at
		// eleven.
		ut.saveInWordList("h", "e5");
		assertArrayEquals(new String[] {"e5", "e12", "e11", "e10", "e9", "e8", "e7", "e6", "e4", "e3", "e2"}, entries(ut.restoreWordList("h")));
		// Clearing must leave a single empty entry, both in the returned adapter and when the list
		// is read back.
		assertArrayEquals(new String[] {""}, entries(ut.clearWordList("h")));
		assertArrayEquals(new String[] {""}, entries(ut.restoreWordList("h")));
		ut.saveSharedPreference("n", 3);
		ut.saveSharedPreference("b", true);
		ut.saveSharedPreference("s", "x");
		assertEquals(3, ut.getSharedPreference("n", 0));
		assertTrue(ut.getSharedPreference("b", false));
		assertEquals("x", ut.getSharedPreference("s", "y"));
		assertFalse(ut.getSharedPreference("none", false));
		assertEquals("y", ut.getSharedPreference("none", "y"));
	}
}
