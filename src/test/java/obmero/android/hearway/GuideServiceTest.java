/*
 * Drives GuideService's binder through the Host's service, once through a cross-process proxy and
 * once locally. It checks the stored route, the path, the audio cache and the banners.
 */
package obmero.android.hearway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;

import java.io.File;
import java.util.List;

import nith.develop.android.Banner;
import nith.develop.android.GeoPunkt;
import obmero.android.hearway.host.Host;

/** IGuide across processes, the last route and its audio cache. */
public class GuideServiceTest extends AppTest {

	/** The binder as another process sees it: no local interface, every call through a Parcel. */
	static IBinder remote(IBinder local) {
		return new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				// Returning null makes IGuide.Stub.asInterface build a proxy instead of handing
				// back the local object.
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Forwards each transaction to the real binder, so arguments and results pass
				// through Parcels in both directions.
				return local.transact(code, data, reply, flags);
			}
		};
	}

	private File[] cached() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "hearway").listFiles();
	}

	@Test
	public void everyCallCrossesIntact() throws Exception {
		host = new Host();
		IGuide local = IGuide.Stub.asInterface(host.service.onBind(null));
		IGuide proxy = IGuide.Stub.asInterface(remote(local.asBinder()));
		assertNotSame(local, proxy);
		assertEquals("1", proxy.requestGuide("1", 55.4183, 12.9532, 55.422, 12.96, "de", "w"));
		// Four files in the cache directory mean loadGuide has written every audio file of the
		// route.
		assertTrue(host.until(() -> cached() != null && cached().length == 4, 10));
		List<NavigationPoint> sent = local.getNavigationPoints(), got = proxy.getNavigationPoints();
		assertEquals(4, got.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(sent.get(i).id, got.get(i).id);
			assertEquals(sent.get(i).guidingString, got.get(i).guidingString);
			assertEquals(sent.get(i).locationName, got.get(i).locationName);
			// Coordinates are compared as E6 integers, which come through the Parcel round trip
			// unchanged.
			assertEquals(sent.get(i).gp.getLatitudeE6(), got.get(i).gp.getLatitudeE6());
			assertEquals(sent.get(i).gp.getLongitudeE6(), got.get(i).gp.getLongitudeE6());
		}
		GeoPunkt[] path = proxy.getPath();
		assertEquals(local.getPath().length, path.length);
		assertEquals(local.getPath()[5].getGeoPoint().getLongitudeE6(), path[5].getGeoPoint().getLongitudeE6());
		// speakGuideLine("2") returns the guide line of the waypoint with id "2", which is second
		// in the list here.
		assertEquals(sent.get(1).guidingString, proxy.speakGuideLine("2"));
		proxy.TalkEnable(2, true);
		// Playback starts only once TalkEnable turns talk on.
		assertTrue(host.until(() -> host.heard.contains("audio: " + sent.get(1).guidingString), 5));
		proxy.requestBanner(55.42, 12.95, 1);
		assertTrue(host.until(() -> local.getBanner(101) != null, 5));
		Banner banner = proxy.getBanner(101);
		assertEquals(101, banner.getAd_Id());
		assertEquals(local.getBanner(101).getFile(), banner.getFile());
		// No banner with id 1 was received, so the proxy must return null.
		assertNull(proxy.getBanner(1));
		assertEquals(local.bannerClicked(101), proxy.bannerClicked(101));
		proxy.cleanUpAudioCache();
		// cleanUpAudioCache leaves the directory empty.
		assertEquals(0, cached().length);
	}

	@Test
	public void theLastRouteIsKept() throws Exception {
		host = new Host();
		IGuide service = IGuide.Stub.asInterface(host.service.onBind(null));
		service.requestGuide("1", 55.4183, 12.9532, 55.422, 12.96, "en", "w");
		assertTrue(host.until(() -> service.getNavigationPoints() != null, 10));
		service.requestGuide("2", 55.4183, 12.9532, 55.41, 12.94, "en", "w");
		// The second route has replaced the first once its last waypoint sits at the new
		// destination latitude, 55.41 as E6.
		assertTrue(host.until(() -> service.getNavigationPoints().get(3).gp.getLatitudeE6() == 55410000, 10));
		GeoPunkt[] path = service.getPath();
		assertEquals(55410000, path[path.length - 1].getGeoPoint().getLatitudeE6());
		// The new destination lies south of the start, 55.41 against 55.4183, so the first line
		// ends with a southward direction.
		assertTrue(service.getNavigationPoints().get(0).guidingString.endsWith(" meters south"));
	}
}
