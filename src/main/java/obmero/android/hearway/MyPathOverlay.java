/*
 * Draws route geometry on a map in one of four modes chosen at construction: a dot at gp1 (1), a
 * line from gp1 to gp2 (2), a line ending in a dot at gp2 (3), or a polyline through the points
 * array (4). The array constructor fixes mode 4 and takes its first two entries as gp1 and gp2, so
 * it needs at least two points. setPoints swaps the polyline later, and null makes mode 4 draw
 * nothing. Colors come from defaultColor, where 999 selects each mode's own default.
 */
package obmero.android.hearway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.LinkedList;

public class MyPathOverlay extends Overlay {
	String TAG = "TAG";
    /**
     * Dot radius in pixels; the dot's bounding box is 12 by 12.
     */
    private int mRadius = 6;
	private int mode = 0;
	Context context = null;
    private GeoPoint gp1, gp2;
	private int defaultColor;

	private GeoPoint[] points = null;

    public MyPathOverlay (Context context, GeoPoint[] points, int defaultColor) {
    	this.context = context;
    	this.points = points;
        this.defaultColor = defaultColor;
    	mode = 4;
    	gp1 = points[0];
    	gp2 = points[1];
    	Log.d(TAG, "MyPathOverlay constructor: " + points.length + " points");
    }
    
    public MyPathOverlay(GeoPoint gp1, GeoPoint gp2, int mode) { 
        this.gp1 = gp1;
        this.gp2 = gp2;
        this.mode = mode;
        // 999 marks "no color given" and is checked in draw for modes 1 to 3.
        this.defaultColor = 999;
    }
    public MyPathOverlay(GeoPoint gp1, GeoPoint gp2, int mode, int defaultColor) { 
        this.gp1 = gp1;
        this.gp2 = gp2;
        this.mode = mode;
        this.defaultColor = defaultColor;
    }
    
    public int getMode() {
    	return mode;
    }

    public void setPoints(GeoPoint[] points) {
    	this.points = points;
    }
    
    public void setWayPoints(LinkedList<NavigationPoint> wayPoints) {
		
	}
    
    @Override 
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
    	// Only the non-shadow pass paints. Every path out of this method returns false, so it
    	// never asks the map to redraw at once.
    	if (shadow == false) {
	        Projection projection = mapView.getProjection();
	        	        
	        Paint   paint = new Paint();
	        Paint paintDot = new Paint();
	        // Semi-transparent red is used for the dots that mark the start of each segment in
	        // mode 4.
	        paintDot.setColor(Color.RED);
	        paintDot.setAlpha(120);
	        paint.setAntiAlias(true);
	
	        Point point = new Point();
	        // gp1 is projected in every mode, including mode 4, where it is the first path point.
	        projection.toPixels(gp1, point);
	        
	        if (mode == 1) {
	        	if (defaultColor == 999) {
	                paint.setColor(Color.BLUE);	                
	        	} else {
	        	    paint.setColor(defaultColor);
	        	}
		        RectF oval = new RectF(point.x - mRadius, point.y - mRadius, point.x + mRadius,
		                point.y + mRadius);
		        canvas.drawOval(oval, paint);		
	        } 
	        else if (mode == 2) {
	        	if (defaultColor == 999) {
	                paint.setColor(Color.RED);	                
	        	} else {
	        	    paint.setColor(defaultColor);
	        	}
		        Point point2 = new Point();
		        projection.toPixels(gp2, point2);
		        paint.setStrokeWidth(5);
		        paint.setAlpha(120);
		        canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
	        }
	        else if (mode == 3) {
	        	if (defaultColor == 999) {
	                paint.setColor(Color.GREEN);	                
	        	} else {
	        	    paint.setColor(defaultColor);
	        	}
		        Point point2 = new Point();
		        projection.toPixels(gp2, point2);
		        paint.setStrokeWidth(5);
		        paint.setAlpha(120);
		        canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
		        RectF oval = new RectF(point2.x - mRadius, point2.y - mRadius, point2.x + mRadius,
		                point2.y + mRadius);
		        paint.setAlpha(255);
		        canvas.drawOval(oval, paint);
	        }
	        else if (mode == 4) {
                // Mode 4 ignores defaultColor and is always blue.
                paint.setColor(Color.BLUE);	                
                paint.setStrokeWidth(5);
		        paint.setAlpha(120);
		        GeoPoint gpPrev = null;
		        GeoPoint gp = null;
				// Half the visible span in microdegrees, used to test whether a point lies in the
				// on-screen window around the map center.
				int tHalfLat = mapView.getLatitudeSpan()/2;
				int tHalfLong = mapView.getLongitudeSpan()/2;
		        if (points != null) {
					try {
				        for (GeoPoint gp2 : points) {
				        	// A null entry ends the whole drawing pass, so segments after it are
				        	// not drawn.
				        	if (gp2 == null) return false;
				        	gp = gp2;
				        	if (gpPrev != null) {
				        		// only draw segments with an end inside the visible span
				        		boolean draw = false;
				        		GeoPoint p = mapView.getMapCenter();
				        		int dCLat1 = Math.abs(gpPrev.getLatitudeE6() - p.getLatitudeE6());
				        		int dCLong1 = Math.abs(gpPrev.getLongitudeE6() - p.getLongitudeE6());
				        		int dCLat2 = Math.abs(gp2.getLatitudeE6() - p.getLatitudeE6());
				        		int dCLong2 = Math.abs(gp2.getLongitudeE6() - p.getLongitudeE6());
				        		// A segment is drawn when either end lies within the half spans on
				        		// both axes. With a half latitude span of 10,000, an end 8,000
				        		// microdegrees north of the center counts as visible if its
				        		// longitude offset is also under the half longitude span. A
				        		// segment that crosses the screen with both ends outside is
				        		// skipped.
				        		if (dCLat1 < tHalfLat && dCLong1 < tHalfLong) draw = true;
				        		else if (dCLat2 < tHalfLat && dCLong2 < tHalfLong) draw = true;
				        		if (draw) {
					        		Point pt = new Point();
					        		projection.toPixels(gpPrev, pt);
					        		Point pt2 = new Point();
					        		projection.toPixels(gp2, pt2);
					        		canvas.drawLine(pt.x, pt.y, pt2.x, pt2.y, paint);
					        		// Each drawn segment gets a dot at its start, so the final
					        		// point of the path has no dot.
					        		canvas.drawCircle(pt.x, pt.y, 5, paintDot);
				        		}
				        	}
				        	gpPrev = gp;
				        }	
					} catch (Exception e) {
						Log.d(TAG, "MyPathOverlay.draw Exception: " + e.getMessage());
					}
		        }
	        } 
    	}
        return false;
    }
}
