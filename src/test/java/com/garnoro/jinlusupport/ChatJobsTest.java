/*
 * Drives the chat library through ChatTestBase as a customer manager logged in as zhangsan, with
 * ChatPeer playing the customer's client on the other end. Each test connects through login or
 * startConnection and triggers one job: login, texts, files, the message centre, CRM filing or
 * logout. It then waits either for callbacks recorded by the base listener or for state held by
 * ChatStandIn, such as kept-message counts and online status. Frames a peer receives are read
 * field by field from the buffer that expect returns.
 */
package com.garnoro.jinlusupport;

import static com.garnoro.jinlusupport.ChatPeer.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.ConnectSessionMsgCenter;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.TimeServerHandler;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterResponseTask;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.chat.ChatStandIn;

/** The chat library's jobs for a customer manager, against the chat stand-ins. */
public class ChatJobsTest extends ChatTestBase {
	/**
	 * The account the customer peer logs in with, and the target of texts and files in both
	 * directions.
	 */
	private static final String CUSTOMER = "13800000001";

	/**
	 * File content that changes from each byte to the next, so assertArrayEquals notices misplaced
	 * or dropped bytes; e.g. i = 9 gives 279, which the cast keeps as 23.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 31 + i / 256);
		}
		return b;
	}

	@Test
	public void logsInKeepingTheSessionId_aWrongPasswordFailsWithTheReason() throws Exception {
		login("zhangsan", "123456", 1);
		assertFalse(MinaChatUtils.getSessionId(context).isEmpty());

		// Reconnects the same ChatConnection with a different password to see the failure reason.
		chat.stopConnection();
		chat.startConnection("im.example", 8080, "zhangsan", "111111", 1);
		assertEquals("密码错误", await("loginFaild")[1]);
		// The handler is called directly with a null session, and only the argument recorded by
		// loginFaild is checked.
		new TimeServerHandler().messageReceived(null, new byte[] { 0x10, 0x04, 1, 0, 0 }); // refused with no reason
		assertEquals("", await("loginFaild")[1]);
	}

	@Test
	public void isNotConnectedBeforeTheFirstConnectNorAfterAFailedOne() throws Exception {
		// Clears any futures that earlier tests left on these singletons, so both checks start
		// with no connection.
		ConnectSession.getInstance().setFuture(null);
		ConnectSessionMsgCenter.getInstance().setFuture(null);
		assertFalse(chat.minaIsConnected());
		assertFalse(chat.minaSysMessageIsConnected());
		chat.startConnection("im.example", 1, "zhangsan", "123456", 1); // nothing listens there
		// AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so a latch queued after
		// startConnection's task counts down only after that task's connect attempt has returned.
		CountDownLatch tried = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(tried::countDown); // runs once the connect task has
		assertTrue(tried.await(15, TimeUnit.SECONDS));
		// Delivers whatever the connect task posted to the paused main looper before the state is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(chat.minaIsConnected());
	}

	@Test
	public void messageCentreSendsItsList() {
		login("zhangsan", "123456", 1);
		// The message centre connects 5 s after startMsgCenterConn on the main looper's clock, so
		// its list arrives only after this.
		passFiveSeconds();
		@SuppressWarnings("unchecked")
		List<MsgCenterResponseTask> list = (List<MsgCenterResponseTask>) await("receivedMsgCenterList")[1];
		assertEquals(2, list.size());
		assertEquals("本月业绩报表已生成", list.get(1).getContent());
	}

	@Test
	public void receivesASystemMessagePushedByTheMessageCentre() {
		login("zhangsan", "123456", 1);
		passFiveSeconds();
		// Waiting for the list first makes sure the message-centre connection is up before the
		// push.
		await("receivedMsgCenterList");
		assertTrue(ChatStandIn.pushSystemMessage("zhangsan", "新客户已分配给您"));
		assertEquals("新客户已分配给您", ((IMMessage) await("receivedSysMessage")[1]).getContent());
	}

	@Test
	public void sendsATextTheCustomerReceives() throws Exception {
		ChatPeer customer = peer(CUSTOMER, "111111");
		login("zhangsan", "123456", 1);
		chat.sendMessage("zhangsan", CUSTOMER, "您好，产品下周到期", 0);
		ByteBuffer m = customer.expect(0x2004);
		// The leading long and the second string are read only to step over them; each read moves
		// the buffer on, so the order must match the frame.
		m.getLong();
		assertEquals("zhangsan", str(m));
		str(m);
		assertEquals("您好，产品下周到期", str(m));
	}

	@Test
	public void receivesATextAndTheReceiptReachesTheServer() throws Exception {
		login("zhangsan", "123456", 1);
		peer(CUSTOMER, "111111").text("zhangsan", "我想赎回");
		IMMessage m = (IMMessage) await("receivedNewMessage")[1];
		assertEquals(CUSTOMER, m.getFrom());
		assertEquals("我想赎回", m.getContent());
		// Done only once ChatStandIn holds nothing more for zhangsan.
		waitFor(() -> ChatStandIn.keptCount("zhangsan") == 0);
	}

	@Test
	public void receivesMessagesKeptWhileOfflineAtTheNextLogin() throws Exception {
		ChatPeer customer = peer(CUSTOMER, "111111");
		// Sent before zhangsan logs in, so ChatStandIn keeps them until that login; the asserts
		// expect them in the order sent.
		customer.text("zhangsan", "第一条");
		customer.text("zhangsan", "第二条");
		login("zhangsan", "123456", 1);
		assertEquals("第一条", ((IMMessage) await("receivedNewMessage")[1]).getContent());
		assertEquals("第二条", ((IMMessage) await("receivedNewMessage")[1]).getContent());
		waitFor(() -> ChatStandIn.keptCount("zhangsan") == 0);
	}

	@Test
	public void sendsAnImageThatReachesTheServerAndTheCustomer() throws Exception {
		ChatPeer customer = peer(CUSTOMER, "111111");
		login("zhangsan", "123456", 1);
		File image = File.createTempFile("chat", ".jpg");
		image.deleteOnExit();
		byte[] bytes = bytes(50000);
		Files.write(image.toPath(), bytes);
		// The last argument, 7, comes back as the local message id at index 3 of sendFileCallBack;
		// index 2 holds the file id.
		chat.sendFileMessage("zhangsan", CUSTOMER, image.getPath(), 1, 0, 7);
		Object[] sent = await("sendFileCallBack");
		assertEquals(image.getPath(), sent[1]);
		assertEquals(7, sent[3]);

		waitFor(() -> ChatStandIn.keptCount(CUSTOMER) == 1); // the upload runs from the main looper
		ByteBuffer m = customer.expect(0x2006);
		m.getLong();
		assertEquals("zhangsan", str(m));
		str(m);
		assertEquals(0, m.get());
		// After a zero byte, the frame carries the same file id that the sender got back in its
		// callback.
		assertEquals(sent[2], m.getLong());
		// Downloads on a separate file connection to check that the stored bytes equal the ones
		// written.
		assertArrayEquals(bytes, customer.download((Long) sent[2]));
	}

	@Test
	public void receivesAnImageAndDownloadsItToStorage() throws Exception {
		login("zhangsan", "123456", 1);
		byte[] bytes = bytes(40000);
		long fileId = peer(CUSTOMER, "111111").sendFile("zhangsan", 0, bytes);
		SendFileConnectSession file = (SendFileConnectSession) await("receivedFileMsg")[1];
		assertEquals(fileId, file.getFileId());
		file.createMinaConnect(); // what the app's listener does with it

		IMMessage m = (IMMessage) await("receivedNewMessage")[1];
		assertEquals(12, m.getType());
		// The message content is the local path where the file was stored; it is read back and
		// compared byte for byte.
		assertArrayEquals(bytes, Files.readAllBytes(new File(m.getContent()).toPath()));
		waitFor(() -> ChatStandIn.keptCount("zhangsan") == 0);
	}

	@Test
	public void getsTheCrmFileTypesAndFilesAnImageUnderOne() throws Exception {
		login("zhangsan", "123456", 1);
		long fileId = peer(CUSTOMER, "111111").sendFile("zhangsan", 0, bytes(100));
		chat.getFileTypeList();
		@SuppressWarnings("unchecked")
		Map<String, Long> types = (Map<String, Long>) await("getFileTypeListCallBack")[1];
		// The six types are those ChatStandIn offers, and 身份证 must be one of them.
		assertEquals(6, types.size());

		chat.uploadFileToCrm(1001, fileId, types.get("身份证"), (byte) 0, CUSTOMER);
		assertArrayEquals(new Object[] { "uploadFileToCrmCallBack", 0, "已归档为身份证" }, await("uploadFileToCrmCallBack"));
		// An id that is not in the list gets result 1 together with the reason text.
		chat.uploadFileToCrm(1001, fileId, 99, (byte) 0, CUSTOMER);
		assertArrayEquals(new Object[] { "uploadFileToCrmCallBack", 1, "文件类型不存在" }, await("uploadFileToCrmCallBack"));
	}

	@Test
	public void isLoggedOutWhenTheAccountLogsInElsewhere() throws Exception {
		login("zhangsan", "123456", 1);
		// A second login as zhangsan from a peer; adding it to peers ensures it is closed after
		// the test.
		peers.add(ChatPeer.login("zhangsan", "123456", 1));
		await("logoutPassiveForCrm");
		assertEquals("", MinaChatUtils.getSessionId(context));
	}

	@Test
	public void logsOut() {
		login("zhangsan", "123456", 1);
		chat.stopConnection();
		// The session id is cleared at once, whereas the server side going offline has to be
		// waited for.
		assertEquals("", MinaChatUtils.getSessionId(context));
		waitFor(() -> !ChatStandIn.isOnline("zhangsan"));
	}
}
