/*
 * Stand-in for the AIM / ICQ OSCAR servers (login.oscar.aol.com, login.icq.com), on 127.0.0.4:
 * the authorizer (MD5 sign-on), chat navigation and chat rooms on port 5190, BOS on 5191.
 * State is real: accounts, their SSI lists (groups, buddies, deny items), online status,
 * authorization requests, and rooms with their members. Messages, typing notices and
 * conference invitations are relayed between signed-in accounts.
 */
package com.raltelin.androidim.freelite.stubs.oscar;

import com.raltelin.androidim.freelite.protocol.oscar.ByteBlock;
import com.raltelin.androidim.freelite.protocol.oscar.FlapData;
import com.raltelin.androidim.freelite.protocol.oscar.FlapHeader;
import com.raltelin.androidim.freelite.protocol.oscar.FlapPacket;
import com.raltelin.androidim.freelite.protocol.oscar.Snac;
import com.raltelin.androidim.freelite.protocol.oscar.Tlv;
import com.raltelin.androidim.freelite.stubs.Servers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Emulates the AIM/ICQ OSCAR servers in memory, so a client can sign in, keep a buddy list and
 * chat without a real network service. Each accepted socket becomes a Conn running on its own
 * thread; it reads FLAP frames and, while holding this server's lock, dispatches them by channel
 * and by its kind. The authorizer answers an MD5 login with a random cookie kept in tickets, and a
 * later channel-1 sign-on carrying that cookie binds a connection to an account as BOS, chat
 * navigation or a room. Accounts, tickets, rooms and conns are shared by every connection, and
 * presence changes reach other accounts through refresh and broadcast. Accounts must be added with
 * addAccount before a client signs in, and stop closes the listeners before the open connections.
 */
public class OscarServer {
	public static final String HOST = "127.0.0.4";
	public static final int AUTH_PORT = 5190;
	public static final int BOS_PORT = 5191;
	private static final String AIM_MD5_STRING = "AOL Instant Messenger (SM)";
	/**
	 * What a Conn serves. Every connection starts as AUTH on either port, and only signOn changes
	 * it, using the kind stored in the ticket.
	 */
	private static final int AUTH = 0, BOS = 1, CHAT_NAV = 2, CHAT = 3;

	private final Map<String, Account> accounts = new HashMap<>();
	/**
	 * Keys are the hex form of a 16-byte cookie, and values are {Account, Integer kind, room name
	 * or null}. signOn removes an entry, so each cookie works only once.
	 */
	private final Map<String, Object[]> tickets = new HashMap<>();
	/**
	 * Room names mapped to their joined chat Conns. Rooms are created by 0D,08 and dropped when
	 * the last member's connection closes.
	 */
	private final Map<String, List<Conn>> rooms = new HashMap<>();
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final List<Conn> conns = new ArrayList<>();
	private final Random random = new Random();

	/**
	 * Both ports run the same dispatcher; the only difference is that the authorizer's TLV 5
	 * points clients to BOS_PORT.
	 */
	public static OscarServer start() throws IOException {
		OscarServer server = new OscarServer();
		server.listen(AUTH_PORT);
		server.listen(BOS_PORT);
		return server;
	}

	/**
	 * Keys are normalized, so "Bob Smith" and "bobsmith" are the same account; adding either one
	 * again replaces the whole account, including its list and online state.
	 */
	public synchronized void addAccount(String name, String password) {
		accounts.put(norm(name), new Account(norm(name), password));
	}

	/** Puts buddy, under group, into owner's SSI list, as another client of owner would have. */
	public synchronized void addBuddy(String owner, String buddy, String group) {
		// The owner must have been added with addAccount first. With an empty list, the new group
		// gets gid 1 and iid 0, and the buddy gets gid 1 and iid 2.
		Account a = accounts.get(norm(owner));
		Item g = a.item(group, 1);
		if (g == null) {
			g = a.add(group, (short) (a.items.size() + 1), (short) 0, (short) 1);
		}
		a.add(buddy, g.gid, (short) (a.items.size() + 1), (short) 0);
	}

	public synchronized boolean isOnline(String name) {
		Account a = accounts.get(norm(name));
		return a != null && a.online();
	}

