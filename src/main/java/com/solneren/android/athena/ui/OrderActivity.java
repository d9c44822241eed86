/*
 * Shows the details of a scanned, encrypted document code. The "result" extra is DES-decrypted by
 * DESCoder and decoded as both GBK and UTF-8. The first decoding that mentions a guarantee letter
 * (担保函) or an agreement (协议) is split on semicolons and written into the text views. An optional
 * bond list is shown in a list sized to fit all its rows. If neither decoding is recognised,
 * orderDimenError is set and the screen closes; both buttons also just close it.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.DESCoder;
import com.solneren.android.athena.R;
import com.solneren.android.athena.data.BondData;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends Activity {
	private static final String TAG = "OrderActivity";
	private TextView fileTypeTxt, nameTxt, lendNumTxt, dateHandoverTxt,moneyTxt,idCardTxt;															//文件类型，名字，借款编号，交接日期,金额,债权身份证号码
	private Button backBtn,sureBtn;																							//返回键,底部的确定键
	/**
	 * Static, reset to false on every onCreate, and set to true only when the decoded text is not
	 * recognised.
	 */
	public static boolean orderDimenError = false;																			//二维码解析错误
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManageApplication.getInstance().addActivity(this);
		ActivityManageApplication.getInstance().setCurContext(this);
		orderDimenError = false;
		setContentView(R.layout.order);
		initContentView();
		setViewHw();
		parseString();
	}
	
	 /**
	 * 初始化布局
	 */
	private void initContentView() {
		fileTypeTxt = (TextView) findViewById(R.id.file_type);														//初始化文件类型
		nameTxt = (TextView) findViewById(R.id.name);																//初始化名字
		lendNumTxt = (TextView) findViewById(R.id.lend_num);														//初始化借款编号
		dateHandoverTxt = (TextView) findViewById(R.id.date_handover);												//初始化交接日期
		moneyTxt = (TextView) findViewById(R.id.money);																//初始化金额
		idCardTxt = (TextView) findViewById(R.id.id_card);															//债权身份证号
		backBtn = (Button) findViewById(R.id.backbtn);																//初始化返回键
		sureBtn = (Button) findViewById(R.id.sure_btn);																//初始化确定键
		backBtn.setOnClickListener(new View.OnClickListener() {														//返回键
			@Override
			public void onClick(View v) {																			//返回键点击后
				finish();																							//销毁
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});																			
	}
	public void setViewHw(){
		//兼容性改变尺寸
		RelativeLayout title = (RelativeLayout)findViewById(R.id.title);//标题部分
		
		// The title bar is 8% of Constants.displayHeight, rounded by adding 0.5 before the int
		// cast, so a height of 1920 gives 153.6 + 0.5, which becomes 154 pixels.
		RelativeLayout.LayoutParams titleParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,(int)(Constants.displayHeight*0.08f+0.5f));
		title.setLayoutParams(titleParams);
		// The OK button is 25% of the width by 6% of the height, pinned bottom-right; its right
		// and bottom margins are both 5% of the width, so a 1080-wide screen gives a
		// 270-pixel-wide button with 54-pixel margins.
		RelativeLayout.LayoutParams sureBtnParams= new RelativeLayout.LayoutParams((int)(Constants.displayWidth*0.25f+0.5f),(int)(Constants.displayHeight*0.06f+0.5f));
		sureBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);   
		sureBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sureBtnParams.setMargins(0, 0,(int)(Constants.displayWidth*0.05f+0.5f),(int)(Constants.displayWidth*0.05f+0.5f));
		sureBtn.setLayoutParams(sureBtnParams);//确认
	}
	 /**
	 * 解析扫描结果
	 */
	private void parseString() {
		String resultString = this.getIntent().getExtras().getString("result"); //获取二维码扫描结果
		String[] resultArray;					//拆分后的二维码扫描数组
		String resultStringUtf ="";					//utf-8编码扫描结果
		String resultStringGBK = "";					//GBK编码扫描结果
		AppLog.v(TAG, "扫描结果:"+resultString);
		try {
			// Both decodings come from the same ciphertext and key; if decryption throws, both
			// strings stay empty and the check below treats the code as unrecognised.
			resultStringUtf = new String(DESCoder.decrypt(resultString, "DES_KEY_PLACEHOLDER"),"UTF-8");
			resultStringGBK = new String(DESCoder.decrypt(resultString, "DES_KEY_PLACEHOLDER"),	"GBK");			
			AppLog.v(TAG, "解码结果:"+resultString);
		} catch (Exception e) {																			
			e.printStackTrace();
		} 
		// GBK is tried first; UTF-8 is used only when the GBK text holds neither keyword.
		if(resultStringGBK.contains("担保函")||resultStringGBK.contains("协议")){	//如果是担保函或协议
			resultArray = resultStringGBK.split(";");												//拆分	
		}else if(resultStringUtf.contains("担保函")||resultStringUtf.contains("协议")){
			resultArray = resultStringUtf.split(";");
		}else{
			orderDimenError = true;
			finish();
			return;
		}
		// Any failure while filling the views, such as fewer than six fields, only shows the retry
		// toast; the screen stays open with whatever fields were already set.
		try{
			fetchBaseData(resultArray);
		}catch(Exception e){
			Toast.makeText(OrderActivity.this, "扫描二维码错误，请重新尝试扫描", Toast.LENGTH_LONG).show();
			e.printStackTrace();																		
		}	
	}
	/**
	 * 解析扫描出来的基本数据
	 */
	private void fetchBaseData(String[] array) throws Exception{
		// Expected fields after splitting on ';': type, name, loan number, handover date, amount,
		// ID card number, then an optional bond list.
		fileTypeTxt.setText(array[0]);						//设置文件类型
		TextView title=(TextView)findViewById(R.id.title_text);
		title.setText(array[0]);
		nameTxt.setText(array[1]);							//设置名字
		lendNumTxt.setText(array[2]);						//设置借款编号
		// For a guarantee letter, the date row's caption is replaced with the contract_done
		// string.
		if(array[0].equals("担保函")){
			TextView handOverTitle=(TextView)findViewById(R.id.date_handover_title);
			handOverTitle.setText(getString(R.string.contract_done));
		}
		dateHandoverTxt.setText(array[3]);					//设置交接日期
		moneyTxt.setText(array[4]);							//设置金额 
		idCardTxt.setText(array[5]);
		if (array.length > 6) {																					//如果有债券列表
			List<BondData> bondListData = new ArrayList<BondData>();												//新建债券列表数据
			BondData bondData = new BondData();
			String bondString = array[6].trim();																//取得债卷列表数据，去掉前后不可见字符
			AppLog.v(TAG, "债券列表:"+bondString);
			// Bonds are '|'-separated "number,amount" pairs, so "B1,100|B2,200" yields the entries
			// (B1, 100) and (B2, 200).
			String[] bondArray = bondString.split("\\|");														//拆分债券列表
			AppLog.v(TAG, "分割符："+bondString.substring(bondString.length()-1, bondString.length())); 
			for (int i = 0; i < bondArray.length; i++) {
				bondData = new BondData();
				AppLog.v(TAG, "债券分割后:" + bondArray[i]);
				// The limit of 2 keeps any further commas inside the amount; an entry with no
				// comma makes singleBond[1] throw, which ends the parse with the toast.
				String[] singleBond = bondArray[i].split(",", 2);												// 取得每一条债券数组（债券编号，赎回金额）
				bondData.setBondNum(singleBond[0]);																//设置债券编号
				bondData.setBondMoney(singleBond[1]);															//设置赎回金额
				bondListData.add(bondData);																		//添加新的债券列表项
			}
			fetchBondListData(bondListData);	
		}
	}

	/**
	 * 解析扫描出来的债券列表
	 */
	private void fetchBondListData(List<BondData> listData){
			ListView listView = (ListView) findViewById(R.id.bond_list);											//显示详细债券列表										
			BondListAdapter bondListAdapter = new BondListAdapter(this,
					listData,false,R.layout.bond_list_adapter);															//新建列表适配器
			listView.setAdapter(bondListAdapter);																	//列表显示详细债券列表
			// The list is display-only and sized to show every row, so the surrounding ScrollView
			// does all the scrolling.
			listView.setEnabled(false);
			setLvHeight(listView);																					//设置Listview高度
	}
	
	/**
	 * Adds up each row's height measured with unspecified size (0, 0), plus one divider between
	 * each pair of rows, and fixes the ListView to that total; three 100-pixel rows with 2-pixel
	 * dividers give 304. It then scrolls the page back to the top.
	 */
	private void setLvHeight(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, lv);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		params.height = totalHeight + (lv.getDividerHeight() * (adapter.getCount() - 1));
		lv.setLayoutParams(params);
		lv.setFocusable(false);
		lv.setClickable(false);
		ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
		scroll.smoothScrollTo(0, 0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
