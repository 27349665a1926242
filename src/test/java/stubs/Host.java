package stubs;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;

/**
 * Starts the host with the module through {@link Start} on fresh settings (once per test JVM) and drives it as
 * a browser: cookies kept, redirects not followed.
 */
public class Host {

	public static Path config;
	public static String base;
	private static Server server;
	private static int port;

	public final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
	public int status;
	public String location;
	public String body;

	/** Writes settings before the start: section (e.g. "RemoteAuthentication/CAS") then key=value pairs. */
	public static void setting(String section, String... pairs) throws IOException {
		if (config == null)
			config = Files.createTempDirectory("dif-config");
		Path file = config.resolve("dif2/" + section + ".properties");
		Properties props = new Properties();
		if (Files.exists(file))
			props.load(Files.newBufferedReader(file));
		for (String pair : pairs)
			props.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		Files.createDirectories(file.getParent());
		props.store(Files.newBufferedWriter(file), null);
	}

	public static Properties stored(String section) throws IOException {
		Properties props = new Properties();
		Path file = config.resolve("dif2/" + section + ".properties");
		if (Files.exists(file))
			props.load(Files.newBufferedReader(file));
		return props;
	}

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		if (config == null)
			config = Files.createTempDirectory("dif-config");
		System.setProperty("dif.config", config.toString());
		System.setProperty("dif.port", String.valueOf(port()));
		base = "http://localhost:" + port() + "/";
		server = Start.start(port());
	}

	/** The host's port, chosen before the start so that settings can name the host's own URLs. */
	public static synchronized int port() throws IOException {
		if (port == 0)
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		return port;
	}

	public Host get(String url) throws Exception {
		return send(HttpRequest.newBuilder(uri(url)).GET());
	}

	public Host post(String url, String... pairs) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			form.put(pairs[i], pairs[i + 1]);
		return post(url, form);
	}

	public Host post(String url, Map<String, String> form) throws Exception {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet())
			data.append(data.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		return send(HttpRequest.newBuilder(uri(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(data.toString())));
	}

	/** Follows the last answer's redirect (relative ones against the host). */
	public Host follow() throws Exception {
		return get(location);
	}

	/** Submits the last answer's first form with its hidden fields and the given extra fields. */
	public Host submit(String... pairs) throws Exception {
		Map<String, String> form = hidden(body);
		for (int i = 0; i < pairs.length; i += 2)
			form.put(pairs[i], pairs[i + 1]);
		return post(find("<form[^>]*action=\"([^\"]*)\"", body), form);
	}

	public static Map<String, String> hidden(String html) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find())
			fields.put(unescape(m.group(1)), unescape(m.group(2)));
		return fields;
	}

	public static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? unescape(m.group(1)) : null;
	}

	/** The logged user shown by the home stage, or null. */
	public String user() throws Exception {
		return find("<span id=\"user\">([^<]*)<", get("page?stage=difhomestage").body);
	}

	private static String unescape(String s) {
		return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static URI uri(String url) {
		return URI.create(url.startsWith("http") ? url : base + (url.startsWith("/") ? url.substring(1) : url));
	}

	private Host send(HttpRequest.Builder request) throws IOException, InterruptedException {
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		status = response.statusCode();
		location = response.headers().firstValue("Location").orElse(null);
		body = response.body();
		return this;
	}
}
