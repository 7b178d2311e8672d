/*
 * Reports WeChat weight-scale BLE checks using the same two-message scheme. For each callback, a
 * summary is sent with code 27, a test-case number and an error flag, followed by an HTML detail
 * with code 6. Existence checks use cases 250–252 and property checks use 253–255. Reads and
 * indications map Feature to 256, State Changed to 257 and Control Point to 259, and a
 * control-point write maps to 258. Only the State Changed indication sends an additional message,
 * code 200, ahead of its code 27 summary. The class declares no fields.
 */
package com.example.airsync_test.simpleble.testcallback;

import android.os.Handler;
import android.util.Log;

import com.example.airsync_test.MsgObj;
import com.example.airsync_test.simpleble.WechatGattAttributes;

public class WechatWeightScaleTestCallback extends BaseTestCallback {


    /**
     * The Handler is only handed to BaseTestCallback, which all sending goes through.
     */
    public WechatWeightScaleTestCallback(Handler Handler) {
        super(Handler);

    }

    /**
     * Reports whether the Feature characteristic exists. The caller's e is appended to the detail
     * only on failure and never reaches the summary. Sends test case 250.
     */
    public void onTestHasWechatWeightScaleFeatureCharacteristic(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatWeightScaleFeatureCharacteristic *****" + "</font>";
        html = html + "<br>" + "result = " + result;
        String msgStr = new String();
        int errstate = 0;
        if (result) {
            html = html + ", " + "<font color='#0000ff'>" + "has WeChat Weight Scale Feature Characteristic" + "</font>";
            errstate = 0;
            msgStr = "   Has WeChat Weight Scale Feature Characteristic";
        } else {
            html = html + ", " + "<font color='#ff0000'>" + "has no WeChat Weight Scale Feature Characteristic: " + "</font>" + e;
            errstate = 1;
            msgStr = "   <font color='#ff0000'> Has no WeChat Weight Scale Feature Characteristic</font>";
        }
        // Only the detail is logged; the summary travels solely in the code 27 message.
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 250, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Same pattern for the State Changed characteristic, with test case 251.
     */
    public void onTestHasWechatWeightScaleStateChangedCharacteristic(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatWeightScaleStateChangedCharacteristic *****" + "</font>";
        html = html + "<br>" + "result = " + result;
        String msgStr = new String();
        int errstate = 0;
        if (result) {
            html = html + ", " + "<font color='#0000ff'>" + "has WeChat Weight Scale State Changed Characteristic" + "</font>";
            errstate = 0;
            msgStr = "   Has WeChat Weight Scale State Changed Characteristic";
        } else {
            html = html + ", " + "<font color='#ff0000'>" + "has no WeChat Weight Scale State Changed Characteristic: " + "</font>" + e;
            errstate = 1;
            msgStr = "   <font color='#ff0000'> Has no WeChat Weight Scale State Changed Characteristic</font>";
        }
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 251, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Same pattern for the Control Point characteristic, with test case 252.
     */
    public void onTestHasWechatWeightScaleCtrlPointCharacteristic(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatWeightScaleCtrlPointCharacteristic *****" + "</font>";
        html = html + "<br>" + "result = " + result;
        String msgStr = new String();
        int errstate = 0;
        if (result) {
            html = html + ", " + "<font color='#0000ff'>" + "has WeChat Weight Scale Control Point Characteristic" + "</font>";
            errstate = 0;
            msgStr = "   Has WeChat Weight Scale Control Point Characteristic";
        } else {
            html = html + ", " + "<font color='#ff0000'>" + "has no WeChat Weight Scale Control Point Characteristic: " + "</font>" + e;
            errstate = 1;
            msgStr = "   <font color='#ff0000'> Has no WeChat Weight Scale Control Point Characteristic</font>";
        }
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 252, errstate);
        sendMessage(6, msg, 0, 0);
    }


    /**
     * Property checks rely entirely on the caller's result and message: e, indented by three
     * spaces, becomes the summary, and errstate is 0 only when result is true. Sends test case
     * 253.
     */
    public void onTestWechatWeightScaleFeatureCharacteristicProperty(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatWeightScaleFeatureCharacteristicProperty *****" + "</font>";
        html = html + "<br>" + "result = " + result + ", " + e;
        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + e;
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 253, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Same as the Feature property check, for State Changed, with test case 254.
     */
    public void onTestWechatWeightScaleStateChangedCharacteristicProperty(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatWeightScaleStateChangedCharacteristicProperty *****" + "</font>";
        html = html + "<br>" + "result = " + result + ", " + e;
        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + e;
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 254, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Same as the Feature property check, for Control Point, with test case 255.
     */
    public void onTestWechatWeightScaleCtrlPointCharacteristicProperty(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatWeightScaleCtrlPointCharacteristicProperty *****" + "</font>";
        html = html + "<br>" + "result = " + result + ", " + e;
        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + e;
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 255, errstate);
        sendMessage(6, msg, 0, 0);
    }


    /**
     * valueSrc must be a valid ProfileDataSrc ordinal, or indexing values() throws before any
     * message is sent. Indications come through this callback too, not only reads. Constants not
     * listed below get the onRecieveExtraData header and testcase -1.
     */
    @Override
    public void onSimpleProfileRead(boolean result, String value, int valueSrc) {
        String html;
        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + value;

        int testcase = -1;

        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        switch (WechatGattAttributes.ProfileDataSrc.values()[valueSrc]) {
            case WechatWeightScaleFeatureRead:
                html = "<font color='#2E8B57'>" + "*****onWechatWeightScaleFeatureRead*****" + "</font>"
                        + "<br>" + " result = " + result;
                testcase = 256;
                break;
            case WechatWeightScaleStateChangedIndicate:
                html = "<font color='#2E8B57'>" + "*****onWechatWeightScaleStateChangedIndicate*****" + "</font>"
                        + "<br>" + " result = " + result;
                testcase = 257;
                // For a State Changed indication, the same msg1 object is passed first with code
                // 200 and zeros, then again with code 27 and case 257 after the switch.
                sendMessage(200, msg1, 0, 0);
                break;

            case WechatWeightScaleControlPointIndicate:
                html = "<font color='#2E8B57'>" + "*****onWechatWeightScaleControlPointIndicate*****" + "</font>"
                        + "<br>" + " result = " + result;
                // Case 258 belongs to the control-point write, so the control-point indication
                // uses 259.
                testcase = 259;
                break;
            default:
                html = "<font color='#2E8B57'>" + "*****onRecieveExtraData*****" + "</font>"
                        + "<br>" + " result = " + result;
                break;
        }

        // Runs for every source, including unlisted ones, which send -1 as the test case.
        sendMessage(27, msg1, testcase, errstate);

        // value is appended after a blue Received Data label on success or a red error label on
        // failure.
        if (result) {
            html = html + "," + "<font color='#0000ff'>" + "Received Data:" + "</font>" + "<br>" + value;
        } else {
            html = html + "," + "<font color='#ff0000'>" + "Received Data error:" + "</font>" + "<br>" + value;
        }

        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Only a control-point write has a test case here (258). Any other writeSrc constant falls to
     * the onWriteData header and sends -1. An out-of-range writeSrc throws during the enum lookup.
     */
    @Override
    public void onSimpleProfileWrite(boolean result, String value, int writeSrc) {
        String html;
        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + value;
        int testcase = -1;

        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);


        switch (WechatGattAttributes.ProfileDataSrc.values()[writeSrc]) {
            case WechatWeightScaleControlPointWrite:
                html = "<font color='#2E8B57'>" + "*****onWechatWeightScaleControlPointWrite*****" + "</font>" +
                        "<br>" + " result = " + result;
                testcase = 258;
                break;
            default:
                html = "<font color='#2E8B57'>" + "*****onWriteData*****" + "</font>" +
                        "<br>" + " result = " + result;
                break;
        }
        sendMessage(27, msg1, testcase, errstate);

        if (result) {
            html = html + "," + "<font color='#0000ff'>" + "Write Data:" + "</font>" + "<br>" + value;
        } else {
            html = html + "," + "<font color='#ff0000'>" + "Write Data error:" + "</font>" + "<br>" + value;
        }

        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        // The detail, ending in a break, is sent last with zeros, after the summary.
        sendMessage(6, msg, 0, 0);
    }


}
