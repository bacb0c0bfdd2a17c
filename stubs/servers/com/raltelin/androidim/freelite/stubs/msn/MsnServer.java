/*
 * Stand-in for the MSN Messenger service that MSNSession and MSNSBSession talk to, all on
 * 127.0.0.3 (where stubs/hosts sends messenger.hotmail.com and the Passport hosts): the dispatch
 * server on 1863, which sends every client on to the notification server on 1864 (XFR NS), the
 * switchboard on 1865, and the Passport nexus and login over HTTPS on 443. Accounts keep their
 * forward, allow, block, reverse and pending lists, groups, presence and personal message;
 * switchboards hold any number of members.
 */
package com.raltelin.androidim.freelite.stubs.msn;

import com.raltelin.androidim.freelite.stubs.Servers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Start it with start(), give it accounts with addAccount, and stop() it. All state sits behind
 * the server's lock; every connection writes through its own queue.
 */
public class MsnServer {
	static final String ADDRESS = "127.0.0.3";
	private static final int DISPATCH = 1863, NOTIFICATION = 1864, SWITCHBOARD = 1865;
	static final int FL = 1, AL = 2, BL = 4, RL = 8, PL = 16;
	/** Product keys by product id, for checking the clients' answers to CHL. */
	private static final Map<String, String> PRODUCTS = Collections.singletonMap("PRODUCT_ID_PLACEHOLDER",
			"PRODUCT_KEY_PLACEHOLDER");
	/**
	 * MessagePacketValidator frames a whole read by its first packet, so on a switchboard a MSG and
	 * a plain line must not arrive in one read: the writer pauses this long between the two kinds.
	 */
	private static final long PACE = 150;
	private static final byte[] END = new byte[0];

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/** Passport challenges (tpf) and tickets handed out, and switchboard cookies, to the account's email. */
	private final Map<String, String> nonces = new HashMap<String, String>(), tickets = new HashMap<String, String>(),
			cookies = new HashMap<String, String>();
	private final Map<String, Board> boards = new HashMap<String, Board>();
	private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	private final Random random = new Random();
	private final List<Thread> listeners = new ArrayList<Thread>();
	private HttpsServer https;
	private int nextBoard = 1000;

	static class Account {
		final String email, password;
		/** By email; a contact goes when it is on no list. */
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		/** Group names as the client sent them (URL-encoded), by group id. */
		final Map<String, String> groups = new LinkedHashMap<String, String>();
		/** The status last shown to this account, by contact email. */
		final Map<String, String> shown = new HashMap<String, String>();
		Conn ns;
		/** Null until the first CHG after signing in. */
		String status, caps = "0", psm = "";

		Account(String argEmail, String argPassword) {
			email = argEmail;
			password = argPassword;
		}

		int lists(String argEmail) {
			Contact contact = contacts.get(argEmail);
			return contact == null ? 0 : contact.lists;
		}

		Contact byGuid(String argGuid) {
			for (Contact contact : contacts.values()) {
				if (contact.guid.equals(argGuid) && (contact.lists & FL) != 0) {
					return contact;
				}
			}
			return null;
		}
	}

	static class Contact {
		final String email, guid = UUID.randomUUID().toString();
		final Set<String> groups = new LinkedHashSet<String>();
		String nick;
		int lists;

		Contact(String argEmail) {
			email = argEmail;
			nick = enc(argEmail);
		}
	}

	static class Board {
		final String id;
		final Map<String, Conn> members = new LinkedHashMap<String, Conn>();
		/** Invitation cookies to the invited email. */
		final Map<String, String> invites = new HashMap<String, String>();

		Board(String argId) {
			id = argId;
		}
	}

	class Conn {
		final Socket socket;
		final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		Account account;
		Board board;
		String email, challenge;

