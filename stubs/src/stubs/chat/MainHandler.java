/*
 * Stand-in for the chat servers: the main chat server's side of each connection to its port.
 * A connection starts with the handshake (10 01 -> 10 02 with the mask; later 10 01s are
 * heartbeats and get no answer). Then it is either a chat connection (login 10 03) or a file
 * connection: an upload (10 0D -> 10 0E, then the file's raw bytes) or a download (10 0F -> the
 * stored file's raw bytes, then the server closes).
 */
package stubs.chat;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import stubs.chat.ChatData.Account;
import stubs.chat.ChatData.Answer;
import stubs.chat.ChatData.Card;
import stubs.chat.ChatData.City;
import stubs.chat.ChatData.Message;
import stubs.chat.ChatData.StoredFile;
import stubs.chat.Frames.Out;

import static stubs.chat.Frames.str;

class MainHandler extends IoHandlerAdapter {
	private static final String SHAKEN = "shaken", USER = "user", UPLOAD = "upload";

	/** an upload under way on a file connection */
	private static final class Upload {
		final StoredFile file;
		final int size;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Upload(StoredFile file, int size) {
			this.file = file;
			this.size = size;
		}
	}

	private final ChatData data;
	private final byte[] mask;

	MainHandler(ChatData data, byte[] mask) {
		this.data = data;
		this.mask = mask;
	}

