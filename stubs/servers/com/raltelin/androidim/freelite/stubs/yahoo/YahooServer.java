/*
 * Stand-in for the Yahoo Messenger service that YSession talks to: the YMSG server on
 * 127.0.0.2:5050 (where stubs/hosts sends scs*.msg.yahoo.com) with accounts, buddy lists and
 * groups, presence, messages, typing notices, add requests, ignore lists and conferences.
 * YahooWeb serves the HTTPS token login and the address book beside it.
 */
package com.raltelin.androidim.freelite.stubs.yahoo;

import com.raltelin.androidim.freelite.protocol.yahoo.PacketBodyBuffer;
import com.raltelin.androidim.freelite.protocol.yahoo.YMSG9InputStream;
import com.raltelin.androidim.freelite.protocol.yahoo.YMSG9Packet;
import com.raltelin.androidim.freelite.stubs.Servers;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start it with start(), give it accounts with addAccount and ready-made buddies with addBuddy,
 * and stop() it. All state sits behind the server's lock.
 */
public class YahooServer {
	static final String ADDRESS = "127.0.0.2";
	private static final int AUTH = 0x57, AUTHRESP = 0x54, LOGON = 1, LOGOFF = 2, LIST = 0x55,
			FRIENDADD = 0x83, FRIENDREMOVE = 0x84, ROSTER = 0xD6, TYPING = 0x4B, PRESENCE = 0xC6,
			INVISIBLE = 0xC5, INITIAL_PRESENCE = 0xF0, BUDDYLIST = 0xF1, MESSAGE = 6, IGNORE = 0x85,
			CONFINVITE = 24, CONFLOGON = 25, CONFDECLINE = 26, CONFLOGOFF = 27, CONFADDINVITE = 28,
			CONFMSG = 29, CHANGE_GROUP = 0xE7;

	final Map<String, Account> accounts = new HashMap<String, Account>();
	/** Logins handed out by the token server, by token and by Y cookie. */
	final Map<String, Login> tokens = new HashMap<String, Login>(), cookies = new HashMap<String, Login>();
	private final Map<String, Conference> conferences = new HashMap<String, Conference>();
	private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	private final Random random = new Random();
	/** While set, the token server answers every token request with an empty page, as one out of order does. */
	public volatile boolean tokenServerEmpty;

	static class Login {
		String user, crumb, y, t, b;
	}

	static class Account {
		final String name, password;
		final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
		/** Buddies asked to accept this account and not answered yet. */
		final Set<String> pending = new HashSet<String>(), ignored = new LinkedHashSet<String>();
		final Map<String, String> lastGroup = new HashMap<String, String>(), nicknames = new HashMap<String, String>();
		final Map<String, Integer> bookIds = new HashMap<String, Integer>();
		/** Packets kept for the next sign-in: service, status, body. */
		final List<Object[]> held = new ArrayList<Object[]>();
		Conn conn;
		boolean visible;
		String status = "0", message = "", icon = "0";

		Account(String argName, String argPassword) {
			name = argName;
			password = argPassword;
		}

		String groupOf(String argBuddy) {
			for (Map.Entry<String, Set<String>> group : groups.entrySet()) {
				if (group.getValue().contains(argBuddy)) {
					return group.getKey();
				}
			}
			return null;
		}

		boolean watches(Account argOther) {
			return groupOf(argOther.name) != null && !pending.contains(argOther.name);
		}

		void add(String argGroup, String argBuddy) {
			groups.computeIfAbsent(argGroup, g -> new LinkedHashSet<String>()).add(argBuddy);
		}

		/** A null group removes the buddy from every group; emptied groups go. */
		void remove(String argBuddy, String argGroup) {
			for (Map.Entry<String, Set<String>> group : groups.entrySet()) {
				if ((argGroup == null || argGroup.equals(group.getKey())) && group.getValue().remove(argBuddy)) {
					lastGroup.put(argBuddy, group.getKey());
				}
			}
			groups.values().removeIf(Set::isEmpty);
			if (groupOf(argBuddy) == null) {
				pending.remove(argBuddy);
			}
		}
	}

	static class Conference {
		final Set<String> joined = new LinkedHashSet<String>(), invited = new LinkedHashSet<String>();
	}

	static class Conn {
		final Socket socket;
		final int sessionId;
		String name, challenge;
		Account account;

		Conn(Socket argSocket, int argSessionId) {
			socket = argSocket;
			sessionId = argSessionId;
		}
	}

