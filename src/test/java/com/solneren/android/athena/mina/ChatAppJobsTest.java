/*
 * Runs the app's chat features end to end under Robolectric. Screens and services are built as
 * Android would build them, and the chat library talks to ChatStandIn, while ChatPeer logins act
 * as the customer or as a second session of the same manager. Setup writes the saved login into
 * the userxml preferences and resets static state. Each test then starts MinaConnectService
 * through chatService, which returns only once loginstatemina becomes true. Results are read from
 * views, toasts, dialogs, notifications and preferences, mostly through waitFor, because replies
 * arrive after the triggering call returns.
 */
package com.solneren.android.athena.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoro.jinlusupport.ChatPeer;
import com.garnoro.jinlusupport.ChatTestBase;
import com.solneren.android.athena.ClientSession;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.data.ChartHisBean;
import com.solneren.android.athena.mina.manager.MessageManager;
import com.solneren.android.athena.mina.service.MessageLinstenerService;
import com.solneren.android.athena.mina.service.MinaConnectService;
import com.solneren.android.athena.ui.ChatListActivity;
import com.solneren.android.athena.ui.ImageShowActivity;
import com.solneren.android.athena.ui.LoginActivity;
import com.solneren.android.athena.ui.ScannerActivity;
import com.solneren.android.athena.ui.SplashScreen;

import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.chat.ChatStandIn;

/**
 * The app's chat jobs 9-13: from its screens, MinaConnectService and receivers through
 * the chat library to the chat stand-ins; a ChatPeer plays the customer or a second login.
 */
public class ChatAppJobsTest extends ChatTestBase {
	private static final String CUSTOMER = "13800000001";
	private Application app;
	private SharedPreferences userxml;

	@Before
	public void loggedInManager() {
		app = RuntimeEnvironment.getApplication();
		userxml = app.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		// The saved login that MinaConnectService and the boot receiver read; loginstate 1 marks
		// the manager as logged in.
		userxml.edit().putString("userName", "zhangsan").putString("password", "123456").putString("id", "1001")
				.putInt("loginstate", 1).commit();
		// Static flags survive from one test to the next in the same process, so they are reset
		// before each test.
		Constant.CHATINGRUN = false;
		// A fresh map, so job 10 waits for categories fetched in that test rather than ones left
		// by an earlier test.
		ClientSession.fileTypeList = new HashMap<String, Long>();
	}

	/** MinaConnectService as Android creates it (after the web login or at boot), once its chat login is through */
	private void chatService(Intent started) {
		// started is null when the service is built as after a sticky restart; the boot test
		// passes the intent the boot receiver sent.
		Robolectric.buildService(MinaConnectService.class, started).create();
		waitFor(() -> userxml.getBoolean("loginstatemina", false));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** the text of notification 0 if it opens that screen, else null */
	private String notice(Class<?> opens) {
		// Only notification 0 is checked. A null result when it is missing or opens another screen
		// lets waitFor keep polling until the expected one replaces it.
		Notification n = shadowOf(notifications()).getNotification(0);
		if (n == null || !opens.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())) {
			return null;
		}
		return shadowOf(n).getContentText().toString();
	}

	@Test
	public void job9_recentChatsShowTheLastMessageUnreadAndTime_deleteRemovesTheHistories() throws Exception {
		chatService(null);
		ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.remindlist);
		ChatPeer customer = peer(CUSTOMER, "111111");
		customer.text("zhangsan", "您好");
		customer.text("zhangsan", "我想赎回");
		// Both messages from one sender fold into a single row whose unread count reaches 2.
		waitFor(() -> rows.getAdapter().getCount() == 1 && ((ChartHisBean) rows.getAdapter().getItem(0)).getNoticeSum() == 2);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(CUSTOMER, text(row, R.id.friendname));
		// The row shows the latest message and a clock time in HH:mm form.
		assertEquals("我想赎回", text(row, R.id.messagecontent));
		assertEquals("2", text(row, R.id.messagenum));
		assertTrue(text(row, R.id.messagetime).matches("\\d\\d:\\d\\d"));

