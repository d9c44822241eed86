/*
 * Shows the scanner layout with a back button that finishes the screen, and registers the activity
 * with ActivityManageApplication when it is created.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.R;

/**
 * <p>扫描界面
 * 
 */
public class DimenScanActivity extends Activity {
	
	private Button backBtn;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current context is set before the layout is inflated, and the activity is added to
		// the manager only after its views are wired.
		ActivityManageApplication.getInstance().setCurContext(this);
		setContentView(R.layout.scannerdimen);
		initContentView();
		ActivityManageApplication.getInstance().addActivity(this);
	}
	
	public void initContentView() {
		backBtn = (Button)findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

}
