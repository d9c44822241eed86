/*
 * Paged customer list: the adapter owns its own copy of the data, appends pages with
 * updateListView and empties it with resetList. Each row shows a name and ID number, a chat button
 * and a call button. The chat button opens ChatActivity with the customer's mobile as "to" and
 * name as "toname". The call button asks for confirmation before opening the dialer.
 */
package com.solneren.android.athena.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solneren.android.athena.R;
import com.solneren.android.athena.data.CustomerInfoData;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户列表：姓名、证件号，聊天和拨打电话按钮
 */
public class CustomerListAdapter extends BaseAdapter {
	Context mContext;
	private List<CustomerInfoData> mList;
	private LayoutInflater mInflater;
	/** 1 普通客户, 2 深度客户 */
	int mType;

	public CustomerListAdapter(Context context, List<CustomerInfoData> list, int type) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// A copy, so later changes to the caller's list do not reach the adapter until they are
		// passed to updateListView.
		mList = new ArrayList<CustomerInfoData>(list);
		mType = type;
	}

	/**
	 * 追加一页数据；解析类每次解析都会清空它的列表，所以这里保存的是副本
	 */
	public void updateListView(List<CustomerInfoData> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}

	public void resetList() {
		// Empties the list and refreshes the view, leaving zero rows until the next
		// updateListView.
		mList.clear();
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
		// Uses the customer id rather than the position, so an item keeps its id as pages are
		// appended.
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.customer_list_adapter, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.idNum = (TextView) convertView.findViewById(R.id.id_num);
			holder.chatBtn = (Button) convertView.findViewById(R.id.chatbtn);
			holder.callBtn = (Button) convertView.findViewById(R.id.callbtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the listeners below capture this row's customer. They are set again on every
		// bind, so a reused row never acts on its earlier customer.
		final CustomerInfoData customer = mList.get(position);
		holder.name.setText(customer.getName());
		holder.idNum.setText(customer.getIdNum());
		holder.chatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("to", customer.getMobile());
				bundle.putString("toname", customer.getName());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		holder.callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCallDialog(customer.getMobile());
			}
		});
		return convertView;
	}

	/** 确认后拨打客户电话 */
	private void showCallDialog(final String mobile) {
		new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.ifcall))
				.setMessage(mContext.getString(R.string.phone) + mobile)
				.setPositiveButton(mContext.getString(R.string.surecall), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_DIAL only fills the dialer with the number; the user still places
						// the call there.
						mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
					}
				}).setNegativeButton(mContext.getString(R.string.cancelcall), null).show();
	}

	final static class ViewHolder {
		TextView name;
		TextView idNum;
		Button chatBtn;
		Button callBtn;
	}
}
