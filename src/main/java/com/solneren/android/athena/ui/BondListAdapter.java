/*
 * List adapter that shows each BondData as a row with its 1-based position, bond number and
 * amount, reusing rows through a ViewHolder stored in the view tag. It reads the list passed to
 * the constructor directly, so changes to that list show after notifyDataSetChanged.
 */
package com.solneren.android.athena.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneren.android.athena.R;
import com.solneren.android.athena.data.BondData;

import java.util.List;

/**
 * 订单二维码中的债权列表：序号、债权编号、金额
 */
public class BondListAdapter extends BaseAdapter {
	Context mContext;
	public List<BondData> mList;
	private LayoutInflater mInflater;
	Boolean mInternetpic;
	int mlayout;

	public BondListAdapter(Context context, List<BondData> list, Boolean internetPic, int layout) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
		mInternetpic = internetPic;
		mlayout = layout;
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
		// The id is just the position, so it does not stay with an item if the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mlayout, null);
			holder = new ViewHolder();
			holder.num = (TextView) convertView.findViewById(R.id.num);
			holder.bondNum = (TextView) convertView.findViewById(R.id.bond_num);
			holder.bondMoney = (TextView) convertView.findViewById(R.id.bond_money);
			convertView.setTag(holder);
		} else {
			// A reused row keeps its holder. Every field is set below, so no text from the row's
			// old item remains.
			holder = (ViewHolder) convertView.getTag();
		}
		BondData bond = mList.get(position);
		holder.num.setText(String.valueOf(position + 1));
		holder.bondNum.setText(bond.getBondNum());
		holder.bondMoney.setText(bond.getBondMoney());
		return convertView;
	}

	final static class ViewHolder {
		TextView num;
		TextView bondNum;
		TextView bondMoney;
	}
}
