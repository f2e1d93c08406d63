/*
 * Binder calls return at once and hand network work to a new thread. loadGuide and loadBanner
 * fetch, parse and store their results under the service's monitor, then broadcast. Reads of the
 * route and the banners take the same monitor. Audio goes from speakGuideLine into the queue, and
 * playNext drains it one MediaPlayer at a time while TalkEnable has talk on.
 */
package obmero.android.hearway;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nith.develop.android.Banner;
import nith.develop.android.GeoPunkt;
import nith.develop.android.Util;

/**
 * Asks the guide server for a route, keeps its waypoints and path, caches their audio files on
 * external storage and plays a waypoint's guide line on request. Also fetches the banner from the ad
 * server. Results reach HearWay as broadcasts with the action below and the extra "what".
 *
 * The guide server answers one line a record, fields split by '|': "P|id|type|lat,lng|guide
 * line|location|a.mp3;b.mp3" for a waypoint, "L|lat,lng" for a point of the path. The ad server
 * answers "id|lat|lng|image address".
 */
public class GuideService extends Service {
	private static final String TAG = "TAG";
	public static final String ACTION = "obmero.android.develop.guideservice";
	/** Settings that point the service at its servers. */
	public static final String GUIDE_SERVER = "guide_server";
	public static final String AD_SERVER = "ad_server";

	/**
	 * Set in onCreate; guideServer and adServer read through it, so they work only after that.
	 */
	private Util ut;
	private List<NavigationPoint> navPoints;
	private GeoPunkt[] path;
	/**
	 * Keyed by ad id; a banner whose id is already kept replaces the older one.
	 */
	private final Map<Integer, Banner> banners = new HashMap<Integer, Banner>();
	/** Audio files waiting to play; a null marks the end of a guide line. */
	private final LinkedList<File> queue = new LinkedList<File>();
	private boolean talkEnabled = false;
	/**
	 * Non-null from the start of one file until played releases it, which is how playNext tells
	 * that audio is busy.
	 */
	private MediaPlayer player = null;

	@Override
	public void onCreate() {
		super.onCreate();
		ut = new Util(this, TAG, PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	String guideServer() {
		return ut.getSharedPreference(GUIDE_SERVER, "http://serverUrl/");
	}

	String adServer() {
		return ut.getSharedPreference(AD_SERVER, "http://ads.example/");
	}

	File cacheDir() {
		return new File(Environment.getExternalStorageDirectory(), "hearway");
	}

	private void broadcast(String what, Banner banner) {
		Intent intent = new Intent(ACTION);
		intent.putExtra("what", what);
		intent.putExtra("banner", banner);
		sendBroadcast(intent);
	}

	/**
	 * Reads the whole body into memory, giving up after 5 s to connect or 15 s between reads; an
	 * error status makes getInputStream throw.
	 */
	private static byte[] fetch(String address) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(15000);
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}

	void loadGuide(String address) {
		try {
			List<NavigationPoint> points = new ArrayList<NavigationPoint>();
			List<GeoPunkt> line = new ArrayList<GeoPunkt>();
			for (String record : new String(fetch(address), "UTF-8").split("\n")) {
				// The -1 limit keeps trailing empty fields, so "P|1|t|1,2|go|here|" still splits
				// into seven fields and f[6] is empty.
				String[] f = record.split("\\|", -1);
				if (f[0].equals("P")) {
					// An empty field means no audio, because splitting "" on ';' would give one
					// empty name.
					points.add(new NavigationPoint(f[1], f[2], f[3], f[4], f[5], f[6].isEmpty() ? new String[0] : f[6].split(";")));
				} else if (f[0].equals("L")) {
					String[] ll = f[1].split(",");
					// A malformed number throws, and the catch below drops the whole answer.
					line.add(new GeoPunkt(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
				}
			}
			// An answer without waypoints counts as a failure and leaves the earlier route in
			// place.
			if (points.isEmpty()) throw new IOException("no route in the answer");
			// Both are swapped under one lock, so a reader never gets the points of one route with
			// the path of another.
			synchronized (this) {
				navPoints = points;
				path = line.toArray(new GeoPunkt[0]);
			}
			broadcast("navpoints_available", null);
			cacheDir().mkdirs();
			for (NavigationPoint np : points) {
				for (String name : np.audioFiles) {
					try (FileOutputStream out = new FileOutputStream(new File(cacheDir(), name + ".mp3"))) {
						out.write(fetch(guideServer() + "audio/" + name + ".mp3"));
					}
				}
			}
			// Sent only after every file of every waypoint is written. An audio failure reports
			// http_request_failed even though the new route stays set.
			broadcast("audiofiles_available", null);
		} catch (Exception ex) {
			Log.d(TAG, "GuideService.loadGuide exception: " + ex);
			broadcast("http_request_failed", null);
		}
	}

	void loadBanner(String address) {
		try {
			// trim drops the trailing line end before the split; any failure is only logged, with
			// no broadcast.
			String[] f = new String(fetch(address), "UTF-8").trim().split("\\|");
			Banner banner = new Banner(Integer.parseInt(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]), f[3]);
			synchronized (this) {
				banners.put(banner.getAd_Id(), banner);
			}
			broadcast("banner_available", banner);
		} catch (Exception ex) {
			Log.d(TAG, "GuideService.loadBanner exception: " + ex);
		}
	}

	/**
	 * Plays the next queued file while talk is enabled and nothing plays. At the end of a guide line
	 * talk is disabled again, as Talk does, and talk_done tells whether more is queued.
	 */
	void playNext() {
		if (player != null || !talkEnabled || queue.isEmpty()) return;
		File file = queue.poll();
		// A queue [a, b, null] plays a, then b, then turns talk off. MORE is true when another
		// line was queued behind, and that line waits for TalkEnable(true).
		if (file == null) {
			talkEnabled = false;
			Intent intent = new Intent(ACTION);
			intent.putExtra("what", "talk_done");
			intent.putExtra("MORE", !queue.isEmpty());
			sendBroadcast(intent);
			return;
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				played();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return played();
			}
		});
		try {
			player.setDataSource(file.getPath());
			player.prepare();
			player.start();
		} catch (Exception ex) {
			Log.d(TAG, "GuideService.playNext " + file + ": " + ex.getMessage());
			// A file that cannot be opened, such as one not yet cached, is released and skipped,
			// so the rest of the queue still plays.
			played();
		}
	}

