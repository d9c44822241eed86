/*
 * Adapter for birthday reminder rows, built over the list passed in, which addBriefs then grows
 * page by page. Each row is bound through a ViewHolder kept in the view tag.
 */
package com.solneren.android.athena.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneren.android.athena.R;
import com.solneren.android.athena.data.BrithRemindData;

import java.util.List;

/**
 * 生日提醒：客户姓名、距生日天数、生日，手机号
 */
public class BrithRemindListAdapter extends BaseAdapter {
	Context mContext;
	public List<BrithRemindData> mList;
	private LayoutInflater mInflater;
	Boolean mInternetpic;
	int mlayout;

	public BrithRemindListAdapter(Context context, List<BrithRemindData> list, Boolean internetPic, int layout) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		mInternetpic = internetPic;
		mlayout = layout;
	}

	/** 追加一页数据 */
	public void addBriefs(List<BrithRemindData> list) {
		// This appends to the list given to the constructor, so that caller's list grows too.
		// BrithListParse assigns a new list per page rather than clearing its old one, so earlier
		// pages stay.
		mList.addAll(list);
		notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mlayout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.customname);
			holder.day = (TextView) convertView.findViewById(R.id.day);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			// The mobile number goes into the line2name view and the birthday into line2date.
			holder.mobile = (TextView) convertView.findViewById(R.id.line2name);
			holder.birthday = (TextView) convertView.findViewById(R.id.line2date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BrithRemindData data = mList.get(position);
		holder.name.setText(data.getName());
		// 0 days reads "今天"; any other count reads as that number plus "天后", so 3 gives "3天后".
		holder.day.setText(data.getDays() == 0 ? "今天" : data.getDays() + "天后");
		holder.time.setText("生日");
		holder.mobile.setText(data.getMobile());
		holder.birthday.setText(data.getBirthday());
		return convertView;
	}

	final static class ViewHolder {
		TextView name;
		TextView day;
		TextView time;
		TextView mobile;
		TextView birthday;
	}
}
