/*
 * Shows a menu for the chosen device with two buttons: one opens the packet decoding tools, the
 * other opens the auto test screen for BLE or classic devices. Which test screen opens is decided
 * from the device name, and that screen receives every extra this one was started with.
 */
package com.example.airsync_test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.airsync_test.ble.BLE_AutoTestActivity;
import com.example.airsync_test.classic.BC_AutoTestActivity;

/**
 * The AirSync protocol's screen for the device that SelectBleProtocolActivity hands on: it leads
 * to the packet decoder and to the auto test of its kind of device.
 */
public class AirSyncMain_Activity extends Activity {

	private Button mButtonTools;
	private Button mButtonAutoTest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name comes from the device list's extra and also titles the action bar.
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
		mButtonAutoTest = new Button(this);
		mButtonAutoTest.setText("自动测试");
		mButtonAutoTest.setOnClickListener(v -> {
			// A name such as "Band BLE" picks the BLE auto test; any name without "BLE" picks the
			// classic one.
			Intent intent = new Intent(this, deviceName.contains("BLE") ? BLE_AutoTestActivity.class
					: BC_AutoTestActivity.class);
			// Forwards the name, MAC and scan record extras, of which the test screen reads the
			// name and MAC.
			intent.putExtras(getIntent());
			startActivity(intent);
		});
		layout.addView(mButtonAutoTest);
		setContentView(layout);
		getActionBar().setTitle(deviceName);
		getActionBar().setSubtitle("AirSync");
	}
}