	/**
	 * Releases the finished player and starts the next file; it returns true as onError's handled
	 * result.
	 */
	private boolean played() {
		player.release();
		player = null;
		playNext();
		return true;
	}

	private final IGuide.Stub binder = new IGuide.Stub() {

		@Override
		public String requestGuide(String id, double latStart, double lngStart, double latDest, double lngDest, String language, String navigationType) {
			final String address = new DoHttpRequest(Util.getPoint(latStart, lngStart), Util.getPoint(latDest, lngDest), guideServer(), language, navigationType).url;
			// The fetch runs on its own thread, so the caller gets its id back at once.
			new Thread(new Runnable() {
				public void run() {
					loadGuide(address);
				}
			}).start();
			return id;
		}

		@Override
		public List<NavigationPoint> getNavigationPoints() {
			synchronized (GuideService.this) {
				return navPoints;
			}
		}

		@Override
		public GeoPunkt[] getPath() {
			synchronized (GuideService.this) {
				return path;
			}
		}

		@Override
		public String speakGuideLine(String navPointNumber) {
			List<NavigationPoint> points = getNavigationPoints();
			if (points == null) return null;
			for (NavigationPoint np : points) {
				if (np.id.equals(navPointNumber)) {
					// Files are queued whether or not they are cached yet; playNext's catch skips
					// a missing one.
					for (String name : np.audioFiles) queue.add(new File(cacheDir(), name + ".mp3"));
					queue.add(null);
					playNext();
					return np.guidingString;
				}
			}
			return null;
		}

		@Override
		public void cleanUpAudioCache() {
			// listFiles gives null when the directory is absent, and only the files directly
			// inside it are deleted.
			File[] files = cacheDir().listFiles();
			if (files != null) {
				for (File f : files) f.delete();
			}
		}

		@Override
		public String requestBanner(double lat, double lon, int PointOfInterest) {
			final String address = adServer() + "ad_interface/getBanner.php?lat=" + lat + "&lon=" + lon + "&poi=" + PointOfInterest;
			new Thread(new Runnable() {
				public void run() {
					loadBanner(address);
				}
			}).start();
			return address;
		}

		@Override
		public Banner getBanner(int ad_id) {
			synchronized (GuideService.this) {
				return banners.get(ad_id);
			}
		}

		@Override
		public String bannerClicked(int ad_id) {
			// Only an id whose banner is already kept gets a click address; any other id gives
			// null.
			return getBanner(ad_id) == null ? null : adServer() + "ad_interface/goToBannerDest.php?ad_id=" + ad_id + "&app_id=YOUR_APP_ID";
		}

		@Override
		public void TalkEnable(int processID, boolean on) {
			// Turning talk off lets the current file finish; the playNext called from played then
			// stops there.
			talkEnabled = on;
			playNext();
		}
	};
}
