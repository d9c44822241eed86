/*
 * Handles drawing a gesture pattern, with the mode taken from the "type" extra. In "set" mode a
 * new pattern is saved once it has been drawn the same way twice; "close" and "reset" first check
 * the drawing against the stored pattern; "login" checks it as an unlock step. Drawn values arrive
 * through the static CheckupPsw, so the context, mode, tip text, try count, first drawing and
 * timer are static fields filled by the current instance in onCreate and onResume. The pattern and
 * its status live in the "imgpsws" preferences, which PswManagerActivity also reads. Three wrong
 * checks start a 30-second TimeCount, and SquaredPassWord.enable is false while it ticks.
 */
package com.solneren.android.athena.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.R;
import com.solneren.android.athena.ui.HomePageActivity;
import com.solneren.android.athena.ui.LoginActivity;
import com.solneren.android.athena.ui.SettingActivity;

public class SquarePswActivity extends Activity {

	private static final String TAG = "SquarePswActivity";
	private static Context mcontext;
	/**
	 * Holds the first drawing in set mode; empty means the next drawing counts as the first one.
	 */
	private static String imgpswfirsttime = "";
	/**
	 * Counts wrong checks since onCreate, or since the lockout last finished.
	 */
	private static int trytimes;
	private static String type;
	private static TextView tiptxt;
	private Button backbtn;
	private TextView forgettxt, login_else;
	private static TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		trytimes = 0;
		View view = LayoutInflater.from(mcontext).inflate(
				R.layout.squaredview, null);
		setContentView(view);
		type = getIntent().getStringExtra("type");

		AppLog.i(TAG, "----------------onCreate --- type = " + type);

		tiptxt = (TextView) findViewById(R.id.tiptxt);

