/*
 * Lists recent chat contacts with their last message, read from MessageManager, and lets the user
 * open a chat or delete histories in bulk. fetchData reloads the list on create, on every resume,
 * after deletes and whenever a "roster.newmessage" broadcast arrives. The receiver is registered
 * in onResume and unregistered in onPause, so it only fires while the screen is in front. The edit
 * button switches the adapter in and out of a selection mode with checkboxes, and the choose-all
 * and delete controls act on the selection flags the adapter keeps on each row.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.data.ChartHisBean;
import com.solneren.android.athena.mina.manager.MessageManager;

import java.util.ArrayList;
import java.util.List;

//最近联系人列表
public class ChatListActivity extends Activity{

	private ListView listView;
	private TextView chatHead;
	private Button backBtn;
	private Button editBtn;
	private ChatListAdapter chatListAdapter = null;
	/**
	 * fetchData replaces this with a fresh list and hands it to the adapter, so item clicks can
	 * index into it by row position.
	 */
	private List<ChartHisBean> chatHisBeanList = new ArrayList<ChartHisBean>();
	private RelativeLayout editPart;	
	private TextView choiceAll;
	private TextView delete;
	private Context context;
	private String TAG = "ChatListActivity";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("roster.newmessage".equals(action)) {
				fetchData();
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.chat_list);
		initContentView();
		initAdapter();
		fetchData();
	}
	
	@Override
	protected void onPause() {
		// Paired with the registerReceiver call in onResume; unregistering a receiver that is not
		// registered throws, so the two must stay balanced.
		unregisterReceiver(receiver);
		super.onPause();
	}
	
	public void initContentView() {
		chatHead = (TextView) findViewById(R.id.remind_head);
		chatHead.setText(getString(R.string.chathead));
		listView = (ListView) findViewById(R.id.remindlist);
		backBtn = (Button) findViewById(R.id.backbtn);
		editBtn = (Button) findViewById(R.id.editbtn);
		editPart = (RelativeLayout) findViewById(R.id.edit_part);
		choiceAll = (TextView) findViewById(R.id.choice_all);	
		delete = (TextView) findViewById(R.id.delete_record);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's own label is the mode state: one label means normal mode and the
				// other means edit mode, so any code that resets the label also changes the mode.
				if (editBtn.getText().equals("编辑")) {
					editPart.setVisibility(View.VISIBLE);
					editBtn.setText("取消");
					//调用disDeleteChoice()
					chatListAdapter.disDeleteChoice();
				}else if(editBtn.getText().equals("取消")) {
					editPart.setVisibility(View.GONE);
					editBtn.setText("编辑");
					//调用hiddenDeleteChoice();
					chatListAdapter.hiddenDeleteChoice();
				}
				
			}
		});
		choiceAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If every row is already selected this clears them all, otherwise it selects all;
				// with an empty list ifChoiceAll returns true and the clear branch runs.
				if (chatListAdapter.ifChoiceAll()) {
					chatListAdapter.cancelChoiceAll();
					choiceAll.getPaint().setFlags(0);
					choiceAll.setText("全选");
				}else {
					chatListAdapter.choiceAll();
					choiceAll.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					choiceAll.setText("全选");
					choiceAll.setTextColor(Color.WHITE);
				}
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Holds only the rows whose choice flag is set, in list order.
				List<ChartHisBean> list = chatListAdapter.getChoiceObject();
				for (ChartHisBean singleData : list) {
					Log.v(TAG, "删除与"+singleData.getFrom()+"的聊天记录");
					// Histories are deleted by the contact id from getFrom.
					MessageManager.getInstance(context).delChatHisWithSb(singleData.getFrom());
					// Runs only inside the loop, so pressing delete with nothing selected leaves
					// edit mode on.
					editBtn.setText("编辑");
					editPart.setVisibility(View.GONE);
					fetchData();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(context,ChatActivity.class);
				// The row position matches chatHisBeanList because fetchData gave the adapter this
				// same list.
				intent.putExtra("to", chatHisBeanList.get(arg2).getFrom());
				intent.putExtra("toname", chatHisBeanList.get(arg2).getName());
				startActivity(intent);
			}
		});
	}
	
	public void initAdapter(){
		if (chatHisBeanList.size()>0) {
			chatHisBeanList.clear();
		}
		chatListAdapter = new ChatListAdapter(ChatListActivity.this, chatHisBeanList, false,
				R.layout.chat_list_adapter);
		listView.setAdapter(chatListAdapter);
	}
	
    public void fetchData(){
    	// This clears the list object the adapter currently holds before the reference is
    	// replaced.
    	if (chatHisBeanList.size()>0) {
    		chatHisBeanList.clear();
		}
    	chatHisBeanList = MessageManager.getInstance(context).getRecentContactsWithLastMsg();
    	for (ChartHisBean chartHisBean : chatHisBeanList) {
			AppLog.v(TAG, "jid"+chartHisBean.getFrom());
			// Message bodies mentioning an .amr or .jpg file are swapped for short voice and image
			// placeholders before display.
			if (chartHisBean.getContent().contains(".amr")) {
				chartHisBean.setContent("[语音]");
			}else if (chartHisBean.getContent().contains(".jpg")) {
				chartHisBean.setContent("[图片]");
			}
		}
    	chatListAdapter.changeBriefs(chatHisBeanList);
    }
	 @Override
		protected void onResume() {
			super.onResume();
			// Registration and current context are refreshed on every resume, not only on create.
			ActivityManageApplication.getInstance().addActivity(this);
			ActivityManageApplication.getInstance().setCurContext(
					ChatListActivity.this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("roster.newmessage");
			registerReceiver(receiver, filter);
			// On first start the data is loaded twice, once by onCreate and again here.
			fetchData();
		}
}
