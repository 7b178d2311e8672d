/*
 * Base test callback that turns BLE test results into HTML-coloured text, logs it, and posts it
 * through the inherited sendMessage. Every method posts the full log line under code 6. The
 * service and characteristic checks also post a short status under code 27, with the third integer
 * naming the check (0, 102, 104 or 106) and the fourth giving its state. Subclasses must supply
 * the two simple profile read and write callbacks.
 */
package com.example.airsync_test.simpleble.testcallback;

import android.os.Handler;
import android.util.Log;

import com.example.airsync_test.MsgObj;

/**
 * Abstract because the simple profile callbacks have no default; the other callbacks can be
 * overridden but work as they are.
 */
public abstract class  BaseTestCallback extends BluetoothTestCallback {
    /**
     * An instance field, so every log line from this class and its subclasses uses this tag.
     */
    protected final String TAG = "BLETestCallback";

    public BaseTestCallback(Handler handler) {
        super(handler);
    }


    // must have callbacks
    public abstract void onSimpleProfileRead(boolean testSucc, String resultStr, int value);

    /**
     * Subclasses decide how read and write results with their integer value are reported.
     */
    public abstract void onSimpleProfileWrite(boolean testSucc, String resultStr, int value);

    // have default implements
    public void onTestManufatureData(boolean bResult, String msg) {
        // The caller's msg is appended unchanged, so any colour markup must come from the caller.
        String logStr = "<font color='#2E8B57'>***** onTestManufatureData *****</font><br>";
        logStr += "resut= " + bResult + ", ";
        logStr += msg;
        Log.i(TAG, logStr);
        MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(bResult, logStr + "<br>");
        // Code 6 with both integers zero is the plain log entry that every callback here posts.
        sendMessage(6, msgObj, 0, 0);
    }

    public void onTestHasBroadcastRec(boolean bResult) {
        String logStr = "<font color='#2E8B57'>***** onTestBroadcastRecord *****</font><br>";
        logStr += "result = " + bResult;
        if (bResult) {
            logStr += ", <font color='#0000ff'>Has 0xfee7 in broadcast record</font>";
        } else {
            logStr += ", <font color='#ff0000'>Has no 0xfee7 in broadcast record!</font>";
        }
        Log.i(TAG, logStr);
        MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(bResult, logStr + "<br>");
        sendMessage(6, msgObj, 0, 0);
    }

    /**
     * The result codes are 0 (service and profile), 1 (no service) and 2 (service without
     * profile). Any other value falls to default, which leaves buttonEnabled false, msgStr empty
     * and state 0: for example, result 5 posts state 0 like success but with the button disabled.
     */
    public void onTestHasWeChatService(int result, String errStr) {
        String logStr = "<font color='#2E8B57'>***** onTestHasWeChatService *****</font><br>";
        logStr += "result = " + result + "<br>";
        boolean buttonEnabled = false;
        String msgStr = new String();
        int state = 0;      // 0--ok  1--no service  2--no profile
        switch (result) {
            case 0:
                buttonEnabled = true;
                logStr += "<font color='#0000ff'>has WeChatService and has profile </font>";
                state = 0;
                msgStr = "Has WeChatService";
                break;
            case 1:
                logStr += "<font color='#ff0000'>Has no WeChatService: </font>" + errStr;
                state = 1;
                msgStr = "<font color='#ff0000'> has no WeChatService: </font>" + errStr;
                break;
            case 2:
                logStr += "<font color='#ff0000'>Has WechatService, but doesn't have profile: </font>" + errStr;
                state = 2;
                msgStr += "<font color='#ff0000'>Has WechatService, but doesn't have profile: </font>" + errStr;
                break;
            default:
                break;
        }
        Log.i(TAG, logStr);
        // buttonEnabled is the flag in both messages, so only result 0 posts true.
        MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(buttonEnabled, logStr + "<br>");
        MsgObj.MsgTestObj msgObj2 = new MsgObj.MsgTestObj(buttonEnabled, msgStr);
        // The short status (27) is posted before the log line (6); the third integer 0 marks the
        // service check.
        sendMessage(27, msgObj2, 0, state);
        sendMessage(6, msgObj, 0, 0);
    }

    /**
     * Both branches append errStr the same way, so the displayed text comes entirely from the
     * caller; the result flag only changes state and the message flag.
     */
    public void onTestHasReadCharacteristic(boolean result, String errStr){
        String logStr = "<font color='#EB8E55'>***** onTestHasReadCharacteristic *****</font><br>";
        logStr += "result = " + result;
        String msgStr = new String();
        int state = 0;      //0---ok  1--nok
        if(result){
            logStr += ", " + errStr;
            state = 0;
            msgStr += "   " + errStr;
        }else{
            logStr += ", " + errStr;
            state = 1;
            msgStr += "   " + errStr;
        }
        Log.i(TAG, logStr);
        MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(result, logStr + "<br>");
        MsgObj.MsgTestObj msgObj2 = new MsgObj.MsgTestObj(result, msgStr);
        // 102 marks the read characteristic presence check; state is 0 when found and 1 when
        // missing.
        sendMessage(27, msgObj2, 102, state);
        sendMessage(6, msgObj, 0, 0);
    }


    /**
     * Works like onTestHasReadCharacteristic, but under check code 104 for the read property
     * result.
     */
    public void onTestReadCharacteristicPermisson(boolean result, String errStr){
        String logStr = "<font color='#EB8E55'>***** onTestReadCharacteristicPermisson *****</font><br>";
        logStr += "result = " + result;
        String msgStr = new String();
        int state = 0;      //0---ok  1--nok
        if(result){
            logStr += ", " + errStr;
            state = 0;
            msgStr += "   " + errStr;
        }else{
            logStr += ", " + errStr;
            state = 1;
            msgStr += "   " + errStr;
        }
        Log.i(TAG, logStr);
        MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(result, logStr + "<br>");
        MsgObj.MsgTestObj msgObj2 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msgObj2, 104, state);
        sendMessage(6, msgObj, 0, 0);
    }

    /**
     * Unlike the two checks above, this one builds its own text and uses errStr only in the
     * failure log line. The short status never includes errStr.
     */
    public void onTestStartIndicating(boolean result, String errStr){
        String logStr = "<font color='#EB8E55'>***** onTestStartIndicating *****</font><br>";
        logStr += "result = " + result;
        String msgStr = new String();
        int state = 0;      //0---ok  1--nok
        if(result){
            logStr += ", <font color='#0000ff'>can Start Indicate</font>";
            state = 0;
            msgStr += "   " + "Can Start Indicate";
        }else{
            logStr += ", <font color='#ff0000'>can not Start Indicate permission: </font>" + errStr;
            state = 1;
            msgStr += "   " + "<font color='#ff0000'> Can not Start Indicate</font>";
        }
        Log.i(TAG, logStr);
        MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(result, logStr + "<br>");
        MsgObj.MsgTestObj msgObj2 = new MsgObj.MsgTestObj(result, msgStr);
        // 106 marks the start-indicating check.
        sendMessage(27, msgObj2, 106, state);
        sendMessage(6, msgObj, 0, 0);
    }
}