		Conn(Socket argSocket, final boolean argPaced) throws IOException {
			socket = argSocket;
			final OutputStream out = socket.getOutputStream();
			Servers.daemon(() -> {
				try {
					boolean wasMsg = false;
					for (byte[] data = queue.take(); data != END; data = queue.take()) {
						boolean msg = data[0] == 'M' && data[1] == 'S' && data[2] == 'G';
						if (argPaced && msg != wasMsg) {
							Thread.sleep(PACE);
						}
						wasMsg = msg;
						out.write(data);
						out.flush();
					}
				} catch (Exception e) {
					// the connection ends
				}
				Servers.close(socket);
			});
		}

		void send(String argLine) {
			queue.add((argLine + "\r\n").getBytes(StandardCharsets.UTF_8));
		}

		/** A command line followed by its payload, in one write. */
		void send(String argLine, byte[] argPayload) {
			byte[] line = (argLine + " " + argPayload.length + "\r\n").getBytes(StandardCharsets.UTF_8);
			byte[] data = new byte[line.length + argPayload.length];
			System.arraycopy(line, 0, data, 0, line.length);
			System.arraycopy(argPayload, 0, data, line.length, argPayload.length);
			queue.add(data);
		}

		/** Closes the connection once everything queued is written. */
		void end() {
			queue.add(END);
		}
	}

	public static MsnServer start() throws IOException {
		MsnServer server = new MsnServer();
		server.listen(DISPATCH);
		server.listen(NOTIFICATION);
		server.listen(SWITCHBOARD);
		server.web();
		return server;
	}

	public synchronized void addAccount(String argEmail, String argPassword) {
		accounts.put(argEmail, new Account(argEmail, argPassword));
	}

	/** Puts two accounts on each other's forward, allow and reverse lists, as after an accepted add. */
	public synchronized void befriend(String argEmail, String argOther) {
		accounts.get(argEmail).contacts.computeIfAbsent(argOther, Contact::new).lists = FL | AL | RL;
		accounts.get(argOther).contacts.computeIfAbsent(argEmail, Contact::new).lists = FL | AL | RL;
	}

	/** Returns once the ports are free again. */
	public void stop() throws InterruptedException {
		if (https != null) {
			https.stop(0);
		}
		for (Closeable closeable : open) {
			Servers.close(closeable);
		}
		for (Thread listener : listeners) {
			listener.join();
		}
	}

	private void listen(final int argPort) throws IOException {
		ServerSocket listener = Servers.bind(new ServerSocket(), ADDRESS, argPort);
		listeners.add(Servers.listen(listener, open, socket -> serve(socket, argPort)));
	}

	/** Friendly names go URL-encoded, leaving the '@' of an email as it is. */
	static String enc(String argText) {
		try {
			return URLEncoder.encode(argText, "UTF-8").replace("%40", "@");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String line(InputStream argIn) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int ch = argIn.read(); ch != '\n'; ch = argIn.read()) {
			if (ch == -1) {
				throw new EOFException();
			}
			if (ch != '\r') {
				line.write(ch);
			}
		}
		return line.toString("UTF-8");
	}

	private synchronized String hex() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** Reads command lines, and the payload after UUX, QRY and MSG, whose last field is its length. */
	private void serve(Socket argSocket, int argPort) throws Exception {
		Conn conn = new Conn(argSocket, argPort == SWITCHBOARD);
		DataInputStream in = new DataInputStream(new BufferedInputStream(argSocket.getInputStream()));
		try {
			while (true) {
				String[] cmd = line(in).trim().split(" +");
				byte[] payload = null;
				if (cmd[0].equals("UUX") || cmd[0].equals("QRY") || cmd[0].equals("MSG")) {
					payload = new byte[Integer.parseInt(cmd[cmd.length - 1])];
					in.readFully(payload);
				}
				synchronized (this) {
					if (argPort == SWITCHBOARD) {
						board(conn, cmd, payload);
					} else if (cmd[0].length() > 0) {
						notification(conn, cmd, payload, argPort == DISPATCH);
					}
				}
			}
		} finally {
			synchronized (this) {
				leave(conn);
			}
			conn.end();
		}
	}

