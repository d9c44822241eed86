/*
 * Backs the recent-chat ListView with a list of ChartHisBean rows. Each bean carries its own
 * edit-mode and selected flags, so the bulk operations just set those flags across mList and call
 * notifyDataSetChanged to redraw. getView formats each row: it trims the message text, swaps media
 * paths for placeholders, shows an unread-count badge, and shows the time of day for today's
 * messages or a short date for older ones. Selection lives only in the beans, and each checkbox
 * listener writes back to its bean.
 */
package com.solneren.android.athena.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.data.ChartHisBean;
import com.solneren.android.athena.mina.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Public and swapped wholesale by changeBriefs, so it may be the caller's own list object.
	 */
	public List<ChartHisBean> mList;
	private LayoutInflater mInflater;
	Boolean mInternetpic;
	int mlayout;
	
	public ChatListAdapter(Context context, List<ChartHisBean> list, Boolean internetPic,int layout) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		mInternetpic = internetPic;
		mlayout = layout;
		
	}
	
	/**
	 * Appends into mList itself, so if it is the caller's list object the caller's list grows too.
	 */
	public void addBriefs(List<ChartHisBean> mList) {
		for (int i = 0; i < mList.size(); i++) {
			this.mList.add(mList.get(i));
		}
		notifyDataSetChanged();
	}
	
	public void changeBriefs(List<ChartHisBean> mList) {
		// Keeps the caller's reference rather than copying, so later changes to that list show up
		// after the next redraw.
		this.mList = mList;
		notifyDataSetChanged();
	}
	
	public void disDeleteChoice(){
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).setIfEditState(true);
		}
		notifyDataSetChanged();
	}
	public void hiddenDeleteChoice(){
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).setIfEditState(false);
			mList.get(i).setIfChoiceState(false);
		}
		notifyDataSetChanged();
	}
	public void choiceAll(){
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).setIfChoiceState(true);
		}
		notifyDataSetChanged();
	}
	public void cancelChoiceAll(){
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).setIfChoiceState(false);
		}
		notifyDataSetChanged();
	}
	/**
	 * Stops at the first unselected row; an empty list returns true.
	 */
	public Boolean ifChoiceAll(){
		Boolean ifChoiceAll = true;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).isIfChoiceState() == false) {
				ifChoiceAll = false;
				break;
			}
		}
		return ifChoiceAll;
	}
	/**
	 * Builds a new list of the selected beans in display order; the beans themselves are shared,
	 * not copied.
	 */
	public List<ChartHisBean> getChoiceObject(){
		List<ChartHisBean> choiceObject = new ArrayList<ChartHisBean>();
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).isIfChoiceState()) {
				ChartHisBean singleData = mList.get(i);
				choiceObject.add(singleData);
			}
		}
		return choiceObject;
		
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflates and caches the child views only for new rows; recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(mlayout, parent,false);
			holder = new ViewHolder();
			holder.friendName = (TextView) convertView.findViewById(R.id.friendname);
			holder.messageContent = (TextView) convertView.findViewById(R.id.messagecontent);
			holder.messageNum = (TextView) convertView.findViewById(R.id.messagenum);
			holder.messageTime = (TextView) convertView.findViewById(R.id.messagetime);
			holder.messageChoice = (CheckBox) convertView.findViewById(R.id.delete_btn);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ChartHisBean bean = mList.get(position);
		holder.friendName.setText(bean.getName());
		String content = bean.getContent();
		// Drops everything from the first "[nickName=" marker on, e.g. "hi[nickName=x]" becomes
		// "hi".
		if (content.contains("[nickName=")) {
			content = content.substring(0, content.indexOf("[nickName="));
		}
		// Checked after trimming, so a path in the nickname part no longer counts.
		if (content.contains("/chat/")) {
			content = "[语音]";
		}
		else if (content.contains("/img/")) {
			content = "[图片]";
		}
		holder.messageContent.setText(content);
		
		// A count of zero or less hides the badge instead of showing "0".
		if (bean.getNoticeSum() <= 0) {
			holder.messageNum.setVisibility(View.GONE);
		}
		else {
			holder.messageNum.setVisibility(View.VISIBLE);
			holder.messageNum.setText(Integer.toString(bean.getNoticeSum()));
		}
		String time = bean.getNoticeTime();
		// Reformatted to a fixed pattern so the substrings below are at known positions: 0 to 10
		// is yyyy-MM-dd, 11 to 16 is HH:mm, and 2 to 10 is yy-MM-dd.
		time = DateUtil.date2Str(DateUtil.str2Calendar(time), "yyyy-MM-dd HH:mm:ss SSS");
		String curTime=DateUtil.getSMillon(System.currentTimeMillis());
		// Compares the first ten characters, the date part, to decide whether the message is from
		// today.
		if (curTime.substring(0,10).equals(time.substring(0,10))) {
			holder.messageTime.setText(time.substring(11,16));
		}
		else {
			holder.messageTime.setText(time.substring(2,10));
		}
		
		if (bean.isIfEditState()) {
			holder.messageChoice.setVisibility(View.VISIBLE);
		}else {
			holder.messageChoice.setVisibility(View.GONE);
		}
		
		// a recycled row still carries the listener of its previous item
		holder.messageChoice.setOnCheckedChangeListener(null);
		// With the listener detached, setting the checkbox here cannot write into the bean the row
		// showed before.
		if(bean.isIfChoiceState()){
			holder.messageChoice.setChecked(true);
		}else {
			holder.messageChoice.setChecked(false);
		}
		
		// The listener captures this row's bean, so a tap updates only that bean's selected flag.
		holder.messageChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean check) {
					if (check) {
						bean.setIfChoiceState(true);
					}else {
						bean.setIfChoiceState(false);
					}
			}
		});
		return convertView;
	}
	
	/**
	 * Cached on each row view through setTag so getView avoids repeated findViewById lookups.
	 */
	static class ViewHolder {
		TextView friendName;
		TextView messageContent;
		TextView messageNum;
		TextView messageTime;
		CheckBox messageChoice;		
	}
	
}
