/*
 * Holds an advertisement's id, a position stored as microdegree ints and a file string, and
 * carries them through Android Parcels. The Parcel constructor and CREATOR rebuild a Banner by
 * reading the fields in the order writeToParcel writes them.
 */
package nith.develop.android;

import android.os.Parcel;
import android.os.Parcelable;

public class Banner implements Parcelable {
	protected int lat;
	protected int lng;
	protected int ad_id;
	protected String file;

	public Banner(int id, int lat, int lng, String file) {
		this.ad_id = id;
		this.lat = lat;
		this.lng = lng;
		this.file = file;
	}

	public Banner(int id, double lat, double lng, String file) {
		this.ad_id = id;
		// Multiplying degrees by 1e6 and casting truncates toward zero, e.g. 47.1234567 becomes
		// 47123456.
		this.lat = (int) (lat * 1e6);
		this.lng = (int) (lng * 1e6);
		this.file = file;
	}

	public int getAd_Id() {
		return ad_id;
	}

	public String getFile() {
		return file;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
		public Banner createFromParcel(Parcel in) {
			return new Banner(in);
		}

		public Banner[] newArray(int size) {
			return new Banner[size];
		}
	};

	public Banner getBanner() {
		// Int arguments select the int constructor, so the copy keeps the stored microdegree
		// values unscaled.
		return new Banner(ad_id, lat, lng, file);
	}

	public Banner(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		// This order must match writeToParcel exactly; adding or reordering a field on one side
		// requires the same change on the other.
		ad_id = in.readInt();
		lat = in.readInt();
		lng = in.readInt();
		file = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ad_id);
		dest.writeInt(lat);
		dest.writeInt(lng);
		dest.writeString(file);
	}
}
