/*
 * Plays a customer's client in tests by speaking the chat protocol over a plain socket. The
 * constructor connects and performs the handshake, which supplies the mask. login then sends
 * credentials on that connection; text and sendFile build request frames with payload and str, and
 * expect reads frames until the wanted key comes. File uploads and downloads each open a second
 * ChatPeer, whose socket carries raw bytes after one request frame.
 */
package com.garnoro.jinlusupport;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The other side of a chat in tests (a customer's client): speaks the chat protocol to the main
 * stand-in over a plain socket. Frames are a u16 length and the payload, which is XORed with the
 * handshake's mask except for the handshake itself.
 */
public class ChatPeer implements AutoCloseable {
	private final Socket socket;
	private final DataInputStream in;
	private final byte[] mask;
	/**
	 * Set by login; it stays null on connections made with the bare constructor, such as the file
	 * connections.
	 */
	private String user;

	ChatPeer() throws IOException {
		socket = new Socket("im.example", 8080);
		// Reads give up after 15 s with a SocketTimeoutException, so expect and download cannot
		// hang a test forever.
		socket.setSoTimeout(15000);
		in = new DataInputStream(socket.getInputStream());
		// send sees mask as null at this point, and the handshake frame is left unmasked in any
		// case.
		send(payload(0x10, 0x01).putLong(System.currentTimeMillis()));
		ByteBuffer shake = expect(0x1002);
		shake.getLong();
		shake.getLong();
		// Skips two longs, then reads a u16 length and that many mask bytes; & 0xffff keeps
		// lengths above 32767 positive.
		mask = new byte[shake.getShort() & 0xffff];
		shake.get(mask);
	}

	public static ChatPeer login(String user, String password, int type) throws IOException {
		ChatPeer peer = new ChatPeer();
		peer.user = user;
		ByteBuffer login = payload(0x10, 0x03).put((byte) type);
		// After the type byte come the user, the password, a client name and an empty string, each
		// as a length-prefixed UTF-8 string.
		for (String s : new String[] { user, password, "test-peer", "" }) {
			str(login, s);
		}
		peer.send(login);
		// The test fails unless the first byte of the reply is 0.
		assertEquals(0, peer.expect(0x1004).get());
		return peer;
	}

	static ByteBuffer payload(int type, int op) {
		// Each request frame has room for 1024 bytes; writing past that throws
		// BufferOverflowException.
		return ByteBuffer.allocate(1024).put((byte) type).put((byte) op);
	}

	static ByteBuffer str(ByteBuffer b, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the char count: 我想赎回 has 4 chars and 12 bytes.
		return b.putShort((short) bytes.length).put(bytes);
	}

	public static String str(ByteBuffer b) {
		// getShort is signed, so this reads lengths only up to 32767.
		byte[] bytes = new byte[b.getShort()];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	void send(ByteBuffer payload) throws IOException {
		// flip limits the buffer to what was written and rewinds it, so p gets exactly the frame's
		// bytes.
		byte[] p = new byte[payload.flip().remaining()];
		payload.get(p);
		boolean handshake = p[0] == 0x10 && p[1] == 0x01;
		// The mask repeats cyclically: with a 4-byte mask, byte 5 uses mask[1]. XOR applied twice
		// restores the data, which is why expect unmasks the same way.
		for (int i = 0; mask != null && !handshake && i < p.length; i++) {
			p[i] ^= mask[i % mask.length];
		}
		// The u16 prefix counts only the payload, not its own 2 bytes.
		socket.getOutputStream().write(ByteBuffer.allocate(2 + p.length).putShort((short) p.length).put(p).array());
	}

	/** the next frame with that key (type << 8 | op), positioned after the key; frames before it are skipped */
	public ByteBuffer expect(int key) throws IOException {
		while (true) {
			byte[] p = new byte[in.readUnsignedShort()];
			in.readFully(p);
			// The server's handshake reply is left unmasked, like the request.
			boolean handshake = p[0] == 0x10 && p[1] == 0x02;
			for (int i = 0; mask != null && !handshake && i < p.length; i++) {
				p[i] ^= mask[i % mask.length];
			}
			ByteBuffer b = ByteBuffer.wrap(p);
			// Example: type 0x20 and op 0x04 read as one short give key 0x2004; & 0xffff stops
			// keys at 0x8000 or above from turning negative.
			if ((b.getShort() & 0xffff) == key) {
				return b;
			}
		}
	}

	public void text(String to, String content) throws IOException {
		ByteBuffer b = payload(0x20, 0x01).put((byte) 1);
		// The nested str calls write the target, then user, then content; user must already be set
		// by login.
		send(str(str(str(b, to), user), content));
		assertEquals(0, expect(0x2002).get());
	}

	/** announces a file (20 07), then uploads it on a file connection; returns the server's file id */
	public long sendFile(String to, int fileType, byte[] bytes) throws IOException {
		send(str(str(payload(0x20, 0x07).put((byte) 1), to), user).put((byte) fileType).putInt(1));
		// The file id is the first long after the key.
		long fileId = expect(0x2008).getLong();
		try (ChatPeer file = new ChatPeer()) {
			// A fresh connection with its own handshake and mask; after this frame and its reply,
			// the file bytes go over the socket unframed and unmasked.
			file.send(str(payload(0x10, 0x0D).put((byte) 0), user).putLong(fileId).putInt(bytes.length));
			file.expect(0x100E);
			file.socket.getOutputStream().write(bytes);
			assertEquals(-1, file.in.read()); // stored: the server closes
		}
		return fileId;
	}

	/** downloads a stored file on a file connection: raw bytes until the server closes */
	public byte[] download(long fileId) throws IOException {
		try (ChatPeer file = new ChatPeer()) {
			file.send(str(payload(0x10, 0x0F).put((byte) 0), user).putLong(fileId));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream raw = file.socket.getInputStream();
			// Reads until the server closes; if it never does, the 15 s timeout ends the read with
			// an exception.
			for (int b; (b = raw.read()) != -1;) {
				bytes.write(b);
			}
			return bytes.toByteArray();
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