	private void notification(Conn argConn, String[] argCmd, byte[] argPayload, boolean argDispatch) throws Exception {
		String command = argCmd[0], tr = argCmd.length > 1 ? argCmd[1] : "0";
		Account me = argConn.account;
		if (command.equals("VER")) {
			// The reply always names MSNP11, whatever protocols the client listed. The MSN service
			// instead answered with the highest version that both sides offered.
			argConn.send("VER " + tr + " MSNP11 CVR0");
		} else if (command.equals("CVR")) {
			argConn.send("CVR " + tr + " 8.5.1302 8.5.1302 8.5.1302 http://messenger.msn.com http://messenger.msn.com");
		} else if (command.equals("PNG")) {
			argConn.send("QNG 50");
		} else if (command.equals("OUT")) {
			argConn.end();
		} else if (command.equals("USR") && argCmd.length > 4 && argCmd[3].equals("I")) {
			if (argDispatch) {
				argConn.send("XFR " + tr + " NS " + ADDRESS + ":" + NOTIFICATION + " 0 " + ADDRESS + ":" + DISPATCH);
			} else {
				String nonce = hex();
				argConn.email = argCmd[4];
				nonces.put(nonce, argConn.email);
				argConn.send("USR " + tr + " TWN S lc=1033,id=507,tw=40,fs=1,ru=http%3A%2F%2Fmessenger%2Emsn%2Ecom,ct="
						+ System.currentTimeMillis() / 1000 + ",kpp=1,kv=5,ver=2.1.0173.1,tpf=" + nonce);
			}
		} else if (command.equals("USR") && argCmd.length > 4 && argCmd[3].equals("S") && me == null) {
			signIn(argConn, tr, argCmd[4]);
		} else if (me != null) {
			online(argConn, me, command, tr, argCmd, argPayload);
		}
	}

	private void signIn(Conn argConn, String argTr, String argTicket) {
		String email = tickets.remove(argTicket);
		Account account = accounts.get(email);
		if (account == null || !email.equals(argConn.email)) {
			argConn.send("911 " + argTr);
			argConn.end();
			return;
		}
		if (account.ns != null) {
			account.ns.account = null;
			account.ns.send("OUT OTH");
			account.ns.end();
			signOff(account);
		}
		account.ns = argConn;
		argConn.account = account;
		// This stub ends the sign-in here. The MSN notification server followed USR OK with a MSG
		// from Hotmail that carried the account's profile, which this stub never sends.
		argConn.send("USR " + argTr + " OK " + email + " " + enc(email) + " 1 0");
	}

