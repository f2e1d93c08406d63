/*
 * Base class for HearWay tests. launch starts a Host and keeps its activity, close runs after
 * every test, and route taps a route and waits for btnStart.
 */
package obmero.android.hearway;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import obmero.android.hearway.host.Host;

/** HearWay under its host, with the stand-in servers; a route as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Host host;
	protected HearWay app;

	protected void launch() throws Exception {
		host = new Host();
		app = host.launch().activity;
	}

	@After
	public void close() {
		// host is null when a test ends before launch, so close skips it.
		if (host != null) host.close();
	}

	/** Taps a start and a destination (the default centre, then 400 m north-east). */
	protected void tapRoute() {
		host.tap(55.4183, 12.9532);
		host.tap(55.4183, 12.9532);
		host.tap(55.4183, 12.9532);
		host.tap(55.4220, 12.9600);
	}

	protected void route() throws Exception {
		launch();
		tapRoute();
		// A visible btnStart is taken as the route being ready; the test fails if the button stays
		// hidden.
		assertTrue(host.until(() -> app.btnStart.getVisibility() == View.VISIBLE, 10));
	}

	protected boolean toasted(String text) {
		return host.until(() -> ShadowToast.showedToast(text), 8);
	}
}
