package com.solneren.android.athena.ui;

import static com.garnoro.jinlusupport.ChatPeer.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoro.jinlusupport.ChatConnection;
import com.garnoro.jinlusupport.ChatPeer;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.Constant;
import com.solneren.android.athena.mina.manager.MessageManager;
import com.solneren.android.athena.mina.service.MinaConnectService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.chat.ChatStandIn;
import stubs.http.HttpBackendStub;

/**
 * Chat in the app (issue 10, jobs 1-8): the manager zhangsan, logged in to the app, with the chat
 * service started as the login starts it; the chat screen talks through the chat library to the
 * chat stand-ins, and a second client plays the customer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenJobsTest {
	private static final String CUSTOMER = "13800000001";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences user = app.getSharedPreferences("userxml", Context.MODE_PRIVATE);
	private final List<ChatPeer> peers = new ArrayList<ChatPeer>();

	@Before
	public void setUp() throws IOException {
		Constant.CHATINGRUN = false;
		Constant.CHATJID = "";
		ChatStandIn.start();
	}

	@After
	public void tearDown() throws IOException {
		ChatConnection.getInstanse(app).stopConnection();
		for (ChatPeer peer : peers) {
			peer.close();
		}
		ChatStandIn.stop();
		HttpBackendStub.stop();
	}

	/** what a login leaves: the "userxml" prefs, then the chat service started, logged in to the chat */
	private void loggedIn() {
		user.edit().putString("userName", "zhangsan").putString("password", "123456").putString("id", "1001")
				.putString("name", "张三").putString("crmAccessFlag", "1").putInt("loginstate", 1).commit();
		Robolectric.buildService(MinaConnectService.class).create();
		until(() -> user.getBoolean("loginstatemina", false));
	}

	private ChatPeer customer() throws IOException {
		ChatPeer peer = ChatPeer.login(CUSTOMER, "111111", 0);
		peers.add(peer);
		return peer;
	}

	private static ActivityController<ChatActivity> chatWith(String to) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		return Robolectric.buildActivity(ChatActivity.class, open.putExtra("to", to).putExtra("toname", "王小明")).setup();
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_content)).setText(text);
		chat.findViewById(R.id.chat_sendbtn).performClick();
	}

	private static ListView list(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.chat_list);
	}

	private static int rows(ChatActivity chat) {
		return list(chat).getAdapter().getCount();
	}

	/** the conversation's row as its list draws it */
	private static View row(ChatActivity chat, int i) {
		return list(chat).getAdapter().getView(i, null, list(chat));
	}

	private static TextView content(View row) {
		return (TextView) row.findViewById(R.id.tv_chatcontent);
	}

	private static String imageShown(View row) {
		ImageSpan[] images = ((Spanned) content(row).getText()).getSpans(0, 1, ImageSpan.class);
		assertEquals(1, images.length);
		assertTrue(images[0].getDrawable() != null);
		return images[0].getSource();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static Notification notification() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void chatLoginFollowsTheAppLogin_sessionSaved_messageCentreConnected() throws Exception {
		HttpBackendStub.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("zhangsan");
		((EditText) login.findViewById(R.id.passwd)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		until(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MinaConnectService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MinaConnectService.class, started).create().startCommand(0, 1);

		until(() -> user.getBoolean("loginstatemina", false));
		assertEquals(ChatConnection.getSharedPreOfMina(app).getString("mina_sessionid", null),
				user.getString("minasessionid", null));
		assertFalse(user.getString("minasessionid", "").isEmpty());
		assertTrue(ChatStandIn.isOnline("zhangsan"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000)); // the message centre connects 5 s later
		until(() -> {
			try {
				return ChatConnection.getInstanse(app).minaSysMessageIsConnected();
			} catch (NullPointerException notYet) {
				return false;
			}
		});
	}

	@Test
	public void sendsAText_aFailedSendShowsTheIcon_tappingItSendsAgain() throws Exception {
		loggedIn();
		ChatPeer customer = customer();
		ChatActivity chat = chatWith(CUSTOMER).get();
		send(chat, "您好，产品下周到期");
		assertEquals("您好，产品下周到期", content(row(chat, 0)).getText().toString());
		ByteBuffer m = customer.expect(0x2004);
		m.getLong();
		assertEquals("zhangsan", str(m));
		assertEquals("张三", str(m));
		assertEquals("您好，产品下周到期", str(m));

		ChatStandIn.stop(); // the server is out of reach
		until(() -> !ChatConnection.getInstanse(app).minaIsConnected());
		send(chat, "还在吗");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.send_fail).getVisibility());
		assertEquals("发送失败，请检查网络后重试！", ShadowToast.getTextOfLatestToast());

		ChatStandIn.start(); // back: the chat reconnects as after a network change
		ChatConnection.getInstanse(app).startConnection("im.example", 8080, "zhangsan", "123456", 1);
		until(() -> ChatStandIn.isOnline("zhangsan"));
		customer = customer();
		row(chat, 1).findViewById(R.id.send_fail).performClick();
		m = customer.expect(0x2004);
		m.getLong();
		str(m);
		str(m);
		assertEquals("还在吗", str(m));
		until(() -> row(chat, 1).findViewById(R.id.send_fail).getVisibility() != View.VISIBLE);
	}
}
