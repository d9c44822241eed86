/*
 * Mina codec that frames each message with a 2-byte unsigned big-endian length prefix and
 * XOR-masks the body in both directions. One encoder and one decoder are built per factory and
 * handed to every session that uses it. Encoding takes a java.nio.ByteBuffer, masks its bytes and
 * prepends the length. Decoding gathers bytes until whole frames are present, then unmasks each
 * and passes it on as a byte[]. encryptByXor also sets the static MinaChatUtils.isMsgCenter flag
 * from the session's remote address on every frame, in or out.
 */
package com.garnoro.jinlusupport.chat;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.request.HandRequestTask;
import com.garnoro.jinlusupport.chat.task.response.HandResponseTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class CodecFactory implements ProtocolCodecFactory {
    private String TAG = "CodecFactory";
    private Encoder encoder;
    private Decoder decoder;
    /**
     * Width of the length prefix; it is read back with getUnsignedShort, so a decoded body length
     * falls in 0 to 65535.
     */
    public static final int HEAD_LENGTH = 2;

    public CodecFactory() {
        encoder = new Encoder();
        decoder = new Decoder();
    }
    public ProtocolDecoder getDecoder(IoSession  session) throws Exception {

        return decoder;
    }
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {

        return encoder;
    }
    private class Decoder extends CumulativeProtocolDecoder {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in,
                                   ProtocolDecoderOutput out) throws Exception {
                boolean result = false;
                // CumulativeProtocolDecoder keeps unconsumed bytes and calls again when more
                // arrive, so returning false here waits for the rest of a partial frame.
                if (in.prefixedDataAvailable(HEAD_LENGTH)) {
                  // Loops so one read carrying several complete frames emits each of them; bytes
                  // 00 03 a b c 00 01 d yield a 3-byte array and then a 1-byte array. A trailing
                  // partial frame stays buffered.
                  do{
                    int length = in.getUnsignedShort();
                    // A zero-length frame consumes only its prefix and emits nothing.
                    if(length > 0){
                      byte[] contentByte = new byte[length];
                      in.get(contentByte);
                      contentByte = encryptByXor(contentByte,session);
                      out.write(contentByte);
                    }
                  }while (in.prefixedDataAvailable(HEAD_LENGTH)) ;
                    result = true;
                }
                return result;
            }
        }



    private class Encoder implements ProtocolEncoder {
        public void dispose(IoSession arg0) throws Exception {
        }

        public void encode(IoSession session, Object message,
                           ProtocolEncoderOutput out) throws Exception {
            // The array is sized by limit and filled from the current position, so the buffer must
            // arrive with position 0.
            ByteBuffer buf = (ByteBuffer) message;
            byte[] content = new byte[buf.limit()];
            buf.get(content);
            int length = content.length;
            // An empty message writes nothing to the session.
            if(length > 0){
               content =  encryptByXor(content,session);
                // The prefix counts only the body, so a 5-byte body becomes a 7-byte frame.
                IoBuffer dataBuffer = IoBuffer.allocate(HEAD_LENGTH+length);
                dataBuffer.putShort((short)length);
                dataBuffer.put(content);
                // Flip so the write sends from the start of the prefix to the end of the body.
                dataBuffer.flip();
                out.write(dataBuffer);
            }

        }
    }


    // 异或两次即还原，加密与解密共用此方法；握手包不做处理
    private byte[] encryptByXor(byte[] content,IoSession session){
        AppLog.v(TAG,"session.getServiceAddress() :"+session.getServiceAddress());
			// Message-centre sessions pass through unchanged; the test is a substring match on the
			// remote address text.
			if(session.getServiceAddress().toString().contains(MinaChatUtils.IP_ADDRESS_MSGCENTER)){
				MinaChatUtils.isMsgCenter=true ;
			}else{
				MinaChatUtils.isMsgCenter=false;	
				IoBuffer packbuffer = IoBuffer.allocate(content.length);
                packbuffer.put(content);
                packbuffer.flip();
				// The first two body bytes are read as an opcode, so the content must be at least
				// 2 bytes long or getShort throws. Handshake request and response frames stay
				// unmasked.
				short op = packbuffer.getShort();
				if(op == MessageFactory.wrap(HandRequestTask.TYPE, HandRequestTask.OP) ||
						op == MessageFactory.wrap(HandResponseTask.TYPE, HandResponseTask.OP)){

		        }else{
					byte[] mask = HandResponseTask.mask;
		        	// Every other frame, opcode bytes included, is XORed in place with the mask
		        	// repeated by index j % mask.length. Applying this twice restores the input,
		        	// so the encoder and decoder share it.
		        	for(int j=0;j<content.length;j++){
		        		content[j] = (byte) (content[j] ^ mask[j%mask.length]);
		        	}
				}
		        return content;
        }
        return content;
    }


}
