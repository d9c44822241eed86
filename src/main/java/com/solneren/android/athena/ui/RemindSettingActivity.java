/*
 * Lets the user pick a reminder lead time of 7, 14 or 30 days for one of two reminder kinds,
 * chosen by the "type" intent extra: "birth" or "asset". The choice is kept as a string in the
 * "userxml" shared preferences under "birthDay" or "financeDay", and the static getters read it
 * with 14 as the default. initContentView marks the stored choice with one of three check icons.
 * Each row's click listener moves the mark and writes the new value at once.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solneren.android.athena.R;

public class RemindSettingActivity extends Activity {
	
	private Context mcontext ;
	private String type;
	private RelativeLayout oneWeek;
	private RelativeLayout twoWeek;
	private RelativeLayout oneMonth;
	private ImageView choiceIcon1;
	private ImageView choiceIcon2;
	private ImageView choiceIcon3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_remind);
		
		mcontext = this;
		
		type = getIntent().getStringExtra("type");
		
		initContentView();
		
	}

	private void initContentView() {
		TextView titletxt = (TextView) findViewById(R.id.titletxt);
		oneWeek = (RelativeLayout) findViewById(R.id.one_week);
		twoWeek = (RelativeLayout) findViewById(R.id.two_week);
		oneMonth = (RelativeLayout) findViewById(R.id.one_month);
		choiceIcon1 = (ImageView) findViewById(R.id.choice_icon1);
		choiceIcon2 = (ImageView) findViewById(R.id.choice_icon2);
		choiceIcon3 = (ImageView) findViewById(R.id.choice_icon3);
		
		// Default used when type is neither "birth" nor "asset"; in that case clicks change only
		// the icons and store nothing.
		String day = "14";
		if ("birth".equals(type)) {
			titletxt.setText("生日到期提醒");
			day = getBirthDay(RemindSettingActivity.this);
		} else if ("asset".equals(type)) {
			titletxt.setText("投资到期提醒");
			day = getFinanceDay(RemindSettingActivity.this);
		}
		// Any stored value other than "7" or "14", including "30", marks the third row.
		if ("7".equals(day)) {
			choiceIcon1.setVisibility(ImageView.VISIBLE);
		} else if ("14".equals(day)) {
			choiceIcon2.setVisibility(ImageView.VISIBLE);
		} else {
			choiceIcon3.setVisibility(ImageView.VISIBLE);
		}
		
		// Each row listener shows only its own icon and stores its value under the key for the
		// current type.
		oneWeek.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choiceIcon1.setVisibility(ImageView.VISIBLE);
				choiceIcon2.setVisibility(ImageView.GONE);
				choiceIcon3.setVisibility(ImageView.GONE);
				if ("birth".equals(type)) {
					setBirthDay(mcontext, "7");
				} else if ("asset".equals(type)) {
					setFinanceDay(mcontext, "7");
				}
			}
		});
		
		twoWeek.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choiceIcon1.setVisibility(ImageView.GONE);
				choiceIcon2.setVisibility(ImageView.VISIBLE);
				choiceIcon3.setVisibility(ImageView.GONE);
				if ("birth".equals(type)) {
					setBirthDay(mcontext, "14");
				} else if ("asset".equals(type)) {
					setFinanceDay(mcontext, "14");
				}
			}
		});
		
		oneMonth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choiceIcon1.setVisibility(ImageView.GONE);
				choiceIcon2.setVisibility(ImageView.GONE);
				choiceIcon3.setVisibility(ImageView.VISIBLE);
				if ("birth".equals(type)) {
					setBirthDay(mcontext, "30");
				} else if ("asset".equals(type)) {
					setFinanceDay(mcontext, "30");
				}
			}
		});
		
		Button backbtn = (Button) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public static String getBirthDay(Context ct) {
		// Returns "14" when nothing has been stored yet, which marks the middle option.
		return ct.getSharedPreferences("userxml", Context.MODE_PRIVATE).getString("birthDay", "14");
	}
	
	public static String getFinanceDay(Context ct) {
		return ct.getSharedPreferences("userxml", Context.MODE_PRIVATE).getString("financeDay", "14");
	}
	
	private void setBirthDay(Context ct, String dayNum) {
		SharedPreferences pref = ct.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		// commit writes synchronously, so a getBirthDay call made after the click handler returns
		// sees the new value.
		pref.edit().putString("birthDay", dayNum).commit();
	}
	
	private void setFinanceDay(Context ct, String dayNum) {
		SharedPreferences pref = ct.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		pref.edit().putString("financeDay", dayNum).commit();
	}
}
