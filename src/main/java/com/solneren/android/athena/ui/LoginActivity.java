/*
 * Shows a login form or, when the "userxml" preferences mark the user as logged in, hides the form
 * and resubmits the saved credentials at once. Each login posts the user name, password,
 * verification-code fields and device info from a worker thread. The parsed status becomes a
 * message code that mHandler handles on the UI thread: 22 saves the account and opens
 * HomePageActivity, -10 reveals the SMS code row, and 21 or 24 show an error. The shared
 * Constants.ifCancelProgress counter lets a cancelled progress dialog swallow the next handler
 * message.
 */
package com.solneren.android.athena.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.ServiceUtils;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.mina.service.MinaConnectService;
import com.solneren.android.athena.prasejson.LoginParse;
import com.solneren.android.athena.tools.MD5;
import com.solneren.android.athena.update.UpdateApp;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint({"WorldWriteableFiles", "HandlerLeak"})
public class LoginActivity extends Activity {
	private EditText account,passwd,verity_code;
	private View loginview;
	private View codeview;
	private Button loginBtn,getaginbtn;
	private Context mcontext;
	private String userStr,pwdStr;
	private int loginState=0;
	private TimeCount time;
	private LoginParse loginParse=new LoginParse();
	private String responseStr;
	private JSONObject params;
	private Dialog mProgressDlg;
	// When true the password is sent as its MD5 hash; the password saved to preferences on success
	// is the plain text in both cases.
	public boolean encyptFlag = false;//密码加密开关标记
	private String notiFlag="";   //判断是否是通知跳转
    private String codeId ="";   //返回的验证码ID
    // Holds "0" for a normal login and becomes "1" after a -10 answer; it is sent as verFlag
    // together with codeId as verId.
    private String verFlag= "0";  
    
    // Static, so the id from the last successful login stays readable for the life of the process
    // without an instance.
    public static String  userId = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.mcontext=this;
		setContentView(R.layout.activity_main);
		loginview=findViewById(R.id.loginview);
		
		getDisHw();         //获取手机屏幕分辨率
		UpdateApp updateapp=new UpdateApp(this);
		updateapp.checkVersion();
		//获取通知跳转的flag
		try 
		{
			
			notiFlag = getIntent().getStringExtra("notiflag");
			// A "1" flag shows the other-device warning before any auto-login is attempted.
			if("1".equals(notiFlag))
			{
				showOfflineDialog();
			}
			
        }catch(Exception e) {
            e.printStackTrace();
        }
			
		ActivityManageApplication.getInstance().setCurContext(this); //把当前Activity的content保存到上下文的context链中
		ActivityManageApplication.getInstance().addActivity(this);
		// When the flag is set, the task goes to the background before preferences are read or the
		// form is built, and the flag is cleared so only this one creation is skipped.
		if(Constants.isMainReturn){
			moveTaskToBack(true); 
			Constants.isMainReturn=false;
			return;
		}
		// Must run before initContentView, which fills the account field from userStr.
		checkIfLogin();
		initContentView();
		
