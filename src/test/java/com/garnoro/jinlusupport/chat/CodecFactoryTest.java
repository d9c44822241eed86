/*
 * Exercises the chat codec on a MINA ProtocolCodecSession with no network. encode collects the
 * single frame the encoder writes for one payload, and decode leaves each whole payload in the
 * session's decoder queue. A frame is a two-byte length followed by the payload. Setup fixes the
 * message-centre host and the XOR mask held statically by HandResponseTask. The encoder chooses
 * its masking from the session's remote address and records that choice in
 * MinaChatUtils.isMsgCenter, so each test sets the address before it encodes.
 */
package com.garnoro.jinlusupport.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnoro.jinlusupport.chat.task.response.HandResponseTask;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.transport.vmpipe.VmPipeConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Framing and XOR mask of the chat connections, through the library's own codec. */
@RunWith(RobolectricTestRunner.class)
public class CodecFactoryTest {
	private final CodecFactory codec = new CodecFactory();
	private final VmPipeConnector connector = new VmPipeConnector();
	private ProtocolCodecSession session;

	@Before
	public void setUp() {
		MinaChatUtils.IP_ADDRESS_MSGCENTER = "msgcenter.example";
		// Three bytes long, so payload byte i uses mask[i % 3]; a fourth payload byte wraps back
		// to mask[0].
		HandResponseTask.mask = new byte[] { 0x55, 0x0f, 0x70 };
		session = new ProtocolCodecSession();
		session.setService(connector); // a client session: its service address is the remote one
		session.setRemoteAddress(InetSocketAddress.createUnresolved("im.example", 8080));
	}

	@After
	public void tearDown() {
		connector.dispose();
	}

	private byte[] encode(byte... payload) throws Exception {
		// Cleared so the poll below returns this call's frame rather than one left by an earlier
		// encode.
		session.getEncoderOutputQueue().clear();
		codec.getEncoder(session).encode(session, ByteBuffer.wrap(payload), session.getEncoderOutput());
		IoBuffer out = (IoBuffer) session.getEncoderOutputQueue().poll();
		// Copies only the remaining bytes, i.e. the length prefix plus the payload the encoder
		// wrote.
		byte[] bytes = new byte[out.remaining()];
		out.get(bytes);
		return bytes;
	}

	@Test
	public void mainConnectionMasksAllButHandshake() throws Exception {
		// a text frame: length prefix in clear, every payload byte XORed with mask[i % 3]
		assertArrayEquals(new byte[] { 0, 4, 0x20 ^ 0x55, 0x01 ^ 0x0f, 0x41 ^ 0x70, 0x42 ^ 0x55 },
				encode((byte) 0x20, (byte) 0x01, (byte) 0x41, (byte) 0x42));
		// the handshake goes in clear
		assertArrayEquals(new byte[] { 0, 3, 0x10, 0x01, 0x09 }, encode((byte) 0x10, (byte) 0x01, (byte) 0x09));
		// Encoding to an address other than the message centre leaves the flag false.
		assertFalse(MinaChatUtils.isMsgCenter);
	}

	@Test
	public void decoderSplitsFramesUnmasksAndWaitsForTheRest() throws Exception {
		// The first frame is masked and the second goes in clear. Both must decode back to their
		// original payloads, so unmasking follows the same rule as masking.
		byte[] first = encode((byte) 0x20, (byte) 0x04, (byte) 0x7e);
		byte[] second = encode((byte) 0x10, (byte) 0x02, (byte) 0x01);
		IoBuffer in = IoBuffer.allocate(64);
		// The declared length of 5 exceeds the one byte that follows. The decoder emits nothing
		// for this frame and keeps it until the rest arrives.
		in.put(first).put(second).put(new byte[] { 0, 5, 0x40 }); // a third frame, cut short
		in.flip();
		codec.getDecoder(session).decode(session, in, session.getDecoderOutput());
		assertEquals(2, session.getDecoderOutputQueue().size());
		assertArrayEquals(new byte[] { 0x20, 0x04, 0x7e }, (byte[]) session.getDecoderOutputQueue().poll());
		assertArrayEquals(new byte[] { 0x10, 0x02, 0x01 }, (byte[]) session.getDecoderOutputQueue().poll());
	}

	@Test
	public void messageCentreConnectionIsNeverMasked() throws Exception {
		// A remote host equal to IP_ADDRESS_MSGCENTER switches the encoder to unmasked frames and
		// sets the flag.
		session.setRemoteAddress(InetSocketAddress.createUnresolved("msgcenter.example", 8083));
		assertArrayEquals(new byte[] { 0, 2, 0x30, 0x01 }, encode((byte) 0x30, (byte) 0x01));
		assertTrue(MinaChatUtils.isMsgCenter);
	}
}
