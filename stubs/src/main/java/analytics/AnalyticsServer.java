// Stand-in for the game's analytics server (https://analytics.example/add_event_surv.php), which
// can't be had: it serves that path on 127.0.0.1, keeps each POST's body and answers 200.
package analytics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsServer {

	private static final String HOST = "analytics.example";
	// Robolectric loads a copy of this class in each sandbox, so what the JVM shares lives here.
	private static final String PORT_PROPERTY = "analytics.server.port";
	private static final String INSTALLED_PROPERTY = "analytics.server.installed";

	private static HttpServer server;
	private static final List<String> events = new CopyOnWriteArrayList<>();

	private AnalyticsServer() {
	}

	public static synchronized void start() throws IOException {
		events.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/add_event_surv.php", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
		if (System.getProperty(INSTALLED_PROPERTY) == null) {
			System.setProperty(INSTALLED_PROPERTY, "true");
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHttps() : null);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static List<String> events() {
		return events;
	}

	/** Opens https://analytics.example/... as http://127.0.0.1:port/... and refuses other hosts. */
	private static final class LocalHttps extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			if (!HOST.equals(url.getHost())) {
				throw new IOException("no network here for https://" + url.getHost());
			}
			return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
		}
	}
}
