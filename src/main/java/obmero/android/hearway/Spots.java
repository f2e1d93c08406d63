/*
 * Holds a named, categorised spot as a microdegree GeoPoint; mrating stays 0 after construction.
 */
package obmero.android.hearway;

import com.google.android.maps.GeoPoint;

public class Spots {
	public GeoPoint mgp;
	public String mname;
	public String mcat;
	public int mrating;
	
	public Spots(double lat, double lon, String  name, String cat){
		int ilat = (int) (lat*1E6);
		int ilon = (int) (lon*1E6);
		mgp=new GeoPoint(ilat,ilon);
		mname=name;
		mcat=cat;
	}

}