	public static YahooServer start() throws IOException {
		YahooServer server = new YahooServer();
		server.listen(new ServerSocket(), 5050, server::serve);
		YahooWeb.start(server);
		return server;
	}

	public synchronized void addAccount(String argUser, String argPassword) {
		accounts.put(argUser, new Account(argUser, argPassword));
	}

	/** Puts an accepted buddy into the user's group, as if asked and answered long ago. */
	public synchronized void addBuddy(String argUser, String argGroup, String argBuddy) {
		accounts.get(argUser).add(argGroup, argBuddy);
	}

	public void stop() {
		for (Closeable closeable : open) {
			Servers.close(closeable);
		}
	}

	/** Serves the address's port, each connection on its own thread. */
	void listen(ServerSocket argListener, int argPort, Servers.Handler argHandler) throws IOException {
		Servers.listen(Servers.bind(argListener, ADDRESS, argPort), open, argHandler);
	}

	synchronized String hex() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private void serve(Socket argSocket) throws Exception {
		Conn conn;
		synchronized (this) {
			conn = new Conn(argSocket, random.nextInt() & 0x7FFFFFFF);
		}
		try {
			YMSG9InputStream in = new YMSG9InputStream(argSocket.getInputStream());
			while (true) {
				YMSG9Packet packet = in.readPacket();
				if (packet != null) {
					synchronized (this) {
						handle(conn, packet);
					}
				}
			}
		} finally {
			synchronized (this) {
				if (conn.account != null && conn.account.conn == conn) {
					signOff(conn.account);
				}
			}
		}
	}

	private static PacketBodyBuffer body(String... argPairs) {
		return add(new PacketBodyBuffer(), argPairs);
	}

	private static PacketBodyBuffer add(PacketBodyBuffer argBody, String... argPairs) {
		for (int i = 0; i < argPairs.length; i += 2) {
			argBody.addElement(argPairs[i], argPairs[i + 1]);
		}
		return argBody;
	}

	/** Writes the 20-byte header as YSession does (version 16, vendor 0), then the body. */
	private void send(Conn argConn, int argService, long argStatus, PacketBodyBuffer argBody) {
		byte[] data = argBody.getBuffer();
		ByteBuffer packet = ByteBuffer.allocate(20 + data.length);
		packet.put(new byte[] { 'Y', 'M', 'S', 'G', 0, 16, 0, 0 }).putShort((short) data.length)
				.putShort((short) argService).putInt((int) argStatus).putInt(argConn.sessionId).put(data);
		try {
			argConn.socket.getOutputStream().write(packet.array());
		} catch (IOException e) {
			Servers.close(argConn.socket);
		}
	}

	/** Sends to a signed-in account; else keeps the packet for its next sign-in if asked to. */
	private void deliver(Account argTo, boolean argHold, int argService, long argStatus, PacketBodyBuffer argBody) {
		if (argTo.conn != null) {
			send(argTo.conn, argService, argStatus, argBody);
		} else if (argHold) {
			argTo.held.add(new Object[] { argService, argStatus, argBody });
		}
	}

	private String[] presence(Account argAccount) {
		if ("99".equals(argAccount.status)) {
			return new String[] { "7", argAccount.name, "10", "99", "19", argAccount.message, "47", argAccount.icon };
		}
		return new String[] { "7", argAccount.name, "10", argAccount.status };
	}

	/** Signed-in accounts holding this one as an accepted buddy. */
	private List<Account> watchers(Account argAccount) {
		List<Account> result = new ArrayList<Account>();
		for (Account other : accounts.values()) {
			if (other.conn != null && other != argAccount && other.watches(argAccount)) {
				result.add(other);
			}
		}
		return result;
	}

	private void hide(Account argAccount) {
		if (argAccount.visible) {
			argAccount.visible = false;
			for (Account watcher : watchers(argAccount)) {
				send(watcher.conn, LOGOFF, 0, body("7", argAccount.name));
			}
		}
	}

	private void signOff(Account argAccount) {
		hide(argAccount);
		for (String id : new ArrayList<String>(conferences.keySet())) {
			leave(id, argAccount);
		}
		argAccount.conn = null;
	}

