/*
 * Stand-in for the licence server (licensing.vendor.example and its s-licensing test twin, which
 * MunduLicense calls) and for the market API (android.clients.google.com, which LicenseManagerImpl
 * asks whether the app was bought). Neither has sold a key or recorded a purchase, so every
 * activation and deactivation is refused and no purchase is found; the upgrade check offers no
 * newer build. Listens on 127.0.0.6: port 80 (HTTP) and 443 (HTTPS, stubs/tls/server.p12).
 */
package com.raltelin.androidim.freelite.stubs.licence;

import com.google.protobuf.UnknownFieldSet;
import com.raltelin.androidim.freelite.stubs.Servers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class LicenceServers {

	private static final String PATH = "/LKM/Webapp/public_html/";

	/** Prefix of the RC4 key that seals the licence requests and replies; two digits complete it. */
	private static final String SALT = "SALT_PLACEHOLDER:";

	/** Reply status the client treats as fatal. */
	private static final int FATAL = 3;

	private static final Random random = new Random();

	private static HttpServer http;

	private static HttpsServer https;

	private LicenceServers() {
	}

	public static synchronized void start() throws Exception {
		if (http != null) return;
		InetAddress address = InetAddress.getByName("127.0.0.6");
		http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		http.createContext(PATH + "activatelicense.php", ex -> reply(ex, 200, seal(activate(unseal(ex)))));
		http.createContext(PATH + "deactivatelicense.php", ex -> reply(ex, 200, seal(deactivate(unseal(ex)))));
		http.createContext(PATH + "getupgradeinfo.php", ex -> reply(ex, 200, upgradeInfo(params(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8)));
		http.start();

		https = Servers.https("127.0.0.6");
		https.createContext("/market/api/ApiRequest", LicenceServers::marketRequest);
		https.start();
	}

	public static synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		https.stop(0);
		http = null;
		https = null;
	}

	/** No key has been sold, so a key is never valid; a request without one gets no text. */
	private static String activate(Map<String, String> request) {
		if (request == null || !request.containsKey("BLID") || !request.containsKey("DVCI"))
			return FATAL + "|Malformed licence request.";
		String key = request.get("DSTK");
		if (key == null || key.length() == 0)
			return FATAL + "|";
		return FATAL + "|The licence key " + key + " is not valid for build " + request.get("BLID") + ".";
	}

	/** No key has been activated, so none is active on the asking device. */
	private static String deactivate(Map<String, String> request) {
		if (request == null || !request.containsKey("DVCI"))
			return FATAL + "|Malformed licence request.";
		return FATAL + "|No licence key is active on device " + request.get("DVCI") + ".";
	}

	/** status|url|build id|build size|next check date|message; status 0: no newer build. */
	private static String upgradeInfo(Map<String, String> request) {
		String build = request.containsKey("BLID") ? request.get("BLID") : "";
		String nextCheck = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
		return "0||" + build + "|0|" + nextCheck + "|Build " + build + " is the latest version.";
	}

	/** The market holds no purchase: an unauthenticated request is refused, any other finds no app. */
	private static void marketRequest(HttpExchange ex) throws IOException {
		try {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			UnknownFieldSet request = UnknownFieldSet.parseFrom(Base64.getDecoder().decode(params(form).get("request")));
			UnknownFieldSet context = UnknownFieldSet.parseFrom(request.getField(1).getLengthDelimitedList().get(0));
			UnknownFieldSet apps = UnknownFieldSet.parseFrom(request.getField(2).getGroupList().get(0).getField(4).getLengthDelimitedList().get(0));
			if (!apps.getField(2).getLengthDelimitedList().get(0).toStringUtf8().startsWith("pname:")) {
				reply(ex, 400, null);
				return;
			}
			if (context.getField(1).getLengthDelimitedList().isEmpty()) {
				reply(ex, 403, null);
				return;
			}
		} catch (RuntimeException e) {
			reply(ex, 400, null);
			return;
		}
		UnknownFieldSet appsResponse = UnknownFieldSet.newBuilder()
				.addField(2, UnknownFieldSet.Field.newBuilder().addVarint(0).build()).build();
		UnknownFieldSet group = UnknownFieldSet.newBuilder()
				.addField(3, UnknownFieldSet.Field.newBuilder().addLengthDelimited(appsResponse.toByteString()).build()).build();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
			UnknownFieldSet.newBuilder().addField(1, UnknownFieldSet.Field.newBuilder().addGroup(group).build()).build().writeTo(gzip);
		}
		reply(ex, 200, body.toByteArray());
	}

	/** Reads ?DATA=: Base64 of the RC4-sealed query, then the two digits that complete the key. */
	private static Map<String, String> unseal(HttpExchange ex) {
		try {
			String data = URLDecoder.decode(params(ex.getRequestURI().getRawQuery()).get("DATA"), "UTF-8");
			String salt = data.substring(data.length() - 2);
			byte[] query = rc4(Base64.getDecoder().decode(data.substring(0, data.length() - 2)), salt);
			return params(new String(query, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] seal(String text) {
		String salt = String.valueOf(10 + random.nextInt(90));
		return (Base64.getEncoder().encodeToString(rc4(text.getBytes(StandardCharsets.UTF_8), salt)) + salt).getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] rc4(byte[] data, String salt) {
		try {
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((SALT + salt).getBytes(StandardCharsets.US_ASCII), "ARCFOUR"));
			return rc4.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) ex.getResponseBody().write(body);
		ex.close();
	}
}
