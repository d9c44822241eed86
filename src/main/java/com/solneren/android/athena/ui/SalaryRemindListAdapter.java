/*
 * Binds a list of SalaryRemindData rows to rows inflated from the given layout. Each row's
 * TextViews are reused through a ViewHolder tag. A tap on a row starts SalaryDetailActivity with
 * that row's customer id, name and mobile. The list is kept by reference, and addBriefs appends a
 * later page to it and redraws.
 */
package com.solneren.android.athena.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneren.android.athena.R;
import com.solneren.android.athena.data.SalaryRemindData;

import java.util.List;

/**
 * 到期提醒：客户姓名、距到期天数、手机号，产品、到期日和金额；点击查看该客户的投资
 */
public class SalaryRemindListAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Held by reference to the caller's list, so changes made through it by a caller show up at
	 * the next notifyDataSetChanged.
	 */
	public List<SalaryRemindData> mList;
	private LayoutInflater mInflater;
	Boolean mInternetpic;
	int mlayout;

	public SalaryRemindListAdapter(Context context, List<SalaryRemindData> list, Boolean internetPic, int layout) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		mInternetpic = internetPic;
		mlayout = layout;
	}

	/** 追加一页数据 */
	public void addBriefs(List<SalaryRemindData> list) {
		// Appends to the same list that was passed to the constructor, so that list must be
		// mutable; an unmodifiable list throws UnsupportedOperationException here.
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
		// The position doubles as the id; rows are only ever appended, so an existing row keeps
		// its id.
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
			// The layout ids do not match the field names: the mobile number goes into the view
			// with id time, and the amount goes into yuan.
			holder.mobile = (TextView) convertView.findViewById(R.id.time);
			holder.product = (TextView) convertView.findViewById(R.id.line2name);
			holder.endDate = (TextView) convertView.findViewById(R.id.line2date);
			holder.money = (TextView) convertView.findViewById(R.id.yuan);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SalaryRemindData data = mList.get(position);
		holder.name.setText(data.getName());
		// Zero days reads as 今天到期; any other count, e.g. 3, reads as 3天后到期.
		holder.day.setText(data.getDays() == 0 ? "今天到期" : data.getDays() + "天后到期");
		holder.mobile.setText(data.getMobile());
		holder.money.setText(data.getInvestAmt() + "元");
		holder.product.setText(data.getProductName());
		holder.endDate.setText(data.getEndDate());
		// A new listener is set on every bind, because a recycled row must open the customer at
		// its current position, not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SalaryDetailActivity.class);
				intent.putExtra("customer_id", data.getCustomerId());
				intent.putExtra("customer_name", data.getName());
				intent.putExtra("customer_mobile", data.getMobile());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	final static class ViewHolder {
		TextView name;
		TextView day;
		TextView mobile;
		TextView product;
		TextView money;
		TextView endDate;
	}
}
