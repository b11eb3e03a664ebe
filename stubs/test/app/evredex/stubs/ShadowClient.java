// Stand-in for the native core behind app.evredex.mobilecore.Client (a Go library that is not in this
// repo): a Robolectric shadow, registered in robolectric.properties, that does the core's work in Java.
// It talks HTTP to the backend (the system property "evredex.backend" replaces the base URL's host),
// keeps the session under storagePath, drives the app's Tunnel and sends JSON events to the listener.
package app.evredex.stubs;

import app.evredex.mobilecore.Client;
import app.evredex.mobilecore.EventListener;
import app.evredex.mobilecore.Tunnel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Client.class)
public class ShadowClient {
	private String base, appVersion;
	private File sessionFile;
	private Tunnel tunnel;
	private EventListener events;
	private volatile String status = "disconnected", endpoint = "", loginId;

	@Implementation
	protected void __constructor__(String baseURL, String storagePath, String proto, String appVersion, Tunnel tunnel, EventListener events) {
		URL u = url(baseURL);
		String host = System.getProperty("evredex.backend");
		this.base = host == null ? baseURL : host + u.getPath();
		this.sessionFile = new File(storagePath, "session");
		this.appVersion = appVersion;
		this.tunnel = tunnel;
		this.events = events;
	}

	@Implementation
	protected String state() {
		return json("status", "status", status, "endpoint", endpoint, "authenticated", isAuthenticated()).toString();
	}

	@Implementation
	protected boolean isAuthenticated() {
		return sessionFile.exists();
	}

	@Implementation
	protected String loginStart() throws Exception {
		JSONObject r = new JSONObject(call("POST", "/login/start"));
		String id = r.getString("id");
		loginId = id;
		emit("browser_opened");
		new Thread(() -> poll(id)).start();
		return r.getString("url");
	}

	private void poll(String id) {
		try {
			while (id.equals(loginId)) {
				JSONObject r = new JSONObject(call("GET", "/login/poll?id=" + id));
				if (r.getString("status").equals("done")) {
					if (id.equals(loginId)) signedIn(r.getString("session"));
					return;
				}
				Thread.sleep(200);
			}
		} catch (Exception e) {
			if (id.equals(loginId)) emit("login_failed", "error", e.getMessage());
		}
	}

	@Implementation
	protected void loginCancel() {
		loginId = null;
		emit("login_failed");
	}

	@Implementation
	protected void claimPairingToken(String token) throws Exception {
		signedIn(new JSONObject(call("POST", "/pair/claim?token=" + token)).getString("session"));
	}

	private void signedIn(String session) throws Exception {
		loginId = null;
		Files.write(sessionFile.toPath(), session.getBytes(StandardCharsets.UTF_8));
		emit("login_complete");
	}

	@Implementation
	protected void logout() {
		if (!status.equals("disconnected")) disconnect();
		try {
			call("POST", "/logout");
		} catch (Exception ignored) {
			// The session is forgotten here even when the backend can't be told.
		}
		sessionFile.delete();
		emit("logged_out");
	}

	@Implementation
	protected void connect(boolean lockdown, boolean multipath) {
		setStatus("connecting", 0, "");
		JSONObject config;
		for (int attempt = 1; ; attempt++) {
			try {
				config = new JSONObject(call("GET", "/vpn/config?lockdown=" + lockdown + "&multipath=" + multipath));
				break;
			} catch (Exception e) {
				if (attempt > 3) {
					setStatus("failed", 0, e.getMessage());
					return;
				}
				setStatus("reconnecting", attempt, "");
				sleep(500);
			}
		}
		try {
			tunnel.start(config.toString());
			JSONObject out = config.getJSONArray("outbounds").getJSONObject(0);
			endpoint = out.getString("server") + ":" + out.getInt("server_port");
			setStatus("connected", 0, "");
		} catch (Exception e) {
			setStatus("failed", 0, e.getMessage());
		}
	}

	@Implementation
	protected void disconnect() {
		tunnel.stop();
		endpoint = "";
		setStatus("disconnected", 0, "");
	}

	@Implementation
	protected String checkUpdate(String channel) throws Exception {
		return call("GET", "/update/check?channel=" + channel + "&version=" + appVersion);
	}

	@Implementation
	protected void downloadUpdate(String urlStr, String path, String sha256) throws Exception {
		HttpURLConnection c = (HttpURLConnection) url(urlStr).openConnection();
		long size = c.getContentLengthLong(), done = 0;
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		File file = new File(path);
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n, pct = -1; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				md.update(buf, 0, n);
				done += n;
				int p = size > 0 ? (int) (done * 100 / size) : 0;
				if (p != pct) emit("update_progress", "update_progress", pct = p);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) hex.append(String.format("%02x", b));
		if (!hex.toString().equalsIgnoreCase(sha256)) {
			file.delete();
			throw new Exception("SHA-256 mismatch");
		}
	}

	/** The response body; a status other than 2xx throws with the backend's error message. */
	private String call(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) url(base + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(3000);
		if (sessionFile.exists()) c.setRequestProperty("Authorization", "Bearer " + new String(Files.readAllBytes(sessionFile.toPath()), StandardCharsets.UTF_8));
		boolean ok = c.getResponseCode() / 100 == 2;
		try (InputStream in = ok ? c.getInputStream() : c.getErrorStream()) {
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (!ok) throw new Exception(body.startsWith("{") ? new JSONObject(body).optString("error", body) : "HTTP " + c.getResponseCode());
			return body;
		}
	}

	private void setStatus(String s, int attempt, String error) {
		status = s;
		emit("status", "status", s, "error", error, "attempt", attempt, "endpoint", endpoint);
	}

	private void emit(String type, Object... fields) {
		events.onEvent(json(type, fields).toString());
	}

	private static JSONObject json(String type, Object... fields) {
		try {
			JSONObject e = new JSONObject().put("type", type);
			for (int i = 0; i < fields.length; i += 2) e.put((String) fields[i], fields[i + 1]);
			return e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static URL url(String s) {
		try {
			return new URL(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {
		}
	}
}