	private void handle(Conn argConn, YMSG9Packet argPacket) throws Exception {
		if (argPacket.service == AUTH) {
			argConn.name = argPacket.getValue("1");
			argConn.challenge = hex() + hex();
			send(argConn, AUTH, 1, body("1", argConn.name, "94", argConn.challenge, "13", "2"));
			return;
		}
		if (argPacket.service == AUTHRESP) {
			signOn(argConn, argPacket);
			return;
		}
		Account account = argConn.account;
		if (account == null) {
			return;
		}
		String contact = argPacket.getValue("7");
		Account to = accounts.get(argPacket.getValue("5"));
		switch (argPacket.service) {
		case PRESENCE:
			account.status = argPacket.getValue("10");
			account.message = argPacket.getValue("19") == null ? "" : argPacket.getValue("19");
			account.icon = argPacket.getValue("47") == null ? "0" : argPacket.getValue("47");
			int service = account.visible ? PRESENCE : LOGON;
			account.visible = true;
			for (Account watcher : watchers(account)) {
				send(watcher.conn, service, 0, body(presence(account)));
			}
			break;
		case INVISIBLE:
			if ("2".equals(argPacket.getValue("13"))) {
				hide(account);
			}
			break;
		case MESSAGE:
			if (to != null && !to.ignored.contains(account.name)) {
				deliver(to, true, MESSAGE, 1, body("4", account.name, "5", to.name, "14", argPacket.getValue("14")));
			}
			break;
		case TYPING:
			if (to != null && !to.ignored.contains(account.name)) {
				deliver(to, false, TYPING, 22, body("49", "TYPING", "4", account.name, "5", to.name, "13",
						argPacket.getValue("13"), "14", " "));
			}
			break;
		case FRIENDADD:
			Account buddy = accounts.get(contact);
			if (buddy != null && buddy != account) {
				boolean known = account.watches(buddy);
				account.add(argPacket.getValue("65"), contact);
				if (!known) {
					account.pending.add(contact);
					if (!buddy.ignored.contains(account.name)) {
						deliver(buddy, true, ROSTER, 3, body("4", account.name, "5", contact, "14",
								argPacket.getValue("14")));
					}
				}
			}
			break;
		case FRIENDREMOVE:
			account.remove(contact, argPacket.getValue("65"));
			break;
		case CHANGE_GROUP:
			if (argPacket.getValue("224").equals(account.groupOf(contact))) {
				account.groups.get(argPacket.getValue("224")).remove(contact);
				account.add(argPacket.getValue("264"), contact);
				account.groups.values().removeIf(Set::isEmpty);
			}
			break;
		case IGNORE:
			if ("1".equals(argPacket.getValue("13"))) {
				account.ignored.add(contact);
			} else {
				account.ignored.remove(contact);
			}
			break;
		case ROSTER:
			answer(account, to, "1".equals(argPacket.getValue("13")), argPacket.getValue("14"));
			break;
		case CONFINVITE:
		case CONFADDINVITE:
		case CONFLOGON:
		case CONFDECLINE:
		case CONFMSG:
		case CONFLOGOFF:
			conference(account, argPacket);
		}
	}

	/**
	 * The AUTHRESP must come from the user the Y cookie was issued to, carry that login's T
	 * cookie and answer this connection's challenge with that login's crumb.
	 */
	private void signOn(Conn argConn, YMSG9Packet argPacket) throws Exception {
		Login login = cookies.get(argPacket.getValue("277"));
		Account account = login == null ? null : accounts.get(login.user);
		if (account == null || !login.user.equals(argConn.name) || !login.t.equals(argPacket.getValue("278"))
				|| !YahooWeb.response(login.crumb, argConn.challenge).equals(argPacket.getValue("307"))) {
			send(argConn, AUTHRESP, -1, body("66", "13"));
			Servers.close(argConn.socket);
			return;
		}
		if (account.conn != null) {
			Conn old = account.conn;
			send(old, LOGOFF, 0, body("66", "42"));
			signOff(account);
			Servers.close(old.socket);
		}
		argConn.account = account;
		account.conn = argConn;
		String cookieTail = "; path=/; domain=.yahoo.com";
		send(argConn, LIST, 0, body("89", account.name, "216", account.name, "254", "", "59", "Y\t" + login.y
				+ cookieTail, "59", "T\t" + login.t + cookieTail));

		// Each buddy follows its group (65); the pair after it marks it ignored, or still asked.
		PacketBodyBuffer list = new PacketBodyBuffer();
		for (Map.Entry<String, Set<String>> group : account.groups.entrySet()) {
			list.addElement("65", group.getKey());
			for (String buddy : group.getValue()) {
				list.addElement("7", buddy);
				if (account.ignored.contains(buddy)) {
					list.addElement("301", "320");
				} else if (account.pending.contains(buddy)) {
					list.addElement("223", "1");
				}
			}
		}
		for (String ignored : account.ignored) {
			if (account.groupOf(ignored) == null) {
				add(list, "65", account.lastGroup.getOrDefault(ignored, ""), "7", ignored, "301", "320");
			}
		}
		send(argConn, BUDDYLIST, 0, list);

		PacketBodyBuffer online = new PacketBodyBuffer();
		for (Account other : accounts.values()) {
			if (other.visible && account.watches(other)) {
				add(online, presence(other));
			}
		}
		send(argConn, INITIAL_PRESENCE, 0, online);
		for (Object[] held : account.held) {
			send(argConn, (Integer) held[0], (Long) held[1], (PacketBodyBuffer) held[2]);
		}
		account.held.clear();
	}

