/*
 * Runs against HearWay through AppTest's Host. It covers a banner shown after host.fix, a slow
 * image fetch, and what the service keeps from requestBanner.
 */
package obmero.android.hearway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;

import nith.develop.android.Banner;

/** The banner, and the service's banners. */
public class BannerTest extends AppTest {

	@Test
	public void bannerShowsAndOpensItsAd() throws Exception {
		launch();
		host.fix("gps", 55.4183, 12.9532, 5, -1);
		// The banner must appear within the wait after the position given through host.fix.
		assertTrue(host.until(() -> app.btnBanner.getVisibility() == View.VISIBLE, 8));
		assertTrue(app.btnBanner.isEnabled());
		// A width of 320 shows that the image was loaded as the background.
		assertEquals(320, app.btnBanner.getBackground().getIntrinsicWidth());
		app.btnBanner.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The expected click address carries ad id 100.
		String url = host.adServer.address() + "ad_interface/goToBannerDest.php?ad_id=100&app_id=YOUR_APP_ID";
		assertEquals(url, intent.getStringExtra(AdView.URL));
		AdView ad = Robolectric.buildActivity(AdView.class, intent).setup().get();
		// AdView, started with the same intent, must load that address in its WebView.
		assertEquals(url, shadowOf((WebView) ad.findViewById(R.id.adView)).getLastLoadedUrl());
	}

	@Test
	public void aSlowBannerImageLeavesTheScreenFree() throws Exception {
		launch();
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers only after two seconds, and then with a 404 and no body.
		slow.createContext("/", x -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		slow.start();
		String image = "http://127.0.0.1:" + slow.getAddress().getPort() + "/banner.png";
		long t = System.nanoTime();
		app.sendBroadcast(new Intent(GuideService.ACTION).putExtra("what", "banner_available").putExtra("banner", new Banner(1, 55.42, 12.95, image)));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast and the main Looper's queue must finish in under a second, so the image
		// fetch may not hold the main thread.
		assertTrue(System.nanoTime() - t < 1_000_000_000L);
		slow.stop(0);
	}

	@Test
	public void serviceKeepsTheBannerItGot() throws Exception {
		launch();
		IGuide service = app.getService();
		service.requestBanner(55.42, 12.95, 14);
		assertTrue(host.until(() -> app.banner != null, 8));
		// The answer for this request carries ad id 114, and the service must keep the banner
		// under that id.
		Banner banner = service.getBanner(114);
		assertNotNull(banner);
		assertEquals(host.adServer.address() + "ad_interface/banner.png?ad_id=114", banner.getFile());
		assertEquals(host.adServer.address() + "ad_interface/goToBannerDest.php?ad_id=114&app_id=YOUR_APP_ID", service.bannerClicked(114));
		assertNull(service.getBanner(7));
		// An id that was never received gives null for both calls.
		assertNull(service.bannerClicked(7));
	}
}
