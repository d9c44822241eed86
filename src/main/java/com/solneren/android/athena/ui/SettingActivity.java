/*
 * Settings screen that links to the birthday and asset reminder settings (RemindSettingActivity
 * with type "birth" or "asset"), to password management and to a quit action. Each onResume
 * re-reads both reminder intervals, so values changed in RemindSettingActivity appear on return.
 * Quit asks for confirmation, then runs logout followed by ActivityManageApplication's exit.
 * logout is static so it can run with any Context: it clears the pattern password, resets the
 * login flags in the "userxml" preferences, closes the chat session and stops MinaConnectService.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnoro.jinlusupport.chat.ConnectSession;
import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.service.MinaConnectService;
import com.solneren.android.athena.setting.PswManagerActivity;
import com.solneren.android.athena.setting.SquarePswActivity;

public class SettingActivity extends Activity {
	
	private Context mcontext;
	private RelativeLayout birthRemind, salayRemind, passwordManage;
	private View quit;
	private static final String TAG = "SettingActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		setContentView(R.layout.setting);
		initContentView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityManageApplication.getInstance().setCurContext(this);
		ActivityManageApplication.getInstance().addActivity(this);
		TextView birthdaytxt = (TextView) findViewById(R.id.birthdaytxt);
		TextView finadaytxt = (TextView) findViewById(R.id.finadaytxt);
		birthdaytxt.setText(checkDays(RemindSettingActivity.getBirthDay(mcontext)));
		finadaytxt.setText(checkDays(RemindSettingActivity.getFinanceDay(mcontext)));
	}
	
	private void initContentView(){
		birthRemind = (RelativeLayout) findViewById(R.id.birth_remind);
		salayRemind = (RelativeLayout) findViewById(R.id.salary_remind);
		passwordManage = (RelativeLayout) findViewById(R.id.password_manager);
		quit = findViewById(R.id.quit);
		Button backbtn = (Button) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		birthRemind.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mcontext, RemindSettingActivity.class);
				intent.putExtra("type", "birth");
				startActivity(intent);
			}
			
		});
		
		salayRemind.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mcontext, RemindSettingActivity.class);
				intent.putExtra("type", "asset");
				startActivity(intent);
			}
			
		});
		
		passwordManage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mcontext, PswManagerActivity.class);
				startActivity(intent);
			}
			
		});
		
		quit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				showExitDialog();
			}
			
		});
		
		String crmAccessFlag = getSharedPreferences("userxml", Context.MODE_PRIVATE).getString("crmAccessFlag", "");
		View setforcrm = findViewById(R.id.setforcrm);
		// The CRM section is hidden only when the flag is exactly "0". A missing flag reads as ""
		// and leaves it visible.
		if ("0".equals(crmAccessFlag)) {
			setforcrm.setVisibility(View.GONE);
		}else{
			setforcrm.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps a stored interval string to its label: "7" gives the one-week label and "14" the
	 * two-week label. Any other value, including null or "30", gives the one-month label.
	 */
	private String checkDays(String days){
		if("7".equals(days)){
			return "一周";
		}else if("14".equals(days)){
			return "两周";
		}else{
			return "一个月";
		}
	}
	
	public void showExitDialog() {
		new AlertDialog.Builder(mcontext).setTitle(getString(R.string.remind)).setMessage("是否确认安全退出？")
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// logout runs before exit, so the preferences and the connection are reset
						// before the activities close.
						logout(mcontext);
						ActivityManageApplication.getInstance().exit();
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	public static void logout(Context context){
		Log.i(TAG, "   logout   ");
		// Saves an empty pattern password with the flag "0" through SquarePswActivity.
		SquarePswActivity.savaImgPsw(context, "","0");
		SharedPreferences sp = context.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		int loginState = sp.getInt("loginstate", 0);
		// The flags are written only when loginstate is 1. Otherwise the preferences, including
		// loginstatemina, are left as they are.
		if (loginState == 1) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("loginstate", 0);
			editor.putBoolean("loginstatemina", false);
			// commit writes synchronously, so the reset state is stored before the app exits.
			editor.commit();
		}
		
		try {
			// Any exception from this chain is printed and ignored, so the service below is still
			// stopped.
			ConnectSession.getInstance().getFuture().getSession().close(true);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		// 停止 Mina 连接服务
		Intent serviceIntent = new Intent(context, MinaConnectService.class);
		context.stopService(serviceIntent);
	}

}
