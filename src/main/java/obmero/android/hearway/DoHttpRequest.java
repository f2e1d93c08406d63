package obmero.android.hearway;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.Locale;

public class DoHttpRequest {
	
	/** The guide request address, service key included. */
	final String url;

	DoHttpRequest (GeoPoint gpStart, GeoPoint gpEnd)
	{
		this(gpStart, gpEnd, "http://serverUrl/", "en", "w");
	}

	/**
	 * Only builds the request URL and logs it; nothing is sent here.
	 */
	DoHttpRequest (GeoPoint gpStart, GeoPoint gpEnd, String serverUrl, String language, String navigationType)
	{
		// E6 values are millionths of a degree: 55605000 becomes "55.60500", with five decimals
		// and a decimal point whatever the device's locale.
		String startLatitudeS = String.format(Locale.US, "%.5f", gpStart.getLatitudeE6()/1000000.0d);
		String startLongitudeS = String.format(Locale.US, "%.5f", gpStart.getLongitudeE6()/1000000.0d);
		String destinationLatitudeS = String.format(Locale.US, "%.5f", gpEnd.getLatitudeE6()/1000000.0d);
		String destinationLongitudeS = String.format(Locale.US, "%.5f", gpEnd.getLongitudeE6()/1000000.0d);
		String tempString = serverUrl;
		tempString = tempString + "getaudionavigation?";
		tempString = tempString + "servicekey=YOUR_SERVICE_KEY";	
		tempString= tempString + "&latitude_start=" + startLatitudeS;
		tempString= tempString + "&longitude_start=" + startLongitudeS;
		tempString= tempString + "&latitude_end=" + destinationLatitudeS; 
		tempString= tempString + "&longitude_end=" + destinationLongitudeS;
		tempString= tempString + "&language_directions=" + language; 
		tempString= tempString + "&navigation_type=" + navigationType;
		// the service key is masked before logging
		Log.d("TAG", tempString.replaceFirst("servicekey=[^&]*", "servicekey=***"));
		url = tempString;
	}
			

}