	/** Whether owner's SSI list holds an item of the type (0 buddy, 1 group, 3 deny) named name. */
	public synchronized boolean hasItem(String owner, String name, int type) {
		return accounts.get(norm(owner)).item(name, type) != null;
	}

	public synchronized List<String> roomMembers(String room) {
		List<String> names = new ArrayList<>();
		for (Conn c : rooms.getOrDefault(room, new ArrayList<Conn>())) {
			names.add(c.account.name);
		}
		return names;
	}

	/**
	 * Conns are copied under the lock because each Conn's thread calls closed(), which removes it
	 * from conns, as its socket shuts.
	 */
	public void stop() throws IOException {
		for (ServerSocket s : listeners) {
			s.close();
		}
		List<Conn> open;
		synchronized (this) {
			open = new ArrayList<>(conns);
		}
		for (Conn c : open) {
			c.close();
		}
	}

	private void listen(int port) throws IOException {
		ServerSocket server = Servers.bind(new ServerSocket(), HOST, port);
		listeners.add(server);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Conn c = new Conn(server.accept());
					synchronized (this) {
						conns.add(c);
					}
					new Thread(c).start();
				}
			} catch (IOException e) {
				// listener closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Screen names compare without spaces and case; for example, "Bob Smith" becomes "bobsmith".
	 */
	static String norm(String name) {
		return name.replace(" ", "").toLowerCase();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private byte[] ticket(Account account, int kind, String room) {
		byte[] cookie = new byte[16];
		random.nextBytes(cookie);
		tickets.put(hex(cookie), new Object[] {account, kind, room});
		return cookie;
	}

	/**
	 * Reads a length byte at off and then that many bytes as the name.
	 */
	private static String screenName(ByteBlock b, int off) {
		return b.getString(off + 1, b.getByte(off) & 0xFF);
	}

	private static void putName(ByteBlock b, String name) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		b.putByte((byte) n.length);
		b.putBytes(n);
	}

	private static ByteBlock tlvs(Tlv... list) {
		ByteBlock b = new ByteBlock();
		for (Tlv t : list) {
			b.putBytes(t.getAllBytes());
		}
		return b;
	}

	/** User info block: name, warning level, TLV count, TLVs (class, status, status message). */
	private static ByteBlock userInfo(Account a) {
		ByteBlock b = new ByteBlock();
		putName(b, a.name);
		b.putShort(0);
		b.putShort(a.note == null ? 2 : 3);
		b.putBytes(new Tlv(1, (short) 0x0010).getAllBytes());
		b.putBytes(new Tlv(6, a.status).getAllBytes());
		if (a.note != null) {
			b.putBytes(new Tlv(0x1D, new ByteBlock(a.note)).getAllBytes());
		}
		return b;
	}

	/**
	 * A deny item (type 3) on either side hides each account from the other.
	 */
	private boolean blocked(Account a, Account b) {
		return a.item(b.name, 3) != null || b.item(a.name, 3) != null;
	}

	/** Tells viewer whether who is online, when who is an authorized buddy of viewer. */
	private void refresh(Account viewer, Account who) {
		// A buddy item still holding TLV 0x66 is waiting for authorization, so it gets no
		// presence. The 0x0100 status bit makes who look offline (03,0C) even while signed in.
		if (viewer == null || who == null || !viewer.online()) {
			return;
		}
		Item buddy = viewer.item(who.name, 0);
		if (buddy == null || buddy.tlvs.containsKey((short) 0x66)) {
			return;
		}
		boolean visible = who.online() && (who.status & 0x0100) == 0 && !blocked(viewer, who);
		viewer.bos.snac(3, visible ? 0x0B : 0x0C, 0, userInfo(who));
	}

	/**
	 * Sends to every other account; refresh then drops viewers that are offline or do not list
	 * who.
	 */
	private void broadcast(Account who) {
		for (Account a : accounts.values()) {
			if (a != who) {
				refresh(a, who);
			}
		}
	}

	private static class Item {
		String name;
		short gid, iid, type;
		Hashtable<Short, byte[]> tlvs;

		/**
		 * Wire form of an SSI item: name length, name, gid, iid, type, TLV block length, and the
		 * TLVs in Hashtable iteration order.
		 */
		byte[] bytes() {
			ByteBlock b = new ByteBlock();
			byte[] n = name.getBytes(StandardCharsets.UTF_8);
			b.putShort(n.length);
			b.putBytes(n);
			b.putShort(gid);
			b.putShort(iid);
			b.putShort(type);
			ByteBlock t = new ByteBlock();
			for (Map.Entry<Short, byte[]> e : tlvs.entrySet()) {
				t.putBytes(Tlv.getTlvBytes(e.getKey(), e.getValue()));
			}
			b.putShort(t.getSize());
			b.putBytes(t.getAllBytes());
			return b.getAllBytes();
		}
	}

	private static class Account {
		final String name, password;
		final List<Item> items = new ArrayList<>();
		/** Authorization requests waiting for this account: requester to message. */
		final Map<String, String> requests = new HashMap<>();
		/**
		 * The current BOS connection; online() also needs ready, which is set by 01,02 client
		 * ready.
		 */
		Conn bos;
		boolean ready;
		int status;
		byte[] note;

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}

		boolean online() {
			return bos != null && ready;
		}

		Item add(String itemName, short gid, short iid, short type) {
			Item i = new Item();
			i.name = itemName;
			i.gid = gid;
			i.iid = iid;
			i.type = type;
			i.tlvs = new Hashtable<>();
			items.add(i);
			return i;
		}

		Item item(String itemName, int type) {
			for (Item i : items) {
				// Groups match by exact name; buddies and deny items match by normalized name.
				if (i.type == type && (type == 1 ? i.name.equals(itemName) : norm(i.name).equals(norm(itemName)))) {
					return i;
				}
			}
			return null;
		}
	}

	private class Conn implements Runnable {
		final Socket socket;
		OutputStream out;
		/**
		 * FLAP sequence number, bumped once per frame sent; as a short it wraps after 32767.
		 */
		short seq;
		int kind = AUTH;
		Account account;
		String room;
		/**
		 * The challenge sent in 17,07, which the 17,02 login hash must include.
		 */
		String key;

		Conn(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				// Sends the FLAP version frame on channel 1 before reading anything.
				send(1, new byte[] {0, 0, 0, 1});
				while (true) {
					byte[] header = new byte[6];
					in.readFully(header);
					// Every FLAP frame opens with 0x2A; any other byte ends the connection.
					if (header[0] != 0x2A) {
						break;
					}
					FlapHeader fh = new FlapHeader(header);
					// The mask keeps lengths above 32767 positive.
					byte[] data = new byte[fh.dataLength & 0xFFFF];
					in.readFully(data);
					synchronized (OscarServer.this) {
						if (!handle(fh.getChannel(), data)) {
							break;
						}
					}
				}
			} catch (Exception e) {
				// connection gone
			}
			// Shared state is cleared under the lock before the socket closes, so other threads
			// never see a departed Conn as online.
			synchronized (OscarServer.this) {
				closed();
			}
			close();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Locking on the Conn keeps frames sent from other Conns' threads from interleaving and
		 * keeps seq in order. A write failure closes the socket, which ends the reader loop and
		 * leads to closed().
		 */
		void send(int channel, byte[] data) {
			try {
				synchronized (this) {
					out.write(new FlapPacket(new FlapHeader((byte) channel, seq++), new FlapData(data)).getAllBytes());
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void snac(int family, int subtype, int id, ByteBlock data) {
			send(2, new Snac(family, subtype, 0, 0, id, data).getAllBytes());
		}

		/** Returns false when the connection is to be closed. */
		boolean handle(int channel, byte[] data) throws Exception {
			if (channel == 4) {
				return false;
			}
			if (channel == 1) {
				// Four bytes or fewer is the bare version hello, and the connection stays open;
				// otherwise the TLVs after the 4-byte version carry the cookie.
				return data.length <= 4 || signOn(Tlv.getTlvHashtable(new ByteBlock(ByteBlock.getBytes(data, 4))));
			}
			if (channel != 2) {
				return true;
			}
			Snac s = new Snac(new ByteBlock(data));
			ByteBlock d = s.snacData();
			// An unauthenticated connection only handles family 0x17; other SNACs are ignored.
			if (kind == AUTH) {
				return authorize(s, d);
			}
			if (account == null) {
				return false;
			}
			if (s.familyID == 1) {
				generic(s, d);
			} else if (kind == BOS) {
				bos(s, d);
			} else if (kind == CHAT_NAV && s.familyID == 0x0D) {
				chatNav(s, d);
			} else if (kind == CHAT && s.familyID == 0x0E && s.subtype == 5) {
				chatMessage(d);
			}
			return true;
		}

		/** Channel 1 with a cookie (TLV 6) opens a BOS, chat navigation or room connection. */
		boolean signOn(Hashtable<Short, byte[]> t) {
			byte[] cookie = Tlv.getTlvValue(t, 6);
			Object[] ticket = cookie == null ? null : tickets.remove(hex(cookie));
			if (ticket == null) {
				return false;
			}
			account = (Account) ticket[0];
			kind = (Integer) ticket[1];
			room = (String) ticket[2];
			ByteBlock families = new ByteBlock();
			families.putShort(1);
			// A second BOS sign-on for the same account first tells the old connection to sign off
			// (channel 4, TLV 9 = 1) and then closes it. Because account.bos already points here,
			// the old Conn's closed() leaves the account online.
			if (kind == BOS) {
				if (account.bos != null) {
					account.bos.send(4, tlvs(new Tlv(1, account.name), new Tlv(9, (short) 1)).getAllBytes());
					account.bos.close();
				}
				account.bos = this;
				account.ready = false;
				for (int f : new int[] {2, 3, 4, 0x13}) {
					families.putShort(f);
				}
			} else {
				families.putShort(kind == CHAT_NAV ? 0x0D : 0x0E);
			}
			// 01,03 lists the families this connection serves: 1 always, plus either the BOS
			// families or 0x0D or 0x0E.
			snac(1, 3, 0, families);
			return true;
		}

		/** MD5 sign-on: 17,06 key request, 17,02 login, answered by 17,07 and 17,03. */
		boolean authorize(Snac s, ByteBlock d) throws Exception {
			if (s.familyID != 0x17) {
				return true;
			}
			Hashtable<Short, byte[]> t = Tlv.getTlvHashtable(d);
			String name = new String(Tlv.getTlvValue(t, 1));
			Account a = accounts.get(norm(name));
			if (a == null) {
				snac(0x17, 3, s.id, tlvs(new Tlv(1, name), new Tlv(8, (short) 1)));
				return true;
			}
			if (s.subtype == 6) {
				// A 10-digit decimal string between 1000000000 and 3147483646.
				key = String.valueOf(1000000000L + random.nextInt(Integer.MAX_VALUE));
				ByteBlock b = new ByteBlock();
				b.putShort(key.length());
				b.putString(key);
				snac(0x17, 7, s.id, b);
			} else if (s.subtype == 2) {
				// The expected hash is MD5(key + password + AIM_MD5_STRING). A login without a
				// prior 17,06 has a null key and is refused. On success, the reply carries the BOS
				// address and a fresh cookie.
				byte[] expected = MessageDigest.getInstance("MD5").digest((key + a.password + AIM_MD5_STRING).getBytes());
				if (key != null && Arrays.equals(expected, Tlv.getTlvValue(t, 0x25))) {
					byte[] cookie = ticket(a, BOS, null);
					snac(0x17, 3, s.id, tlvs(new Tlv(1, a.name), new Tlv(5, HOST + ":" + BOS_PORT), new Tlv(6, new ByteBlock(cookie))));
				} else {
					snac(0x17, 3, s.id, tlvs(new Tlv(1, name), new Tlv(8, (short) 5), new Tlv(4, "http://" + HOST + "/wrongpassword")));
				}
			}
			return true;
		}

		/** Family 1 on every connection: versions, rates, client ready, status and service requests. */
		void generic(Snac s, ByteBlock d) {
			switch (s.subtype) {
				case 0x17:
					// 01,17 versions are echoed back unchanged as 01,18.
					snac(1, 0x18, s.id, d);
					break;
				case 0x06:
					ByteBlock rates = new ByteBlock();
					rates.putShort(1);
					rates.putShort(1);
					for (int i = 0; i < 33; i++) {
						rates.putByte((byte) 0);
					}
					rates.putShort(1);
					rates.putShort(0);
					snac(1, 7, s.id, rates);
					break;
				case 0x02:
					// Client ready on BOS: marks the account online, pushes each listed buddy's
					// presence to it, and announces it to others. It then re-sends every pending
					// authorization request, because requests stay stored until answered.
					if (kind == BOS) {
						account.ready = true;
						for (Item i : account.items) {
							if (i.type == 0) {
								refresh(account, accounts.get(norm(i.name)));
							}
						}
						broadcast(account);
						for (Map.Entry<String, String> r : account.requests.entrySet()) {
							deliverRequest(account, r.getKey(), r.getValue());
						}
					} else if (kind == CHAT) {
						joinRoom();
					}
					break;
				case 0x1E:
					// 01,1E sets the status int from TLV 6 and/or the status note from TLV 0x1D,
					// then announces the change.
					Hashtable<Short, byte[]> t = Tlv.getTlvHashtable(d);
					if (Tlv.containsTlv(t, 6)) {
						account.status = ByteBlock.getInt(Tlv.getTlvValue(t, 6), 0);
					}
					if (Tlv.containsTlv(t, 0x1D)) {
						account.note = Tlv.getTlvValue(t, 0x1D);
					}
					broadcast(account);
					break;
				case 0x04:
					serviceRequest(s, d);
					break;
			}
		}

		/** 01,04: chat navigation (0x0D) or a room (0x0E with its cookie block in TLV 1). */
		void serviceRequest(Snac s, ByteBlock d) {
			short family = d.getShort(0);
			if (family == 0x0D) {
				snac(1, 5, s.id, tlvs(new Tlv(0x0D, (short) 0x0D), new Tlv(5, HOST), new Tlv(6, new ByteBlock(ticket(account, CHAT_NAV, null)))));
			} else if (family == 0x0E) {
				// The room's cookie block has an exchange short, a name length byte at offset 2,
				// and the name from offset 3; the room must already exist. For example, block
				// {0,4,5,'r','o','o','m','1'} gives "room1".
				byte[] block = Tlv.getTlvValue(Tlv.getTlvHashtable(d.getByteBlock(2)), 1);
				String name = block == null ? null : new String(block, 3, block[2] & 0xFF);
				if (name == null || !rooms.containsKey(name)) {
					ByteBlock error = new ByteBlock();
					error.putShort(4);
					snac(1, 1, s.id, error);
					return;
				}
				snac(1, 5, s.id, tlvs(new Tlv(0x0D, (short) 0x0E), new Tlv(5, HOST), new Tlv(6, new ByteBlock(ticket(account, CHAT, name))),
						new Tlv(1, new ByteBlock(block))));
			}
		}

		void bos(Snac s, ByteBlock d) {
			if (s.familyID == 0x13) {
				ssi(s, d);
			} else if (s.familyID == 4 && (s.subtype == 6 || s.subtype == 0x14)) {
				// An ICBM starts with an 8-byte cookie and a 2-byte channel, so the recipient's
				// name begins at offset 10. A failed delivery gets error 04,01 only for messages
				// (06); typing notices (0x14) are dropped silently.
				String to = screenName(d, 10);
				Account target = accounts.get(norm(to));
				if (target == null || !target.online() || blocked(account, target)) {
					if (s.subtype == 6) {
						ByteBlock error = new ByteBlock();
						error.putShort(4);
						snac(4, 1, s.id, error);
					}
					return;
				}
				ByteBlock relay = new ByteBlock(d.getBytes(0, 10));
				// The relay keeps the cookie and channel, swaps the recipient's name for the
				// sender's user info (messages) or name (typing), and copies the rest unchanged.
				int rest = 11 + (d.getByte(10) & 0xFF);
				if (s.subtype == 6) {
					relay.putBytes(userInfo(account).getAllBytes());
				} else {
					putName(relay, account.name);
				}
				relay.putBytes(d.getBytes(rest));
				target.bos.snac(4, s.subtype == 6 ? 7 : 0x14, 0, relay);
			}
		}

		/** SSI: list request, item add / modify / delete, authorization request and reply. */
		void ssi(Snac s, ByteBlock d) {
			switch (s.subtype) {
				case 0x04:
				case 0x05:
					ByteBlock list = new ByteBlock();
					// 13,06: version byte, item count, items, and the current time in seconds.
					list.putByte((byte) 0);
					list.putShort(account.items.size());
					for (Item i : account.items) {
						list.putBytes(i.bytes());
					}
					list.putInt((int) (System.currentTimeMillis() / 1000));
					snac(0x13, 6, s.id, list);
					break;
				case 0x08:
				case 0x09:
				case 0x0A:
					ByteBlock ack = new ByteBlock();
					List<Account> touched = new ArrayList<>();
					// Items follow one another until the data ends, and each gets one status in
					// the 13,0E ack in the same order. Accounts named by buddy or deny items get
					// presence refreshed both ways; unknown names add null, which refresh ignores.
					for (int off = 0; off < d.getSize();) {
						Item item = new Item();
						int n = d.getShort(off) & 0xFFFF;
						item.name = d.getUTFString(off + 2, n);
						off += 2 + n;
						item.gid = d.getShort(off);
						item.iid = d.getShort(off + 2);
						item.type = d.getShort(off + 4);
						int len = d.getShort(off + 6) & 0xFFFF;
						item.tlvs = Tlv.getTlvHashtable(d.getByteBlock(off + 8, len));
						off += 8 + len;
						ack.putShort(applyItem(s.subtype, item));
						if (item.type == 0 || item.type == 3) {
							touched.add(accounts.get(norm(item.name)));
						}
					}
					snac(0x13, 0x0E, s.id, ack);
					for (Account other : touched) {
						refresh(account, other);
						refresh(other, account);
					}
					break;
				case 0x18:
					Account target = accounts.get(norm(screenName(d, 0)));
					if (target != null) {
						// After the name comes a reason length short and the reason text; the
						// request is stored and, if the target is online, delivered now.
						int at = 1 + (d.getByte(0) & 0xFF);
						String reason = d.getUTFString(at + 2, d.getShort(at) & 0xFFFF);
						target.requests.put(account.name, reason);
						if (target.online()) {
							deliverRequest(target, account.name, reason);
						}
					}
					break;
				case 0x1A:
					Account requester = accounts.get(norm(screenName(d, 0)));
					// Only a pending request from that requester is answered, and answering
					// removes it.
					if (requester == null || account.requests.remove(requester.name) == null) {
						return;
					}
					// The byte after the name is 1 when granted. Removing TLV 0x66 from the
					// requester's buddy item lets presence flow to the requester.
					boolean granted = d.getByte(1 + (d.getByte(0) & 0xFF)) == 1;
					Item item = requester.item(account.name, 0);
					if (granted && item != null) {
						item.tlvs.remove((short) 0x66);
					}
					if (requester.online()) {
						ByteBlock reply = new ByteBlock();
						putName(reply, account.name);
						reply.putByte((byte) (granted ? 1 : 0));
						reply.putShort(0);
						reply.putShort(0);
						requester.bos.snac(0x13, 0x1B, 0, reply);
					}
					refresh(requester, account);
					break;
			}
		}

		/** Applies one item edit; returns the 13,0E status (0 done, 2 not found, 0x0A exists). */
		int applyItem(int subtype, Item item) {
			// The item with the same gid, iid and type is the one edited; the last match wins.
			Item existing = null;
			for (Item i : account.items) {
				if (i.gid == item.gid && i.iid == item.iid && i.type == item.type) {
					existing = i;
				}
			}
			if (subtype == 0x08) {
				// An add is refused if the ids exist or, for anything but a group, if the same
				// name and type is already listed. 09 replaces an item in place and 0A removes it.
				if (existing != null || (item.type != 1 && account.item(item.name, item.type) != null)) {
					return 0x0A;
				}
				account.items.add(item);
			} else if (existing == null) {
				return 2;
			} else if (subtype == 0x09) {
				account.items.set(account.items.indexOf(existing), item);
			} else {
				account.items.remove(existing);
			}
			return 0;
		}

		/**
		 * Callers must check that target is online, because target.bos is used directly.
		 */
		void deliverRequest(Account target, String from, String reason) {
			ByteBlock b = new ByteBlock();
			putName(b, from);
			byte[] r = reason.getBytes(StandardCharsets.UTF_8);
			b.putShort(r.length);
			b.putBytes(r);
			b.putShort(0);
			target.bos.snac(0x13, 0x19, 0, b);
		}

		/** Room info (0D,09 TLV 4): cookie block, detail level, 2 reserved bytes, TLVs with the name. */
		ByteBlock roomInfo(String name) {
			ByteBlock info = new ByteBlock();
			info.putShort(4);
			putName(info, name);
			info.putShort(0);
			info.putByte((byte) 2);
			info.putShort(0);
			info.putShort(2);
			info.putBytes(new Tlv(0x6A, name).getAllBytes());
			// The room must be in rooms; TLV 0x6F carries its current member count.
			info.putBytes(new Tlv(0x6F, (short) rooms.get(name).size()).getAllBytes());
			return tlvs(new Tlv(4, info));
		}

		/** 0D,02 limits, 0D,08 create room (name in TLV 0xD3), 0D,04 room info by cookie block. */
		void chatNav(Snac s, ByteBlock d) {
			if (s.subtype == 2) {
				snac(0x0D, 9, s.id, tlvs(new Tlv(2, new ByteBlock(new byte[] {10}))));
			} else if (s.subtype == 8 || s.subtype == 4) {
				// Skips the exchange short, the name length byte, the name and the instance short.
				// For example, a 5-character name gives at = 12, and the three bytes after that
				// precede the create request's TLVs.
				int at = 3 + (d.getByte(2) & 0xFF) + 2;
				String name = s.subtype == 8
						? new String(Tlv.getTlvValue(Tlv.getTlvHashtable(d.getByteBlock(at + 3)), 0xD3), StandardCharsets.UTF_8)
						: screenName(d, 2);
				if (s.subtype == 8) {
					// Creating an existing room is harmless; it just returns that room's info.
					rooms.putIfAbsent(name, new ArrayList<Conn>());
				}
				if (!rooms.containsKey(name)) {
					ByteBlock error = new ByteBlock();
					error.putShort(4);
					snac(0x0D, 1, s.id, error);
					return;
				}
				snac(0x0D, 9, s.id, roomInfo(name));
			}
		}

		void joinRoom() {
			List<Conn> members = rooms.get(room);
			// The room may have been dropped after its last member left, and then the join does
			// nothing.
			if (members == null) {
				return;
			}
			// Each existing member is told of the newcomer, and the newcomer gets one 0E,03
			// listing everyone, including itself.
			members.add(this);
			ByteBlock all = new ByteBlock();
			for (Conn c : members) {
				all.putBytes(userInfo(c.account).getAllBytes());
				if (c != this) {
					c.snac(0x0E, 3, 0, userInfo(account));
				}
			}
			snac(0x0E, 3, 0, all);
		}

		/** 0E,05 to 0E,06: cookie, channel, sender info (TLV 3), public flag, message info (TLV 5). */
		void chatMessage(ByteBlock d) {
			// Past the 8-byte cookie and 2-byte channel are TLVs. Only TLV 5 is forwarded, and TLV
			// 6 asks for the message to be echoed to its sender too.
			Hashtable<Short, byte[]> t = Tlv.getTlvHashtable(d.getByteBlock(10));
			ByteBlock out = new ByteBlock(d.getBytes(0, 10));
			out.putBytes(tlvs(new Tlv(3, userInfo(account)), new Tlv(1, new ByteBlock()),
					new Tlv(5, new ByteBlock(Tlv.getTlvValue(t, 5)))).getAllBytes());
			boolean reflect = Tlv.containsTlv(t, 6);
			for (Conn c : rooms.get(room)) {
				if (c != this || reflect) {
					c.snac(0x0E, 6, 0, out);
				}
			}
		}

		void closed() {
			conns.remove(this);
			// A replaced BOS connection no longer matches account.bos, so closing it leaves the
			// newer session online.
			if (kind == BOS && account != null && account.bos == this) {
				account.bos = null;
				account.ready = false;
				broadcast(account);
			} else if (kind == CHAT && rooms.containsKey(room) && rooms.get(room).remove(this)) {
				for (Conn c : rooms.get(room)) {
					c.snac(0x0E, 4, 0, userInfo(account));
				}
				if (rooms.get(room).isEmpty()) {
					rooms.remove(room);
				}
			}
		}
	}
}
