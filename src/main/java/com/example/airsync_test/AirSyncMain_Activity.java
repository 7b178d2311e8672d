package com.example.airsync_test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The AirSync protocol's screen for the device that SelectBleProtocolActivity hands on: it leads
 * to the packet decoder.
 */
public class AirSyncMain_Activity extends Activity {

	private Button mButtonTools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String deviceName = getIntent().getStringExtra("RemoteDeviceName");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mButtonTools = new Button(this);
		mButtonTools.setText("解包工具");
		mButtonTools.setOnClickListener(v -> {
			startActivity(new Intent(this, Activity_Tools.class));
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		});
		layout.addView(mButtonTools);
		setContentView(layout);
		getActionBar().setTitle(deviceName);
		getActionBar().setSubtitle("AirSync");
	}
}
