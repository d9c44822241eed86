/*
 * Home screen that shows the user's name, a shared business-volume view and buttons for settings,
 * a scanner and QR scanning, and warns about a password reset or expiry from the launch intent's
 * extras. Each resume registers the activity with the application, starts the connection service
 * when it is not running, and opens the pattern-password screen while that lock is on and
 * imgpswpassed is false; Home key broadcasts and back presses clear that flag. A QR result
 * containing LOGIN opens LoginWebSys; one containing CUSTOMER is posted on a worker thread, and
 * the outcome reaches mHandler as message 10, 11 or 24 while a cancelable progress dialog is
 * shown.
 */
package com.solneren.android.athena.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.ServiceUtils;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.mina.service.MinaConnectService;
import com.solneren.android.athena.prasejson.RelevanceCustomerParse;
import com.solneren.android.athena.setting.ResetPsw;
import com.solneren.android.athena.setting.SquarePswActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageActivity extends Activity {

	private static final int SCANNING_REQUEST_CODE = 1;
	private static final String TAG = "HomePageActivity";

	private Context mcontext;
	private JSONObject params;
	private String responseStr;
	private RelevanceCustomerParse relevanceCustomerParse = new RelevanceCustomerParse();
	private String qrCodeStr;

	private Dialog mProgressDlg;
	HomeKeyEventBroadCastReceiver receiver = new HomeKeyEventBroadCastReceiver();
	
	/**
	 * Read on every resume, and cleared in onCreate, onBackPressed and on the Home key, so the
	 * pattern lock is asked for again after those; it is public static so other classes can set
	 * it.
	 */
	public static boolean imgpswpassed;

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (Constants.ifCancelProgress > 0) {
				Constants.ifCancelProgress--;
				return;
			}
			switch (msg.what) {

			// Sent by relevanceCustomer when the parsed status is 0.
			case 10:
				Toast.makeText(HomePageActivity.this, getString(R.string.relevancesuc), Toast.LENGTH_LONG).show();
				break;
				
			// Sent when the response is null or empty.
			case 24:
				Toast.makeText(HomePageActivity.this, getString(R.string.netfail), Toast.LENGTH_LONG).show();
				break;
				
			case 11:
				// Any nonzero status lands here, with the server's respDesc appended to the
				// message.
				Toast.makeText(HomePageActivity.this, getString(R.string.relevancefail) + relevanceCustomerParse.respDesc, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.homepage);

		mcontext = this;
		imgpswpassed = false;
		
		registerReceiver(receiver,new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		String resetPw = getIntent().getStringExtra("resetPw");
		
		// Defaults to 8 when the extra is absent, just above the warning range, so no toast
		// appears. A value of 0 gives the expires-today toast; 3 gives the three-days-left toast.
		int days = getIntent().getIntExtra("days", 8);
		
		
		// A reset password takes precedence over any expiry warning. The dialog cannot be
		// cancelled, so the user must choose: yes opens ResetPsw, no only closes it.
		if("1".equals(resetPw)){
			new AlertDialog.Builder(mcontext).setTitle("提示").setMessage("您的密码已经被重置，请在24小时内修改密码。").setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					Intent intent = new Intent(mcontext, ResetPsw.class);
					mcontext.startActivity(intent);
				}

			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			}).setCancelable(false).show();
		}else if(days==(0)){
			Toast.makeText(mcontext, "您的登录密码将在今天失效，请尽快修改", Toast.LENGTH_SHORT).show();
    	}else if(days<=(7)){
    		Toast.makeText(mcontext, "您的登录密码还有"+days+"天失效，请尽快修改", Toast.LENGTH_SHORT).show();
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Repeated on each resume so the application-level current context points at this activity
		// again after it returns to the front.
		ActivityManageApplication.getInstance().setCurContext(this);
		ActivityManageApplication.getInstance().addActivity(this);
		if (!ServiceUtils.isServiceRunning(mcontext, "MinaConnectService")) {
			Intent i = new Intent(mcontext, MinaConnectService.class);
			mcontext.startService(i);
		}
		
		String imgpswstatus = SquarePswActivity.getImgPswStatus(this);
		// The lock screen opens only when the stored status is "1" and the flag has not yet been
		// set for this session.
		if("1".equals(imgpswstatus) && (imgpswpassed == false) ){
			Intent intent = new Intent(mcontext, SquarePswActivity.class);
			intent.putExtra("type", "login");
			startActivity(intent);
		}
		
		// The flag is cleared only when the user taps the button, so the dialog does not reappear
		// on the next resume.
		if(OrderActivity.orderDimenError){
			new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("当前扫描的二维码不正确，请确认之后重试")
			.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					OrderActivity.orderDimenError=false;
					arg0.dismiss();
	
				}
	
			}).setCancelable(false).show();
			
		}
		// Runs on every resume, so the username and CRM flag are reread from preferences and any
		// change is picked up.
		initView();
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		unregisterReceiver(receiver);
		// Ends the whole process once this activity is destroyed.
		System.exit(0);
	}

	private void initView() {

		LinearLayout volumeofbusiness_view = (LinearLayout) findViewById(R.id.volumeofbusiness_view);
		View volumeofbusiness = VolumeofBusiness.getInstance(this).getView();
		// The view comes from a shared instance and may still be attached from an earlier resume;
		// a View can have only one parent, and addView throws IllegalStateException otherwise.
		if (volumeofbusiness.getParent() != null) {
			// 先从原父布局中移除
			((ViewGroup) volumeofbusiness.getParent()).removeView(volumeofbusiness);
		}
		volumeofbusiness_view.addView(volumeofbusiness);

		SharedPreferences sp = getSharedPreferences("userxml",
				Context.MODE_PRIVATE);
		String username = sp.getString("name", "");
		final String crmAccessFlag = sp.getString("crmAccessFlag", "");
		TextView usernametxt = (TextView) findViewById(R.id.username);
		usernametxt.setText(username);
		ImageView settingbtn = (ImageView) findViewById(R.id.settingbtn);
		settingbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mcontext, SettingActivity.class);
				mcontext.startActivity(intent);
			}
		});
		View crmbtn = findViewById(R.id.crmbtn);
		crmbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(mcontext, ScannerActivity.class);
				startActivity(i);
			}
		});
		// Only "0" hides the button; any other value, including the "" default when the key is
		// missing, shows it.
		if ("0".equals(crmAccessFlag)) {
			crmbtn.setVisibility(View.GONE);
		} else {
			crmbtn.setVisibility(View.VISIBLE);
		}
		
		
		View scan_qrcode_btn = findViewById(R.id.scan_qrcode_btn);
		scan_qrcode_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();

				intent.setClass(mcontext,
						MipcaActivityCapture.class);
				
				intent.putExtra("crm_access_flag", crmAccessFlag);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The scan result comes back to onActivityResult under SCANNING_REQUEST_CODE.
				startActivityForResult(intent,
						SCANNING_REQUEST_CODE);
			}

		});

	}

	@Override
	public void onBackPressed() {
		// Back acts like Home and sends the user to the launcher instead of finishing this
		// activity. The flag is cleared so the lock is asked for on return.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		imgpswpassed = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				qrCodeStr = data.getExtras().getString("result");
				// LOGIN is tested first, so a result containing both LOGIN and CUSTOMER is treated
				// as a login.
				if(qrCodeStr.contains("LOGIN")){
					// Drops everything up to the end of "LOGIN". For example, "LOGINabc" leaves "abc".
					qrCodeStr = qrCodeStr.substring(qrCodeStr.indexOf("LOGIN") + 5, qrCodeStr.length());
					Intent intent = new Intent(this,LoginWebSys.class);
					intent.putExtra("result", qrCodeStr);
					startActivity(intent);
				}else if(qrCodeStr.contains("CUSTOMER")){
					// Drops everything up to the end of "CUSTOMER". For example, "CUSTOMER123" leaves
					// "123", which is sent as the customer id card code.
					qrCodeStr = qrCodeStr.substring(qrCodeStr.indexOf("CUSTOMER") + 8,qrCodeStr.length());
					relevanceCustomer();
				}else{
					// Any other scanned text only shows a notice and sends nothing.
					new AlertDialog.Builder(this).setTitle(getString(R.string.remind)).setMessage("当前扫描的二维码不正确，将不做任何处理").setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					} ).show();
				}
			}
			break;
		default:
			break;
		}

	}

	public void relevanceCustomer() {
		try {
			SharedPreferences sp = getSharedPreferences("userxml",
					Context.MODE_PRIVATE);
			// params and qrCodeStr are fields that the worker thread reads, so they are filled in
			// before it starts.
			params = new JSONObject();
			params.put("customerIdCardCode", qrCodeStr);
			params.put("id", sp.getString("id", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress();
		// The request runs off the main thread; results return only as what-codes posted to
		// mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				responseStr = HttpUtil.getContent(HomePageActivity.this,
						"manageraccount/relevanceCustomer", params);
				if (responseStr == null || responseStr.equals("")) {
					mHandler.sendEmptyMessage(24);
				} else {
					relevanceCustomerParse.parseResponse(responseStr);
					if (relevanceCustomerParse.status == 0) {
						mHandler.sendEmptyMessage(10);
					} else {
						mHandler.sendEmptyMessage(11);
					}
				}
				// Called from the worker thread after the result message has been queued.
				dismissProgress();
			}

		}).start();
	}

	private void showProgress() {
		// Only one dialog exists at a time; a second call while it is showing does nothing.
		if (this.mProgressDlg == null) {
			this.mProgressDlg = Utils.createLoadingDialog(HomePageActivity.this,
					"请稍候。。。");
			this.mProgressDlg.setCancelable(true);
			// Only the back key can cancel, since touches outside the dialog are ignored.
			this.mProgressDlg.setCanceledOnTouchOutside(false);
			this.mProgressDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// The count is consumed by mHandler, which then drops the next result
							// instead of showing a toast for a request the user gave up on.
							Constants.ifCancelProgress++;
							try {
								if (mProgressDlg != null) {
									mProgressDlg.dismiss();
									mProgressDlg = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			this.mProgressDlg.show();
		}
	}
	
	private void dismissProgress() {
		Dialog dialog = mProgressDlg; // a cancel on the UI thread may clear the field meanwhile
		if (dialog != null) {
			dialog.dismiss();
			mProgressDlg = null;
		}
	}
	
	/**
	 * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS and unregistered in onDestroy. Only a
	 * reason extra equal to "homekey" clears imgpswpassed; other reasons and a missing extra are
	 * ignored.
	 */
	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
		  static final String SYSTEM_REASON = "reason";
		  static final String SYSTEM_HOME_KEY = "homekey";//home key
		
		  @Override
		  public void onReceive(Context context, Intent intent) {
		   String action = intent.getAction();
		   if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
		    String reason = intent.getStringExtra(SYSTEM_REASON);
		    if (reason != null) {
		     if(reason.equals(SYSTEM_HOME_KEY)){
		    	 Log.i(TAG, "     SYSTEM_HOME_KEY");
		    	 imgpswpassed = false;
		     }
		    }
		   }
		  }
		 }
}
