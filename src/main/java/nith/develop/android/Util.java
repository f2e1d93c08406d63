/*
 * Bundles a Context, a log tag and a SharedPreferences for shared helpers: log-plus-toast output,
 * time formatting, degree-to-GeoPoint conversion and typed preference access. It also keeps a
 * recent-entries history for autocomplete, stored under a preferences key as one string of entries
 * separated by ';', newest first. Every history method returns a fresh dropdown ArrayAdapter built
 * from that list.
 */
package nith.develop.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.Date;

/**
 * Hilfsfunktionen, fuer die android.content.Preferences (settings) und fuer die Unterstuetzung der
 * Universial AutoComplete Funktion.
 *
 */
public class Util {

	private Context context;
    private String tag;
    private SharedPreferences prefs;

  	  /**
  	   * tag is the log tag for LogAndToast.
  	   */
  	  public Util(Context context,String tag, SharedPreferences preferences) {
  		 	this.context = context;
  		 	this.tag=tag;
  		    prefs = preferences;
  	  }

  	   public void LogAndToast(String msg){
  	        Log.d(tag, msg);
  	        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
  	  }

	public String stmp(Date d) {
		// Gives zero-padded 24-hour time, e.g. 9:05:03 becomes "09:05:03".
		return String.format("%02d:%02d:%02d", d.getHours(), d.getMinutes(), d
				.getSeconds());
	}

	public static GeoPoint getPoint(double lat, double lon) {
		// Degrees are scaled to microdegrees and truncated toward zero, as GeoPoint expects.
		return (new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
	}

	public static GeoPoint 	getPoint(Location loc) {
		return getPoint(loc.getLatitude(), loc.getLongitude());
	}


	public ArrayAdapter restoreWordList(String key) {
		String splitter = ";";
		String app_history = prefs.getString(key, "");
		// The stored string splits back into entries in saved order, newest first.
		String separate[] = app_history.split(splitter);
		return new ArrayAdapter(context,android.R.layout.simple_dropdown_item_1line,separate);
	}

	public ArrayAdapter clearWordList(String key) {

		SharedPreferences.Editor e = prefs.edit();
		e.remove(key);
		// commit writes synchronously, so the key is gone before the adapter is built.
		e.commit();
		String app_history = "";
		String splitter = ";";
		// Builds the adapter exactly as restoreWordList does for a key with no stored value.
		String separate[] = app_history.split(splitter);
		return new ArrayAdapter(context,android.R.layout.simple_dropdown_item_1line,separate);
	}

		/* saveInWordList :Understuetzung Universial Autocomplete Funktionalitaet
		 * @param key: Key aus den prefs
		 * @param line: neuer Eintrag
		 * @return Adapter mit neuer Liste
		 */

		public ArrayAdapter saveInWordList(String key, String line) {
		String app_history = "";
		String splitter = ";";

		app_history = prefs.getString(key, "");
		String separate[] = app_history.split(splitter);
		// The new line always goes first, followed by older entries in their stored order with any
		// copy of line dropped. For example, stored "b;a;c" and line "a" give "a;b;c".
		app_history = line;
		int i = 0;
		for (String str : separate) {
			if (!str.equals(line)) {
				app_history += splitter + str;
				i++;
			}
			// i counts only the older entries that are kept, so the saved list holds at most 11
			// entries: the new line plus 10.
			if (i >= 10) {
				break;
			}
		}

		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, app_history);
		ed.commit();
		Log.d("TAG", "saving " + key + ": " + app_history);

		// Re-splitting the saved string gives the adapter the list exactly as it was stored.
		separate = app_history.split(splitter);
		return new ArrayAdapter(context,
				android.R.layout.simple_dropdown_item_1line, separate);

	}

	//##################################################
	// Android SharedPrefs
	//##################################################

	public boolean getSharedPreference(String key, boolean def){
		// Each getter returns def when the key is absent. A value stored under the key with a
		// different type makes SharedPreferences throw ClassCastException.
		return prefs.getBoolean(key, def);
	}

	public String getSharedPreference(String key, String def){
		return prefs.getString(key, def);
	}

	public int getSharedPreference(String key, int def){
		return prefs.getInt(key, def);
	}

	public void saveSharedPreference(String key, boolean val){
		// Each save uses its own editor and commits synchronously.
		prefs.edit().putBoolean(key, val).commit();
	}

	public void saveSharedPreference(String key, String val){
		prefs.edit().putString(key, val).commit();
	}

	public void saveSharedPreference(String key, int val){
		prefs.edit().putInt(key, val).commit();
	}


}
