// Stand-in for the ad server, as plain as an ad service stand-in may be: getBanner.php answers a
// banner for the place and category asked ("id|lat|lon|image address", the id 100 plus the
// category), banner.png serves its image (stubs/banner.png, a plain placeholder) and
// goToBannerDest.php a click-through page for the ad.
package obmero.android.hearway.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {
	public final HttpServer server;

	public AdServer() throws IOException {
		byte[] image = Files.readAllBytes(Path.of("stubs", "banner.png"));
		server = Http.serve("text/html; charset=utf-8", (path, q) -> {
			if (path.endsWith("/getBanner.php")) {
				int id = 100 + Math.max(0, Integer.parseInt(q.get("poi")));
				String banner = id + "|" + q.get("lat") + "|" + q.get("lon") + "|" + address() + "ad_interface/banner.png?ad_id=" + id;
				return banner.getBytes(StandardCharsets.UTF_8);
			}
			if (path.endsWith("/banner.png")) return image;
			if (path.endsWith("/goToBannerDest.php")) {
				return ("<html><body><h1>Ad " + q.get("ad_id") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
			}
			return null;
		});
	}

	public String address() {
		return Http.address(server);
	}
}
