// Stand-in for the Twitter API on 127.0.0.1 over HTTPS: answers twitter4j 2.1.12's xAuth access-token request and status update.
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Knows one account, the one it was started with. A right screen name and password get a new
 * access token; a status update with a token it gave is kept and answered as a status.
 */
public class TwitterStandIn {

	private final String screenName;
	private final String password;
	private final HttpsServer server;
	private final SSLContext ssl;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * twitter4j sends the xAuth request over HTTPS whatever its settings say, so the server has a
	 * key of its own, made here by the JDK's keytool, for 127.0.0.1.
	 */
	public TwitterStandIn(String screenName, String password) throws IOException, GeneralSecurityException, InterruptedException {
		this.screenName = screenName;
		this.password = password;
		File keystore = File.createTempFile("twitter-stand-in", ".p12");
		keystore.delete();
		char[] secret = "stand-in".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-validity", "2").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make the server's key");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, secret);
		}
		keystore.delete();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, secret);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/oauth/access_token", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				accessToken(exchange);
			}
		});
		server.createContext("/1/statuses/update.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				update(exchange);
			}
		});
		server.start();
	}

	/**
	 * Points twitter4j at this server through its own system properties, and has HTTPS
	 * connections trust this server's key.
	 */
	public void configureTwitter4j() {
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("twitter4j.http.useSSL", "true");
		System.setProperty("twitter4j.restBaseURL", base + "1/");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	/**
	 * The texts of the statuses it was sent, oldest first.
	 */
	public List<String> getStatuses() {
		return new ArrayList<String>(statuses);
	}

	public void stop() {
		server.stop(0);
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		// Only the screen name and password given to the constructor are accepted, and the
		// request's OAuth signature and consumer key are not checked, unlike Twitter, which
		// verifies the signature before answering.
		if (!screenName.equals(form.get("x_auth_username")) || !password.equals(form.get("x_auth_password"))) {
			answer(exchange, 401, "Invalid user name or password");
			return;
		}
		// twitter4j reads the user id from the token, before its first '-'.
		String token = "1-" + UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
				+ "&user_id=1&screen_name=" + screenName);
	}

	private void update(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher token = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
		// Only the token's value is matched against the tokens this object issued; the signature
		// and token secret are ignored, whereas Twitter rejects a request whose OAuth signature
		// does not verify.
		if (!token.find() || !tokens.contains(URLDecoder.decode(token.group(1), "UTF-8"))) {
			answer(exchange, 401, "{\"error\":\"Could not authenticate you.\"}");
			return;
		}
		String text = readForm(exchange).get("status");
		statuses.add(text);
		String json = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
		// The id is the count of statuses kept so far, and the creation time is a fixed value,
		// where Twitter gives each status its own id and time.
		answer(exchange, 200, "{\"id\":" + statuses.size() + ",\"text\":\"" + json
				+ "\",\"source\":\"web\",\"created_at\":\"Thu Dec 17 10:00:00 +0000 2026\""
				+ ",\"truncated\":false,\"favorited\":false}");
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;) {
			body.write(buffer, 0, read);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
