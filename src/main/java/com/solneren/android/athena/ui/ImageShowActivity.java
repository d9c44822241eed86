/*
 * Shows an image from a file path at half resolution and lets the user tag it with one of six
 * document categories, then asks the server through ChatConnection to file it under that category.
 * Long-pressing the image reveals a bottom bar. Its upload button opens the category panel,
 * picking a category swaps the upload button for a confirm button, and confirm shows a loading
 * dialog and sends the request. The outcome comes back as a broadcast to the receiver registered
 * in onCreate, which closes the dialog and then either shows a success badge for two seconds or
 * shows a toast. focuseId is the state shared by the category buttons, their highlight and the
 * type id sent, while mProgressDlg holds the loading dialog between showProgress and
 * dismissProgress.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.ChatConnection;
import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.ClientSession;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;

public class ImageShowActivity extends Activity {

    /**
     * Tapping this view closes the screen; long-pressing it opens the upload bar.
     */
    private ImageView img;
    
    /**
     * Success badge, shown when a zero result arrives and hidden again by TimeCount about two
     * seconds later.
     */
    private Button uploadSuc;
    
    private Button idCardBtn;
    private Button bankCardBtn;
    
    private Button manageMoneyBtn;
    private Button lendBtn;
    
    private Button msgChangeBtn;
    private Button redeemBtn;
    
    /**
     * uploadBtn and sureBtn share one layout slot at the right of the bar, and every handler that
     * shows one of them hides the other.
     */
    private Button cancelBtn;
    private Button uploadBtn;
    private Button sureBtn;

    private RelativeLayout uploadPart;
    private LinearLayout classify_part;

    private String customer;
    /**
     * Comes from the "fileid" extra; 0, the default when the extra is absent, makes the upload
     * button stop with a toast instead of opening the categories.
     */
    private long fileId;
    /**
     * Sent to the server narrowed to a byte in uploadFileToCrm.
     */
    private int isFrom;
    /**
     * View id of the selected category button, 0 until one is tapped. changeBackGround reads it to
     * reset the old highlight, and getFileTypeId reads it to choose the type id.
     */
    private int focuseId;
    /**
     * Kept in a field so onDestroy can clear it from the view and recycle it.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** 将该activity加入list */  
        ActivityManageApplication.getInstance().addActivity(this);
        // Set again in onResume, so the app-wide current context points here whenever this screen
        // returns to the front.
        ActivityManageApplication.getInstance().setCurContext(this);
        
        setContentView(R.layout.chat_imgs);
        String imgPath = getIntent().getStringExtra("imgpath");
        fileId = getIntent().getLongExtra("fileid", 0);
        isFrom = getIntent().getIntExtra("isfrom", 0);
        customer = getIntent().getStringExtra("customer");
        
        initContentView(imgPath);
        // Must run after initContentView, because it sets layout params on the view fields that
        // initContentView assigns; called earlier, those fields would still be null.
        setViewHw();
        
        // The request is skipped when the shared list already has entries.
        if (ClientSession.fileTypeList.isEmpty()) {
            getFileTypeList();
        }
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("roster.uptocrmresult");
        filter.addAction("roster.requestovertime");
        // The receiver stays registered until onDestroy, so a result or timeout can still arrive
        // while the screen is paused.
        registerReceiver(receiver, filter);
    }
    
    private void initContentView(String imgPath) {
        img = (ImageView) findViewById(R.id.img);
        
        uploadSuc = (Button) findViewById(R.id.upload_suc);
        
        idCardBtn = (Button) findViewById(R.id.idcard_btn);
        bankCardBtn = (Button) findViewById(R.id.bankcard_btn);
        
        manageMoneyBtn = (Button) findViewById(R.id.manage_money_btn);
        lendBtn = (Button) findViewById(R.id.lend_btn);
        
        msgChangeBtn = (Button) findViewById(R.id.msgchange_btn);
        redeemBtn = (Button) findViewById(R.id.redeem_btn);
        
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        uploadBtn = (Button) findViewById(R.id.upload_btn);
        sureBtn = (Button) findViewById(R.id.sure_btn);
        
        uploadPart = (RelativeLayout) findViewById(R.id.upload_part);
        classify_part = (LinearLayout) findViewById(R.id.classify_part);
        
        loadImage(imgPath);
        setClickEvent();
    }
    
    private void setClickEvent() {
        // Returning true consumes the long press, so the plain click listener below, which
        // finishes the activity, does not also fire.
        img.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                uploadPart.setVisibility(View.VISIBLE);
                return true;
            }
        });
        
        img.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Each category button follows the same order. changeBackGround must run before focuseId
        // is overwritten, because it resets the button stored there. Example: with the id card
        // selected, tapping bank card resets the id card, stores the bank card id and highlights
        // the bank card.
        idCardBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeBackGround();
                focuseId = v.getId();
                v.setBackgroundResource(R.drawable.classify_btn_click);
            }
        });
        bankCardBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeBackGround();
                focuseId = v.getId();
                v.setBackgroundResource(R.drawable.classify_btn_click);
            }
        });
        
        manageMoneyBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeBackGround();
                focuseId = v.getId();
                v.setBackgroundResource(R.drawable.classify_btn_click);
            }
        });
        lendBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeBackGround();
                focuseId = v.getId();
                v.setBackgroundResource(R.drawable.classify_btn_click);
            }
        });
        
        msgChangeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeBackGround();
                focuseId = v.getId();
                v.setBackgroundResource(R.drawable.classify_btn_click);
            }
        });
        redeemBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeBackGround();
                focuseId = v.getId();
                v.setBackgroundResource(R.drawable.classify_btn_click);
                sureBtn.setVisibility(View.VISIBLE);
                uploadBtn.setVisibility(View.GONE);
            }
        });
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // focuseId and the highlight are left as they are, so reopening the panel keeps
                // the last choice.
                classify_part.setVisibility(View.GONE);
                uploadPart.setVisibility(View.GONE);
                sureBtn.setVisibility(View.GONE);
                uploadBtn.setVisibility(View.VISIBLE);
            }
        });
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A zero id means there is no server file to classify, so the bar is closed
                // instead of the panel being opened.
                if (fileId == 0) {
                    Toast.makeText(ImageShowActivity.this, "该图片未发送成功，无法上传到服务器", Toast.LENGTH_LONG).show();
                    uploadPart.setVisibility(View.GONE);
                } else {
                    classify_part.setVisibility(View.VISIBLE);
                }
            }
        });
        // Puts the bars back in their first state before sending. The dialog shown stays up until a
        // result or timeout broadcast, until the request can't be sent, or until the user cancels it.
        sureBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                classify_part.setVisibility(View.GONE);
                uploadPart.setVisibility(View.GONE);
                sureBtn.setVisibility(View.GONE);
                uploadBtn.setVisibility(View.VISIBLE);
                
                // The dialog is shown before the send because uploadFileToCrm may dismiss it
                // straight away on failure. Done in the reverse order, that early dismiss would
                // find nothing, and the dialog shown afterwards would stay up.
                showProgress();
                
                uploadFileToCrm();
                
                AppLog.v("ImageShowActivity", "fileId:" + fileId);
            }
        });
    }
    
    /**
     * Sizes every control as a fraction of the display from Constants. Adding 0.5f before the int
     * cast rounds to the nearest pixel; for example, a height of 1280 gives 1280 × 0.08 = 102.4,
     * plus 0.5 = 102.9, which becomes a 102 px bar.
     */
    private void setViewHw() {
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (Constants.displayHeight * 0.08f + 0.5f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        uploadPart.setLayoutParams(lp);
        
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (Constants.displayHeight * 0.24f + 0.5f));
        lp.addRule(RelativeLayout.ABOVE, R.id.upload_part);
        classify_part.setLayoutParams(lp);
        
        lp = new RelativeLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.24f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins((int) (Constants.displayWidth * 0.04f + 0.5f), 0, 0, 0);
        cancelBtn.setLayoutParams(lp);
        
        lp = new RelativeLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.24f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(0, 0,
                (int) (Constants.displayWidth * 0.04f + 0.5f), 0);
        uploadBtn.setLayoutParams(lp);
        // Both buttons take the same params object, so they occupy one spot and the visibility
        // toggling decides which is seen.
        sureBtn.setLayoutParams(lp);
        
        // The category buttons come in pairs of widths 24%, 27% and 31% of the display width. The
        // first of each pair gets a bottom margin and the second a top margin, each 2.5% of the
        // height, which puts a gap of 5% of the height between the two.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.24f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        llp.setMargins((int) (Constants.displayWidth * 0.04f + 0.5f), 0, 0,
                (int) (Constants.displayHeight * 0.025f + 0.5f));
        idCardBtn.setLayoutParams(llp);
        
        llp = new LinearLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.24f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        llp.setMargins((int) (Constants.displayWidth * 0.04f + 0.5f), (int) (Constants.displayHeight * 0.025f + 0.5f), 0,
                0);
        bankCardBtn.setLayoutParams(llp);

        llp = new LinearLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.27f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        llp.setMargins((int) (Constants.displayWidth * 0.05f + 0.5f), 0, 0,
                (int) (Constants.displayHeight * 0.025f + 0.5f));
        manageMoneyBtn.setLayoutParams(llp);
        
        llp = new LinearLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.27f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        llp.setMargins((int) (Constants.displayWidth * 0.05f + 0.5f), (int) (Constants.displayHeight * 0.025f + 0.5f), 0,
                0);
        lendBtn.setLayoutParams(llp);

        llp = new LinearLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.31f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        llp.setMargins((int) (Constants.displayWidth * 0.05f + 0.5f), 0, 0,
                (int) (Constants.displayHeight * 0.025f + 0.5f));
        msgChangeBtn.setLayoutParams(llp);
        
        llp = new LinearLayout.LayoutParams(
                (int) (Constants.displayWidth * 0.31f + 0.5f),
                (int) (Constants.displayHeight * 0.05f + 0.5f));
        llp.setMargins((int) (Constants.displayWidth * 0.05f + 0.5f), (int) (Constants.displayHeight * 0.025f + 0.5f), 0,
                0);
        redeemBtn.setLayoutParams(llp);
        
        // Both dimensions come from the display width, so the badge is square.
        lp = new RelativeLayout.LayoutParams((int) (Constants.displayWidth * 0.3f + 0.5f),
                (int) (Constants.displayWidth * 0.3f + 0.5f));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        uploadSuc.setLayoutParams(lp);
        
        // setTextSize with a bare number uses scaled pixels; a width of exactly 480 still falls
        // into the 12 sp branch.
        if (Constants.displayWidth > 480) {
            uploadSuc.setTextSize(15);
            
            idCardBtn.setTextSize(15);
            bankCardBtn.setTextSize(15);
            
            manageMoneyBtn.setTextSize(15);
            lendBtn.setTextSize(15);
            
            msgChangeBtn.setTextSize(15);
            redeemBtn.setTextSize(15);
        } else {
            uploadSuc.setTextSize(12);
            
            idCardBtn.setTextSize(12);
            bankCardBtn.setTextSize(12);
            
            manageMoneyBtn.setTextSize(12);
            lendBtn.setTextSize(12);
            
            msgChangeBtn.setTextSize(12);
            redeemBtn.setTextSize(12);
        }
    }
    private void loadImage(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes half the width and half the height, so a quarter of the
        // pixels.
        options.inSampleSize = 2; //缩小1/2
        try {
            bitmap = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        img.setImageBitmap(bitmap);
    }
    
    /**
     * Shows the confirm button in place of upload and restores the normal background of the
     * previously focused button.
     */
    private void changeBackGround() {
        sureBtn.setVisibility(View.VISIBLE);
        uploadBtn.setVisibility(View.GONE);
        
        switch (focuseId) {
        case R.id.idcard_btn:
            idCardBtn.setBackgroundResource(R.drawable.classify_btn);
            break;
        case R.id.bankcard_btn:
            bankCardBtn.setBackgroundResource(R.drawable.classify_btn);
            break;
        case R.id.manage_money_btn:
            manageMoneyBtn.setBackgroundResource(R.drawable.classify_btn);
            break;
        case R.id.lend_btn:
            lendBtn.setBackgroundResource(R.drawable.classify_btn);
            break;
        case R.id.msgchange_btn:
            msgChangeBtn.setBackgroundResource(R.drawable.classify_btn);
            break;
        case R.id.redeem_btn:
            redeemBtn.setBackgroundResource(R.drawable.classify_btn);
            break;
        // Reached while focuseId is still 0, so the first selection resets nothing.
        default:
            break;
        }
    }
    
    /**
     * Maps the focused button to a type id by looking up its category label in the shared
     * ClientSession list, and returns 0 when no known button is focused.
     */
    private long getFileTypeId() {
        long fileTypeId = 0;
        switch (focuseId) {
        case R.id.idcard_btn:
            fileTypeId = ClientSession.fileTypeList.get("身份证");
            break;
        case R.id.bankcard_btn:
            fileTypeId = ClientSession.fileTypeList.get("银行卡");
            break;
        case R.id.manage_money_btn:
            fileTypeId = ClientSession.fileTypeList.get("理财协议");
            break;
        case R.id.lend_btn:
            fileTypeId = ClientSession.fileTypeList.get("出借申请表");
            break;
        case R.id.msgchange_btn:
            fileTypeId = ClientSession.fileTypeList.get("信息变更书");
            break;
        case R.id.redeem_btn:
            fileTypeId = ClientSession.fileTypeList.get("赎回转让协议");
            break;
        default:
            break;
        }

        return fileTypeId;

    }
    
    /**
     * Sends the request only when the connection reports itself connected; otherwise it shows a
     * toast and returns. Any exception from the send is printed and not rethrown.
     */
    private void getFileTypeList() {
        if (!ChatConnection.getInstanse(this).minaIsConnected()) {
            Toast.makeText(this, "网络连接断开，无法上传文件", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            ChatConnection.getInstanse(this).getFileTypeList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On a lost connection it shows a toast and closes the dialog that sureBtn opened, so the
     * screen is not left blocked.
     */
    private void uploadFileToCrm() {
        if (!ChatConnection.getInstanse(this).minaIsConnected()) {
            Toast.makeText(this, "网络连接断开，无法上传文件", Toast.LENGTH_LONG).show();
            dismissProgress();
            return;
        }
        
        SharedPreferences userXml = getSharedPreferences("userxml", Context.MODE_PRIVATE);
        // With no stored id, the default "" makes Long.parseLong throw; the catch then skips both
        // the send and the logging, and closes the dialog.
        String userId = userXml.getString("id", "");
        try {
            ChatConnection.getInstanse(this).uploadFileToCrm(
                    Long.parseLong(userId), fileId, getFileTypeId(), (byte)isFrom, customer);
            
            AppLog.v("ImageShowActivity", "userId:" + userId);
            AppLog.v("ImageShowActivity", "fileId:" + fileId);
            AppLog.v("ImageShowActivity", "fileTypeId:" + getFileTypeId());
            AppLog.v("ImageShowActivity", "isFrom:" + isFrom);
            AppLog.v("ImageShowActivity", "customer:" + customer);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            dismissProgress();
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
        }
    }
    
    /**
     * Handles the two actions registered in onCreate. dismissProgress does nothing when no dialog
     * is open, so a broadcast that arrives with no request pending only shows its badge or toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to 1, so a result broadcast without a "result" extra is treated as a
            // failure.
            int result = intent.getIntExtra("result", 1);
            if ("roster.uptocrmresult".equals(action)) {
                if (result == 0) {
                    uploadSuc.setVisibility(View.VISIBLE);
                    dismissProgress();
                    // Counts 2000 ms in 1000 ms ticks; only onFinish acts, hiding the badge
                    // afterwards.
                    TimeCount timeCount = new TimeCount(2000, 1000);
                    timeCount.start();
                } else {
                    String reason = intent.getStringExtra("reason");
                    Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
                    dismissProgress();
                }
            }
            
            if ("roster.requestovertime".equals(action)) {
                Toast.makeText(context, "服务器响应超时，请稍后再试！", Toast.LENGTH_LONG).show();
                dismissProgress();
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        // Unregistered first so no broadcast reaches views that are being torn down.
        unregisterReceiver(receiver);
        super.onDestroy();
        // The view lets go of the bitmap before it is recycled, so it never tries to draw a
        // recycled bitmap.
        img.setImageBitmap(null);
        
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Only a hint to the runtime to collect garbage; it does not force a collection.
        System.gc();
    }
    
    /**
     * onStop, onPause and finish only call through to the superclass and add no behavior.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void finish() {
        super.finish();
    }
    
    @Override
    protected void onResume() {
        ActivityManageApplication.getInstance().setCurContext(this);
        super.onResume();
    }
    
    /**
     * Non-null only between showProgress and dismissProgress.
     */
    private Dialog mProgressDlg;
    
    private void showProgress() {
        // The null check keeps repeated calls from stacking a second dialog over the first.
        if (mProgressDlg == null) {
            mProgressDlg = Utils.createLoadingDialog(this, "上传中");
            // The back key can cancel the dialog, but touching outside it cannot.
            mProgressDlg.setCancelable(true);
            mProgressDlg.setCanceledOnTouchOutside(false);
            
            mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling closes the whole screen; once onDestroy has unregistered the
                    // receiver, a result that arrives later is no longer handled here.
                    finish();
                }
            });
            
            mProgressDlg.show();
        }
    }

    private void dismissProgress() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            // Clearing the field lets the next showProgress build a fresh dialog.
            mProgressDlg = null;
        }
    }
    
    /**
     * One-shot timer whose only job is to hide the success badge when it runs out.
     */
    class TimeCount extends CountDownTimer {        
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            uploadSuc.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) { }
    }
}
