package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's ad server, which can't be had: an HTTPS server on 127.0.0.1:443 that
 * answers every request with the file under files/ (or another folder) named by the URL path
 * (404 when there is none), whatever the host, query or body. Its certificate (adserver.p12) names the ad hosts;
 * a run that uses it resolves them to 127.0.0.1 with -Djdk.net.hosts.file=stubs/adserver/hosts
 * and trusts it with -Djavax.net.ssl.trustStore=stubs/adserver/truststore.p12.
 */
public class AdServer implements HttpHandler {
	private static final File HOME = new File("stubs/adserver");
	private static final char[] PASSWORD = "adserver".toCharArray();

	/** The paths asked for, in order. */
	public final List<String> requested = new CopyOnWriteArrayList<String>();
	/** The last body posted to each path. */
	public final Map<String, String> posted = new ConcurrentHashMap<String, String>();
	private HttpsServer server;
	private File files;

	public static AdServer start() throws Exception {
		return start(new File(HOME, "files"));
	}

	/** Answers from the files under another folder. */
	public static AdServer start(File files) throws Exception {
		AdServer adServer = new AdServer();
		adServer.files = files;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(HOME, "adserver.p12"))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		adServer.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		adServer.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		adServer.server.createContext("/", adServer);
		adServer.server.start();
		return adServer;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		posted.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		requested.add(path);
		File file = new File(files, path);
		boolean found = file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
