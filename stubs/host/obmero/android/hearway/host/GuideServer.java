// Stand-in for the guide server, which can't be had: it answers getaudionavigation for real from
// its parameters, with no street data. The route goes from the start half way north or south, then
// east or west, then the rest of the way: up to three legs, a waypoint at each turn (one that falls
// on the point before it is left out) whose guide line tells the distance and compass direction of
// the next leg (English only), and "You have arrived" at the destination. The path has a point
// about every 20 m. Each guide line has an audio file, served under audio/, whose content is the
// line's text: a stand-in for the voice.
//
// Answer, a record a line, fields split by '|':
//   P|id|type|lat,lng|guide line|location|file.mp3   a waypoint
//   L|lat,lng                                        a point of the path
package obmero.android.hearway.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GuideServer {
	private static final String[] COMPASS = {"north", "east", "south", "west"};
	private final Map<String, String> audio = new ConcurrentHashMap<String, String>();
	public final HttpServer server;

	public GuideServer() throws IOException {
		server = Http.serve("text/plain; charset=utf-8", (path, q) -> {
			if (path.endsWith("/getaudionavigation")) return route(q).getBytes(StandardCharsets.UTF_8);
			if (path.contains("/audio/")) {
				String text = audio.get(path.substring(path.lastIndexOf('/') + 1));
				return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
			}
			return null;
		});
	}

	private String route(Map<String, String> q) {
		double lat0 = Double.parseDouble(q.get("latitude_start")), lng0 = Double.parseDouble(q.get("longitude_start"));
		double lat1 = Double.parseDouble(q.get("latitude_end")), lng1 = Double.parseDouble(q.get("longitude_end"));
		double midLat = (lat0 + lat1) / 2;
		List<double[]> corners = new ArrayList<double[]>();
		for (double[] c : new double[][] {{lat0, lng0}, {midLat, lng0}, {midLat, lng1}, {lat1, lng1}}) {
			// a turn that falls on the point before it is no waypoint
			if (corners.isEmpty() || !Arrays.equals(c, corners.get(corners.size() - 1))) corners.add(c);
		}
		double[][] turns = corners.toArray(new double[0][]);
		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < turns.length; i++) {
			String line = "You have arrived";
			if (i + 1 < turns.length) {
				double[] a = turns[i], b = turns[i + 1];
				String dir = COMPASS[a[0] != b[0] ? (b[0] > a[0] ? 0 : 2) : (b[1] > a[1] ? 1 : 3)];
				line = "Walk " + Math.round(Http.distance(a[0], a[1], b[0], b[1])) + " meters " + dir;
			}
			String file = "line" + Integer.toHexString((line + i).hashCode()) + ".mp3";
			audio.put(file, line);
			answer.append("P|").append(i + 1).append('|').append(q.get("navigation_type")).append('|')
					.append(turns[i][0]).append(',').append(turns[i][1]).append('|').append(line)
					.append("|Turn ").append(i + 1).append('|').append(file).append('\n');
		}
		for (int i = 0; i + 1 < turns.length; i++) {
			double[] a = turns[i], b = turns[i + 1];
			long steps = Math.max(1, Math.round(Http.distance(a[0], a[1], b[0], b[1]) / 20));
			for (long s = 0; s < steps; s++) {
				answer.append("L|").append(a[0] + (b[0] - a[0]) * s / steps).append(',').append(a[1] + (b[1] - a[1]) * s / steps).append('\n');
			}
		}
		return answer.append("L|").append(lat1).append(',').append(lng1).append('\n').toString();
	}

	public String address() {
		return Http.address(server);
	}
}
