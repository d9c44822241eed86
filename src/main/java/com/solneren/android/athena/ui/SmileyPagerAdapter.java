/*
 * Fills the pages of a ViewPager with emoticon grids. Each page view passed in is filled once, in
 * the constructor, with its slice of drawable names from the smileysidname array, followed by a
 * trailing delete cell. A tap sends the chat handler a ChatActivity.SMILEY_PISITION message whose
 * position counts from 1 within that page. The same page views are reused: instantiateItem only
 * attaches them and destroyItem only detaches them.
 */
package com.solneren.android.athena.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.solneren.android.athena.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表情翻页：每页一个表情格子，第一页20个表情，第二页10个，每页最后一格是删除键。
 * 点击格子把格子序号（从1开始）发给聊天界面的Handler，由聊天界面换算成表情。
 */
public class SmileyPagerAdapter extends PagerAdapter {

	private static final int PAGE_SIZE = 20;		//每页最多的表情数
	private static final int SMILEY_SUM = 30;		//表情总数，聊天界面把第二页第11格当删除键
	private List<View> mListViews;
	private Context mContext;
	private Handler mHandler;

	public SmileyPagerAdapter(List<View> listViews, Context context, Handler handler) {
		mListViews = listViews;
		mContext = context;
		mHandler = handler;
		// With two or more pages, the array must hold at least SMILEY_SUM names, since indexes up
		// to 29 are read.
		String[] smileyidnames = mContext.getResources().getStringArray(R.array.smileysidname);
		for (int i = 0; i < mListViews.size(); i++) {
			initGridView(mListViews.get(i), i, smileyidnames);
		}
	}

	// 填充一页的表情格子
	private void initGridView(View page, int pageIndex, String[] smileyidnames) {
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// Page 0 covers indexes 0–19 and page 1 covers 20–29, capped by SMILEY_SUM. A third page
		// would start at 40 and stop at 30, so it gets only the delete cell.
		int end = Math.min((pageIndex + 1) * PAGE_SIZE, SMILEY_SUM);
		for (int i = pageIndex * PAGE_SIZE; i < end; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			// getIdentifier returns 0 when no drawable has that name.
			item.put("image", mContext.getResources().getIdentifier(smileyidnames[i],
					"drawable", mContext.getPackageName()));
			items.add(item);
		}
		HashMap<String, Object> delete = new HashMap<String, Object>();
		delete.put("image", R.drawable.message_delete);			//删除键
		items.add(delete);

		GridView gridView = (GridView) page.findViewById(R.id.gridview);
		gridView.setAdapter(new SimpleAdapter(mContext, items, R.layout.smileyview_item,
				new String[] { "image" }, new int[] { R.id.image }));
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = mHandler.obtainMessage(ChatActivity.SMILEY_PISITION);
				Bundle bundle = new Bundle();
				// The number counts from 1 within the page, so the delete key arrives as 21 from
				// page 0 and as 11 from page 1; the page index itself is not sent.
				bundle.putInt("position", position + 1);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		});
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by their own view, which is exactly what instantiateItem returns.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mListViews.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
