/*
 * Stand-in for the file-transfer server that ui.MunduFileTransfer uploads to: plain HTTP on
 * 127.0.0.7:80, where stubs/hosts sends licensing.provider.example and its s-licensing twin.
 * authenticatefiletransfer.php checks the announced file and clears it for upload,
 * filetransfer.php takes the multipart upload, checks it against that clearance and its MD5, and
 * stores it; the link it answers serves the stored bytes back from this server.
 */
package com.raltelin.androidim.freelite.stubs.filetransfer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Replies are "status|text|": to the clearance 0 (go on and upload), 1 (the same file is stored
 * already; text is its link) or 2 (refused; text says why), each followed by two random digits;
 * to the upload 0 (text is the link) or 2 (refused).
 */
public class FileTransferServer {
	public static final String HOST = "127.0.0.7";
	private static final String PATH = "/LKM/Webapp/public_html/", FILES = "/files/";
	private static final String BOUNDARY = "----007", PART = "\r\nContent-Disposition: form-data; name=";
	/** The text parts of an upload, in the order the client writes them. */
	private static final String[] FIELDS = { "DSTK", "DVCI", "BLID", "FLSZ", "FLNM", "CKSM", "FPID" };
	private static final int REFUSED = 2;

	private final HttpServer server;
	private final Random random = new Random();
	/** Clearances not yet used: DSTK|DVCI|BLID|FLSZ|CKSM|name the upload will carry. */
	private final Set<String> cleared = new HashSet<String>();
	/** Stored files by the path of their link, and those paths by FLSZ|CKSM|name. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> paths = new HashMap<String, String>();

	private FileTransferServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
		server.createContext(PATH + "authenticatefiletransfer.php", this::authenticate);
		server.createContext(PATH + "filetransfer.php", this::upload);
		server.createContext(FILES, this::download);
	}

	public static FileTransferServer start() throws IOException {
		FileTransferServer ft = new FileTransferServer();
		ft.server.start();
		return ft;
	}

	public void stop() {
		server.stop(0);
	}

	/** The bytes the link serves, or null when it serves none. */
	public static byte[] fetch(String argLink) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(argLink).openConnection();
		try {
			if (conn.getResponseCode() != 200)
				return null;
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			conn.disconnect();
		}
	}

	private synchronized void authenticate(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String reason = null;
		for (String name : new String[] { "DSTK", "DVCI", "BLID", "FPID", "FLSZ", "FLNM", "CKSM", "LNID" })
			if (!q.containsKey(name))
				reason = "Parameter " + name + " is missing.";
		if (reason == null)
			reason = check(q.get("DVCI"), q.get("BLID"), q.get("FPID"), q.get("FLSZ"), q.get("FLNM"), q.get("CKSM"));
		if (reason == null && q.get("LNID").isEmpty())
			reason = "No language given.";
		String text = "Cleared for upload.";
		int status = 0;
		if (reason != null) {
			status = REFUSED;
			text = reason;
		} else {
			String name = uploadName(q.get("FLNM"));
			String path = paths.get(q.get("FLSZ") + "|" + q.get("CKSM") + "|" + name);
			if (path != null) {
				status = 1;
				text = link(ex, path);
			} else {
				cleared.add(q.get("DSTK") + "|" + q.get("DVCI") + "|" + q.get("BLID") + "|" + q.get("FLSZ") + "|"
						+ q.get("CKSM") + "|" + name);
			}
		}
		reply(ex, status + "|" + text + "|" + (10 + random.nextInt(90)));
	}

	private synchronized void upload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String length = ex.getRequestHeaders().getFirst("Content-Length");
		if (!"POST".equals(ex.getRequestMethod()) || !"multipart/form-data; boundary=--007".equals(type)) {
			reply(ex, REFUSED + "|Expected a multipart POST with boundary --007.|");
			return;
		}
		if (length == null || !length.equals(String.valueOf(body.length))) {
			reply(ex, REFUSED + "|Content-Length does not match the body.|");
			return;
		}
		// ISO-8859-1 maps each byte to one char, so offsets in text and bytes agree.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> f = new HashMap<String, String>();
		int at = BOUNDARY.length() + 2;
		String reason = text.startsWith(BOUNDARY + "\r\n") ? null : "The body does not open with the boundary.";
		for (int i = 0; reason == null && i < FIELDS.length; i++) {
			String open = PART + FIELDS[i] + "\r\n\r\n";
			int end = text.indexOf("\r\n" + BOUNDARY, at + open.length());
			if (!text.startsWith(open, at) || end < 0) {
				reason = "Part " + FIELDS[i] + " is missing.";
			} else {
				f.put(FIELDS[i], text.substring(at + open.length(), end));
				at = end + 2 + BOUNDARY.length();
			}
		}
		if (reason == null)
			reason = check(f.get("DVCI"), f.get("BLID"), f.get("FPID"), f.get("FLSZ"), f.get("FLNM"), f.get("CKSM"));
		byte[] data = null;
		if (reason == null) {
			String open = PART + "filename; filename=" + f.get("FLNM") + "\r\nContent-Type: multipart/alternative\r\n\r\n";
			String close = "\r\n" + BOUNDARY + "--\r\n";
			int size = Integer.parseInt(f.get("FLSZ"));
			if (!text.startsWith(open, at))
				reason = "The file part is missing or names another file.";
			else if (body.length != at + open.length() + size + close.length() || !text.endsWith(close))
				reason = "The file is not " + size + " bytes long.";
			else
				data = Arrays.copyOfRange(body, at + open.length(), at + open.length() + size);
		}
		if (reason == null && !md5(data).equals(f.get("CKSM")))
			reason = "The checksum does not match the file.";
		if (reason == null && f.get("FLNM").length() > 100)
			reason = "The file name is too long.";
		if (reason == null && !cleared.remove(f.get("DSTK") + "|" + f.get("DVCI") + "|" + f.get("BLID") + "|" + f.get("FLSZ")
				+ "|" + f.get("CKSM") + "|" + f.get("FLNM")))
			reason = "The upload was not cleared by authenticatefiletransfer.php.";
		if (reason != null) {
			reply(ex, REFUSED + "|" + reason + "|");
			return;
		}
		String path = FILES + (files.size() + 1) + "/" + f.get("FLNM");
		files.put(path, data);
		paths.put(f.get("FLSZ") + "|" + f.get("CKSM") + "|" + f.get("FLNM"), path);
		reply(ex, "0|" + link(ex, path) + "|");
	}

	private synchronized void download(HttpExchange ex) throws IOException {
		byte[] data = "GET".equals(ex.getRequestMethod()) ? files.get(ex.getRequestURI().getRawPath()) : null;
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
		if (data != null)
			ex.getResponseBody().write(data);
		ex.close();
	}

	/** Checks the fields both requests carry; returns why they are refused, or null. */
	private static String check(String argDevice, String argBuild, String argFpid, String argSize, String argName,
			String argChecksum) {
		if (!argDevice.matches(":A:[^:]+:"))
			return "Malformed device id.";
		if (!argBuild.matches("\\d+"))
			return "Malformed build id.";
		if (!"1".equals(argFpid))
			return "Unknown product.";
		if (!argSize.matches("\\d{1,9}") || Integer.parseInt(argSize) == 0)
			return "Malformed file size.";
		if (!argName.matches("[A-Za-z0-9.*_+%-]+"))
			return "The file name is not URL-encoded.";
		if (!argChecksum.matches("[0-9a-f]{32}"))
			return "Malformed checksum.";
		return null;
	}

	/** The name the upload carries for an announced one: past 100 characters, the first 90 and the extension. */
	private static String uploadName(String argName) {
		int dot = argName.lastIndexOf('.');
		return argName.length() > 100 && dot >= 90 ? argName.substring(0, 90) + argName.substring(dot) : argName;
	}

	private static String md5(byte[] argData) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(argData))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The link on the host the client asked, so the live and test names each keep their own. */
	private static String link(HttpExchange ex, String argPath) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null ? "licensing.provider.example" : host) + argPath;
	}

	private static void reply(HttpExchange ex, String argText) throws IOException {
		byte[] body = argText.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
