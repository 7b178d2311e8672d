package com.example.airsync_test.ble;

import android.os.Bundle;
import android.os.Handler;

import com.example.airsync_test.Util;
import com.example.airsync_test.classic.BC_AutoTestActivity;
import com.example.airsync_test.classic.BC_EditResponseActivity;
import com.example.airsync_test.classic.BC_TestCallback;

/**
 * The BLE twin of BC_EditResponseActivity: the same screen, writing through BLEController.
 */
public class BLE_EditResponseActivity extends BC_EditResponseActivity {
	private BLEController mBLEController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the classic screen reads the classic form of the BLE screens' connection state
		Enum<?> state = (Enum<?>) getIntent().getSerializableExtra("BluetoothConnectState");
		getIntent().putExtra("BluetoothConnectState", BC_AutoTestActivity.ConnectState.valueOf(state.name()));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void bindController(Handler handler, BC_TestCallback callback) {
		mBLEController = BLEController.getInstance(Util.macString2Long(getIntent().getStringExtra("RemoteDeviceMAC")),
				getApplicationContext(), new BLE_TestCallback(handler), 0);
	}

	@Override
	protected void writeData(byte[] data) {
		mBLEController.writeData(data);
	}
}
