/*
 * Per-connection state and setup for one file transfer over a mina socket. createMinaConnect
 * starts a LoginTask, which connects in the background to the address held by MinaChatUtils. That
 * connection uses a codec filter and a TimeServerSendFileHandler, and the session is registered in
 * SendFileUtils.sendFileMap under its mina session id. If the connect was attempted, a
 * HandRequestTask goes out with this object. On downloads the handler feeds each incoming message
 * to receiveFile, which appends it to a file on the SD card, and sessionClosed later closes the
 * stream. The static listener is shared by every instance and receives failure and new-message
 * callbacks.
 */
package com.garnoro.jinlusupport.filesend;

import android.content.Context;
import android.os.AsyncTask;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SendFileConnectSession {

	private static final String TAG = "SendFileConnectSession";
	/**
	 * mina session
	 */
	private IoSession mSession;
	/**
	 * mina future
	 */
	private ConnectFuture future;
	/**
	 * Set true in connectMina before connecting and cleared in onPostExecute; while it is true,
	 * createMinaConnect returns without starting another task.
	 */
	private boolean isconnecting;
	private String filePath;
	
	private long fileId;
	
	private int msgType;
	/**
	 * 文件类型  0,图片 1,语音
	 */
	private int fileType;
	private long messageId;
	/**
	 * 本地消息Id 区别消息
	 */
	private int messageIdLocal;
	/**
	 * Set by the handler's exceptionCaught; sessionClosed uses it to choose between sending the
	 * read mark and deleting the received file.
	 */
	private boolean ifException;
	/**
	 * Null until the first receiveFile call; sessionClosed treats a non-null stream as a finished
	 * download and closes it.
	 */
	private BufferedOutputStream stream;
	/**
	 * When true, the handler sends every incoming message to receiveFile instead of reading it as
	 * a reply; downLoadFileRequest sets it.
	 */
	private boolean receiveFileFlag;
	/**
	 * Must be set before receiveFile runs: its time names the file, and its content is replaced
	 * with the file path.
	 */
	private IMMessage receiveFileMessage;
	public int size = 0;
	/**
	 * Static, so the last addResponseListener call wins for all sessions; the handler calls
	 * sendFileFailed and receivedNewMessage on it.
	 */
	public static ResponseListenerInterface listener;
	public SendFileConnectSession() {
		isconnecting = false;
	}

	public IoSession getmSession() {
		return mSession;
	}

	public void setmSession(IoSession mSession) {
		this.mSession = mSession;
	}

	public ConnectFuture getFuture() {
		return future;
	}

	public void setFuture(ConnectFuture future) {
		this.future = future;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public boolean isIfException() {
		return ifException;
	}

	public void setIfException(boolean ifException) {
		this.ifException = ifException;
	}

	public BufferedOutputStream getStream() {
		return stream;
	}

	public void setStream(BufferedOutputStream stream) {
		this.stream = stream;
	}

	public boolean isReceiveFileFlag() {
		return receiveFileFlag;
	}

	public void setReceiveFileFlag(boolean receiveFileFlag) {
		this.receiveFileFlag = receiveFileFlag;
	}

	public IMMessage getReceiveFileMessage() {
		return receiveFileMessage;
	}

	public void setReceiveFileMessage(IMMessage receiveFileMessage) {
		this.receiveFileMessage = receiveFileMessage;
	}

	/**
	 * Inside LoginTask and its anonymous listener, "this" is the inner object, so this returns the
	 * outer session.
	 */
	public SendFileConnectSession getSelf(){
		return this;
	}
	/**
	 * 连接服务器
	 */
	public void createMinaConnect() {
		if (this.mSession != null && this.mSession.isConnected()) {
			AppLog.i(TAG, "mSession already connected");
		} else {
			AppLog.i(TAG, "--connect()");
			// Keeps a second LoginTask from starting while a connect is still in progress.
			if (isconnecting) {
				AppLog.i(TAG, "--connecting...");
				return;
			} else {
				SendFileConnectSession.LoginTask task = new SendFileConnectSession.LoginTask();
				// doInBackground ignores the string argument.
				task.execute("");
			}
		}
	}
	/**
	 * 文件传输请求
	 */
	public void handRequest() {

	}
	/**
	 * 文件上传请求
	 */
	public void uploadFileRequest() {

	}
	/**
	 * 文件上传
	 */
	public void uploadFile() {
		
	}
	/**
	 * Called once per incoming download message, with the raw bytes including the leading opcode
	 * bytes.
	 */
	public void receiveFile(byte[] buffer) throws Exception{
		String time = receiveFileMessage.getTime();
		String filePathDirectory = "";
		String fileName = time;
		String extension;
		// Any fileType other than 0 or 1 leaves the name as the bare time, with no extension and
		// an empty directory.
		switch(fileType){
		case 0:
			extension = ".jpg";
			fileName = time + extension;
			filePathDirectory = "/Athena/file/img/";
			break;
		case 1:
			extension = ".amr";
			fileName = time + extension;
			filePathDirectory = "/Athena/file/vioce/";
			break;
		default:
			break;
		}
		// For example, fileType 0 and time "12:30:45" give "123045.jpg" under "/Athena/file/img/".
		fileName = fileName.replace(":", "");
		fileName = fileName.replace(" ", "");
		fileName = fileName.replace("-", "");
		
		// 创建接收文件
		filePath = FileUtil.createFileOnSD(
				filePathDirectory, fileName);
		// The message content carries the path so that sessionClosed can delete the file on error
		// and the listener can show it.
		receiveFileMessage.setContent(filePath);
		// Later calls reuse the stream opened on the first call, so every chunk is appended to
		// that first file.
		if(stream == null){//第一次接收数据，创建流
			AppLog.v(TAG, "文件流为空，创建");
			File file=new File(filePath);
			FileOutputStream fstream=new FileOutputStream(file);
			stream=new BufferedOutputStream(fstream);
		}
		// Nothing is flushed here; the buffered bytes reach the file when sessionClosed closes the
		// stream.
		stream.write(buffer);
	}
	/**
	 * 异步建立 mina 连接
	 */
	class LoginTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			// 在执行异步任务AsyncTask前可进行的操作
			AppLog.i(TAG, "请稍等 正在登录...");
			super.onPreExecute();
		}

		/**
		 * Runs the blocking connect off the UI thread and returns 1 if a connect was attempted, or
		 * 0 if no address was set.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			return connectMina();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared whatever the result, so a later createMinaConnect can try again.
			isconnecting = false;
			if (result == 1) {
				try {
					// 发送第一条消息
					HandRequestTask task = new HandRequestTask();
					// The factory is initialised before getTask; wrap combines TYPE and OP into
					// the short key used to look up the task.
					MessageSendFileFactory.initialize();
					MessageSendFileTask messageTask = MessageSendFileFactory.getTask(MessageSendFileFactory.wrap(
							HandRequestTask.TYPE, HandRequestTask.OP));
					// The hand request is written through the mSession that the future listener
					// stored.
					messageTask.execute(task, getSelf());
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.e(TAG, "e:" + e);
				}
			}
			super.onPostExecute(result);
		}

		/*
		 * 通过 MinaChatUtils 中的 ip 和端口建立 mina 连接
		 */
		private int connectMina() {
			// With no IP or with port 0, nothing connects and isconnecting stays false.
			if (MinaChatUtils.getIP() == null || MinaChatUtils.getPort() == 0) {
				return 0;
			} else {
				isconnecting = true;
				// Makes Java name resolution prefer IPv4 addresses for this connect.
				System.setProperty("java.net.preferIPv6Addresses", "false");
				IoConnector connector = new NioSocketConnector();
				// The codec turns socket bytes into the byte[] messages that the handler casts and
				// reads.
				connector.getFilterChain().addLast(
						"codec",
						new ProtocolCodecFilter(new CodecSendFileFactory()));
				connector.setHandler(new TimeServerSendFileHandler());
				SocketAddress socketAddress = new InetSocketAddress(MinaChatUtils.getIP(), MinaChatUtils.getPort());
				future = connector.connect(socketAddress);
				try {
					// Waits for the connect to finish before attaching the listener, which mina then
					// calls at once, so the session is known before the hand request is written.
					future.await();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				future.addListener(new IoFutureListener<IoFuture>() {
					/**
					 * mina 回调方法
					 */
					public void operationComplete(IoFuture ioFuture) {
						mSession = future.getSession();
						// Lets the handler, which only sees the IoSession, find this object by
						// session id.
						SendFileUtils.sendFileMap.put(mSession.getId(), getSelf());
					}
				});
			}
			return 1;
		}
	}
	/**
	 * The context argument is not used.
	 */
	public static void addResponseListener(ResponseListenerInterface resplistener,Context context) {
        listener = resplistener;
    }
	
	public int getMessageIdLocal() {
		return messageIdLocal;
	}

	public void setMessageIdLocal(int messageIdLocal) {
		this.messageIdLocal = messageIdLocal;
	}
}