	/** An answer to a request the requester really made; a refusal waits for the requester. */
	private void answer(Account argAccount, Account argRequester, boolean argAccept, String argReason) {
		if (argRequester == null || !argRequester.pending.contains(argAccount.name)) {
			return;
		}
		PacketBodyBuffer reply = body("4", argAccount.name, "5", argRequester.name);
		if (argAccept) {
			argRequester.pending.remove(argAccount.name);
			deliver(argRequester, false, ROSTER, 1, add(reply, "13", "1"));
			if (argRequester.conn != null && argAccount.visible) {
				send(argRequester.conn, LOGON, 0, body(presence(argAccount)));
			}
		} else {
			deliver(argRequester, true, ROSTER, 1, add(reply, "13", "2", "14", argReason == null ? "" : argReason));
		}
	}

	private void conference(Account argAccount, YMSG9Packet argPacket) {
		String id = argPacket.getValue("57");
		String name = argAccount.name;
		Conference conference = conferences.get(id);
		if (conference == null && argPacket.service == CONFINVITE) {
			conference = new Conference();
			conference.joined.add(name);
			conferences.put(id, conference);
		}
		if (conference == null) {
			return;
		}
		switch (argPacket.service) {
		case CONFINVITE:
		case CONFADDINVITE:
			if (!conference.joined.contains(name)) {
				return;
			}
			// Only signed-in accounts that don't ignore the inviter are invited.
			List<String> fresh = new ArrayList<String>();
			for (String invitee : argPacket.getValues(argPacket.service == CONFINVITE ? "52" : "51")) {
				Account other = accounts.get(invitee);
				if (other != null && other.conn != null && !other.ignored.contains(name)
						&& !conference.joined.contains(invitee) && conference.invited.add(invitee)) {
					fresh.add(invitee);
				}
			}
			for (String invitee : fresh) {
				PacketBodyBuffer invite = body("1", invitee, "50", name, "57", id, "58", argPacket.getValue("58"));
				if (argPacket.service == CONFINVITE) {
					for (String other : fresh) {
						invite.addElement("52", other);
					}
				} else {
					// 53: those already in or asked before; 52: the others asked now.
					Set<String> members = new LinkedHashSet<String>(conference.joined);
					members.addAll(conference.invited);
					for (String member : members) {
						if (!member.equals(name) && !member.equals(invitee)) {
							invite.addElement(fresh.contains(member) ? "52" : "53", member);
						}
					}
				}
				invite.addElement("13", "0");
				send(accounts.get(invitee).conn, argPacket.service, 0, invite);
			}
			break;
		case CONFLOGON:
			if (conference.invited.remove(name)) {
				tell(id, conference, name, CONFLOGON, "53", name);
				conference.joined.add(name);
			}
			break;
		case CONFDECLINE:
			if (conference.invited.remove(name)) {
				tell(id, conference, name, CONFDECLINE, "54", name, "14", argPacket.getValue("14"));
			}
			break;
		case CONFMSG:
			if (conference.joined.contains(name)) {
				tell(id, conference, name, CONFMSG, "3", name, "14", argPacket.getValue("14"));
			}
			break;
		case CONFLOGOFF:
			leave(id, argAccount);
		}
	}

	/** Sends to every other joined member: 1 the member, 57 the conference, then the pairs. */
	private void tell(String argId, Conference argConference, String argFrom, int argService, String... argPairs) {
		for (String member : argConference.joined) {
			Account account = accounts.get(member);
			if (!member.equals(argFrom) && account.conn != null) {
				send(account.conn, argService, 0, add(body("1", member, "57", argId), argPairs));
			}
		}
	}

	private void leave(String argId, Account argAccount) {
		Conference conference = conferences.get(argId);
		conference.invited.remove(argAccount.name);
		if (conference.joined.remove(argAccount.name)) {
			tell(argId, conference, argAccount.name, CONFLOGOFF, "56", argAccount.name);
		}
		if (conference.joined.isEmpty()) {
			conferences.remove(argId);
		}
	}
}