		// Edit, select all, then delete; afterwards the edit button shows its original label
		// again.
		click(list, R.id.editbtn);
		click(list, R.id.choice_all);
		click(list, R.id.delete_record);
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals("编辑", text(list.getWindow().getDecorView(), R.id.editbtn));
		// Deleting the rows also removes the stored history, not just the list entries.
		assertTrue(MessageManager.getInstance(app).getMessageListByFrom(CUSTOMER, 1, 30, 0).isEmpty());
	}

	/** ImageShowActivity as the chat opens it for a received image, after a long press and Upload */
	private ImageShowActivity pressAndUpload(String img, long fileId) {
		// The extras the chat screen passes for a received image; fileid is the server's id for
		// the file.
		Intent intent = new Intent(app, ImageShowActivity.class).putExtra("imgpath", img).putExtra("fileid", fileId)
				.putExtra("isfrom", 1).putExtra("customer", CUSTOMER);
		ImageShowActivity show = Robolectric.buildActivity(ImageShowActivity.class, intent).setup().get();
		// The long press reveals the Upload button that the next click presses.
		show.findViewById(R.id.img).performLongClick();
		click(show, R.id.upload_btn);
		return show;
	}

	@Test
	public void job10_filesAChatImageIntoTheCrm_refusalsShowTheirReason() throws Exception {
		chatService(null);
		// sendFile returns the id the server gave the file, which is used later to file the image.
		long fileId = peer(CUSTOMER, "111111").sendFile("zhangsan", 0, new byte[] { 1, 2, 3 });
		waitFor(() -> ChatStandIn.keptCount("zhangsan") == 0); // the app has downloaded it
		// The stored content holds the local image path after the '#' separator.
		String img = MessageManager.getInstance(app).getMessageListByFrom(CUSTOMER, 1, 1, 0).get(0).getContent().split("#")[1];

		ImageShowActivity show = pressAndUpload(img, fileId);
		assertEquals(View.VISIBLE, show.findViewById(R.id.classify_part).getVisibility());
		// Waits for the categories the screen requested, so the ID-card choice below is made
		// against them.
		waitFor(() -> !ClientSession.fileTypeList.isEmpty()); // the categories the screen asked for
		click(show, R.id.idcard_btn);
		click(show, R.id.sure_btn);
		waitFor(() -> show.findViewById(R.id.upload_suc).getVisibility() == View.VISIBLE);
		// Two seconds of main-looper time pass, after which the success banner is hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, show.findViewById(R.id.upload_suc).getVisibility());

		// An id 100 past the real one is unknown to the server, which refuses it and the screen
		// shows the reason as a toast.
		ImageShowActivity unknown = pressAndUpload(img, fileId + 100);
		click(unknown, R.id.bankcard_btn);
		click(unknown, R.id.sure_btn);
		waitFor(() -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Id 0 marks an image that was never sent. It is refused on the spot, and the category
		// panel stays hidden.
		ImageShowActivity neverSent = pressAndUpload(img, 0);
		assertEquals("该图片未发送成功，无法上传到服务器", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, neverSent.findViewById(R.id.classify_part).getVisibility());

		ChatStandIn.stop(); // offline: nothing is sent, so nothing is waited for
		waitFor(() -> !chat.minaIsConnected());
		ImageShowActivity offline = pressAndUpload(img, fileId);
		click(offline, R.id.idcard_btn);
		click(offline, R.id.sure_btn);
		assertEquals("网络连接断开，无法上传文件", ShadowToast.getTextOfLatestToast());
		// Offline, the progress dialog is not left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void job11_systemMessagesAreNotifiedAndOpenTheCrmHub() throws Exception {
		chatService(null); // no screen has been shown in this process (after boot, or a sticky restart)
		passFiveSeconds(); // the message centre connects and sends its list
		waitFor(() -> "系统消息:本月业绩报表已生成".equals(notice(ScannerActivity.class)));
		// pushSystemMessage reports whether the message was delivered, and the notification text
		// carries a system-message prefix.
		assertTrue(ChatStandIn.pushSystemMessage("zhangsan", "新客户已分配给您"));
		waitFor(() -> "系统消息:新客户已分配给您".equals(notice(ScannerActivity.class)));
	}

	@Test
	public void job12_loggedOutWhenTheAccountLogsInElsewhere_dialogInFront_notificationBehind() throws Exception {
		chatService(null);
		ChatListActivity front = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		// A second login of the same account logs this session out.
		peers.add(ChatPeer.login("zhangsan", "123456", 1));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("您的账号已在其他设备登录"));
		// Being logged out clears both login flags and stops MinaConnectService.
		assertEquals(0, userxml.getInt("loginstate", 1));
		assertFalse(userxml.getBoolean("loginstatemina", true));
		assertEquals(MinaConnectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新登录
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's button starts SplashScreen and finishes the screen in front.
		assertEquals(SplashScreen.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
		assertTrue(front.isFinishing());

		userxml.edit().putInt("loginstate", 1).commit(); // logged in again, then the app goes behind another
		chatService(null);
		// With the launcher as the top task the app counts as behind, so the logout comes as a
		// notification instead of a dialog.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		peers.add(ChatPeer.login("zhangsan", "123456", 1));
		waitFor(() -> notice(SplashScreen.class) != null);
		assertTrue(notice(SplashScreen.class).contains("您的账号在另一台设备上登录"));
		Notification n = shadowOf(notifications()).getNotification(0);
		// The notification's intent carries notiflag "1" for SplashScreen.
		assertEquals("1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notiflag"));
		assertEquals(0, userxml.getInt("loginstate", 1));
	}

	@Test
	public void job12_compulsoryQuitBroadcastAsksOnTheScreenInFront() throws Exception {
		Robolectric.buildActivity(ChatListActivity.class).setup();
		// With a screen in front and the listening service created, the broadcast below leads to a
		// dialog on that screen.
		Robolectric.buildService(MessageLinstenerService.class).create();
		app.sendBroadcast(new Intent("mina.compulsoryquit"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("您的账号在另一台设备上登录"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新登录
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's button leads to LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job13_bootStartsTheChatService_networkBackReconnects_shutdownMarksAndExits() throws Exception {
		// With loginstate 0, the boot broadcast must start nothing.
		userxml.edit().putInt("loginstate", 0).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService()); // not logged in: nothing starts
		userxml.edit().putInt("loginstate", 1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MinaConnectService.class.getName(), started.getComponent().getClassName());
		// Builds the service from the exact intent the boot receiver sent.
		chatService(started);
		passFiveSeconds();
		waitFor(() -> notice(ScannerActivity.class) != null); // the message centre is on too

		ChatStandIn.stop(); // the network goes away...
		waitFor(() -> !chat.minaIsConnected());
		ChatStandIn.start(); // ...and comes back
		// Cleared so the next wait can only be satisfied by a notification sent after the
		// reconnection.
		notifications().cancelAll();
		// The connectivity broadcast is what brings the chat connection back online.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> ChatStandIn.isOnline("zhangsan"));
		passFiveSeconds();
		waitFor(() -> notice(ScannerActivity.class) != null);

		// the listening service connects at its start; on a Wi-Fi-only device its receiver and the app's see the Wi-Fi go
		ChatStandIn.stop();
		waitFor(() -> !chat.minaIsConnected());
		ChatStandIn.start();
		Robolectric.buildService(MessageLinstenerService.class).create();
		waitFor(() -> ChatStandIn.isOnline("zhangsan"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile data is absent and Wi-Fi is disconnected, so the broadcast reports that no
		// network is left.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		// checkPermission allows everything so the test keeps running, while checkExit throws, so
		// a System.exit arrives as an exception carrying its status instead of ending the test
		// process.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only if the shutdown broadcast never called System.exit.
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, so the following tests run without the exit trap.
			System.setSecurityManager(null);
		}
		// The shutdown mark was written before the exit.
		assertEquals(1, userxml.getInt("shutdown", 0));
	}
}
