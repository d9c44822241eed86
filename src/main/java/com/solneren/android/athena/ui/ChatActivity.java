/*
 * Runs a one-to-one chat screen for the peer named in the launch extras. It loads that peer's
 * stored messages and shows them in a list, using a left or right row layout by direction. It
 * sends text, picked or captured images, and voice clips recorded while a button is held. Each
 * outgoing message is saved to the message store and appended to the list first, then handed to
 * the chat connection on a worker thread; the result is kept as a status and written back to the
 * store. Incoming and refresh broadcasts are registered in onCreate and unregistered in onDestroy,
 * and a fling to the top of the list pages in older records. Smiley codes in text become inline
 * drawables through FormatText, which relies on static arrays and a context filled in when the
 * screen is created.
 */
package com.solneren.android.athena.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garnoro.jinlusupport.ChatConnection;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.util.FileUtil;
import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.ClientSession;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.AudioRecord;
import com.solneren.android.athena.mina.Constant;
import com.solneren.android.athena.mina.manager.MessageManager;
import com.solneren.android.athena.mina.manager.NoticeManager;
import com.solneren.android.athena.mina.util.DateUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChatActivity extends Activity {

	private static final String TAG = "ChatActivity";
	private MessageListAdapter adapter = null;
	/**
	 * Peer id from the "to" extra, used for store queries, sending, notice status and the shared
	 * chat target.
	 */
	private String toId;
	private String toName;
	/**
	 * Count of messages added by broadcast since the last resume. It is passed as the offset when
	 * paging older records, so rows added outside the store query don't shift the page window.
	 */
	private int newMessageNum;
	/**
	 * Page index for older records. It is still 0 during the first fetch in onCreate, is reset to
	 * 1 in onResume, and goes up by one per fling to the top.
	 */
	private int pageNum;
	private EditText messageInput = null;
	private Button messageSendBtn = null;
	/**
	 * Static so the static FormatText and its image getter can reach resources; it holds the most
	 * recently created instance.
	 */
	private static Context mContext;
	private String filename = null;
	// 登录后存储的
	public static String loginUserName, loginName, loginPwd;
	public static boolean minaLoginState;
	private Button smileBtn, titleBack, voiceBtn;
	private Button sendvoicebtn, sendfilebtn;
	private ImageView tipimg;
	private View mtipview, tipview01, tipview02;
	/**
	 * A new timer is created on each press of the voice button. The release branch reads its
	 * timetooshort flag, so a release must follow a press.
	 */
	private TimeCount mTimeCount;
	private ViewPager smileyPager;
	/**
	 * Ids of the five page indicator dots under the smiley pager; imgviews holds the matching
	 * views in the same order.
	 */
	private int[] imgids = { R.id.img01, R.id.img02, R.id.img03, R.id.img04,
			R.id.img05 };
	private View[] imgviews = new View[5];
	private View smileyview;
	private TextView tvChatTitle;
	private GridView gridView;
	// 聊天消息list
	private List<IMMessage> messageListData = null;
	private ListView listView;

	private List<View> listViews;
	/**
	 * Index of the current smiley page, used to turn a tapped cell into an index into smileys.
	 */
	private int currsmileyPagerIndex = 0;
	/**
	 * Loaded in initContentView. smileyidnames[j] is the drawable name for the code smileys[j], so
	 * both arrays must keep the same order, and FormatText assumes they have the same length.
	 */
	private static String[] smileys;
	private static String[] smileyidnames;
	private int[] gridViewImg = { R.drawable.picture, R.drawable.photo };
	/**
	 * Y of the press on the voice button; each later move is compared against it to decide whether
	 * to cancel.
	 */
	private int lasty;
	/**
	 * True while the finger is far enough from the press point; when it is true at release, the
	 * clip is not sent.
	 */
	private boolean cancelAudio = false;
	public static final int SMILEY_PISITION = 10;
	private static final int PHOTO_RESULT = 18; // 相册
	private static final int CARME_RESULT = 19; // 照相
	private String takePhotoPath = Environment.getExternalStorageDirectory()
			+ "/Athena/";// 照相后存在本地的路径
	private String takePhotoName = "";// 照相后时间做文件名
	public Bitmap bitmapDecodeImage = null;
	public boolean ifLoadList = false;// 是否加载过ListView,加载过就跳到最后一条
	/**
	 * Keeps a second press from starting another recording while one is running.
	 */
	private boolean startAudioRecord = false;

	/**
	 * Handles the four actions registered in initChat. A new message is added only when its sender
	 * equals the open chat target; the refresh and send-failure actions reload the whole list from
	 * the store.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("roster.newmessage".equals(action)) {
				IMMessage message = intent
						.getParcelableExtra("immessage.key");
				if (Constant.CHATJID.equals(message.getFrom())) {
					// Counting these keeps the paging offset in addNewMessage in step with rows
					// that did not come from the page query.
					newMessageNum++;
					messageListData.add(message);
					// Sorted with IMMessage's own ordering, so the new entry lands in order rather
					// than simply at the end.
					Collections.sort(messageListData);
					refreshMessage(messageListData);
				}
			}
			if ("roster.refreshmessage".equals(action)) {
				fetchChatListData();
			}
			if ("roster.refreshfilemessage".equals(action)) {
				fetchChatListData();
			}
			if ("roster.sendfilefaild".equals(action)) {
				// Shows the failure toast, then reloads so the row shows the status the store now
				// holds.
				Toast.makeText(context, "文件发送失败", Toast.LENGTH_LONG).show();
				fetchChatListData();
			}
		}
	};

	/**
	 * Loads a local image file for inline display in image rows. Images wider than 200 px are
	 * scaled to 200 px wide, keeping the ratio: 400x300 becomes 200x150. Narrower ones are drawn
	 * at twice their size: 100x80 becomes 200x160. Returns null when the file can't be decoded.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			AppLog.i("TAG", "------imageGetter--------path source:" + source);
			Drawable drawable = Drawable.createFromPath(source);
			if (drawable != null) {
				int intrinsicWidth = 0, intrinsicHeight = 0;
				if (drawable.getIntrinsicWidth() > 200) {
					intrinsicWidth = 200;
					intrinsicHeight = (int) (intrinsicWidth * ((double) drawable
							.getIntrinsicHeight() / (double) drawable
							.getIntrinsicWidth()));
				} else {
					intrinsicWidth = drawable.getIntrinsicWidth() * 2;
					intrinsicHeight = drawable.getIntrinsicHeight() * 2;
				}
				drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
			}
			return drawable;
		}
	};

	/**
	 * Receives smiley taps from SmileyPagerAdapter, with the tapped cell index in the "position"
	 * extra.
	 */
	public Handler mhandler = new Handler() {
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SMILEY_PISITION:
				if (msg.getData() != null) {
					int position = (Integer) msg.getData().get("position");
					// Makes the cell index global at 21 per page; for example, cell 3 on page 1
					// becomes 24.
					position += currsmileyPagerIndex * 21;
					String sendmessage = messageInput.getText().toString();
					// A global position of 21 or 32 trims the input instead of adding to it. Four
					// characters are removed if the text ends with "]", so "ok[ab]" becomes "ok";
					// otherwise one is removed, so "ok" becomes "o". Empty input is left
					// unchanged.
					if (((position == 21) || (position == 21 + 11))
							&& (sendmessage.length() >= 4)
							&& sendmessage.endsWith("]")) {
						sendmessage = sendmessage.substring(0,
								sendmessage.length() - 4);
					} else if (((position == 21) || (position == 21 + 11))
							&& (sendmessage.length() >= 1)) {
						sendmessage = sendmessage.substring(0,
								sendmessage.length() - 1);
					} else {
						// Any other cell appends smileys[position - page - 1]. Page 0 cell 5 gives
						// smileys[4]; page 1 cell 3 gives 24 - 1 - 1, so smileys[22].
						if ((position != 21) && (position != 21 + 11)) {
							sendmessage += smileys[position
									- currsmileyPagerIndex - 1];
						}
					}
					messageInput.setText(sendmessage);
					// Puts the caret after the rewritten text so typing continues at the end.
					Spannable spanText = messageInput.getText();
					Selection.setSelection(spanText, spanText.length());
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView for the window feature to take effect.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Clear notification bar
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification with id 0 on entering the chat.
		nm.cancel(0);

		setContentView(R.layout.chat);

		mContext = ChatActivity.this;
		// 取出用户登录信息
		SharedPreferences sp = mContext
				.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		loginUserName = sp.getString("userName", "");
		loginPwd = sp.getString("password", "");
		loginName = sp.getString("name", loginUserName);
		minaLoginState = sp.getBoolean("loginstatemina", false);
		Bundle bundle = getIntent().getExtras();
		// The launch intent must carry extras with "to" and "toname"; toName is read later in
		// initContentView.
		toId = bundle.getString("to");
		toName = bundle.getString("toname");

		// Publishes the open chat target for the receiver's sender check and for other code;
		// onDestroy clears it again.
		Constant.CHATJID = toId;
		Constant.CHATINGRUN = true;

		// Must run before initGridView and fetchChatListData, because it finds gridView and
		// creates the adapter that both of them use.
		initContentView();
		initGridView();
		initChat();
		fetchChatListData();
		// 如果有没有下载完成的文件，在进入聊天界面的时候自动开始重新下载
		for (IMMessage singleMessage : messageListData) {
			String content = singleMessage.getContent().split("#")[0];
			if (content.equals(".amr") || content.equals(".jpg")) {
				IMMessage tempMessage = new IMMessage();

				tempMessage.setContent(singleMessage.getContent());
				tempMessage.setFrom(singleMessage.getFrom());
				tempMessage.setFromname(singleMessage.getFromname());
				tempMessage.setIfshowtime(singleMessage.getIfshowtime());
				tempMessage.setMessage_id(singleMessage.getMessage_id());
				tempMessage.setMsg_status(singleMessage.getMsg_status());
				tempMessage.setMsgIdOnServer(singleMessage.getMsgIdOnServer());
				tempMessage.setMsgType(singleMessage.getMsgType());
				tempMessage.setTime(singleMessage.getTime());
				tempMessage.setType(singleMessage.getType());

				ChatConnection.getInstanse(mContext).downFileFromServer(
						tempMessage);
			}
		}
	}

	/**
	 * The receiver registered here is unregistered in onDestroy, so this must run exactly once per
	 * instance.
	 */
	private void initChat() {
		// 注册接收消息广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("roster.newmessage");
		filter.addAction("roster.refreshmessage");
		filter.addAction("roster.refreshfilemessage");
		filter.addAction("roster.sendfilefaild");
		registerReceiver(receiver, filter);
	}

	/**
	 * Replaces messageListData with up to 30 records for the peer at pageNum with offset 0, sorts
	 * them, and hands the list to the adapter, which scrolls to the last row.
	 */
	private void fetchChatListData() {
		// Marks the list as loaded; onResume clears the flag.
		ifLoadList = true;
		messageListData = MessageManager.getInstance(mContext)
				.getMessageListByFrom(toId, pageNum, 30, 0);
		if (messageListData != null && messageListData.size() > 0) {
			Collections.sort(messageListData);
		}
		refreshMessage(messageListData);

	}

	/**
	 * 下拉加载更多的聊天记录
	 * 
	 * @return
	 */
	protected Boolean addNewMessage() {
		Boolean tag = false;
		List<IMMessage> newMsgList = MessageManager.getInstance(mContext)
				.getMessageListByFrom(toId, pageNum, 30, newMessageNum);
		for (IMMessage singleMessage : newMsgList) {
			String content = singleMessage.getContent().split("#")[0];
			if (content.equals(".amr") || content.equals(".jpg")) {
				IMMessage tempMessage = new IMMessage();

				tempMessage.setContent(singleMessage.getContent());
				tempMessage.setFrom(singleMessage.getFrom());
				tempMessage.setFromname(singleMessage.getFromname());
				tempMessage.setIfshowtime(singleMessage.getIfshowtime());
				tempMessage.setMessage_id(singleMessage.getMessage_id());
				tempMessage.setMsg_status(singleMessage.getMsg_status());
				tempMessage.setMsgIdOnServer(singleMessage.getMsgIdOnServer());
				tempMessage.setMsgType(singleMessage.getMsgType());
				tempMessage.setTime(singleMessage.getTime());
				tempMessage.setType(singleMessage.getType());

				ChatConnection.getInstanse(mContext).downFileFromServer(
						tempMessage);
			}
		}
		if (newMsgList != null && newMsgList.size() > 0) {
			messageListData.addAll(newMsgList);
			Collections.sort(messageListData);
			// Selects the row at the batch size minus one; for example, 30 fetched records select
			// row 29.
			addMessageList(messageListData, newMsgList.size() - 1);
			tag = true;
		}
		return tag;
	}

	/**
	 * Redraws the current list without querying the store.
	 */
	protected void resh() {
		refreshMessage(messageListData);
	}

	/**
	 * Fills a two-cell attach grid with the picture and photo icons. Cell 0 opens an image picker,
	 * answered with PHOTO_RESULT. Cell 1 starts the camera writing to takePhotoPath plus a
	 * time-based name, answered with CARME_RESULT.
	 */
	public void initGridView() {
		ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < 2; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", gridViewImg[i]);
			meumList.add(map);
		}
		SimpleAdapter saItem = new SimpleAdapter(this, meumList,
				R.layout.gridview_item, new String[] { "ItemImage", "ItemText" },
				new int[] { R.id.ItemImage, R.id.ItemText });
		gridView.setAdapter(saItem);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				switch (i) {
				case 0:// 相册
					try {
						Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
						getAlbum.setType("image/*");
						startActivityForResult(getAlbum, PHOTO_RESULT);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:// 拍照
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Kept in a field because onActivityResult must rebuild the same path after
					// the camera returns.
					takePhotoName = DateFormat.format("yyyyMMdd_hhmmss",
							Calendar.getInstance(Locale.CHINA)) + ".jpg";
					new File(takePhotoPath).mkdirs();// 相机只能写入已有的目录
					Uri imageUri = Uri.fromFile(new File(takePhotoPath,
							takePhotoName));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, CARME_RESULT);
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * Finds the views and wires the listeners for recording, voice and keyboard toggling, back,
	 * the list, sending, attaching, the input and smileys. It reads toName, so the extras must be
	 * read first. It creates the adapter while messageListData is still null, and getCount treats
	 * a null list as empty.
	 */
	private void initContentView() {
		smileBtn = (Button) findViewById(R.id.smile_btn);
		smileys = getResources().getStringArray(R.array.smileys);
		smileyidnames = getResources().getStringArray(R.array.smileysidname);
		initSmileyView();
		gridView = (GridView) findViewById(R.id.add_view);

		sendvoicebtn = (Button) findViewById(R.id.sendvoicebtn);
		sendvoicebtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A press starts recording and a 59999 ms timer ticking every 500 ms. A release
				// stops both and sends the clip as type 13, unless it was cancelled or the timer
				// flagged it as too short. A move switches between the recording tip and the
				// cancel tip.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!startAudioRecord) {
						sendvoicebtn.setText("松开结束");
						sendvoicebtn.setBackgroundResource(R.drawable.im_sendaudio_bg2);
						// 语音说话的简单提示
						initAudioTipView();
						filename = AudioRecord.startRecording();
						lasty = (int) event.getY();
						cancelAudio = false;

						mTimeCount = new TimeCount(59999, 500); // 构造CountDownTimer对象
						mTimeCount.start(); // 开始计时
						startAudioRecord = true;
					}
					// Consuming the press is what makes the button receive the later MOVE and UP
					// events.
					return true;
				case MotionEvent.ACTION_UP:
					// mtipview and mTimeCount are set in the press branch, so this branch relies
					// on an ACTION_DOWN having come first.
					mtipview.setVisibility(View.GONE);
					mTimeCount.cancel();
					AudioRecord.stopRecording();
					startAudioRecord = false;
					if (!cancelAudio) {
						try {
							if (mTimeCount.timetooshort)
								Toast.makeText(mContext, "录音时间太短", Toast.LENGTH_SHORT).show();
							else
								sendMessage(filename, 13, 0, false);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mContext, "信息发送失败", Toast.LENGTH_LONG).show();
						}
					}
					sendvoicebtn.setText("按住说话");
					sendvoicebtn.setBackgroundResource(R.drawable.im_sendaudio_bg1);
					return true;
				case MotionEvent.ACTION_MOVE:
					int movey = (int) event.getY();
					movey = Math.abs(movey);
					// The clip is cancelled when the move is 70 px or more past the press point.
					// Pressed at y 20 and moved to y 95: 95 - 20 = 75, so the cancel tip shows and
					// cancelAudio is set. Moving back below y 90 restores the recording tip.
					if (movey - lasty >= 70) {
						tipview01.setVisibility(View.GONE);
						tipview02.setVisibility(View.VISIBLE);
						cancelAudio = true;
					} else {
						tipview01.setVisibility(View.VISIBLE);
						tipview02.setVisibility(View.GONE);
						cancelAudio = false;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		voiceBtn = (Button) findViewById(R.id.voicebtn);
		// Toggles between voice and keyboard modes. Returning to text shows the send button if the
		// input has text, otherwise the attach button, the same rule TextWatcherListener applies.
		voiceBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (sendvoicebtn.isShown()) {
					sendvoicebtn.setVisibility(View.GONE);
					messageInput.setVisibility(View.VISIBLE);
					voiceBtn.setBackgroundResource(R.drawable.im_btn_audio);
					int txtlength = messageInput.getText().length();
					if (txtlength > 0) {
						sendfilebtn.setVisibility(View.GONE);
						messageSendBtn.setVisibility(View.VISIBLE);
					} else {
						sendfilebtn.setVisibility(View.VISIBLE);
						messageSendBtn.setVisibility(View.GONE);
					}
					messageInput.requestFocus();
					gridView.setVisibility(View.GONE);
					smileyview.setVisibility(View.GONE);
					showInput();
				} else {
					gridView.setVisibility(View.GONE);
					smileyview.setVisibility(View.GONE);
					messageInput.setVisibility(View.GONE);
					messageSendBtn.setVisibility(View.GONE);
					sendfilebtn.setVisibility(View.VISIBLE);
					sendvoicebtn.setVisibility(View.VISIBLE);
					voiceBtn.setBackgroundResource(R.drawable.keyicon);
					closeInput();
				}
			}
		});

		titleBack = (Button) findViewById(R.id.title_back);
		titleBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvChatTitle = (TextView) findViewById(R.id.to_chat_name);
		// Titles longer than 6 characters are cut to their first 6 plus "...".
		if (toName.length() > 6)
			toName = toName.substring(0, 6) + "...";
		tvChatTitle.setText(toName);
		listView = (ListView) findViewById(R.id.chat_list);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnScrollListener(new MyScrollListener());
		// Touching the list hides the attach grid and the smiley panel; returning false lets the
		// list still scroll.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
				}
				if (smileyview.getVisibility() == View.VISIBLE) {
					smileyview.setVisibility(View.GONE);
					smileBtn.setBackgroundResource(R.drawable.emoticon);
				}
				return false;
			}
		});
		adapter = new MessageListAdapter(ChatActivity.this, messageListData,
				listView);
		listView.setAdapter(adapter);

		messageInput = (EditText) findViewById(R.id.chat_content);
		messageSendBtn = (Button) findViewById(R.id.chat_sendbtn);
		// Empty text is refused, and text over 150 characters is refused. Anything else is sent as
		// type 11 and the input is cleared; if sending throws, the text is put back.
		messageSendBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String message = messageInput.getText().toString();
				if ("".equals(message)) {
					Toast.makeText(ChatActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
				} else {
					try {
						if (message.length() > 150) {
							Toast.makeText(mContext, "信息长度不能超过150个字!", Toast.LENGTH_LONG).show();
						} else {
							sendMessage(message, 11, 0, false);
							messageInput.setText("");
						}
					} catch (Exception e) {
						messageInput.setText(message);
					}
				}
			}
		});

		sendfilebtn = (Button) findViewById(R.id.addbtn);
		sendfilebtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gridView.setVisibility(View.VISIBLE);
			}
		});
		messageInput.addTextChangedListener(new TextWatcherListener(
				messageInput));
		messageInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridView.setVisibility(View.GONE);
				smileyview.setVisibility(View.GONE);
				smileBtn.setBackgroundResource(R.drawable.emoticon);
			}
		});
		// Toggles between the smiley panel, with the keyboard hidden, and the keyboard, swapping
		// the button icon to match.
		smileBtn.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				if (smileyview.getVisibility() == View.VISIBLE) {
					smileyview.setVisibility(View.GONE);
					smileBtn.setBackgroundResource(R.drawable.emoticon);
					messageInput.setFocusable(true);
					messageInput.setFocusableInTouchMode(true);
					messageInput.requestFocus();

					InputMethodManager inputManager = (InputMethodManager) messageInput
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(messageInput, 0);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							messageInput.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					smileyview.setVisibility(View.VISIBLE);
					smileBtn.setBackgroundResource(R.drawable.keyicon);
				}
			}
		});
	}

	/**
	 * Sends content of type 11 (text), 12 (image path) or 13 (voice file path). With ifRepeat
	 * true, it resends the row at pos of messageListData, which is already stored; pos is ignored
	 * otherwise. The timestamp is the local clock plus ClientSession.timeDifference.
	 */
	public void sendMessage(String messageContent, final int type,
			final int pos, final boolean ifRepeat) throws Exception {
		final String time = DateUtil.getSMillon(System.currentTimeMillis()
				+ ClientSession.timeDifference);
		AppLog.v(TAG, "send time:" + time);

		// A new image is compressed into a small and a big file named from the current second, and
		// the content becomes "small#big". If compression fails, the error is logged and the names
		// are still used.
		if (type == 12 && !ifRepeat) {
			// 当聊天类型是图片的时候content类型变化
			// 小图/大图
			Calendar now = Calendar.getInstance();
			String nametime = DateUtil.date2Str(now, "yyyyMMddHHmmss");
			String mFileName = FileUtil.createFileOnSD("/Athena/file/img/",
					nametime + ".jpg");
			String mFileNameBig = FileUtil.createFileOnSD("/Athena/file/img/",
					nametime + "big.jpg");
			try {
				FileUtil.compressAndSave(messageContent, mFileName);
				FileUtil.compressAndSaveNoHw(messageContent, mFileNameBig);
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.e(TAG, "BroadcastReceiver  compressAndSave  e:" + e);
			}
			messageContent = mFileName + "#" + mFileNameBig;
		} else if (ifRepeat && type == 12) {
			AppLog.i(TAG, "重新发送图片：" + messageContent);
		}
		final IMMessage newMessage = new IMMessage();
		// MsgType 1 selects the right-hand row layout in getView.
		newMessage.setMsgType(1);// 0：左 1：右
		newMessage.setFrom(toId);
		newMessage.setContent(messageContent);
		newMessage.setTime(time);
		newMessage.setType(type);
		newMessage.setFromname(toName);
		// 不是重新发送的消息才保存进数据库（重发的已经保存到数据库了）
		if (!ifRepeat) {
			// The id read back right after the insert is what showFailed and the final status
			// write use to find this message.
			MessageManager.getInstance(mContext).saveIMMessage(newMessage);
			newMessage.setMessage_id(MessageManager.getInstance(mContext)
					.selectLastInsertId());
			addMessageItem(newMessage);
		}
		// Network work runs on a worker thread, and every list redraw goes through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With no connection, the message is marked status 2, which getView shows as a
					// tappable resend icon; then a toast and a redraw follow.
					if (!ChatConnection.getInstanse(mContext).minaIsConnected()) {
						if (!ifRepeat) {
							newMessage.setMsg_status(2);
						} else {
							messageListData.get(pos).setMsg_status(2);// 发送失败
																		// msg_status=2
						}

						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!ifRepeat) {
									showFailed(newMessage);
								}
								Toast.makeText(mContext, "发送失败，请检查网络后重试！", Toast.LENGTH_LONG)
										.show();
								refreshMessage(messageListData);
							}
						});
					} else {
						int message_id = -1;
						if (!ifRepeat) {
							message_id = newMessage.getMessage_id();
						} else { // 重发在list集合中的message_id
							message_id = messageListData.get(pos)
									.getMessage_id();
						}

						// Type 12 sends the part after "#", which is the big file. Type 13 sends
						// the whole content as the file path.
						switch (type) {
						case 11:
							ChatConnection.getInstanse(mContext).sendMessage(
									loginName, toId, newMessage.getContent(), 0);
							break;
						case 12:
							ChatConnection.getInstanse(mContext)
									.sendFileMessage(loginName, toId,
											newMessage.getContent().split("#")[1], 1, 0,
											message_id);
							break;
						case 13:
							ChatConnection.getInstanse(mContext)
									.sendFileMessage(loginName, toId,
											newMessage.getContent(), 1, 1,
											message_id);
							break;
						default:
							break;
						}
						// A successful resend sets status 3, while a first send keeps the status
						// it was created with.
						if (ifRepeat) {
							messageListData.get(pos).setMsg_status(3);
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshMessage(messageListData);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 出现异常msg_status=2
					if (!ifRepeat) {
						newMessage.setMsg_status(2);
					} else {
						messageListData.get(pos).setMsg_status(2);
					}
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!ifRepeat) {
								showFailed(newMessage);
							}
							Toast.makeText(mContext, "发送失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
							refreshMessage(messageListData);
						}
					});

				}
				// 把发送状态写回数据库
				if (ifRepeat) {
					MessageManager.getInstance(mContext).updateMsgStatus(
							messageListData.get(pos).getMessage_id(),
							messageListData.get(pos).getMsg_status());
				} else {
					MessageManager.getInstance(mContext).updateMsgStatus(
							newMessage.getMessage_id(),
							newMessage.getMsg_status());
				}
			}
		}).start();
	}

	/**
	 * Puts the failed message in its row. Called on the UI thread only, as the list is the
	 * adapter's; it may have been fetched again, or had other messages come after this one.
	 */
	private void showFailed(IMMessage failed) {
		for (int i = messageListData.size() - 1; i >= 0; i--) {
			if (messageListData.get(i).getMessage_id() == failed.getMessage_id()) {
				messageListData.set(i, failed);
				return;
			}
		}
		messageListData.add(failed);
	}

	/**
	 * update chat message list
	 * 
	 * @param messages
	 *            list of IMMessage
	 */
	protected void refreshMessage(List<IMMessage> messages) {
		adapter.refreshList(messages);
	}

	/**
	 * add a message to the chat list
	 * 
	 * @param item
	 *            IMMessage
	 */
	protected void addMessageItem(IMMessage item) {
		adapter.addMessageDataItem(item);
	}

	/**
	 * refresh message list data
	 * 
	 * @param messages
	 *            list of IMMessage
	 * @param curPosition
	 *            the current position
	 */
	protected void addMessageList(List<IMMessage> messages, int curPosition) {
		adapter.addMessageList(messages, curPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityManageApplication.getInstance().addActivity(this);
		ActivityManageApplication.getInstance().setCurContext(this);
		newMessageNum = 0;
		pageNum = 1;
		ifLoadList = false;
		ScannerActivity.unreadSum = 0;
		NoticeManager.getInstance(mContext).updateStatusByFrom(toId, 0);
		adapter.refreshList(messageListData);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled pick or capture is just logged.
		if (resultCode == RESULT_OK) {
			getContentResolver();
			switch (requestCode) {
			case PHOTO_RESULT:
				try {
					// The picker's uri is queried for the MediaStore DATA column to get a file
					// path, which is sent as an image. Any failure, such as a missing column, is
					// printed and dropped.
					Uri originalUri = data.getData(); // 获得图片的uri
					String[] proj = { MediaStore.Images.Media.DATA };
					// 好像是android多媒体数据库的封装接口，具体的看Android文档
					@SuppressWarnings("deprecation")
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);
					// 按我个人理解 这个是获得用户选择的图片的索引值
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					String path = cursor.getString(column_index);
					sendMessage(path, 12, 0, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CARME_RESULT:
				try {
					// 在start中已经将Uri绑定一个本地路径
					AppLog.v(TAG, "send image:" + takePhotoPath + takePhotoName);
					Toast.makeText(this, takePhotoPath + takePhotoName, Toast.LENGTH_LONG)
							.show();
					// The camera wrote to the path chosen when it was launched, so the same path
					// is sent.
					sendIMG(takePhotoPath + takePhotoName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		} else {
			AppLog.e(TAG, "-------ActivityResult resultCode error");
		}
	}

	/**
	 * 
	 * @param path
	 *            图片路径
	 */
	public void sendIMG(String path) {
		// Null or empty paths are ignored, and send failures are only printed.
		if (!TextUtils.isEmpty(path)) {
			try {
				sendMessage(path, 12, 0, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 表情静态方法
	public static CharSequence FormatText(String string) {
		// Splits on "[" and, for each piece whose first three characters end in "]", replaces
		// those characters with an img tag naming the matching drawable. The result is parsed as
		// HTML with drawables loaded from resources. For "hi[ab]yo", the pieces are "hi" and
		// "ab]yo"; "[ab]" is looked up in smileys, and the second piece becomes "<img
		// src='name'/>yo". A code with no match keeps its bracketed text as the src, which finds
		// no drawable. This needs initContentView to have run first.
		StringBuffer sb = new StringBuffer();
		String s = "\\[";
		String[] smileystr = string.split(s);
		for (int i = 0; i < smileystr.length; i++) {
			if (smileystr[i].length() > 2) {
				String smileyname = smileystr[i].substring(0, 3);
				if (smileyname.endsWith("]")) {
					String name = "[" + smileyname;
					for (int j = 0; j < smileyidnames.length; j++) {
						if (name.equalsIgnoreCase(smileys[j])) {
							name = smileyidnames[j];
						}
					}
					smileystr[i] = smileystr[i].replace(smileyname, "<img src='"
							+ name + "'/>");
				}
			}
			sb.append(smileystr[i]);
		}
		String htmlstr = sb.toString();
		Html.ImageGetter nameImageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {
					drawable = mContext.getResources().getDrawable(
							getResourceId(source));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} catch (Exception e) {
					AppLog.e(TAG, "e:" + e);
					drawable = null;
				}
				return drawable;
			}
		};
		return Html.fromHtml(htmlstr, nameImageGetter, null);
	}

	// 根据图片名获取id
	private static int getResourceId(String name) {
		// Looks up a field of R.drawable by name through reflection. Any failure returns 0, which
		// makes the caller's getDrawable throw and yield a null drawable.
		int resId = 0;
		try {
			Class<R.drawable> rid = R.drawable.class;
			Field field = rid.getField(name);
			resId = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
		}
		return resId;
	}

	@SuppressLint("NewApi")
	private void showImgDialog(String imgpath, String fileId, int isFrom,
			String customer) {
		// 交换消息方向标识（0和1互换）
		if (isFrom == 0) {
			isFrom = 1;
		} else if (isFrom == 1) {
			isFrom = 0;
		}
		Intent intent = new Intent(ChatActivity.this, ImageShowActivity.class);
		intent.putExtra("imgpath", imgpath);
		// fileId must parse as a long, or this throws.
		intent.putExtra("fileid", Long.parseLong(fileId));
		intent.putExtra("isfrom", isFrom);
		intent.putExtra("customer", customer);
		startActivity(intent);
	}

	// 初始化表情 布局
	private void initSmileyView() {
		// Builds two pages from the same smiley layout and gives the pager adapter mhandler, so
		// taps arrive there as SMILEY_PISITION messages.
		smileyview = findViewById(R.id.smileyview);
		for (int i = 0; i < imgids.length; i++) {
			imgviews[i] = findViewById(imgids[i]);
		}
		smileyPager = (ViewPager) findViewById(R.id.vpager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.smileyview, null));
		listViews.add(mInflater.inflate(R.layout.smileyview, null));

		SmileyPagerAdapter mSmileyPagerAdapter = new SmileyPagerAdapter(
				listViews, mContext, mhandler);
		smileyPager.setAdapter(mSmileyPagerAdapter);
		smileyPager.setCurrentItem(0);
		smileyPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				AppLog.i(TAG,
						"----------------setOnPageChangeListener--------------------arg0="
								+ position);
				// Records the page for index math in mhandler, then resets every dot and
				// highlights the one for the selected page.
				currsmileyPagerIndex = position;
				for (int i = 0; i < imgids.length; i++) {
					imgviews[i]
							.setBackgroundResource(R.drawable.product_note_02);
				}
				imgviews[position].setBackgroundResource(R.drawable.product_note_01);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	// 动态改变语音说话的提示
	private void initAudioTipView() {
		// Shows the recording tip with the recording image visible and the cancel tip hidden.
		mtipview = findViewById(R.id.audiotipview);
		tipview01 = mtipview.findViewById(R.id.audiotip01);
		tipview02 = mtipview.findViewById(R.id.audiotip02);
		tipimg = (ImageView) tipview01.findViewById(R.id.audiotipimg);
		mtipview.setVisibility(View.VISIBLE);
		tipview01.setVisibility(View.VISIBLE);
		tipview02.setVisibility(View.GONE);
	}

	// 监听按键事件(如果是删除键：发现最后是一个表情[xx]，就删除4个，否则就删除一个)
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When the delete key is pressed and the text ends with a four-character "[..]" code, the
		// whole code is removed: "ok[ab]" becomes "ok". The event is consumed; any other key goes
		// to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			String sendmessage = messageInput.getText().toString();
			if ((sendmessage.length() >= 4) && (sendmessage.endsWith("]"))
					&& sendmessage.charAt(sendmessage.length() - 4) == '[') {
				sendmessage = sendmessage.substring(0, sendmessage.length() - 4);
				messageInput.setText(sendmessage);
				Spannable spanText = messageInput.getText();
				Selection.setSelection(spanText, spanText.length());
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 文本变化响应类
	 * 
	 */
	class TextWatcherListener implements TextWatcher {
		private EditText editext;

		public TextWatcherListener(EditText editext) {
			this.editext = editext;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Keeps the caret at the end after every change.
			Spannable spanText = editext.getText();
			int length = spanText.length();
			Selection.setSelection(spanText, editext.getText().length());
			// Text over 150 characters is cut to 150. That setText calls this method again with a
			// length of 150, so the cut happens once.
			if (length > 150) {
				Toast.makeText(mContext, "输入长度不能超过150", Toast.LENGTH_LONG).show();
				editext.setText(spanText.toString().substring(0, 150));
			}
			// Shows the send button when there is text, and the attach button when the input is
			// empty.
			if (length > 0) {
				sendfilebtn.setVisibility(View.GONE);
				messageSendBtn.setVisibility(View.VISIBLE);
			} else {
				sendfilebtn.setVisibility(View.VISIBLE);
				messageSendBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 功能:ListView的滚动监听类，主要用于下拉是加载更多的聊天记录
	 * 
	 */
	private class MyScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A fling while the first row is visible loads the next page of older records; other
			// scroll states do nothing.
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_FLING:
				if (view.getFirstVisiblePosition() == 0) {
					pageNum++;
					addNewMessage();
				}
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;

			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * 功能:语音录制响应onTouch方法的计时器
	 * 
	 */
	class TimeCount extends CountDownTimer {
		long millisInFuture;
		long countDownInterval;
		int position = 0;
		int[] imgid = { R.drawable.im_audio01, R.drawable.im_audio02,
				R.drawable.im_audio04, R.drawable.im_audio06 };
		/**
		 * Starts true and is cleared on the first tick that reports less than millisInFuture minus
		 * one interval left, which is 59499 ms for the voice timer. A release before that is
		 * treated as too short.
		 */
		public boolean timetooshort = true;

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			this.millisInFuture = millisInFuture;
			this.countDownInterval = countDownInterval;
		}

		@Override
		public void onFinish() {// 计时完成时触发
			// Stops recording at the time limit. The button's release branch still runs afterwards
			// and sends the clip unless it was cancelled.
			AudioRecord.stopRecording();
			Toast.makeText(mContext, "语音最长时间为60秒", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Cycles through the four frames 1, 2, 3, 0 to animate the recording tip.
			position++;
			position = position % 4;
			tipimg.setBackgroundResource(imgid[position]);
			if (millisUntilFinished < millisInFuture - countDownInterval)
				timetooshort = false;
		}
	}

	class onMsgClickListener implements OnClickListener {
		/**
		 * Row position in messageListData, used to update the entry after a voice clip is played.
		 */
		int position;
		IMMessage message;
		View convertView;

		public onMsgClickListener(int position, IMMessage message,
				View convertView) {
			this.position = position;
			this.message = message;
			this.convertView = convertView;
		}

		@Override
		public void onClick(View v) {
			// For an image, content parts [1] and [2] are the big file and the server file id. An
			// outgoing "small#big" content has no [2], so the index error falls through to id "0".
			// For voice, an unread status 0 is set to 1 in the store and the list, and the unread
			// dot is hidden before playing.
			switch (message.getType()) {
			case 12:
				String[] messageArray = message.getContent().split("#");
				try {
					AppLog.v(TAG, "message:" + message.getContent());
					showImgDialog(messageArray[1], messageArray[2],
							message.getMsgType(), message.getFrom());
				} catch (Exception e) {
					// 从未发送成功的聊天记录中显示图片
					e.printStackTrace();
					showImgDialog(messageArray[1], "0", message.getMsgType(),
							message.getFrom());
				}
				break;
			case 13:
				// 更改状态，去除未读标志
				if (message.getMsg_status() == 0) {
					MessageManager.getInstance(mContext).updateStatus(
							message.getMessage_id() + "", 1);
					ImageView audioimg = (ImageView) convertView
							.findViewById(R.id.audioimg);
					if (audioimg != null)
						audioimg.setVisibility(View.GONE);
					messageListData.get(position).setMsg_status(1);
				}
				try {
					TextView msgView = (TextView) convertView
							.findViewById(R.id.tv_chatcontent);
					AudioRecord.startPlaying(message, msgView);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, "语音文件被损，无法播放", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	private class MessageListAdapter extends BaseAdapter {
		private Context context;
		private ListView adapterList;
		/**
		 * The same list object as messageListData after refreshList or addMessageList is called.
		 */
		private List<IMMessage> items;
		private LayoutInflater inflater;

		public MessageListAdapter(Context context, List<IMMessage> items,
				ListView adapterList) {
			this.context = context;
			this.items = items;
			this.adapterList = adapterList;
		}

		public void refreshList(List<IMMessage> items) {
			this.items = items;
			notifyDataSetChanged(); // 专为数据刷新服务
			// Scrolls to the last row after the redraw.
			adapterList.setSelection(items.size() - 1);
		}

		public void addMessageDataItem(IMMessage item) {
			items.add(item); // 从后台加载实体类数据出来，其实就是来自Activity那个数据列表
			// Sorts the list after appending, so the new item is placed in order before the scroll
			// to the end.
			Collections.sort(items);
			notifyDataSetChanged(); // 专为数据刷新服务，是BaseAdapter这个抽象类中的
			adapterList.setSelection(items.size() - 1);
		}

		public void addMessageList(List<IMMessage> messages, int curPosition) {
			items = messages;
			notifyDataSetChanged();
			// Unlike refreshList, keeps the view at curPosition instead of jumping to the end.
			adapterList.setSelection(curPosition);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change when rows are added above.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row view is inflated on every call. Row 0 is compared against an empty
				// IMMessage, since it has no previous message.
				IMMessage message = items.get(position);
				IMMessage lastMessage = new IMMessage();
				if (position != 0) {
					lastMessage = items.get(position - 1);
				}
				if (message.getMsgType() == 0)
					convertView = inflater.inflate(
							R.layout.chatting_item_msg_text_left, null);
				else
					convertView = inflater.inflate(
							R.layout.chatting_item_msg_text_right, null);
				TextView dateView = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				TextView msgView = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				LinearLayout timePart = (LinearLayout) convertView
						.findViewById(R.id.time_part);
				ProgressBar progress = (ProgressBar) convertView
						.findViewById(R.id.file_load);
				// 与上一条消息时间接近时隐藏时间
				String time = message.getTime();
				// Hides the time header when this message is within 2 calendarDiff units of the
				// previous one.
				if (Math.abs(
						DateUtil.calendarDiff(time, lastMessage.getTime())) < 2) {
					dateView.setVisibility(View.GONE);
					timePart.setVisibility(View.GONE);
				}
				// Shows characters 5 through 15 of the stored time string.
				dateView.setText(time.substring(5, 16));
				// Drops everything from "[nickName=" onward, changing the list entry itself and
				// not only the display.
				if(message.getContent().contains("[nickName=")){
					message.setContent(message.getContent().substring(0, message.getContent().indexOf("[nickName=")));
				}
				switch (message.getType()) {
				case 11:
					msgView.setText(FormatText(message.getContent()));
					break;
				case 12:
					String messageContent = message.getContent();
					// A ".jpg" first part marks an image still downloading, shown with a progress
					// bar; any other value is a local path drawn inline through imageGetter.
					if (!messageContent.split("#")[0].equals(".jpg"))
						msgView.append(Html.fromHtml(
								"<img src='" + messageContent.split("#")[0]
										+ "'/>", imageGetter, null));
					else
						progress.setVisibility(View.VISIBLE);
					break;
				case 13:
					// An ".amr" first part marks voice still downloading. Otherwise the row shows
					// the direction icon, the duration with a '' suffix and, for unread incoming
					// clips, the unread dot.
					if (message.getContent().split("#")[0].equals(".amr")) {
						progress.setVisibility(View.VISIBLE);
						break;
					}
					String duration = AudioRecord.getDuration(message
							.getContent().split("#")[0])
							+ "''";
					if (message.getMsgType() == 0) {
						msgView.setText(FormatText("<img src='im_audio_from'/>"));
						if (message.getMsg_status() == 0) {
							ImageView audioimg = (ImageView) convertView
									.findViewById(R.id.audioimg);
							audioimg.setVisibility(View.VISIBLE);
						}
					} else {
						msgView.setText(FormatText("<img src='im_audio_to'/>"));
					}
					TextView audiotime = (TextView) convertView
							.findViewById(R.id.audiotime);
					audiotime.setVisibility(View.VISIBLE);
					audiotime.setText(duration);
					break;
				default:
					break;
				}
				// Failed messages get a resend icon that calls sendMessage with ifRepeat true and
				// this row's position.
				if (message.getMsg_status() == 2) {
					ImageView erro_img = (ImageView) convertView
							.findViewById(R.id.send_fail);
					erro_img.setVisibility(View.VISIBLE);
					erro_img.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							try {
								// ifRepeat is true
								sendMessage(message.getContent(),
										message.getType(), position, true);
								messageInput.setText("");
							} catch (Exception e1) {
							}
						}
					});
				}
				msgView.setOnClickListener(new onMsgClickListener(position,
						message, convertView));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		// Resets the shared flags set in onCreate and unregisters the receiver registered in
		// initChat.
		Constant.CHATINGRUN = false;
		Constant.CHATJID = "";
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the peer's notices as status 0 again when leaving, as onResume does on entry.
		NoticeManager.getInstance(mContext).updateStatusByFrom(toId, 0);
	}

	public void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Does nothing when no view has focus.
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.showSoftInput(getCurrentFocus(),
					InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
}
