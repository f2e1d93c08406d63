// Stand-in for the Google Maps add-on: follows the device's location providers and draws the last
// fix as a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final Paint paint = new Paint();
	private Location fix;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.CYAN);
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		fix = location;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only a 6-pixel cyan dot is drawn, with no accuracy circle as in the add-on, and the
		// mapView argument is ignored, so a new fix shows only when the map is next drawn for
		// another reason.
		if (fix != null && !shadow) {
			Point p = mapView.getProjection().toPixels(new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6)), null);
			canvas.drawCircle(p.x, p.y, 6, paint);
		}
	}
}
