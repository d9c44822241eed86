/*
 * Frames and masks the messages of the file transfer connection. On the wire each frame is a
 * two-byte unsigned length followed by that many payload bytes; the encoder adds this prefix and
 * the decoder strips it. Payloads other than the handshake request and response are XORed with the
 * key stored in HandResponseTask.mask, so that handshake must finish before any other message is
 * encoded or decoded. When the session's SendFileConnectSession is in receive mode, the decoder
 * also hands it the raw incoming bytes for the file.
 */
package com.garnoro.jinlusupport.filesend;

import com.garnoro.jinlusupport.chat.task.MessageFactory;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 编码解码类，用于文件发送连接
 */
public class CodecSendFileFactory implements ProtocolCodecFactory {
	private String TAG = "CodecSendFileFactory";

	private Decoder decoder;
	private Encoder encoder;

	/**
	 * Size of the length prefix that comes before each frame's payload.
	 */
	public static final int HEAD_LENGTH = 2;

	public CodecSendFileFactory() {
		decoder = new Decoder();
		encoder = new Encoder();
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	/**
	 * 基于XOR进行对称加密，这样就可以在网络底层，约定一个密钥 XOR的性质： x ^ y ^ y = x; x ^ y ^ x = y;
	 * 
	 * @param srcCrmMsg
	 * @return
	 */
	private byte[] encryptByXor(byte[] srcCrmMsg) {
		IoBuffer packbuffer=IoBuffer.allocate(srcCrmMsg.length);
		packbuffer.put(srcCrmMsg);
		packbuffer.flip();
		// The first two payload bytes are the message key, read before any masking, so handshake
		// keys are recognised in plain form.
		short id=packbuffer.getShort();
		
		// 握手请求或者反馈不需要进行加密
		if (id == MessageFactory.wrap(HandRequestTask.TYPE, HandRequestTask.OP)
				|| id == MessageFactory.wrap(HandResponseTask.TYPE,
				HandResponseTask.OP)) {
			return srcCrmMsg;
		}
		byte[] xor = HandResponseTask.mask;// 获取密钥
		int xorLength = xor.length;
		int len = srcCrmMsg.length;
		byte[] dest = srcCrmMsg;
		// XOR is its own inverse, so the same loop both masks and unmasks; the key repeats, so
		// with a 4-byte key byte 5 uses mask[1]. The input array is changed in place and returned.
		for (int i = 0; i < len; i++) {
			dest[i] = (byte) (srcCrmMsg[i] ^ xor[i % xorLength]);
		}
		return dest;
	}

	private class Decoder extends CumulativeProtocolDecoder {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in,
				ProtocolDecoderOutput out) throws Exception {
			boolean canDecoder = false;
			//获取文件发送对象
			SendFileConnectSession sendFileConnectSession= SendFileUtils.sendFileMap.get(session.getId());
			//如果要接收文件，则将该Session上的数据交给文件接收
			if (sendFileConnectSession.isReceiveFileFlag()) {
				byte[] downloadBytes= new byte[in.limit()];
				in.get(downloadBytes);
				sendFileConnectSession.receiveFile(downloadBytes);
				sendFileConnectSession.size += downloadBytes.length;
			}
			// Loops while a complete prefixed frame is buffered and leaves a partial frame for a
			// later call; returning true lets the cumulative decoder call again with the remaining
			// data, and false makes it wait for more.
			if (in.prefixedDataAvailable(HEAD_LENGTH)) {
				do {
					int len = in.getUnsignedShort();
					if (len > 0) {
						byte[] decode = new byte[len];
						in.get(decode);
						decode = encryptByXor(decode);// 解密
						out.write(decode);
					}
				} while (in.prefixedDataAvailable(HEAD_LENGTH));
				canDecoder = true;
			}
			return canDecoder;
		}

	}

	private class Encoder implements ProtocolEncoder {

		public void dispose(IoSession arg0) throws Exception {
		}

		public void encode(IoSession session, Object message,
				ProtocolEncoderOutput out) throws Exception {

			ByteBuffer byteBuffer = (ByteBuffer) message;
			// Starts at index 0 whatever the current position is, so the whole buffer up to its
			// limit is sent; an empty buffer produces no frame.
			byteBuffer.position(0);
			byte[] srcMessage = new byte[byteBuffer.limit()];
			// 拷贝到字节数组
			byteBuffer.get(srcMessage);
			int len = srcMessage.length;
			if (len > 0) {
				srcMessage = encryptByXor(srcMessage);// 加密
				IoBuffer buffer = IoBuffer.allocate(HEAD_LENGTH + len);
				buffer.putShort((short) len);
				buffer.put(srcMessage);
				buffer.flip();
				out.write(buffer);
			}
		}
	}
}