		backbtn = (Button) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		forgettxt = (TextView) findViewById(R.id.forgettxt);
		forgettxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingActivity.logout(mcontext);
				Intent intent = new Intent(mcontext, LoginActivity.class);
				mcontext.startActivity(intent);
				// time is created in onResume, so this click relies on a resume having already
				// run.
				time.cancel();
				finish();
			}
		});
		
		
		login_else= (TextView) findViewById(R.id.login_else);
		login_else.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingActivity.logout(mcontext);
				Intent intent = new Intent(mcontext, LoginActivity.class);
				mcontext.startActivity(intent);
				time.cancel();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		ActivityManageApplication.getInstance().setCurContext(this);
		ActivityManageApplication.getInstance().addActivity(this);

		String imgpswstatus = getImgPswStatus(mcontext);
		// Back is hidden only for a login check with a gesture set. In every other case the forgot
		// and other-login links are hidden, so the two remaining branches do the same thing.
		if ("1".equals(imgpswstatus) && "login".equals(type)) {
			backbtn.setVisibility(View.INVISIBLE);
		} else if ("set".equals(type) && "1".equals(imgpswstatus)) {
			forgettxt.setVisibility(View.GONE);
			login_else.setVisibility(View.GONE);
		} else {
			forgettxt.setVisibility(View.GONE);
			login_else.setVisibility(View.GONE);
		}
		
		if ("close".equals(type) || "reset".equals(type)) {
			tiptxt.setText("请绘制原手势密码");
		}

		// Clearing on each resume means a half-finished set must be drawn twice again, and drawing
		// is re-enabled.
		imgpswfirsttime = "";
		SquaredPassWord.enable = true;
		// A new 30000 ms timer that ticks every 1000 ms is built on each resume; it only starts
		// after the third wrong try.
		time = new TimeCount(30000, 1000);
	
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the login check any key press sends the user to the home screen
		boolean flag = true;
		if (keyCode == event.getKeyCode() && "login".equals(type)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@SuppressLint("ResourceAsColor")
	public static void CheckupPsw(String password) {
		if (password != null) {
			getImgPswStatus(mcontext);
			String imgpsw = getImgPsw(mcontext);

			Log.i(TAG, "--------------------------imgpsw= " + imgpsw);

			if ("set".equals(type)) {
				// A value shorter than 4 characters is rejected without touching the pending first
				// drawing.
				if (password.length() < 4) {
					tiptxt.setText("至少连接4个点，请重试");
					tiptxt.setSelected(true);
				} else if (imgpswfirsttime.length() >= 4) {
					if (imgpswfirsttime.equals(password)) {
						Toast.makeText(mcontext, "手势密码设置成功", Toast.LENGTH_SHORT).show();
						HomePageActivity.imgpswpassed = true;
						// Status "1" is what the settings screen reads as gesture on.
						savaImgPsw(mcontext, password, "1");
						((Activity) mcontext).finish();
					} else {
						tiptxt.setText("两次不一致，请重试");
						tiptxt.setSelected(true);
						imgpswfirsttime = "";
					}
				} else {
					imgpswfirsttime = password;
					tiptxt.setText("请再绘制一遍");
					tiptxt.setSelected(false);
				}
			} else if ("login".equals(type) || "close".equals(type) || "reset".equals(type)) {
				// In these modes the drawing must equal the stored pattern exactly.
				if (imgpsw.equals(password)) {
					HomePageActivity.imgpswpassed = true;
					if (!"login".equals(type)) {
						if ("close".equals(type)) {
							// Closing clears the pattern and sets the status to "0", which the
							// settings screen shows as off.
							savaImgPsw(mcontext, "", "0");
							Toast.makeText(mcontext, "手势密码已关闭", Toast.LENGTH_SHORT).show();
						} else if ("reset".equals(type)) {
							// Reset opens a new screen in set mode and then this one finishes, so
							// the new pattern is recorded on that screen.
							Intent intent = new Intent(mcontext,
									SquarePswActivity.class);
							intent.putExtra("type", "set");
							mcontext.startActivity(intent);
						}
					}
					((Activity) mcontext).finish();
				} else {
					trytimes++;
					// From the third miss on, the countdown starts instead of showing the retry
					// tip; trytimes is only cleared when the countdown finishes.
					if (trytimes >= 3) {
						time.start();
					} else {
						tiptxt.setText("很抱歉，请重试");
						tiptxt.setSelected(true);
					}
				}
			}
		}
	}

	/**
	 * Both keys are written in one commit, so the pattern and the status change together.
	 */
	public static void savaImgPsw(Context context, String psw,
			String ingpswstatus) {
		SharedPreferences sharepre = context.getSharedPreferences("imgpsws",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharepre.edit();
		editor.putString("imgpsw", psw);
		editor.putString("ingpswstatus", ingpswstatus);
		editor.commit();
	}

	/**
	 * Returns empty when nothing has been saved.
	 */
	public static String getImgPsw(Context context) {
		SharedPreferences sharepre = context.getSharedPreferences("imgpsws",
				Context.MODE_PRIVATE);
		return sharepre.getString("imgpsw", "");
	}

	/**
	 * Returns empty when nothing has been saved; callers treat only "1" as on.
	 */
	public static String getImgPswStatus(Context context) {
		SharedPreferences sharepre = context.getSharedPreferences("imgpsws",
				Context.MODE_PRIVATE);
		return sharepre.getString("ingpswstatus", "");
	}

	/**
	 * An inner class, but it touches only static state, so it drives the shared tip text and the
	 * input flag.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Clearing the count gives three fresh tries after the wait.
			trytimes = 0;
			SquaredPassWord.enable = true;
			tiptxt.setText("绘制解锁密码");
			tiptxt.setSelected(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			SquaredPassWord.enable = false;
			// Shows whole seconds left; for example, 29500 ms remaining shows 29.
			tiptxt.setText("您已输错3次，请" + millisUntilFinished / 1000 + "秒后重试");
			tiptxt.setSelected(true);
		}
	}

}
