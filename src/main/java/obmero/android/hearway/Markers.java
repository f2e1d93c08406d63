/*
 * Shows a list of navigation points as tappable pins on a map and keeps at most one of them
 * highlighted. setWayPoints and cleanUp rebuild the item list and call populate, after which the
 * base overlay asks size and createItem for the items. A tap or an outside call goes through
 * selectMarker, which swaps the pin drawable and can pop up the point's guiding text.
 */
package obmero.android.hearway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class Markers extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private Drawable marker = null;
	private Drawable markerSelected = null;
	private Drawable markerToBeDrawn = null;

	private Context context = null;
	private OverlayItem current = null;
	
	public Markers(Context context, Drawable markerSelected, Drawable marker, List<NavigationPoint> wayPoints) {
		super(marker); 
		this.context = context;
		
		this.markerSelected = markerSelected;
		this.marker = marker;
		this.markerToBeDrawn = marker;
		
		setWayPoints(wayPoints);
	}

	public void setWayPoints(List<NavigationPoint> wayPoints) {
		if (items != null) {
		    items.removeAll(items);
		}
		// Titles are 1-based positions as text, so the first point gets "1"; the snippet holds the
		// point's guiding string.
		int i = 1;
		for (NavigationPoint wp : wayPoints) {
			items.add(new OverlayItem(wp.gp, ""+(i++), wp.guidingString));
		}
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		Log.d("TAG", "createItem("+i+")");
		return items.get(i);
	}	

	@Override
	public int size() {
		return items.size();
	}	

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    // Only the non-shadow pass is drawn, so the pins appear without shadows.
	    if (shadow == false) {
		    super.draw(canvas, mapView, shadow);
	    }
	}

	protected boolean onTap(int index) {
		int result = selectMarker(index, true);
		return (result >= 0);
	}
	
	/**
	 * Empties the list, and populate() lets the overlay know.
	 */
	public void cleanUp() {
		if (items != null) {
		    items.removeAll(items);
		}
		populate();
	}
	
	public int selectMarker(int index, boolean verbose) {
		// Returns 0 on success, and -1 when the index is out of range or an exception was logged.
		int result = -1;
		Log.d("TAG", "Markers.selectMarker("+index+")");
		try {
			// The previous pin is reset first, so even an out-of-range index such as -1 clears the
			// highlight without setting a new one.
			if (current != null) {
				current.setMarker(marker);
			}
			if ((index >= 0) && (index < items.size())) {
				markerToBeDrawn = markerSelected;
				current = items.get(index);
				current.setMarker(markerSelected);
				result = 0;
				Log.d("TAG", "directive: " + items.get(index).getSnippet());
				if (verbose) {
					Toast.makeText(context, items.get(index).getSnippet(), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			Log.d("TAG", "Markers.selectMarker("+index+") exception: " + e.getMessage());
		}
		return result;
	}
	
}