		// This comes after initContentView because loginAccount reads verity_code, which is only
		// looked up there.
		if(loginState==1){
			loginview.setVisibility(View.GONE);
			loginAccount(pwdStr, userStr);
		}else {
			loginview.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {		
		ActivityManageApplication.getInstance().setCurContext(this); //把当前Activity的content保存到上下文的context链中
		ActivityManageApplication.getInstance().addActivity(this);
		super.onResume();
	}

	//判断手机屏幕分辨率
	public void getDisHw(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Constants.displayWidth=displayMetrics.widthPixels;
		Constants.displayHeight=displayMetrics.heightPixels;
	}
	/*
	 * 检查用户是否已经登陆
	 */
	public void checkIfLogin(){
		
		// Reads the keys written by mHandler on success; the defaults 0 and "" mean no saved
		// login.
		SharedPreferences sp=getSharedPreferences("userxml", MODE_PRIVATE);
		loginState=sp.getInt("loginstate", 0);
		pwdStr=sp.getString("password", "");
		userStr=sp.getString("userName", "");
		
	}
	/**
	 * 初始化界面显示
	 */
	public void initContentView(){
			
			account=(EditText)findViewById(R.id.account);
			account.setText(userStr);
			
			passwd=(EditText)findViewById(R.id.passwd);
			
			loginBtn=(Button)findViewById(R.id.login_btn);
			loginBtn.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0) {
					ActivityManageApplication.getInstance().setUpdateState(0);   //清除升级操作标记
					// The user name is trimmed but the password is not, so leading or trailing
					// spaces stay part of the password.
					userStr=account.getText().toString().trim();
					pwdStr=passwd.getText().toString();
					
					if(userStr==null||"".equals(userStr))
						Toast.makeText(LoginActivity.this, getString(R.string.usernull), Toast.LENGTH_LONG).show();
					else if(pwdStr==null||"".equals(pwdStr))
						Toast.makeText(LoginActivity.this, getString(R.string.pwdnull), Toast.LENGTH_LONG).show();
					else{
						//新加验证
						if (verity_code.isShown() && TextUtils.isEmpty(verity_code.getText())) {
							// A code is demanded only while the code row is visible, which happens
							// after a -10 answer.
							Toast.makeText(mcontext, "请输入验证码", Toast.LENGTH_LONG).show();
						}else {
							loginAccount(pwdStr, userStr);
						}
					}
				}
			});
			
			
			//获取短信验证
			time = new TimeCount(60000, 1000);
			// The code row starts hidden on every creation, and the 60000 ms countdown with 1000
			// ms ticks drives the resend button text.
			codeview= findViewById(R.id.codeview);
			codeview.setVisibility(View.GONE);
			verity_code=(EditText)findViewById(R.id.verity_code);
			verity_code.setText("");
			getaginbtn=(Button)findViewById(R.id.resend_code);
			getaginbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String username=account.getText().toString().trim();
					if (username == null || username.length()==0) {
						Toast.makeText(mcontext, "请输入用户名", Toast.LENGTH_SHORT).show();
					}else {
						// The countdown starts before the request is sent, so the button stays
						// locked for the full 60 s even if the request fails.
						time.start();
						getPhoneCode(username);
					}
				}
			});
					
		}

	 /*
	   *用户登录账户
	   */
	public void loginAccount(String passwd,String account){
		// Takes the password first and the account second; both callers pass (pwdStr, userStr).
		params=new JSONObject();
		try {
			params.put("userName", account);
			if (encyptFlag) {
				params.put("password", MD5.MD5(passwd));
			}else {
				params.put("password", passwd);
			}	
			
			//未显示验证码时重置验证码相关参数
			if (!verity_code.isShown()) {
				// While the code row is hidden, earlier code state is dropped, so a plain login
				// sends verFlag "0", an empty verId and an empty verCode.
				verFlag = "0";
				codeId = "";
				verity_code.setText("");
			}
			params.put("verFlag", verFlag);
			params.put("verId", codeId);
			params.put("verCode", verity_code.getText().toString());
			
			
			params.put("device", Utils.getDevice(mcontext));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress();
		// Captures the object in a local because params is a shared field that getPhoneCode can
		// replace before this thread runs.
		final JSONObject request = params;
		new Thread(new Runnable() {
			@Override
			public void run() {
				responseStr = HttpUtil.getContent(LoginActivity.this,
						"manageraccount/login", request);
				if (responseStr != null && !responseStr.equals("")) {
					loginParse.parseResponse(responseStr);
					// Status 0 maps to message 22, -10 to the code prompt, and any other status to
					// 21 with respDesc; a null or empty response maps to 24.
					if (loginParse.status == 0)
						mHandler.sendEmptyMessage(22);
					else if (loginParse.status == -10)
						mHandler.sendEmptyMessage(-10);
					else
						mHandler.sendEmptyMessage(21);	
				}else
					mHandler.sendEmptyMessage(24);
			}
		}).start();
	}
	
	
	 /**
	    * 请求短信验证码的方法
	    * @param username
	    */
	   public void getPhoneCode(String username){
	   	params = new JSONObject();  
	   	try {
			params.put("username", username);
		} catch (Exception e) {
			e.printStackTrace();
		}
	   	final JSONObject request = params;
	   	new Thread(new Runnable() {			
				@Override
				public void run() {
					final String results = HttpUtil.getContent(mcontext,"manageraccount/getPhoneCode",request);
					// A null result does nothing; a result that is not JSON only prints the
					// exception. On status "0" the codeId is stored for the next login's verId.
					if (results!=null) {
						((Activity) mcontext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								JSONObject jsonobj;
								try {
									jsonobj = new JSONObject(results);
									String status = jsonobj.getString("status");
									String respDesc = jsonobj.getString("respDesc");
						 			if("0".equals(status)){
						 				codeId = jsonobj.getString("codeId"); 
						 			}else {
						 				Toast.makeText(mcontext,respDesc, Toast.LENGTH_SHORT).show();
						 			}	
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}).start(); 
	   }
	
	/*登陆接口回调*/
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A user cancel incremented the counter, so the next message is dropped whole, even a
			// success, and one cancel skips exactly one message.
			if (Constants.ifCancelProgress > 0) {
				Constants.ifCancelProgress--;
				return;
			}
			switch (msg.what) {
			case 21:
				Toast.makeText(LoginActivity.this, loginParse.respDesc, Toast.LENGTH_LONG).show();
				loginview.setVisibility(View.VISIBLE);
				break;
			case 22:
				// Saving loginstate 1 here is what makes the next onCreate log in automatically
				// with the stored name and password.
				userId = loginParse.id;
				
				AppLog.v("TAG","账号姓名："+loginParse.name);
				SharedPreferences sp= getSharedPreferences("userxml", MODE_PRIVATE);
				SharedPreferences.Editor editor=sp.edit();
				editor.putString("userName", userStr);
				editor.putString("password", pwdStr);
				editor.putString("id", userId);
				editor.putInt("loginstate", 1);
				editor.putString("name", loginParse.name);
				editor.putString("crmAccessFlag", loginParse.crmAccessFlag);
				editor.commit();
				//登陆成功的回调
				//判断消息service是否运行，没运行则启动它
				if(!ServiceUtils.isServiceRunning(mcontext,"MinaConnectService")){
					Intent i=new Intent(mcontext,MinaConnectService.class);
					mcontext.startService(i);
				}	
				// The login button resets the update state to 0, so a manual login always opens
				// the home page; state 1 keeps this screen and refills the fields.
				if(ActivityManageApplication.getInstance().getUpdateState()==0){//非升级操作
					Intent homepage=new Intent(LoginActivity.this,HomePageActivity.class);
					homepage.putExtra("resetPw", loginParse.resetPw);
					homepage.putExtra("days", loginParse.days);
					startActivity(homepage);
					finish();
				}else if (ActivityManageApplication.getInstance().getUpdateState()==1) {//升级操作
					//恢复到上次的状态
					account.setText(userStr);
					passwd.setText(pwdStr);   
				}
				ActivityManageApplication.getInstance().setUpdateState(0);
				break;
			case -10:
				loginview.setVisibility(View.VISIBLE);
				codeview.setVisibility(View.VISIBLE);
				Toast.makeText(mcontext, "请输入验证码", Toast.LENGTH_LONG).show();
				SharedPreferences sp1= getSharedPreferences("userxml", MODE_PRIVATE);
				// Clears the saved login state so a restart does not auto-login, and sets verFlag
				// "1" so the next loginAccount, with the row now visible, sends the code.
				sp1.edit().putInt("loginstate", 0).commit();
				verFlag = "1";
				break;
			case 24:
				Toast.makeText(LoginActivity.this, getString(R.string.netfail), Toast.LENGTH_LONG).show();
				loginview.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			// Reached for every handled message except the one dropped after a cancel, when the
			// dialog is already gone.
			dismissProgress(); 
		}
	};
	
	private void showProgress(){
		// Creates and shows a dialog only when none exists, so repeated calls do not stack
		// dialogs; cancelling re-shows the login form.
		if(mProgressDlg == null){
			mProgressDlg = Utils.createLoadingDialog(this,"请稍候。。。");
			mProgressDlg.setCancelable(true);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					Constants.ifCancelProgress++;
					mProgressDlg.dismiss();
					mProgressDlg = null;
					loginview.setVisibility(View.VISIBLE);
				}
			});
		mProgressDlg.show();
		}
	}
	private void dismissProgress(){
		if(mProgressDlg != null){
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}
	
	public void showOfflineDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this)
				.setTitle("警告")
				.setMessage("您的账号在另一台设备上登录,如非本人操作,请确认账号是否安全！")
				.setNegativeButton("知道了",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								
							}
						});
		builder.show();
	}
    
	// Each tick disables the resend button and shows the remaining whole seconds, so 59000 ms left
	// shows 59; finishing re-enables it.
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getaginbtn.setText("再次获取验证码"); 
			getaginbtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getaginbtn.setClickable(false);
			getaginbtn.setText(millisUntilFinished / 1000+"秒后可重新发送");
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		// Any return from the update screen sends the task to the background, whatever the
		// resultCode.
		case UpdateApp.UPDATE_REQUEST_CODE:
			moveTaskToBack(true);
			break;
		
		}
		
	}
}
