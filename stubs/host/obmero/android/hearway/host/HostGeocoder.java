// Part of the host stand-in (Robolectric as the device): the device's geocoder. Robolectric's own
// answers nothing to a Geocoder made anew, as HearWay makes one for each address; this one answers
// the names of the places in stubs/pois.csv, any case, and nothing else.
package obmero.android.hearway.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class HostGeocoder {

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		List<Address> found = new ArrayList<Address>();
		for (String line : Files.readAllLines(PoiServer.PLACES)) {
			String[] p = line.split(";");
			// A null name throws NullPointerException here, where Android's Geocoder throws
			// IllegalArgumentException.
			if (found.size() < maxResults && p[0].equalsIgnoreCase(name.trim())) {
				Address a = new Address(Locale.getDefault());
				a.setFeatureName(p[0]);
				a.setLatitude(Double.parseDouble(p[2]));
				a.setLongitude(Double.parseDouble(p[3]));
				found.add(a);
			}
		}
		return found;
	}
}
