/*
 * Drives the chat screen end to end under Robolectric. Each test writes the login prefs, starts
 * MinaConnectService and waits for the service to set loginstatemina. It then opens ChatActivity
 * for one customer account, and a ChatPeer logged in as that customer sends and receives frames
 * through ChatStandIn. Network threads and the main looper meet in until, which idles the looper
 * and sleeps until a condition holds, so UI updates posted from the network land before the
 * assertions. Teardown stops the connection singleton, closes every peer and stops both servers.
 */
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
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
import com.garnoro.jinlusupport.chat.IMMessage;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.Constant;
import com.solneren.android.athena.mina.manager.MessageManager;
import com.solneren.android.athena.mina.service.MinaConnectService;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.chat.ChatStandIn;
import stubs.http.HttpBackendStub;

/**
 * Chat in the app: the manager zhangsan, logged in to the app, with the chat
 * service started as the login starts it; the chat screen talks through the chat library to the
 * chat stand-ins, and a second client plays the customer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenJobsTest {
	/**
	 * The account the customer peer logs in with, and also the "to" extra of every chat screen, so
	 * the screen and the peer talk to each other.
	 */
	private static final String CUSTOMER = "13800000001";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The prefs that the login writes and that the chat service reads and then marks with
	 * loginstatemina.
	 */
	private final SharedPreferences user = app.getSharedPreferences("userxml", Context.MODE_PRIVATE);
	/**
	 * Every peer opened by customer() is kept here so that tearDown closes it, including peers
	 * replaced after a reconnect.
	 */
	private final List<ChatPeer> peers = new ArrayList<ChatPeer>();

	@Before
	public void setUp() throws IOException {
		// These are statics that outlive a test within one process, so they are reset before each
		// test.
		Constant.CHATINGRUN = false;
		Constant.CHATJID = "";
		ChatStandIn.start();
	}

	@After
	public void tearDown() throws IOException {
		// The connection from getInstanse is a singleton, so it is stopped before the servers go
		// down.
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
		// Only create is run; the chat login finishes on another thread, so the test polls the
		// prefs flag rather than the service.
		Robolectric.buildService(MinaConnectService.class).create();
		until(() -> user.getBoolean("loginstatemina", false));
	}

	private ChatPeer customer() throws IOException {
		ChatPeer peer = ChatPeer.login(CUSTOMER, "111111", 0);
		peers.add(peer);
		return peer;
	}

	private static ActivityController<ChatActivity> chat() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		// setup runs the lifecycle through resume, so the first page of history and the listeners
		// exist when this returns.
		return Robolectric.buildActivity(ChatActivity.class, open.putExtra("to", CUSTOMER).putExtra("toname", "王小明")).setup();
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
		// getView with no view to recycle builds a fresh row that is not the one on screen; checks
		// that need layout use shown instead.
		return list(chat).getAdapter().getView(i, null, list(chat));
	}

	/** the row that the list itself shows, laid out */
	private static View shown(ChatActivity chat, int i) {
		idle();
		// A ListView indexes its children from the first visible position, so adapter position i
		// is child i minus that; the idle first lets any pending layout run.
		return list(chat).getChildAt(i - list(chat).getFirstVisiblePosition());
	}

	private static TextView content(View row) {
		return (TextView) row.findViewById(R.id.tv_chatcontent);
	}

	private static IMMessage message(ChatActivity chat, int i) {
		return (IMMessage) list(chat).getAdapter().getItem(i);
	}

	/** the one image a row's text shows */
	private static ImageSpan image(View row) {
		Spanned text = (Spanned) content(row).getText();
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		// Fails unless the text holds exactly one ImageSpan.
		assertEquals(1, images.length);
		return images[0];
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier done) {
		// Polls for up to 15 s of wall time, idling the main looper after every failed check so
		// that callbacks posted by network threads run between checks.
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

	/**
	 * A solid-colour JPEG at quality 90, used both as the input and as the expected bytes after an
	 * upload or download.
	 */
	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** the device's media store: the files it was shown, each at a content address whose _data is the file's path */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * A file's position in this list gives the id in its content address: the n-th file added
		 * gets id n, and file(uri) subtracts one to index back, so ids start at 1 and are never
		 * reused.
		 */
		private final List<File> files = new ArrayList<File>();

		Uri add(File file) {
			files.add(file);
			return Uri.parse("content://media/external/images/media/" + files.size());
		}

		File file(Uri uri) {
			// Throws when the last segment is not a number or is beyond the files added.
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		/** MediaStore.scanFile (the path in arg), which a camera intent's file:// output goes through */
		@Override
		public Bundle call(String method, String path, Bundle in) {
			Bundle out = new Bundle();
			// Each scan registers the path as a new entry and returns its content address under
			// EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Works only for a query that names a single column: the row holds one value, the
			// file's path, and MatrixCursor rejects a row whose length differs from the column
			// count.
			MatrixCursor found = new MatrixCursor(columns);
			found.addRow(new Object[] { file(uri).getPath() });
			return found;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only call, query and getType are served; every write throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	/** 1 s of AMR-NB: the file header and 50 frames of 20 ms */
	private static byte[] amr() {
		// 6 header bytes plus 50 frames of 32 bytes, 6 + 1600 = 1606 bytes, all zero except the
		// first byte of each frame.
		ByteBuffer clip = ByteBuffer.allocate(6 + 50 * 32).put("#!AMR\n".getBytes());
		for (int i = 0; i < 50; i++) {
			// The absolute put writes at offsets 6, 38, 70 and so on, and leaves the buffer
			// position unchanged.
			clip.put(6 + i * 32, (byte) 0x3c);
		}
		return clip.array();
	}

	private static void touch(View view, int action, int y) {
		// x is fixed at 40, and y is relative to the view, so a negative y lies above it, as when
		// a finger slides up off the button.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 40, y, 0));
	}

	private static Notification notification() {
		// Reads notification id 0 from the shadow manager; this is null until something posts that
		// id.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void chatLoginFollowsTheAppLogin_sessionSaved_messageCentreConnected() throws Exception {
		// This test starts the HTTP backend itself, because it logs in through LoginActivity
		// instead of writing the prefs.
		HttpBackendStub.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("zhangsan");
		((EditText) login.findViewById(R.id.passwd)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// The click only records the service start; the test then builds the service from the
		// recorded intent and runs its create and start command.
		until(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MinaConnectService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MinaConnectService.class, started).create().startCommand(0, 1);

		until(() -> user.getBoolean("loginstatemina", false));
		// The chat library's own prefs and the app's prefs must hold the same, non-empty session
		// id.
		assertEquals(ChatConnection.getSharedPreOfMina(app).getString("mina_sessionid", null),
				user.getString("minasessionid", null));
		assertFalse(user.getString("minasessionid", "").isEmpty());
		assertTrue(ChatStandIn.isOnline("zhangsan"));
		assertNull(notification());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000)); // the message centre connects 5 s later
		until(() -> notification() != null); // logged in there, its list came
		assertEquals("系统消息:本月业绩报表已生成", shadowOf(notification()).getContentText().toString());
		assertTrue(ChatConnection.getInstanse(app).minaSysMessageIsConnected());
	}

	@Test
	public void sendsAText_aFailedSendShowsTheIcon_tappingItSendsAgain() throws Exception {
		loggedIn();
		ChatPeer customer = customer();
		ChatActivity chat = chat().get();
		send(chat, "您好，产品下周到期");
		assertEquals("您好，产品下周到期", content(row(chat, 0)).getText().toString());
		// The frame as the peer received it: a leading long that the test skips, then the sender
		// account, the sender name and the text, each read with str.
		ByteBuffer m = customer.expect(0x2004);
		m.getLong();
		assertEquals("zhangsan", str(m));
		assertEquals("张三", str(m));
		assertEquals("您好，产品下周到期", str(m));

		ChatStandIn.stop(); // the server is out of reach
		// The test waits for the client to see the drop, so the send takes the failing path
		// instead of racing the disconnect.
		until(() -> !ChatConnection.getInstanse(app).minaIsConnected());
		send(chat, "还在吗");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		// Row 1 is the failed message, still listed, with its failure icon shown.
		assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.send_fail).getVisibility());
		assertEquals("发送失败，请检查网络后重试！", ShadowToast.getTextOfLatestToast());

		ChatStandIn.start(); // back: the chat reconnects as after a network change
		// The reconnect is started by hand with the same login; nothing in this test fires a
		// network-change event.
		ChatConnection.getInstanse(app).startConnection("im.example", 8080, "zhangsan", "123456", 1);
		until(() -> ChatStandIn.isOnline("zhangsan"));
		// A fresh peer is needed, because the earlier one lost its connection when the server
		// stopped.
		customer = customer();
		// Tapping the icon resends the stored message, and the icon hides once the resend
		// succeeds, which the test polls for because the change arrives from the network thread.
		row(chat, 1).findViewById(R.id.send_fail).performClick();
		m = customer.expect(0x2004);
		m.getLong();
		str(m);
		str(m);
		assertEquals("还在吗", str(m));
		until(() -> row(chat, 1).findViewById(R.id.send_fail).getVisibility() != View.VISIBLE);
	}
	@Test
	public void receivesAText_shownInTheOpenConversation_elsewhereSavedUnreadAndNotified() throws Exception {
		loggedIn();
		ChatPeer customer = customer();
		ActivityController<ChatActivity> open = chat();
		// The peer sends while the screen is open: the row appears without reopening the screen,
		// and no notification is posted.
		customer.text("zhangsan", "我想赎回");
		until(() -> rows(open.get()) == 1);
		assertEquals("我想赎回", content(row(open.get(), 0)).getText().toString());
		assertNull(notification());

		open.pause().stop().destroy(); // back on the home page
		// The home page needs the HTTP backend, which this test starts only here.
		HttpBackendStub.start();
		Robolectric.buildActivity(HomePageActivity.class).setup();
		customer.text("zhangsan", "请回电话");
		until(() -> notification() != null);
		assertEquals(CUSTOMER + ":请回电话", shadowOf(notification()).getContentText().toString());
		// The message that arrived while no chat was open counts as one unread notice for the
		// customer, the only contact, hence index 0.
		assertEquals(1, MessageManager.getInstance(app).getRecentContactsWithLastMsg().get(0).getNoticeSum());
		Intent tapped = shadowOf(notification().contentIntent).getSavedIntent();
		// Opening the chat from the notification's saved intent shows both messages, the earlier
		// one first, and brings the unread count back to 0.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tapped).setup().get();
		assertEquals(CUSTOMER, tapped.getStringExtra("to"));
		assertEquals(2, rows(chat));
		assertEquals("请回电话", content(row(chat, 1)).getText().toString());
		assertEquals(0, MessageManager.getInstance(app).getRecentContactsWithLastMsg().get(0).getNoticeSum());
	}

	@Test
	public void smileyPanelInsertsTheCode_theConversationShowsItsImage() throws Exception {
		loggedIn();
		ChatPeer customer = customer();
		ChatActivity chat = chat().get();
		chat.findViewById(R.id.smile_btn).performClick();
		// Advances 100 ms so that the panel's pager lays out its first page before its grid is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = (ViewPager) chat.findViewById(R.id.vpager);
		GridView smileys = (GridView) pager.getChildAt(0).findViewById(R.id.gridview);
		EditText input = (EditText) chat.findViewById(R.id.chat_content);
		input.setText("好的");
		// Item 0 of the first page appends its code to the existing text; the sent row draws that
		// code as bq_001, while the peer receives the raw text with the code.
		smileys.performItemClick(null, 0, 0);
		idle();
		assertEquals("好的[微笑]", input.getText().toString());
		chat.findViewById(R.id.chat_sendbtn).performClick();
		assertEquals(R.drawable.bq_001, shadowOf(image(row(chat, 0)).getDrawable()).getCreatedFromResId());
		ByteBuffer m = customer.expect(0x2004);
		m.getLong();
		str(m);
		str(m);
		assertEquals("好的[微笑]", str(m));
	}
	@Test
	public void sendsAPhotoFromTheCameraOrTheAlbum_theCustomerGetsIt_tappingItOpensTheImage() throws Exception {
		loggedIn();
		ChatPeer customer = customer();
		// Registered under the authority "media" that MediaStore uses, so the screen's resolver
		// calls for the camera output and the album pick reach it.
		MediaStoreStandIn media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
		ChatActivity chat = chat().get();
		chat.findViewById(R.id.addbtn).performClick();
		((GridView) chat.findViewById(R.id.add_view)).performItemClick(null, 1, 1); // camera
		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent's output address maps back to the file the screen expects the photo
		// in; writing an 800 x 600 JPEG there does the camera's part.
		File photo = media.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.write(photo.toPath(), jpeg(800, 600));
		// The result data is null, as from a camera that wrote to EXTRA_OUTPUT.
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Done once the server keeps one file for the customer and the row's content has three '#'
		// parts; the content only reaches that form after the upload.
		until(() -> ChatStandIn.keptCount(CUSTOMER) == 1 && message(chat, 0).getContent().split("#").length == 3);
		String[] sent = message(chat, 0).getContent().split("#"); // thumbnail # uploaded copy # file id
		assertEquals(sent[0], image(row(chat, 0)).getSource());
		// This frame type carries a skipped long, the sender, the name, one byte (0 for this
		// photo, 1 for the voice clip later) and the file id, which must match the third part of
		// the row's content.
		ByteBuffer m = customer.expect(0x2006);
		m.getLong();
		assertEquals("zhangsan", str(m));
		str(m);
		assertEquals(0, m.get());
		assertEquals(Long.parseLong(sent[2]), m.getLong());
		// The uploaded copy on disk is byte for byte what the customer downloads by that file id.
		assertArrayEquals(Files.readAllBytes(new File(sent[1]).toPath()), customer.download(Long.parseLong(sent[2])));

		// Tapping the image text opens ImageShowActivity with the uploaded copy's path, the file
		// id and the customer.
		content(row(chat, 0)).performClick();
		Intent show = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(sent[1], show.getStringExtra("imgpath"));
		assertEquals(Long.parseLong(sent[2]), show.getLongExtra("fileid", 0));
		assertEquals(CUSTOMER, show.getStringExtra("customer"));

		((GridView) chat.findViewById(R.id.add_view)).performItemClick(null, 0, 0); // album
		IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		picked.getParentFile().mkdirs();
		Files.write(picked.toPath(), jpeg(400, 300));
		// The album result carries the picked file's content address, which the screen resolves to
		// a path through MediaStoreStandIn.query, one column at a time.
		shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(media.add(picked)));
		until(() -> ChatStandIn.keptCount(CUSTOMER) == 2 && rows(chat) == 2);
		customer.expect(0x2006);
	}

	@Test
	public void receivesAnImage_downloadedAndItsThumbnailShown() throws Exception {
		loggedIn();
		ChatActivity chat = chat().get();
		byte[] photo = jpeg(640, 480);
		// The peer is created inline but is still closed in tearDown through the peers list; the
		// byte 0 matches the photo case.
		customer().sendFile("zhangsan", 0, photo);
		// Waits for the saved form: a thumbnail path ending in .jpg, the downloaded file's path
		// and a numeric file id.
		until(() -> rows(chat) == 1 && message(chat, 0).getContent().matches("[^#]+\\.jpg#[^#]+#\\d+"));
		String[] got = message(chat, 0).getContent().split("#"); // thumbnail # downloaded file # file id
		assertArrayEquals(photo, Files.readAllBytes(new File(got[1]).toPath()));
		ImageSpan thumbnail = image(row(chat, 0));
		assertEquals(got[0], thumbnail.getSource());
		assertEquals(200, thumbnail.getDrawable().getBounds().width()); // 320 x 240, drawn 200 wide
		// The server ends with nothing kept for the manager's account once the client has fetched
		// the image.
		until(() -> ChatStandIn.keptCount("zhangsan") == 0);
	}
	@Test
	public void voiceHeldRecordsReleasedSends_slidUpCancels_receivedAndSentOnesPlayOnTheirRows() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(clip -> new MediaInfo(1000, 0)); // each clip here lasts 1 s
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records every MediaPlayer created, so that plays() can take the newest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		loggedIn();
		ChatPeer customer = customer();
		ChatActivity chat = chat().get();
		// The voice button brings in the hold-to-talk button.
		chat.findViewById(R.id.voicebtn).performClick();
		View hold = chat.findViewById(R.id.sendvoicebtn);
		assertEquals(View.VISIBLE, hold.getVisibility());
		// The press creates the recording file, the only file in that folder at this point, so
		// listFiles()[0] is it.
		touch(hold, MotionEvent.ACTION_DOWN, 20);
		File[] recording = new File(Environment.getExternalStorageDirectory(), "Athena/file/vioce").listFiles();
		Files.write(recording[0].toPath(), amr()); // what the microphone gives the recorder
		// The hold lasts 1.5 s of looper time before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		touch(hold, MotionEvent.ACTION_UP, 20);
		until(() -> ChatStandIn.keptCount(CUSTOMER) == 1);
		ByteBuffer m = customer.expect(0x2006);
		m.getLong();
		str(m);
		str(m);
		assertEquals(1, m.get());
		// The customer downloads exactly the bytes written into the recording file.
		assertArrayEquals(amr(), customer.download(m.getLong()));

		touch(hold, MotionEvent.ACTION_DOWN, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Sliding 150 px above the button and releasing there cancels the recording: no second row
		// appears and nothing is sent.
		touch(hold, MotionEvent.ACTION_MOVE, -150);
		touch(hold, MotionEvent.ACTION_UP, -150);
		assertEquals(1, rows(chat));

		customer.sendFile("zhangsan", 1, amr());
		// The received clip is saved with a .amr name and sits below the sent clip, which is row
		// 0.
		until(() -> rows(chat) == 2 && message(chat, 1).getContent().endsWith(".amr"));
		View voice = shown(chat, 1);
		// The 1'' comes from the 1000 ms that the media info provider reports.
		assertEquals("1''", ((TextView) voice.findViewById(R.id.audiotime)).getText().toString());
		assertEquals(View.VISIBLE, voice.findViewById(R.id.audioimg).getVisibility()); // not heard yet
		// Row 1 is incoming, so its animation uses the from drawables, while the sent row 0 uses
		// the to drawables.
		plays(chat, 1, players, R.drawable.im_audio_from1, R.drawable.im_audio_from);
		assertEquals(View.GONE, row(chat, 1).findViewById(R.id.audioimg).getVisibility());
		plays(chat, 0, players, R.drawable.im_audio_to1, R.drawable.im_audio_to); // one's own
	}

	/** taps the voice message on the row that the list shows; it animates there, laid out, until it has played */
	private static void plays(ChatActivity chat, int i, List<ShadowMediaPlayer> players, int firstFrame, int still) {
		// Taps the laid-out row that the list shows rather than a fresh getView, because the
		// animation runs on that row.
		content(shown(chat, i)).performClick();
		// The newest player is the one this tap created.
		ShadowMediaPlayer playing = players.get(players.size() - 1);
		assertEquals(State.STARTED, playing.getState());
		// The player is given the local file: the part of the content before the first '#'.
		assertEquals(DataSource.toDataSource(message(chat, i).getContent().split("#")[0]), playing.getDataSource());
		for (int next = 0; next < 2; next++) { // a frame each 300 ms, shown in turn
			// At 150 ms the first frame shows and at 450 ms the next one, so the check adds next
			// to firstFrame, which holds only if the frame drawables have consecutive resource
			// ids.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next == 0 ? 150 : 300));
			assertEquals(firstFrame + next, frame(shown(chat, i)));
			assertTrue(shown(chat, i).getHeight() > 0);
		}
		// At 150 + 300 + 650 = 1100 ms the 1 s clip is over, so the player is released and the row
		// shows its still drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
		assertEquals(State.END, playing.getState()); // played to the end and released
		assertEquals(still, frame(shown(chat, i)));
	}

	private static int frame(View row) {
		return shadowOf(image(row).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void olderMessagesLoadWhenTheConversationIsFlungAtItsTop() throws Exception {
		loggedIn();
		ChatPeer customer = customer();
		ActivityController<ChatActivity> earlier = chat();
		// 35 messages, five more than the 30 that a reopened screen loads.
		for (int i = 1; i <= 35; i++) {
			customer.text("zhangsan", "第" + i + "条");
		}
		// The open screen adds each message as it arrives; closing it leaves all 35 stored.
		until(() -> rows(earlier.get()) == 35);
		earlier.pause().stop().destroy();

		ChatActivity chat = chat().get();
		// Reopened, the screen loads only the newest 30, so row 0 holds the 6th message of 35.
		assertEquals(30, rows(chat)); // the newest page
		assertEquals("第6条", content(row(chat, 0)).getText().toString());
		// Once at the top, a fling with negative velocity loads the 5 older rows, and they are
		// present right after the call without idling.
		list(chat).setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list(chat).fling(-4000);
		assertEquals(35, rows(chat));
		assertEquals("第1条", content(row(chat, 0)).getText().toString());
		assertEquals("第35条", content(row(chat, 34)).getText().toString());
	}
}
