// Stand-in for the POI server, which can't be had: it answers getNodes_eproject.php for real, with
// the places of stubs/pois.csv (name;category;lat;lon) of the asked category within the distance
// limit in metres of the user, nearest first, at most maxNumNodes.
package obmero.android.hearway.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class PoiServer {
	static final Path PLACES = Path.of("stubs", "pois.csv");
	public final HttpServer server;

	public PoiServer() throws IOException {
		List<String[]> places = Files.readAllLines(PLACES).stream().filter(l -> !l.isBlank()).map(l -> l.split(";")).collect(Collectors.toList());
		server = Http.serve("text/xml; charset=utf-8", (path, q) -> {
			if (!path.endsWith("/getNodes_eproject.php")) return null;
			double lat = Double.parseDouble(q.get("user_latitude")), lon = Double.parseDouble(q.get("user_longitude"));
			Comparator<String[]> byDistance = Comparator.comparingDouble(p -> Http.distance(lat, lon, Double.parseDouble(p[2]), Double.parseDouble(p[3])));
			StringBuilder xml = new StringBuilder("<nodes>\n");
			places.stream().filter(p -> p[1].equals(q.get("user_category_id")))
					.filter(p -> Http.distance(lat, lon, Double.parseDouble(p[2]), Double.parseDouble(p[3])) <= Double.parseDouble(q.get("user_distance_limit")))
					.sorted(byDistance).limit(Long.parseLong(q.get("maxNumNodes")))
					.forEach(p -> xml.append("<node><lat>").append(p[2]).append("</lat><lon>").append(p[3]).append("</lon><name>").append(p[0]).append("</name></node>\n"));
			return xml.append("</nodes>\n").toString().getBytes(StandardCharsets.UTF_8);
		});
	}

	public String address() {
		return Http.address(server);
	}
}
