package com.example.airsync_test.ble;

import android.content.Intent;
import android.os.Handler;

import com.example.airsync_test.Util;
import com.example.airsync_test.classic.BC_AutoTestActivity;

/**
 * The auto test of a BLE device: the classic screen's steps, over BLEController's GATT link, and
 * BLE_ManualTestActivity for the manual test.
 */
public class BLE_AutoTestActivity extends BC_AutoTestActivity {
	public enum ConnectState {
		DISCONNECTED, CONNECTED, CONNECTING
	}

	@Override
	protected Link bindController(Handler handler) {
		return BLEController.getInstance(Util.macString2Long(mDeviceMac), this, new BLE_TestCallback(handler), 0);
	}

	@Override
	protected Intent manualTestIntent() {
		return new Intent(this, BLE_ManualTestActivity.class)
				.putExtra("BluetoothConnectState", ConnectState.valueOf(mConnectState.name()));
	}
}
