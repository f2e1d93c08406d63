// The start: HearWay run by Robolectric, its host (see Host), with the stand-in servers. It prints
// what the screen shows, then takes a user's actions from standard input, one a line, and prints
// the screen after each:
//   tap LAT LNG              tap the map there
//   address TEXT             type a destination address and press Go
//   start | reset | banner   press that button (banner opens AdView, and the address that its
//                            WebView loaded is printed)
//   menu                     open the menu and print its items, each with its check mark
//   menu ITEM                choose a menu item: satelliteimage, audio_nav, aligncompass,
//                            simulate, english, german, italian, korean, swedish, poi_none,
//                            poi_food, poi_museum, poi_hotel, poi_nightclub, poi_pharmacy
//   fix gps|network LAT LNG [ACCURACY [BEARING]]   a location fix
//   shake                    shake the device
//   wait SECONDS             let time pass
//   quit                     close the app
package obmero.android.hearway.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import obmero.android.hearway.AdView;
import obmero.android.hearway.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.slowdown = 1;
		host.launch();
		System.out.println("HearWay is open. Guide server " + host.guideServer.address() + ", POI server " + host.poiServer.address()
				+ ", ad server " + host.adServer.address());
		host.pass(1000);
		System.out.print(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "tap":
					host.tap(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
					break;
				case "address":
					EditText edit = (EditText) host.activity.findViewById(R.id.editAddr);
					edit.setText(line.trim().substring(8));
					edit.onEditorAction(EditorInfo.IME_ACTION_GO);
					break;
				case "start":
				case "reset":
				case "banner":
					int id = w[0].equals("start") ? R.id.btnStart : w[0].equals("reset") ? R.id.btnReset : R.id.btnBanner;
					host.activity.findViewById(id).performClick();
					Intent next = shadowOf(host.activity).getNextStartedActivity();
					if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(AdView.class.getName())) {
						// the host's part: Android starts AdView on the intent
						ActivityController<AdView> ad = Robolectric.buildActivity(AdView.class, next).setup();
						WebView web = (WebView) ad.get().findViewById(R.id.adView);
						System.out.println("AdView shows " + shadowOf(web).getLastLoadedUrl());
						// The AdView is built, read and destroyed at once, and the main activity
						// is never paused, whereas on Android starting AdView pauses the main
						// activity until AdView is left.
						ad.pause().stop().destroy();
					}
					break;
				case "menu":
					if (w.length > 1) {
						shadowOf(host.activity).clickMenuItem(host.activity.getResources().getIdentifier(w[1], "id", host.activity.getPackageName()));
						break;
					}
					host.activity.openOptionsMenu();
					System.out.print(items(shadowOf(host.activity).getOptionsMenu(), ""));
					host.activity.closeOptionsMenu();
					break;
				case "fix":
					host.fix(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), w.length > 4 ? Float.parseFloat(w[4]) : 10, w.length > 5 ? Float.parseFloat(w[5]) : -1);
					break;
				case "shake":
					host.shake();
					break;
				case "wait":
					host.pass((long) (Double.parseDouble(w[1]) * 1000));
					break;
				case "quit":
					host.close();
					System.out.println("closed");
					return;
				default:
					System.out.println("unknown: " + line);
				}
			} catch (RuntimeException e) {
				System.out.println("not done: " + e);
			}
			host.pass(500);
			System.out.print(host.screen());
		}
		host.close();
	}

	/** The menu's items as a user sees them: [x] checked, [ ] checkable, a submenu's items indented. */
	private static String items(Menu menu, String indent) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			s.append(indent).append(item.isChecked() ? "[x] " : item.isCheckable() ? "[ ] " : "").append(item.getTitle()).append('\n');
			if (item.hasSubMenu()) s.append(items(item.getSubMenu(), indent + "    "));
		}
		return s.toString();
	}
}