	private void online(Conn argConn, Account argMe, String argCommand, String argTr, String[] argCmd,
			byte[] argPayload) throws Exception {
		if (argCommand.equals("SYN")) {
			// The list version numbers the client sends are ignored and 1 1 is always returned, so
			// the full list follows on every SYN. The MSN service answered a SYN that carried
			// current versions without resending the lists. It also sent GTC and BLP lines before
			// the groups, which this stub omits.
			argConn.send("SYN " + argTr + " 1 1 " + argMe.contacts.size() + " " + argMe.groups.size());
			for (Map.Entry<String, String> group : argMe.groups.entrySet()) {
				argConn.send("LSG " + group.getValue() + " " + group.getKey());
			}
			for (Contact contact : argMe.contacts.values()) {
				StringBuilder lst = new StringBuilder("LST N=").append(contact.email).append(" F=").append(contact.nick);
				if ((contact.lists & FL) != 0) {
					lst.append(" C=").append(contact.guid);
				}
				lst.append(' ').append(contact.lists);
				if (!contact.groups.isEmpty()) {
					lst.append(' ').append(String.join(",", contact.groups));
				}
				argConn.send(lst.toString());
			}
			StringBuilder challenge = new StringBuilder();
			for (int i = 0; i < 20; i++) {
				challenge.append(random.nextInt(10));
			}
			argConn.challenge = challenge.toString();
			argConn.send("CHL 0 " + argConn.challenge);
		} else if (argCommand.equals("QRY")) {
			String key = PRODUCTS.get(argCmd[2]);
			if (key != null && argConn.challenge != null
					&& challengeAnswer(argConn.challenge, argCmd[2], key).equals(new String(argPayload, StandardCharsets.US_ASCII))) {
				argConn.challenge = null;
				argConn.send("QRY " + argTr);
			} else {
				argConn.send("540 " + argTr);
				argConn.end();
			}
		} else if (argCommand.equals("CHG")) {
			boolean first = argMe.status == null;
			argMe.status = argCmd[2];
			argMe.caps = argCmd.length > 3 ? argCmd[3] : "0";
			argConn.send("CHG " + argTr + " " + argMe.status + " " + argMe.caps);
			if (first) {
				for (Contact contact : argMe.contacts.values()) {
					Account other = accounts.get(contact.email);
					if (sees(argMe, other)) {
						argConn.send("ILN " + argTr + " " + other.status + " " + other.email + " " + enc(other.email) + " "
								+ other.caps);
						argMe.shown.put(other.email, other.status);
						personal(argMe, other);
					}
				}
			}
			announce(argMe);
		} else if (argCommand.equals("UUX")) {
			argMe.psm = new String(argPayload, StandardCharsets.UTF_8);
			argConn.send("UUX " + argTr + " 0");
			for (Account other : accounts.values()) {
				if (other.shown.containsKey(argMe.email)) {
					personal(other, argMe);
				}
			}
		} else if (argCommand.equals("ADG")) {
			String id = UUID.randomUUID().toString();
			argMe.groups.put(id, argCmd[2]);
			argConn.send("ADG " + argTr + " " + argCmd[2] + " " + id);
		} else if ((argCommand.equals("ADC") || argCommand.equals("REM")) && argCmd.length < 4) {
			argConn.send("201 " + argTr);
		} else if (argCommand.equals("ADC")) {
			add(argConn, argMe, argTr, argCmd);
		} else if (argCommand.equals("REM")) {
			remove(argConn, argMe, argTr, argCmd);
		} else if (argCommand.equals("SBP") && argCmd.length > 4) {
			Contact contact = argMe.byGuid(argCmd[2]);
			if (contact == null) {
				argConn.send("208 " + argTr);
			} else {
				contact.nick = argCmd[4];
				argConn.send(String.join(" ", argCmd));
			}
		} else if (argCommand.equals("XFR") && argCmd.length > 2 && argCmd[2].equals("SB")) {
			String cookie = hex() + "." + hex();
			cookies.put(cookie, argMe.email);
			argConn.send("XFR " + argTr + " SB " + ADDRESS + ":" + SWITCHBOARD + " CKI " + cookie);
		} else {
			// Commands with no branch of their own, such as PRP for the display name and BLP for
			// the privacy mode, get error 200 in this stub. The MSN service accepted such commands
			// and echoed them back.
			argConn.send("200 " + argTr);
		}
	}

	private static int list(String argName) {
		int index = Arrays.asList("FL", "AL", "BL", "RL", "PL").indexOf(argName);
		return index < 0 ? 0 : 1 << index;
	}

