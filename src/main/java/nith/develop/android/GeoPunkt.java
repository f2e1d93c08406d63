/*
 * Keeps a latitude and longitude as microdegree ints so they can pass through Android Parcels. It
 * converts them to Google Maps GeoPoint objects, one at a time or as a whole array.
 */
package nith.develop.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

public class GeoPunkt implements Parcelable {
	protected int lat;
	protected int lng;

	public GeoPunkt(int lat, int lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public GeoPunkt(double lat, double lng) {
		// The cast truncates toward zero, e.g. 8.5000009 degrees becomes 8500000.
		this.lat = (int)(lat*1e6);
		this.lng = (int)(lng*1e6);
	}

	public int describeContents() {
		return 0;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(this.lat,this.lng);
	}

	public static final Parcelable.Creator<GeoPunkt> CREATOR = new Parcelable.Creator<GeoPunkt>() {
		public GeoPunkt createFromParcel(Parcel in) {
			return new GeoPunkt(in);
		}

		public GeoPunkt[] newArray(int size) {
			return new GeoPunkt[size];
		}
	};

	/**
	 * The result has the same length and order as the input, and an empty input yields an empty
	 * array.
	 */
	public static final GeoPoint[] convertToGeoPoints(GeoPunkt[] punkte) {
		GeoPoint[] geoPunkte = new GeoPoint[punkte.length];
		int i = 0;
		for (GeoPunkt punkt : punkte) {
			geoPunkte[i++] = punkt.getGeoPoint();
		}
		return geoPunkte;
	}

	public GeoPunkt(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		// Reads lat before lng, matching the order writeToParcel writes them.
		this.lat = in.readInt();
		this.lng = in.readInt();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.lat);
		dest.writeInt(this.lng);
	}
}