	/** 10 02: server time, the client's time echoed, the mask */
	static void handshake(IoSession session, IoBuffer in, byte[] mask) {
		if (session.setAttributeIfAbsent(SHAKEN, Boolean.TRUE) == null) {
			session.write(new Out(0x10, 0x02).i64(System.currentTimeMillis()).i64(in.getLong()).bytes16(mask).bytes());
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		if (message instanceof Frames.Chunk) {
			uploaded(session, ((Frames.Chunk) message).bytes);
			return;
		}
		IoBuffer in = IoBuffer.wrap((byte[]) message);
		int key = in.getUnsignedShort();
		String user = (String) session.getAttribute(USER);
		if (key == 0x1001) {
			handshake(session, in, mask);
		} else if (session.getAttribute(SHAKEN) == null) {
			session.closeNow(); // nothing before the handshake
		} else if (key == 0x1003) {
			login(session, in);
		} else if (key == 0x1007) {
			checkOnline(session, in);
		} else if (key == 0x100D) {
			uploadRequest(session, in);
		} else if (key == 0x100F) {
			download(session, in);
		} else if (user == null) {
			if (key >> 8 == 0x30) {
				session.write(new Out(0x40, 0x00).b(1).b(key & 0xff).str("未登录").bytes());
			}
		} else if (key >> 8 == 0x30) {
			crm(session, user, key & 0xff, in);
		} else {
			chat(session, user, key, in);
		}
	}

	@Override
	public void sessionClosed(IoSession session) {
		String user = (String) session.getAttribute(USER);
		synchronized (data) {
			if (user != null && data.accounts.get(user).main == session) {
				data.accounts.get(user).main = null;
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		System.err.println("chat stand-in: " + cause);
		session.closeNow();
	}

	// ---- login and check-online ---------------------------------------------------------------

	private void login(IoSession session, IoBuffer in) {
		int type = in.get();
		String name = str(in), password = str(in);
		String refusal = data.refuseLogin(type, name, password);
		if (refusal != null) {
			session.write(new Out(0x10, 0x04).b(1).str(refusal).bytes());
			return;
		}
		IoSession older;
		synchronized (data) {
			Account a = data.accounts.get(name);
			older = a.main;
			a.main = session;
		}
		session.setAttribute(USER, name);
		if (older != null && older != session) {
			older.removeAttribute(USER);
			older.write(new Out(0x10, 0x06).b(1).str("账号在其他设备登录").bytes());
			older.closeOnFlush();
		}
		session.write(new Out(0x10, 0x04).b(0).str(data.newSessionId(name)).bytes());
	}

	/** 10 08: is the account online now, and is the session id the one of its last login */
	private void checkOnline(IoSession session, IoBuffer in) {
		in.get();
		String name = str(in), sessionId = str(in);
		synchronized (data) {
			Account a = data.accounts.get(name);
			boolean online = a != null && a.main != null;
			boolean same = a != null && sessionId.equals(a.sessionId);
			session.write(new Out(0x10, 0x08).b(online ? 1 : 0).b(same ? 1 : 0).bytes());
		}
	}

	// ---- chat ---------------------------------------------------------------------------------

	private void chat(IoSession session, String user, int key, IoBuffer in) {
		switch (key) {
		case 0x1005: // logout
			sessionClosed(session);
			session.removeAttribute(USER);
			session.write(new Out(0x10, 0x06).b(0).str("已注销").bytes());
			break;
		case 0x1009: { // who has messages kept for this user
			Map<String, List<Message>> kept = data.keptFor(user);
			Out out = new Out(0x10, 0x0A).s16(kept.size());
			for (Map.Entry<String, List<Message>> e : kept.entrySet()) {
				out.b(data.accounts.get(e.getKey()).type).s16(e.getValue().size()).str(e.getKey());
			}
			session.write(out.bytes());
			break;
		}
		case 0x2003: { // the messages kept from one sender
			in.get();
			List<Message> kept = data.keptFor(user).get(str(in));
			for (int i = 0; kept != null && i < kept.size(); i++) {
				deliver(session, kept.get(i));
			}
			break;
		}
		case 0x2005: // receipt
			data.receipt(user, in.getLong());
			break;
		case 0x2001: { // text
			in.get();
			String to = str(in), fromName = str(in), content = str(in);
			if (!data.accounts.containsKey(to)) {
				session.write(new Out(0x20, 0x02).b(1).bytes());
				return;
			}
			Message m = data.keep(user, fromName, to, content, null);
			session.write(new Out(0x20, 0x02).b(0).bytes());
			push(m);
			break;
		}
		case 0x2007: { // a file is announced; its bytes come on a file connection
			in.get();
			String to = str(in), fromName = str(in);
			int fileType = in.get(), localId = in.getInt();
			if (!data.accounts.containsKey(to)) {
				session.write(new Out(0x40, 0x00).b(1).b(0x07).str("接收人不存在").bytes());
				return;
			}
			StoredFile f = data.announceFile(user, fromName, to, fileType);
			session.write(new Out(0x20, 0x08).i64(f.id).i32(localId).bytes());
			break;
		}
		default:
			System.err.println("chat stand-in: unknown message " + Integer.toHexString(key));
		}
	}

	/** 20 04 for a text, 20 06 for a file */
	private static void deliver(IoSession session, Message m) {
		if (m.file == null) {
			session.write(new Out(0x20, 0x04).i64(m.id).str(m.from).str(m.fromName).str(m.text).i64(m.time).bytes());
		} else {
			session.write(new Out(0x20, 0x06).i64(m.id).str(m.from).str(m.fromName).b(m.file.fileType).i64(m.file.id)
					.i64(m.time).bytes());
		}
	}

	/** delivers at once to a recipient who is online; the message stays kept until its receipt */
	private void push(Message m) {
		IoSession to;
		synchronized (data) {
			to = data.accounts.get(m.to).main;
		}
		if (to != null) {
			deliver(to, m);
		}
	}

	// ---- file connections ---------------------------------------------------------------------

	private void uploadRequest(IoSession session, IoBuffer in) {
		in.get();
		String name = str(in);
		long fileId = in.getLong();
		int size = in.getInt();
		StoredFile f = data.file(fileId);
		if (f == null || f.bytes != null || !f.from.equals(name) || size <= 0) {
			session.closeNow();
			return;
		}
		session.setAttribute(UPLOAD, new Upload(f, size));
		session.setAttribute(Frames.RAW_LEFT, size);
		session.write(new Out(0x10, 0x0E).i64(fileId).bytes());
	}

	private void uploaded(IoSession session, byte[] bytes) {
		Upload up = (Upload) session.getAttribute(UPLOAD);
		up.bytes.write(bytes, 0, bytes.length);
		if (up.bytes.size() == up.size) {
			StoredFile f = up.file;
			synchronized (data) {
				f.bytes = up.bytes.toByteArray();
			}
			push(data.keep(f.from, f.fromName, f.to, null, f));
			session.closeOnFlush();
		}
	}

	private void download(IoSession session, IoBuffer in) {
		in.get();
		String name = str(in);
		StoredFile f = data.file(in.getLong());
		if (f != null && f.bytes != null && (name.equals(f.to) || name.equals(f.from))) {
			session.write(IoBuffer.wrap(f.bytes)); // raw: an IoBuffer passes the codec untouched
		}
		session.closeOnFlush();
	}

	// ---- CRM, message centre and a customer's own calls (30 xx -> 40 xx) ----------------------

	private void crm(IoSession session, String user, int op, IoBuffer in) {
		Out out = new Out(0x40, op);
		switch (op) {
		case 0x01: { // the user's system messages
			List<String> messages;
			synchronized (data) {
				messages = new java.util.ArrayList<String>(data.accounts.get(user).sysMessages);
			}
			out.s16(messages.size());
			for (String m : messages) {
				out.str(m);
			}
			break;
		}
		case 0x02:
			out.s16(data.fileTypes.size());
			for (Map.Entry<Long, String> e : data.fileTypes.entrySet()) {
				out.i64(e.getKey()).str(e.getValue());
			}
			break;
		case 0x03: {
			in.getLong(); // the manager's account id
			long fileId = in.getLong(), typeId = in.getLong();
			in.get();
			Answer a = data.fileToCrm(user, fileId, typeId, str(in));
			out.i64(fileId).b(a.ok).str(a.comment);
			break;
		}
		case 0x04:
			cities(out, data.provinces, 3);
			break;
		case 0x05: {
			boolean own = str(in).equals(user);
			synchronized (data) {
				List<Card> cards = data.accounts.get(user).cards;
				out.s16(own ? cards.size() : 0);
				for (int i = 0; own && i < cards.size(); i++) {
					Card c = cards.get(i);
					out.i64(c.id).str(c.cardNum).str(c.bankName).str(c.branchName).str(c.cityId).str(c.phone);
				}
			}
			break;
		}
		case 0x06: {
			boolean own = str(in).equals(user);
			List<String[]> page = data.axisPage(user, in.getInt(), in.getInt());
			out.s16(own ? page.size() : 0);
			for (int i = 0; own && i < page.size(); i++) {
				out.str(page.get(i)[0]).str(page.get(i)[1]);
			}
			break;
		}
		default:
			answer(out, user, op, in);
		}
		session.write(out.bytes());
	}

	private static void cities(Out out, List<City> list, int depth) {
		out.s16(list.size());
		for (City c : list) {
			out.str(c.id).str(c.name);
			if (depth > 1) {
				cities(out, c.children, depth - 1);
			}
		}
	}

	/** the calls answered by ok + comment; each is the request's user's own */
	private void answer(Out out, String user, int op, IoBuffer in) {
		Answer a;
		if (!str(in).equals(user)) {
			a = new Answer(1, "用户不符");
		} else if (op == 0x07) {
			String[] card = { str(in), str(in), str(in), str(in), str(in), str(in) };
			a = data.addCard(user, card);
		} else if (op == 0x08) {
			a = data.setTradePassword(user, str(in), str(in));
		} else if (op == 0x09) {
			String productId = str(in);
			str(in); // the product's name as the client shows it
			a = data.applyBuy(user, productId, str(in));
		} else if (op == 0x0A) {
			a = data.pay(user, in.getLong(), in.getLong(), str(in));
		} else if (op == 0x0C) {
			a = data.changeTradePassword(user, str(in), str(in));
		} else {
			a = new Answer(1, "不支持的请求");
		}
		out.b(a.ok).str(a.comment);
	}
}
