/*
 * Prepares each test: starts ChatStandIn, gets the ChatConnection instance for the Robolectric
 * application and registers two listeners. The listeners append each callback to calls as an array
 * of its name and arguments. await and waitFor poll that record, idling the main looper between
 * polls so that results the library posts there get delivered. After each test, the connection is
 * stopped, every peer is closed and ChatStandIn is stopped, in that order.
 */
package com.garnoro.jinlusupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterResponseTask;
import com.garnoro.jinlusupport.data.BankCardData;
import com.garnoro.jinlusupport.data.CityData;
import com.garnoro.jinlusupport.data.TimeAxisData;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.chat.ChatStandIn;

/**
 * Runs the chat library against the chat stand-ins, as its caller does: ChatConnection with a
 * listener of the test's own that records every callback. The library connects in AsyncTasks
 * (real background threads, results posted to the paused main looper) and answers on MINA
 * threads, so the test idles the main looper while it waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
	protected Context context;
	protected ChatConnection chat;
	/**
	 * Peers made through peer, or added directly by a test, are closed in stopStandIn.
	 */
	protected final List<ChatPeer> peers = new ArrayList<ChatPeer>();
	/**
	 * Holds the callbacks not yet taken, oldest first. Library threads append and the test thread
	 * removes, so every access goes through synchronized methods.
	 */
	private final List<Object[]> calls = new ArrayList<Object[]>();

	@Before
	public void startStandIn() throws Exception {
		ChatStandIn.start();
		context = RuntimeEnvironment.getApplication();
		chat = ChatConnection.getInstanse(context);
		chat.addConnectionListener(listener);
		chat.addNormalListener(normalListener);
	}

	@After
	public void stopStandIn() throws Exception {
		chat.stopConnection();
		for (ChatPeer peer : peers) {
			peer.close();
		}
		ChatStandIn.stop();
	}

	/** logs in as the app does: main connection, and the message centre's host (connected 5 s later) */
	protected void login(String user, String password, int type) {
		// Starts both connections and returns only once loginSuccess has been recorded, or fails
		// after 15 s.
		chat.startConnection("im.example", 8080, user, password, type);
		chat.startMsgCenterConn("msgcenter.example", 8083);
		await("loginSuccess");
	}

	protected ChatPeer peer(String user, String password) throws Exception {
		ChatPeer peer = ChatPeer.login(user, password, 0);
		peers.add(peer);
		return peer;
	}

	/** lets the message centre's delayed connect run */
	protected void passFiveSeconds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
	}

	/** the arguments of the next call of that callback, waiting for it up to 15 s */
	protected Object[] await(String callback) {
		// A one-element array lets the lambda hand back what take found, since a lambda cannot
		// assign a local variable.
		Object[][] found = new Object[1][];
		waitFor(() -> (found[0] = take(callback)) != null);
		return found[0];
	}

	protected void waitFor(BooleanSupplier condition) {
		// The limit is 15 s of wall-clock time, and the failure message lists the callbacks that
		// are still unclaimed, showing what came instead.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; callbacks seen: " + names());
			}
			// Idling runs only tasks already due on the paused main looper, without moving its
			// clock, so delayed posts such as the 5 s connect wait for passFiveSeconds.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private synchronized Object[] take(String callback) {
		// Takes the first matching call, so repeated callbacks are consumed in the order they
		// came; returning right after the remove ends the loop before the list is walked any
		// further.
		for (Object[] call : calls) {
			if (call[0].equals(callback)) {
				calls.remove(call);
				return call;
			}
		}
		return null;
	}

	private synchronized String names() {
		StringBuilder s = new StringBuilder();
		for (Object[] call : calls) {
			s.append(call[0]).append(' ');
		}
		return s.toString();
	}

	/**
	 * Varargs packing: record("loginFaild", reason) stores {"loginFaild", reason}, which is the
	 * array that await returns.
	 */
	private synchronized void record(Object... call) {
		calls.add(call);
	}

	private final ResponseListenerInterface listener = new ResponseListenerInterface() {
		public void getMistiming(long dislocation) {
			record("getMistiming", dislocation);
		}

		public void loginSuccess() {
			record("loginSuccess");
		}

		public void loginFaild(String reason) {
			record("loginFaild", reason);
		}

		public void logoutPassive() {
			record("logoutPassive");
		}

		public void logoutPassiveForCrm() {
			record("logoutPassiveForCrm");
		}

		public void receivedNewMessage(IMMessage imMessage) {
			record("receivedNewMessage", imMessage);
		}

		public void receivedFileMsg(SendFileConnectSession file) {
			record("receivedFileMsg", file);
		}

		public void receivedMsgCenterList(List<MsgCenterResponseTask> list) {
			record("receivedMsgCenterList", list);
		}

		public void receivedSysMessage(IMMessage imMessage) {
			record("receivedSysMessage", imMessage);
		}

		public void requestOverTimeCb(int type, int chatId, String comment) {
			record("requestOverTimeCb", type, chatId, comment);
		}

		public void sendFileCallBack(String filePath, long fileId, int localMessageId) {
			record("sendFileCallBack", filePath, fileId, localMessageId);
		}

		public void sendFileFailed(String filePath, long fileId, int localMessageId) {
			record("sendFileFailed", filePath, fileId, localMessageId);
		}

		public void getFileTypeListCallBack(Map<String, Long> map) {
			record("getFileTypeListCallBack", map);
		}

		public void uploadFileToCrmCallBack(int result, String reason) {
			record("uploadFileToCrmCallBack", result, reason);
		}
	};

	private final NormalResponseListenerInterface normalListener = new NormalResponseListenerInterface() {
		public void receivedCityList(List<CityData> cities) {
			record("receivedCityList", cities);
		}

		public void receivedBankCardList(List<BankCardData> cards) {
			record("receivedBankCardList", cards);
		}

		public void receivedTimeAxis(List<TimeAxisData> entries) {
			record("receivedTimeAxis", entries);
		}

		public void applyResponse(int result, String comment, int responseType) {
			record("applyResponse", result, comment, responseType);
		}
	};
}
