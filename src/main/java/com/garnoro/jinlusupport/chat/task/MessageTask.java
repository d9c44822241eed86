/*
 * Contract for a protocol task that runs either on a received MINA buffer or on another task.
 */
package com.garnoro.jinlusupport.chat.task;

import org.apache.mina.core.buffer.IoBuffer;

public interface MessageTask {

	public void execute(IoBuffer buffer);
	
	public void execute(MessageTask msgTask) throws Exception;
	
}
