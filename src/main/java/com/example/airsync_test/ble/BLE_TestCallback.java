package com.example.airsync_test.ble;

import android.os.Handler;

import com.example.airsync_test.classic.BC_TestCallback;

/**
 * Posts BLEController's reports to a BLE screen's handler, under the same codes as the classic
 * screens read: 0 the connection state, 1 a write's outcome, 6 log text.
 */
public class BLE_TestCallback extends BC_TestCallback {
	public BLE_TestCallback(Handler handler) {
		super(handler);
	}
}
