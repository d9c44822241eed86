/*
 * Shows the password settings screen and routes each row to the screen that handles it: the
 * account password row opens ResetPsw, and the gesture rows open SquarePswActivity with a "type"
 * extra of "set", "close" or "reset". The layout is inflated and the listeners are rebuilt in
 * initView on every onResume. This means the switch image and the visibility of the reset row
 * follow the gesture status that SquarePswActivity stored, each time the user comes back from it.
 * A status of "1" means a gesture is set; any other value, including the empty default, is treated
 * as off.
 */
package com.solneren.android.athena.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.R;

public class PswManagerActivity extends Activity {

	private static final String TAG = "PswManagerActivity";
	/**
	 * Static and set in onCreate; every listener uses it as the context for inflating, reading
	 * preferences and starting activities.
	 */
	private static Context mcontext;
	private View view;
	private ImageView gesture_psw_switch;
	private RelativeLayout gesture_password_reset;

	private String imgpswstatus;
	private String imgpswstr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These calls run on every resume, not only on create, so they repeat each time the screen
		// comes back to the front.
		ActivityManageApplication.getInstance().setCurContext(this);
		ActivityManageApplication.getInstance().addActivity(this);
		// initView must run before setContentView, because it builds the view that is then set.
		initView();
		setContentView(view);
	}

	private void initView() {
		view = LayoutInflater.from(mcontext).inflate(R.layout.pswmanagerview, null);
		Button backbtn = (Button) view.findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout resetPassword = (RelativeLayout) view.findViewById(R.id.resetpsw);
		resetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mcontext, ResetPsw.class);
				mcontext.startActivity(intent);
			}
		});
		gesture_psw_switch = (ImageView) view.findViewById(R.id.gesture_psw_switch);
		RelativeLayout gesturePassword = (RelativeLayout) view.findViewById(R.id.gesture_password);
		gesturePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The status is read again at click time instead of reusing the fields filled in
				// initView. A "1" opens the gesture screen in close mode, and anything else opens
				// it in set mode.
				imgpswstatus = SquarePswActivity.getImgPswStatus(mcontext);
				imgpswstr = SquarePswActivity.getImgPsw(mcontext);
				if ("1".equals(imgpswstatus)) {
					Intent intent = new Intent(mcontext, SquarePswActivity.class);
					intent.putExtra("type", "close");
					mcontext.startActivity(intent);
				} else {
					Intent intent = new Intent(mcontext, SquarePswActivity.class);
					intent.putExtra("type", "set");
					mcontext.startActivity(intent);
				}
			}
		});

		gesture_password_reset = (RelativeLayout) view
				.findViewById(R.id.gesture_password_reset);
		gesture_password_reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mcontext, SquarePswActivity.class);
				intent.putExtra("type", "reset");
				mcontext.startActivity(intent);
			}
		});
		
		// The reset row is shown only when a gesture is on, since reset mode first checks the
		// drawing against the stored pattern.
		imgpswstatus = SquarePswActivity.getImgPswStatus(mcontext);
		imgpswstr = SquarePswActivity.getImgPsw(mcontext);
		if ("1".equals(imgpswstatus)) {
			gesture_psw_switch.setBackgroundResource(R.drawable.gesture_psw_switchon);
			gesture_password_reset.setVisibility(View.VISIBLE);
		} else {
			gesture_psw_switch.setBackgroundResource(R.drawable.gesture_psw_switchoff);
			gesture_password_reset.setVisibility(View.GONE);
		}
	}

}
