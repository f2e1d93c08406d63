/*
 * Holds one guidance point of a route: its map position, identifiers, guiding text, place name,
 * audio clip names and per-point progress flags. A point is built either from text fields, with
 * the position given as a "lat,long" string in degrees, or from a Parcel through CREATOR. The
 * parcel carries only the id, guiding string, place name and the two coordinates.
 */
package obmero.android.hearway;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;

public class NavigationPoint implements Parcelable {
	
	public GeoPoint gp;
	public String id;
	public String type;
	public String guidingString;
	public String locationName;
	public String[] audioFiles;
	int state;
	
	boolean isSpoken = false;
	boolean isNearest = false;
	
	public NavigationPoint () {};
	
	public NavigationPoint (String id, String type, String latlong, String guidingString, String locationName, String[] _audioFiles) {
		
		String[] s = latlong.split(",");
		try {
			// Degrees are scaled to integer microdegrees and truncated, so "10.5,20.25" gives
			// 10500000 and 20250000. If the string does not parse, gp stays null and the error is
			// only logged.
			gp = new GeoPoint ((int)(Double.parseDouble(s[0])*1E6), (int)(Double.parseDouble(s[1])*1E6));
		} catch (Exception e) {
			Log.d("TAG", "NavigationPoint constructor exception: " + e.getMessage());
		}
		this.id = id;
		this.type = type;
		this.guidingString = guidingString;
		this.locationName = locationName;
		// _audioFiles must not be null; the copy keeps the same length and order.
		this.audioFiles = new String[_audioFiles.length];
		int i = 0;
		for (String s2 : _audioFiles) {
			// strip the ".mp3" extension
			int x = s2.indexOf(".mp3");
			// Everything from the first ".mp3" on is cut, so "intro.mp3" becomes "intro". A name
			// that starts with ".mp3" has x == 0 and is kept whole.
			if (x > 0) {
				this.audioFiles[i++] = s2.substring(0, x);
			} else {
			    this.audioFiles[i++] = s2;
			}
		}		
		Log.d("TAG", "GuidingString: " + guidingString);
		// Logs up to six clip names; longer lists are not logged.
		switch (this.audioFiles.length) {
		    case 1: Log.d("TAG", this.audioFiles[0]);
				break;
		    case 2: Log.d("TAG", this.audioFiles[0] + ", " + this.audioFiles[1]);
			    break;
		    case 3: Log.d("TAG", this.audioFiles[0] + ", " + this.audioFiles[1] + ", " + this.audioFiles[2]);
			    break;
		    case 4: Log.d("TAG", this.audioFiles[0] + ", " + this.audioFiles[1] + ", " + this.audioFiles[2] + ", " + this.audioFiles[3]);
			    break;
		    case 5: Log.d("TAG", this.audioFiles[0] + ", " + this.audioFiles[1] + ", " + this.audioFiles[2] + ", " + this.audioFiles[3] + ", " + this.audioFiles[4]);
			    break;
		    case 6: Log.d("TAG", this.audioFiles[0] + ", " + this.audioFiles[1] + ", " + this.audioFiles[2] + ", " + this.audioFiles[3] + ", " + this.audioFiles[4] + ", " + this.audioFiles[5]);
			    break;
		}
			
			
		this.state = 0;
		
		isSpoken = false;
		isNearest = false;
	}
	
	public boolean isSpoken() {
		return isSpoken; 
	}
	public void markSpoken() {
		isSpoken = true;
	}
	public boolean isNearest() {
		return isNearest; 
	}
	public void setNearest(boolean yes) {
		isNearest = yes;
	}
	
	public void setState (int state) {
		this.state = state;
	}
	public int getState () {
		return state;
	}
	@Override	
	public int describeContents() {
		return 0;
	}

	public void readFromParcel(Parcel in) {
		// The read order must match the write order in writeToParcel exactly, field by field.
		id = in.readString();
		guidingString = in.readString();
		locationName = in.readString();
		int lat = in.readInt();
		int lon = in.readInt();
		gp = new GeoPoint(lat, lon); 
		Log.d("TAG", "readFromParcel lat="+ lat + " lng="+lon);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(id);
	    dest.writeString(guidingString);
	    dest.writeString(locationName);
	    // gp must be non-null here, so a point whose position failed to parse cannot be written.
	    dest.writeInt(gp.getLatitudeE6());
	    dest.writeInt(gp.getLongitudeE6());
	}

	public static final Parcelable.Creator<NavigationPoint> CREATOR =
            new Parcelable.Creator<NavigationPoint>() {
        public NavigationPoint createFromParcel(Parcel in) {
            return new NavigationPoint(in); 
        }

        public NavigationPoint[] newArray(int size) {
            return new NavigationPoint[size];
        }
    };
    
    public NavigationPoint (Parcel in) {
    	readFromParcel(in);
    }
    
    
}
