/*
 * Stand-in for the chat servers: starts the main chat server (port 8080, hosts im.example and
 * im.server.example) and the message-centre server (port 8083, hosts msgcenter.example and
 * msgcenter.server.example) on mina-core, with the data of stubs/chat-data.txt.
 * By hand: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.chat.ChatStandIn
 * then type "sys <user> <text>" to give a user a system message, "quit" to stop.
 * Tests call start(), pushSystemMessage(...) and stop().
 */
package stubs.chat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import stubs.chat.ChatData.Account;
import stubs.chat.ChatData.Message;
import stubs.chat.Frames.Out;

import static stubs.chat.Frames.str;

public final class ChatStandIn {
	public static final int MAIN_PORT = 8080, CENTRE_PORT = 8083;
	private static final String USER = "user";

	private static ChatData data;
	private static NioSocketAcceptor main, centre;

	private ChatStandIn() {
	}

	public static void start() throws IOException {
		start(new File("stubs/chat-data.txt"));
	}

	/** starts both servers with fresh state read from the data file */
	public static synchronized void start(File dataFile) throws IOException {
		stop();
		data = new ChatData(dataFile);
		byte[] mask = Frames.newMask(new SecureRandom());
		main = listen(MAIN_PORT, new Frames(mask), new MainHandler(data, mask));
		centre = listen(CENTRE_PORT, new Frames(null), new CentreHandler(mask));
	}

	public static synchronized void stop() {
		for (NioSocketAcceptor acceptor : new NioSocketAcceptor[] { main, centre }) {
			if (acceptor != null) {
				acceptor.unbind();
				acceptor.dispose(true);
			}
		}
		main = centre = null;
	}

	/** keeps a system message for the user and pushes it (10 0C) if the user is on the message centre; true if pushed */
	public static boolean pushSystemMessage(String user, String text) {
		IoSession session;
		int type;
		synchronized (data) {
			Account a = data.accounts.get(user);
			if (a == null) {
				throw new IllegalArgumentException("no account " + user);
			}
			a.sysMessages.add(text);
			session = a.centre;
			type = a.type;
		}
		if (session == null || !session.isConnected()) {
			return false;
		}
		session.write(new Out(0x10, 0x0C).b(type).str(text).bytes());
		return true;
	}

	/** whether the user has a main chat connection logged in */
	public static boolean isOnline(String user) {
		synchronized (data) {
			return data.accounts.get(user).main != null;
		}
	}

	/** messages kept for the user that no receipt has cleared yet */
	public static int keptCount(String user) {
		int n = 0;
		for (List<Message> fromOne : data.keptFor(user).values()) {
			n += fromOne.size();
		}
		return n;
	}

	private static NioSocketAcceptor listen(int port, Frames frames, IoHandlerAdapter handler) throws IOException {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(frames));
		acceptor.setHandler(handler);
		acceptor.bind(new InetSocketAddress(port));
		return acceptor;
	}

	/** the message centre: handshake, login, then system messages pushed to the logged-in user */
	private static final class CentreHandler extends IoHandlerAdapter {
		private final byte[] mask;

		CentreHandler(byte[] mask) {
			this.mask = mask;
		}

		@Override
		public void messageReceived(IoSession session, Object message) {
			IoBuffer in = IoBuffer.wrap((byte[]) message);
			int key = in.getUnsignedShort();
			if (key == 0x1001) {
				MainHandler.handshake(session, in, mask);
			} else if (key == 0x1003) {
				int type = in.get();
				String name = str(in), password = str(in);
				String refusal = data.refuseLogin(type, name, password);
				if (refusal != null) {
					session.write(new Out(0x10, 0x04).b(1).str(refusal).bytes());
					return;
				}
				synchronized (data) {
					data.accounts.get(name).centre = session;
				}
				session.setAttribute(USER, name);
				session.write(new Out(0x10, 0x04).b(0).str(data.newSessionId(name)).bytes());
			}
		}

		@Override
		public void sessionClosed(IoSession session) {
			String user = (String) session.getAttribute(USER);
			synchronized (data) {
				if (user != null && data.accounts.get(user).centre == session) {
					data.accounts.get(user).centre = null;
				}
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {
			System.err.println("chat stand-in (message centre): " + cause);
			session.closeNow();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("chat stand-in: main server on " + MAIN_PORT + ", message centre on " + CENTRE_PORT);
		System.out.println("type: sys <user> <text>   (a system message)   or   quit");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = console.readLine()) != null;) {
			String[] f = line.trim().split("\\s+", 3);
			if (f[0].equals("quit")) {
				stop();
				return;
			} else if (f[0].equals("sys") && f.length == 3 && data.accounts.containsKey(f[1])) {
				System.out.println(pushSystemMessage(f[1], f[2]) ? "pushed" : "kept: " + f[1] + " is not on the message centre");
			} else if (!f[0].isEmpty()) {
				System.out.println("?  sys <user> <text>  |  quit");
			}
		}
		new CountDownLatch(1).await(); // no console: serve until killed
	}
}
