/*
 * Test stand-in for the update server (https://updates.example) and the recitation servers
 * (https://…mp3quran.net), which cannot be reached here. One HTTPS server serves GET and HEAD
 * for any host name from a folder that the test fills: the URL path /a/b.json is the
 * file <root>/a/b.json (200, or 404 when missing). A file "<name>.status" next to it changes the
 * answer: its first line "CODE" or "CODE LOCATION" (e.g. "302 https://updates.example/x"), then
 * optional header lines "Name: value"; a Content-Length line sets the declared length (the body is
 * cut to it, or sent whole and broken off when it is declared longer).
 * The server listens on port 443 of a loopback address of its own (127.0.x.y, from the process id,
 * so that test runs in parallel do not clash), and start() writes the hosts file named by the
 * system property jdk.net.hosts.file (given to the test JVM in surefire's argLine) so that these
 * host names resolve to it. The server's self-signed certificate (made with the JDK's keytool, for
 * those names) is trusted through HttpsURLConnection's default socket factory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class HttpsStandIn {
	// Kept in a system property so that every Robolectric sandbox (each has its own copy of this
	// class) shares the one server and its folder.
	private static final String ROOT = "standin.https.root";
	/** The host names served. */
	public static final String[] HOSTS = {"updates.example", "mp3quran.net", "server6.mp3quran.net",
			"server7.mp3quran.net", "server8.mp3quran.net", "server9.mp3quran.net", "server10.mp3quran.net",
			"server11.mp3quran.net", "server12.mp3quran.net", "server13.mp3quran.net", "server14.mp3quran.net",
			"server15.mp3quran.net", "server16.mp3quran.net"};

	/**
	 * Starts the server once per JVM and gives it a new, empty folder to serve, which is returned
	 * for the test to fill.
	 */
	public static synchronized Path start() throws Exception {
		if (System.getProperty(ROOT) == null) {
			Path dir = Files.createTempDirectory("https-standin");
			Path store = dir.resolve("standin.p12");
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "standin",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=updates.example",
					"-ext", "SAN=dns:updates.example,dns:mp3quran.net,dns:*.mp3quran.net")
					.redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream input = Files.newInputStream(store)) {
				keys.load(input, "standin".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keys, "standin".toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			HttpsServer server = null;
			String address = null;
			long pid = ProcessHandle.current().pid();
			for (int attempt = 0; server == null; attempt++) {
				long n = pid + attempt * 7919L;
				address = "127.0." + (n / 250 % 250 + 1) + "." + (n % 250 + 1);
				try {
					server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
				} catch (BindException e) {
					if (attempt == 20) throw e;
				}
			}
			server.setHttpsConfigurator(new HttpsConfigurator(context));
			server.createContext("/", HttpsStandIn::serve);
			server.setExecutor(null);
			server.start();
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			StringBuilder hosts = new StringBuilder();
			for (String host : HOSTS) hosts.append(address).append(' ').append(host).append('\n');
			Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), hosts);
		}
		Path root = Files.createTempDirectory("https-standin-root");
		System.setProperty(ROOT, root.toString());
		return root;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		try {
			Path root = Path.of(System.getProperty(ROOT));
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			Path status = file.resolveSibling(file.getFileName() + ".status");
			int code = 404;
			byte[] body = new byte[0];
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				code = 200;
				body = Files.readAllBytes(file);
			}
			long length = body.length;
			if (file.startsWith(root) && Files.isRegularFile(status)) {
				String[] lines = Files.readString(status).trim().split("\\R");
				String[] parts = lines[0].trim().split("\\s+", 2);
				code = Integer.parseInt(parts[0]);
				if (parts.length > 1) exchange.getResponseHeaders().set("Location", parts[1]);
				for (int i = 1; i < lines.length; i++) {
					String[] header = lines[i].split(":", 2);
					if (header[0].trim().equalsIgnoreCase("Content-Length")) length = Long.parseLong(header[1].trim());
					else exchange.getResponseHeaders().set(header[0].trim(), header[1].trim());
				}
			}
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(code, head || length == 0 ? -1 : length);
			if (!head && length > 0) {
				// A declared length above the body's sends the body and then breaks off.
				try (OutputStream output = exchange.getResponseBody()) {
					output.write(body, 0, (int) Math.min(length, body.length));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private HttpsStandIn() {
	}
}