	/** ADC trid FL N=email F=nick, ADC trid FL C=guid groupid, ADC trid AL|BL N=email. */
	private void add(Conn argConn, Account argMe, String argTr, String[] argCmd) {
		int list = list(argCmd[2]);
		if (list == FL && argCmd.length > 4 && argCmd[3].startsWith("C=")) {
			Contact contact = argMe.byGuid(argCmd[3].substring(2));
			if (contact == null || !argMe.groups.containsKey(argCmd[4])) {
				argConn.send("224 " + argTr);
			} else if (!contact.groups.add(argCmd[4])) {
				argConn.send("215 " + argTr);
			} else {
				argConn.send("ADC " + argTr + " FL C=" + contact.guid + " " + argCmd[4]);
			}
			return;
		}
		Account other = argCmd[3].startsWith("N=") ? accounts.get(argCmd[3].substring(2)) : null;
		if (list != FL && list != AL && list != BL) {
			argConn.send("201 " + argTr);
			return;
		}
		if (other == null || other == argMe) {
			argConn.send("205 " + argTr);
			return;
		}
		Contact contact = argMe.contacts.computeIfAbsent(other.email, Contact::new);
		if ((contact.lists & list) != 0) {
			argConn.send("215 " + argTr);
			return;
		}
		contact.lists = list == FL ? contact.lists | FL : contact.lists & ~PL | list;
		if (list == FL) {
			if (argCmd.length > 4 && argCmd[4].startsWith("F=")) {
				contact.nick = argCmd[4].substring(2);
			}
			argConn.send("ADC " + argTr + " FL N=" + other.email + " F=" + contact.nick + " C=" + contact.guid);
			Contact back = other.contacts.computeIfAbsent(argMe.email, Contact::new);
			if ((back.lists & RL) == 0) {
				back.lists |= (back.lists & (AL | BL)) == 0 ? RL | PL : RL;
				if (other.ns != null) {
					other.ns.send("ADC 0 RL N=" + argMe.email + " F=" + enc(argMe.email));
				}
			}
		} else {
			argConn.send("ADC " + argTr + " " + argCmd[2] + " N=" + other.email);
		}
		update(argMe, other);
		update(other, argMe);
	}

	/** REM trid FL guid [groupid], REM trid AL|BL|PL email. */
	private void remove(Conn argConn, Account argMe, String argTr, String[] argCmd) {
		int list = list(argCmd[2]);
		Contact contact = list == FL ? argMe.byGuid(argCmd[3]) : argMe.contacts.get(argCmd[3]);
		if (list == 0 || list == RL || contact == null || (contact.lists & list) == 0) {
			argConn.send("216 " + argTr);
			return;
		}
		Account other = accounts.get(contact.email);
		if (list == FL && argCmd.length > 4) {
			argConn.send(contact.groups.remove(argCmd[4]) ? String.join(" ", argCmd) : "225 " + argTr);
			return;
		}
		contact.lists &= ~list;
		argConn.send(String.join(" ", argCmd));
		if (list == FL) {
			contact.groups.clear();
			Contact back = other.contacts.get(argMe.email);
			if (back != null) {
				back.lists &= ~(RL | PL);
				prune(other, back);
				if (other.ns != null) {
					other.ns.send("REM 0 RL " + argMe.email);
				}
			}
		}
		prune(argMe, contact);
		update(argMe, other);
		update(other, argMe);
	}

	private static void prune(Account argAccount, Contact argContact) {
		if (argContact.lists == 0) {
			argAccount.contacts.remove(argContact.email);
		}
	}

	/** Whether an account lets another see it and call it: on its allow list and not blocked. */
	private static boolean allows(Account argAccount, Account argOther) {
		return (argAccount.lists(argOther.email) & (AL | BL)) == AL;
	}

	private static boolean sees(Account argWatcher, Account argOther) {
		return argOther != null && argOther.status != null && !argOther.status.equals("HDN")
				&& (argWatcher.lists(argOther.email) & FL) != 0 && allows(argOther, argWatcher);
	}

	/** Tells a signed-in watcher what changed in what it may see of another account. */
	private void update(Account argWatcher, Account argOther) {
		if (argWatcher.ns == null || argWatcher.status == null) {
			return;
		}
		String was = argWatcher.shown.get(argOther.email);
		if (sees(argWatcher, argOther)) {
			if (!argOther.status.equals(was)) {
				argWatcher.ns.send("NLN " + argOther.status + " " + argOther.email + " " + enc(argOther.email) + " "
						+ argOther.caps);
				argWatcher.shown.put(argOther.email, argOther.status);
				if (was == null) {
					personal(argWatcher, argOther);
				}
			}
		} else if (was != null) {
			argWatcher.ns.send("FLN " + argOther.email);
			argWatcher.shown.remove(argOther.email);
		}
	}

