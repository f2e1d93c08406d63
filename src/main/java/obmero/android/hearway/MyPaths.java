/*
 * Ties the map view to the route held by the activity's service. drawPath pulls the navigation
 * points and the path polyline from context.getService() and shows them through one MyPathOverlay
 * and one Markers overlay. Both overlays are created and added to the map on the first call that
 * gets that far, and are only updated afterwards; clearPath empties them without removing them.
 * The hilight methods select a pin through Markers and need drawPath to have run first, since
 * wayPoints and markersOverlay start as null.
 */
package obmero.android.hearway;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.List;

import nith.develop.android.GeoPunkt;

public class MyPaths {
	private final String TAG = "TAG";
	private MapView mapView = null;
	private boolean byCar = false;
	private MyPathOverlay myPathOverlay = null;
	private Markers markersOverlay= null;
	private HearWay context = null;
	
	public List<NavigationPoint> wayPoints = null;
	
  	protected ProgressDialog busyDlg;   

  	public MyPaths(HearWay context, MapView mapView) {
		this.mapView = mapView;
		this.context = context;
	
		busyDlg = new ProgressDialog(context);  
		busyDlg.setMessage("Calculating path ..."); 
		busyDlg.setIndeterminate(true);
		busyDlg.setCancelable(true);
	}
	
  	public int getWayPointCount() {
  		return wayPoints.size();
  	}
  	
  	
  	public NavigationPoint hilightWayPoint(int index, boolean withToast) {
  		NavigationPoint wp = null;
  		int result = markersOverlay.selectMarker(index, withToast);
  		Log.d(TAG, "MyPaths.hilightWayPoint(" + index + ") returns " + result);
  		// A point is returned only when the overlay accepted the selection and the index is valid;
  		// otherwise the result is null.
  		if (result >= 0 && index >= 0 && index < wayPoints.size()) {
  			wp = wayPoints.get(index);
  		}
  		return wp;
  	}

  	public void hilightWayPoint(NavigationPoint wp, boolean withToast) {
  		// A point not in the list gives index -1, which clears the current highlight and returns
  		// nothing.
  		int index = wayPoints.indexOf(wp);
  		hilightWayPoint(index, withToast);
  	}

  	
  	private boolean hasMoved(GeoPoint prevAddrGP, final GeoPoint newAddrGP) {
		boolean retval = false;
		if (prevAddrGP == null && newAddrGP != null) retval = true;
		else {
			int dlat = prevAddrGP.getLatitudeE6() - newAddrGP.getLatitudeE6();
			int dlng = prevAddrGP.getLongitudeE6() - newAddrGP.getLongitudeE6();
			// Thresholds are in microdegrees: 200 for latitude and 400 for longitude. For example,
			// dlat 150 and dlng -450 count as moved, because 450 exceeds 400.
			if (Math.abs(dlat) > 200 || Math.abs(dlng) > 400) {
				retval = true;
			}
		}
		return retval;
	}

	private boolean hasChangedMode(boolean byCar) {
		boolean retval = false;
        // The stored mode is updated on a change, so a repeated call with the same value returns
        // false.
        if (this.byCar != byCar) {
        	retval = true;
        	this.byCar = byCar;
        }
		return retval;
	}

	public void Close() {
		
		
	}
	
    public void clearPath() {
    	if (myPathOverlay != null) {
    		myPathOverlay.setPoints(null);
    	}
    	if (markersOverlay != null) {
    		markersOverlay.cleanUp();
    	}
    }
    
    public void drawPath() {
		try {
			wayPoints = context.getService().getNavigationPoints();
			Log.d(TAG, "MyPaths.drawPath " + wayPoints.size() + " NavigationPoints retrieved");
			GeoPunkt[] punkter = context.getService().getPath();
			Log.d(TAG, "MyPaths.drawPath " + punkter.length + " GeoPunkter retrieved");
	        GeoPoint[] points = GeoPunkt.convertToGeoPoints(punkter);
	        for (NavigationPoint p : wayPoints) {
	        	Log.d(TAG, "lat="+p.gp.getLatitudeE6()+",  long="+p.gp.getLongitudeE6());
	        }
			if (myPathOverlay == null) {
				myPathOverlay = new MyPathOverlay(context, points, Color.BLUE);
				mapView.getOverlays().add(myPathOverlay);
			} else {
				myPathOverlay.setPoints(points);
			}
			if (markersOverlay == null) {
				Drawable markerSelected = context.getResources().getDrawable(R.drawable.hint);
				// The highlighted marker is anchored at its bottom center, while the pushpin below
				// is anchored at its bottom-left corner.
				markerSelected.setBounds(-markerSelected.getIntrinsicWidth() / 2, -markerSelected.getIntrinsicHeight(), markerSelected.getIntrinsicWidth() / 2, 0);
				Drawable marker = context.getResources().getDrawable(R.drawable.pushpin);
				marker.setBounds(0, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth(), 0);
				markersOverlay = new Markers(context, markerSelected, marker, wayPoints);
				mapView.getOverlays().add(markersOverlay);      
			} else {
				markersOverlay.setWayPoints(wayPoints);
			}
			mapView.invalidate();
		} catch (Exception e) {
			Log.d(TAG, "drawPath()  exception: " + e.getMessage());  		    			
		}
    }

}
