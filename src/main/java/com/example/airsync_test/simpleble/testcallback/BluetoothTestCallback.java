package com.example.airsync_test.simpleble.testcallback;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.airsync_test.MsgObj;

/**
 * Posts the BLE manager's reports to the autotest screen's handler: code 0 is the connection
 * state, 6 a log line, and 27 a short status that the screen hands to the autotest thread with the
 * check's code in arg1 (1 discovering services, 117 connecting) and its state in arg2 (0 ok, 1 not).
 */
public class BluetoothTestCallback {
    private final Handler mHandler;

    public BluetoothTestCallback(Handler handler) {
        mHandler = handler;
    }

    public void sendMessage(int what, Object obj, int arg1, int arg2) {
        if (!mHandler.sendMessage(Message.obtain(mHandler, what, arg1, arg2, obj))) {
            Log.e("BluetoothTestCallback", "sendMessage failed, what = " + what);
        }
    }

    /** Hands on a message that the manager built as it is. */
    public void repostMsg(int what, Object obj, int arg1, int arg2) {
        sendMessage(what, obj, arg1, arg2);
    }

    public void onConnected(boolean result, String info) {
        String logStr = "<font color='#2E8B57'>***** onConnected *****</font><br>result = " + result;
        if (!result) {
            logStr += ", <font color='#ff0000'>" + info + "</font>";
        }
        sendMessage(0, new MsgObj.MsgTestObj(result, logStr + "<br>"), 0, 0);
        sendMessage(27, new MsgObj.MsgTestObj(result, info), 117, result ? 0 : 1);
    }

    public void onDiscoverService(boolean result, String info) {
        String logStr = "<font color='#2E8B57'>***** onDiscoverService *****</font><br>result = "
                + result + ", " + info;
        sendMessage(27, new MsgObj.MsgTestObj(result, info), 1, result ? 0 : 1);
        sendMessage(6, new MsgObj.MsgTestObj(result, logStr + "<br>"), 0, 0);
    }

    public void showLog(String msg) {
        sendMessage(6, new MsgObj.MsgTestObj(true, msg), 0, 0);
    }
}
