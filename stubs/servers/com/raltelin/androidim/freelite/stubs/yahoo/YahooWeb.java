/*
 * Stand-in for the Yahoo web services the client calls beside YMSG, on 127.0.0.2: the HTTPS
 * token login at login.yahoo.com (port 443, called by util.HttpsConnect) and the address book at
 * address.yahoo.com (port 80, read and written by YSession). Part of YahooServer.
 */
package com.raltelin.androidim.freelite.stubs.yahoo;

import com.raltelin.androidim.freelite.stubs.Servers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class YahooWeb {
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=(['\"])(.*?)\\2");

	/**
	 * Plain sockets rather than an HTTP server class, because HttpsConnect looks the B cookie up
	 * under the exact header name "set-cookie", and such classes rewrite header names.
	 */
	static void start(YahooServer argServer) throws IOException {
		// Both listeners run the same serve method and ignore the Host header, so each port
		// answers the token login and the address book alike. On the real services these paths
		// live on separate hosts, login.yahoo.com and address.yahoo.com.
		argServer.listen(Servers.tls().getServerSocketFactory().createServerSocket(), 443, s -> serve(argServer, s));
		argServer.listen(new ServerSocket(), 80, s -> serve(argServer, s));
	}

	/** MD5 of crumb and challenge, Base64 with '+', '/' and '=' turned into '.', '_' and '-'. */
	static String response(String argCrumb, String argChallenge) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest((argCrumb + argChallenge).getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(hash).replace('+', '.').replace('/', '_').replace('=', '-');
	}

	private static String readLine(InputStream argIn) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int ch = argIn.read(); ch != '\n'; ch = argIn.read()) {
			if (ch == -1) {
				throw new IOException("Connection closed");
			}
			if (ch != '\r') {
				line.write(ch);
			}
		}
		return line.toString("UTF-8");
	}

	private static String xml(String argText) {
		return argText.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	private static int bookId(YahooServer.Account argAccount, String argContact) {
		return argAccount.bookIds.computeIfAbsent(argContact, c -> argAccount.bookIds.size() + 1);
	}

	private static void serve(YahooServer argServer, Socket argSocket) throws Exception {
		InputStream in = argSocket.getInputStream();
		String[] request = readLine(in).split(" ");
		int length = 0;
		String cookie = "";
		for (String line = readLine(in); line.length() != 0; line = readLine(in)) {
			String name = line.substring(0, line.indexOf(':')).trim();
			String value = line.substring(line.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase("Cookie")) {
				cookie = value;
			}
		}
		byte[] content = new byte[length];
		new DataInputStream(in).readFully(content);

		String path = request[1].split("\\?")[0];
		Map<String, String> query = new HashMap<String, String>();
		if (request[1].contains("?")) {
			for (String pair : request[1].substring(request[1].indexOf('?') + 1).split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		String status = "200 OK";
		String setCookie = null;
		StringBuilder reply = new StringBuilder();
		synchronized (argServer) {
			if (path.equals("/config/pwtoken_get")) {
				// 0 and the token; 1235 for an unknown user, 1212 for a wrong password.
				YahooServer.Account account = argServer.accounts.get(query.get("login"));
				if (argServer.tokenServerEmpty) {
					// nothing
				} else if (account == null) {
					reply.append("1235\n");
				} else if (!account.password.equals(query.get("passwd"))) {
					reply.append("1212\n");
				} else {
					YahooServer.Login login = new YahooServer.Login();
					login.user = account.name;
					login.crumb = argServer.hex();
					login.y = argServer.hex();
					login.t = argServer.hex();
					login.b = argServer.hex();
					String token = argServer.hex() + argServer.hex();
					argServer.tokens.put(token, login);
					argServer.cookies.put(login.y, login);
					reply.append("0\nymsgr=").append(token).append("\npartnerid=").append(login.user).append("\n");
				}
			} else if (path.equals("/config/pwtoken_login")) {
				YahooServer.Login login = argServer.tokens.get(query.get("token"));
				if (login == null) {
					reply.append("100\n");
				} else {
					reply.append("0\ncrumb=").append(login.crumb).append("\nY=").append(login.y).append("\nT=")
							.append(login.t).append("\ncookievalidfor=86400\n");
					setCookie = "B=" + login.b + "&b=3&s=1; path=/; domain=.yahoo.com";
				}
			} else if (path.equals("/yab/us")) {
				// The address book of the account whose Y cookie came with the request.
				Matcher y = Pattern.compile("Y=([^; ]*)").matcher(cookie);
				YahooServer.Login login = y.find() ? argServer.cookies.get(y.group(1)) : null;
				YahooServer.Account account = login == null ? null : argServer.accounts.get(login.user);
				if (account == null) {
					status = "403 Forbidden";
				} else if (request[0].equals("POST")) {
					Matcher entry = Pattern.compile("<ct\\s([^>]*)>").matcher(new String(content, "UTF-8"));
					while (entry.find()) {
						Map<String, String> attributes = new HashMap<String, String>();
						for (Matcher attribute = ATTRIBUTE.matcher(entry.group(1)); attribute.find();) {
							attributes.put(attribute.group(1), attribute.group(3).replace("&lt;", "<").replace("&gt;", ">")
									.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
						}
						String contact = attributes.get("yi");
						if (contact != null && attributes.containsKey("nn")) {
							bookId(account, contact);
							account.nicknames.put(contact, attributes.get("nn"));
						}
					}
				} else {
					reply.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ab k=\"").append(xml(account.name))
							.append("\" cc=\"1\">\n");
					for (Set<String> group : account.groups.values()) {
						for (String contact : group) {
							reply.append("<ct id=\"").append(bookId(account, contact)).append("\" yi=\"").append(xml(contact))
									.append("\"");
							if (account.nicknames.containsKey(contact)) {
								reply.append(" nn=\"").append(xml(account.nicknames.get(contact))).append("\"");
							}
							reply.append("/>\n");
						}
					}
					reply.append("</ab>\n");
				}
			} else {
				status = "404 Not Found";
			}
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		OutputStream out = argSocket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
				+ body.length + "\r\n" + (setCookie == null ? "" : "set-cookie: " + setCookie + "\r\n")
				+ "Connection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}
}
