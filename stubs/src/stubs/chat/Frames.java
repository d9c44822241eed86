/*
 * Stand-in for the chat servers (main chat server and message centre): the framing both ports
 * speak. A frame is a u16 length and that many payload bytes (u8 type, u8 op, body), big-endian.
 * On the main port every payload but the handshake (10 01 / 10 02) is XORed with the mask handed
 * out in 10 02; the message centre sends everything in clear. After an upload request (10 0D) the
 * file's bytes come raw, neither framed nor masked; they reach the handler as a Chunk.
 */
package stubs.chat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

class Frames implements ProtocolCodecFactory {
	/** session attribute: bytes of a raw upload still to come (Integer) */
	static final String RAW_LEFT = "rawLeft";

	/** raw file bytes of an upload */
	static final class Chunk {
		final byte[] bytes;

		Chunk(byte[] bytes) {
			this.bytes = bytes;
		}
	}

	private final byte[] mask;

	/** mask null: nothing is XORed (message centre) */
	Frames(byte[] mask) {
		this.mask = mask;
	}

	/** a fresh mask: its first byte has a non-zero low nibble, so no masked payload can start 10 01 / 10 02 */
	static byte[] newMask(java.util.Random random) {
		byte[] mask = new byte[8];
		random.nextBytes(mask);
		mask[0] |= 0x01;
		return mask;
	}

	static boolean isHandshake(byte[] payload) {
		return payload.length >= 2 && payload[0] == 0x10 && (payload[1] == 0x01 || payload[1] == 0x02);
	}

	private byte[] xor(byte[] payload) {
		if (mask != null && !isHandshake(payload)) {
			for (int i = 0; i < payload.length; i++) {
				payload[i] ^= mask[i % mask.length];
			}
		}
		return payload;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return new ProtocolEncoderAdapter() {
			@Override
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
				byte[] payload = xor(((byte[]) message).clone());
				IoBuffer buf = IoBuffer.allocate(2 + payload.length);
				buf.putShort((short) payload.length).put(payload).flip();
				out.write(buf);
			}
		};
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return new CumulativeProtocolDecoder() {
			@Override
			protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
				Integer rawLeft = (Integer) session.getAttribute(RAW_LEFT);
				if (rawLeft != null && rawLeft > 0) {
					byte[] bytes = new byte[Math.min(rawLeft, in.remaining())];
					in.get(bytes);
					session.setAttribute(RAW_LEFT, rawLeft - bytes.length);
					out.write(new Chunk(bytes));
					return in.hasRemaining();
				}
				if (!in.prefixedDataAvailable(2)) {
					return false;
				}
				byte[] payload = new byte[in.getUnsignedShort()];
				in.get(payload);
				if (payload.length >= 2) {
					out.write(xor(payload));
				}
				return true;
			}
		};
	}

	/** builds one payload */
	static final class Out {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream data = new DataOutputStream(bytes);

		Out(int type, int op) {
			b(type).b(op);
		}

		Out b(int v) {
			return write(() -> data.writeByte(v));
		}

		Out s16(int v) {
			return write(() -> data.writeShort(v));
		}

		Out i32(int v) {
			return write(() -> data.writeInt(v));
		}

		Out i64(long v) {
			return write(() -> data.writeLong(v));
		}

		/** u16 length + UTF-8 bytes */
		Out str(String s) {
			return bytes16(s.getBytes(StandardCharsets.UTF_8));
		}

		/** u16 length + bytes */
		Out bytes16(byte[] b) {
			return s16(b.length).write(() -> data.write(b));
		}

		byte[] bytes() {
			return bytes.toByteArray();
		}

		private interface Io {
			void run() throws IOException;
		}

		private Out write(Io io) {
			try {
				io.run();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}
	}

	/** reads a u16 length + UTF-8 string */
	static String str(IoBuffer in) {
		byte[] b = new byte[in.getUnsignedShort()];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
