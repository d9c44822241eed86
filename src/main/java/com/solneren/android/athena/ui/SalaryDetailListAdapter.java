/*
 * Backs a ListView with a caller-supplied list of CustomerSalaryDetailData, one row per element
 * showing product name, start and end date, status and yearly rate. The adapter keeps the caller's
 * list reference, so addBriefs appends into that same list and then asks the view to redraw. Row
 * views are reused through a ViewHolder stored as each view's tag.
 */
package com.solneren.android.athena.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneren.android.athena.R;
import com.solneren.android.athena.data.CustomerSalaryDetailData;

import java.util.List;

public class SalaryDetailListAdapter extends BaseAdapter {

	private Context mContext;
	private List<CustomerSalaryDetailData> list;

	public SalaryDetailListAdapter(Context context, List<CustomerSalaryDetailData> list) {
		this.mContext = context;
		this.list = list;
	}

	/**
	 * Appends the elements in order, duplicates included, then triggers a single refresh. An empty
	 * argument still notifies the view.
	 */
	public void addBriefs(List<CustomerSalaryDetailData> list) {
		for (CustomerSalaryDetailData singleData : list) {
			this.list.add(singleData);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		CustomerSalaryDetailData singleData = list.get(position);
		final ViewHolder viewHolder;
		// A recycled convertView already carries its holder as a tag, so the five findViewById
		// lookups happen only when a row is first inflated.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.salary_detail_list_adapter, null);
			viewHolder.productName = (TextView) convertView.findViewById(R.id.product_name);
			viewHolder.startDate = (TextView) convertView.findViewById(R.id.buy_date);
			viewHolder.endDate = (TextView) convertView.findViewById(R.id.over_date);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			viewHolder.yearIrr = (TextView) convertView.findViewById(R.id.year_irr);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field is rebound on each call, because a recycled row still shows the previous
		// element's text.
		viewHolder.productName.setText(singleData.getProductName());
		viewHolder.startDate.setText(singleData.getStartDate());
		viewHolder.endDate.setText(singleData.getEndDate());
		viewHolder.state.setText(singleData.getStatus());
		viewHolder.yearIrr.setText(singleData.getYearIrr());
		return convertView;
	}

	/**
	 * Caches the five TextViews of one row layout.
	 */
	final static class ViewHolder {
		TextView productName;
		TextView startDate;
		TextView endDate;
		TextView state;
		TextView yearIrr;
	}
}
