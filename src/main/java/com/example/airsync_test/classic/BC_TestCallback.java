package com.example.airsync_test.classic;

import android.os.Handler;
import android.os.Message;

import com.example.airsync_test.MsgObj.MsgTestObj;
import com.example.airsync_test.classic.BC_ManualTestActivity.BCTestHandler;

/**
 * Posts BCController's reports to a screen's handler, each with a MsgTestObj: connection changes
 * as MSG_FROM_DEVICE, each write's outcome as SEND_DATA_RESULT and log text as LOG_INFORMATION.
 */
public class BC_TestCallback {
	private final Handler mHandler;

	public BC_TestCallback(Handler handler) {
		mHandler = handler;
	}

	private void post(int what, boolean result, String info) {
		mHandler.sendMessage(Message.obtain(mHandler, what, new MsgTestObj(result, info)));
	}

	public void onConnectStateChanged(boolean connected, String info) {
		post(BCTestHandler.MSG_FROM_DEVICE, connected, info);
	}

	public void onSendDataResult(boolean success, String info) {
		post(BCTestHandler.SEND_DATA_RESULT, success, info);
	}

	public void onLog(String info) {
		post(BCTestHandler.LOG_INFORMATION, true, info);
	}
}