	private void announce(Account argAccount) {
		for (Account watcher : accounts.values()) {
			update(watcher, argAccount);
		}
	}

	private static void personal(Account argWatcher, Account argOther) {
		if (argOther.psm.length() > 0) {
			argWatcher.ns.send("UBX " + argOther.email, argOther.psm.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void signOff(Account argAccount) {
		argAccount.ns = null;
		argAccount.status = null;
		argAccount.shown.clear();
		announce(argAccount);
	}

	private void board(Conn argConn, String[] argCmd, byte[] argPayload) {
		String command = argCmd[0], tr = argCmd.length > 1 ? argCmd[1] : "0";
		Board board = argConn.board;
		if (command.equals("USR") && board == null && argCmd.length > 3 && argCmd[2].equals(cookies.get(argCmd[3]))) {
			cookies.remove(argCmd[3]);
			argConn.email = argCmd[2];
			argConn.board = new Board(String.valueOf(nextBoard++));
			argConn.board.members.put(argConn.email, argConn);
			boards.put(argConn.board.id, argConn.board);
			argConn.send("USR " + tr + " OK " + argConn.email + " " + enc(argConn.email));
		} else if (command.equals("ANS") && board == null && argCmd.length > 4 && boards.containsKey(argCmd[4])
				&& argCmd[2].equals(boards.get(argCmd[4]).invites.get(argCmd[3]))) {
			board = boards.get(argCmd[4]);
			board.invites.remove(argCmd[3]);
			argConn.email = argCmd[2];
			argConn.board = board;
			int i = 0;
			for (Conn member : board.members.values()) {
				argConn.send("IRO " + tr + " " + ++i + " " + board.members.size() + " " + member.email + " "
						+ enc(member.email));
			}
			argConn.send("ANS " + tr + " OK");
			for (Conn member : board.members.values()) {
				member.send("JOI " + argConn.email + " " + enc(argConn.email));
			}
			board.members.put(argConn.email, argConn);
		} else if (board == null) {
			argConn.send("911 " + tr);
			argConn.end();
		} else if (command.equals("CAL") && argCmd.length > 2) {
			Account callee = accounts.get(argCmd[2]), caller = accounts.get(argConn.email);
			if (board.members.containsKey(argCmd[2])) {
				argConn.send("215 " + tr);
			} else if (callee == null || callee.status == null || callee.status.equals("HDN") || !allows(callee, caller)) {
				argConn.send("217 " + tr);
			} else {
				String cookie = hex() + "." + hex();
				board.invites.put(cookie, callee.email);
				callee.ns.send("RNG " + board.id + " " + ADDRESS + ":" + SWITCHBOARD + " CKI " + cookie + " "
						+ argConn.email + " " + enc(argConn.email));
				argConn.send("CAL " + tr + " RINGING " + board.id);
			}
		} else if (command.equals("MSG") && argPayload != null) {
			List<Conn> others = new ArrayList<Conn>(board.members.values());
			others.remove(argConn);
			for (Conn member : others) {
				member.send("MSG " + argConn.email + " " + enc(argConn.email), argPayload);
			}
			if (others.isEmpty() && !argCmd[2].equals("U")) {
				argConn.send("NAK " + tr);
			} else if (argCmd[2].equals("A")) {
				argConn.send("ACK " + tr);
			}
		} else if (command.equals("OUT")) {
			argConn.end();
		}
	}

	/** A switchboard member that goes is said BYE to; a switchboard left with one member ends. */
	private void leave(Conn argConn) {
		if (argConn.account != null && argConn.account.ns == argConn) {
			signOff(argConn.account);
		}
		Board board = argConn.board;
		if (board == null || board.members.get(argConn.email) != argConn) {
			return;
		}
		board.members.remove(argConn.email);
		for (Conn member : board.members.values()) {
			member.send("BYE " + argConn.email);
			if (board.members.size() < 2) {
				member.end();
			}
		}
		if (board.members.size() < 2) {
			boards.remove(board.id);
		}
	}

	/**
	 * The MSNP11 answer to CHL: the MD5 of challenge and product key, read as four little-endian
	 * words (31 bits each), folds challenge and product id (padded with '0' to a multiple of 8)
	 * into two words, which are XORed alternately into the MD5 words; written as lower-case hex.
	 */
	public static String challengeAnswer(String argChallenge, String argProductId, String argProductKey) throws Exception {
		final long modulus = 0x7FFFFFFFL;
		byte[] md5 = MessageDigest.getInstance("MD5").digest((argChallenge + argProductKey).getBytes(StandardCharsets.US_ASCII));
		ByteBuffer digest = ByteBuffer.wrap(md5).order(ByteOrder.LITTLE_ENDIAN);
		long[] hash = new long[4];
		for (int i = 0; i < 4; i++) {
			hash[i] = digest.getInt(i * 4) & modulus;
		}
		StringBuilder text = new StringBuilder(argChallenge).append(argProductId);
		do {
			text.append('0');
		} while (text.length() % 8 != 0);
		ByteBuffer words = ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN);
		long high = 0, low = 0;
		while (words.hasRemaining()) {
			long first = (words.getInt() & 0xFFFFFFFFL) * 0x0E79A9C1L % modulus;
			first = ((first + high) * hash[0] + hash[1]) % modulus;
			high = (((words.getInt() & 0xFFFFFFFFL) + first) % modulus * hash[2] + hash[3]) % modulus;
			low += first + high;
		}
		high = (high + hash[1]) % modulus;
		low = (low + hash[3]) % modulus;
		ByteBuffer answer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			answer.putInt(digest.getInt(i * 4) ^ (int) (i % 2 == 0 ? high : low));
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : answer.array()) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	/** The Passport nexus names the login server; the login server swaps a right password for a ticket. */
	private void web() throws IOException {
		https = Servers.https(ADDRESS);
		https.createContext("/rdr/pprdr.asp", exchange -> {
			exchange.getResponseHeaders().add("PassportURLs",
					"DARealm=Passport.Net,DALogin=msnia.login.live.com/login2.srf,DAReg=messenger.msn.com/reg");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		https.createContext("/login2.srf", this::login);
		https.start();
	}

	/** Authorization: Passport1.4 OrgVerb=GET,OrgURL=...,sign-in=...,pwd=...,<the USR S challenge>. */
	private void login(HttpExchange argExchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String authorization = argExchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Passport1.4 ")) {
			for (String field : authorization.substring(12).split(",")) {
				int equals = field.indexOf('=');
				if (equals > 0) {
					fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
				}
			}
		}
		String ticket = null;
		synchronized (this) {
			Account account = accounts.get(fields.get("sign-in"));
			if (account != null && account.password.equals(fields.get("pwd"))
					&& account.email.equals(nonces.get(fields.get("tpf")))) {
				nonces.remove(fields.get("tpf"));
				ticket = "t=" + hex() + "&p=" + hex();
				tickets.put(ticket, account.email);
			}
		}
		if (ticket != null) {
			argExchange.getResponseHeaders().add("Authentication-Info", "Passport1.4 da-status=success,tname=MSPAuth,"
					+ "tname=MSPProf,tname=MSPSec,from-PP='" + ticket + "',ru=http://messenger.msn.com");
		}
		argExchange.sendResponseHeaders(ticket != null ? 200 : 401, -1);
		argExchange.close();
	}
}
