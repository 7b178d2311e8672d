/*
 * Turns the outcome of each WeChat tracker BLE check into two messages, both sent through the
 * inherited sendMessage using the Handler passed to the constructor. Each callback builds a
 * colored HTML detail string and a short summary string. The summary goes out first with code 27,
 * a fixed test-case number and an error flag (0 on success, 1 on failure), then the detail goes
 * out with code 6 and two zeros. Existence checks use cases 350–353, property checks use 354–357,
 * and the profile read and write overrides take 358–362 from the enum constant named by the
 * ordinal they receive. The class declares no fields.
 */
package com.example.airsync_test.simpleble.testcallback;

import android.os.Handler;
import android.util.Log;

import com.example.airsync_test.MsgObj;
import com.example.airsync_test.simpleble.WechatGattAttributes;

public class WechatTrackerTestCallback extends BaseTestCallback {

    /**
     * The Handler goes only to BaseTestCallback; every method below reaches it through the
     * inherited sendMessage.
     */
    public WechatTrackerTestCallback(Handler Handler) {
        super(Handler);

    }

    /**
     * Reports whether the Immediate Alert characteristic exists. The caller's text e shows up only
     * on failure, appended after the red text in the detail line; the summary leaves it out. For
     * example, result false gives errstate 1 and a summary wrapped in a red font tag.
     */
    public void onTestHasWechatTrackerImmediateAlertCharacteristic(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerImmediateAlertCharacteristic *****" + "</font>";
        html = html + "<br>" + "result = " + result;

        String msgStr = new String();
        int errstate = 0;
        if (result) {
            html = html + ", " + "<font color='#0000ff'>" + "has WeChat Tracker Immediate Alert Characteristic" + "</font>";
            errstate = 0;
            msgStr = "   Has WeChat Tracker Immediate Alert Characteristic";
        } else {
            html = html + ", " + "<font color='#ff0000'>" + "has no WeChat Tracker Immediate Alert Characteristic: " + "</font>" + e;
            errstate = 1;
            msgStr = "   <font color='#ff0000'> Has no WeChat Tracker Immediate Alert Characteristic</font>";
        }
        // Only the detail string is logged, under the tag BLETestCallback; the summary is not
        // logged.
        Log.i("BLETestCallback", html);


        // The detail gets a trailing break so that consecutive code 6 messages stay on separate
        // lines if joined as HTML.
        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        // The summary is sent before the detail. It carries test case 350 and errstate as the
        // third and fourth arguments, while the detail message below passes zeros in both.
        sendMessage(27, msg1, 350, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Follows the same pattern as the Immediate Alert check, for the Link-Loss characteristic,
     * with test case 351.
     */
    public void onTestHasWechatTrackerLinkLossCharacteristic(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerLinkLossCharacteristic *****" + "</font>";
        html = html + "<br>" + "result = " + result;

        String msgStr = new String();
        int errstate = 0;
        if (result) {
            html = html + ", " + "<font color='#0000ff'>" + "has WeChat Tracker Link-Loss Characteristic" + "</font>";
            errstate = 0;
            msgStr = "   Has WeChat Tracker Link-Loss Characteristic";
        } else {
            html = html + ", " + "<font color='#ff0000'>" + "has no WeChat Tracker Link-Loss Characteristic: " + "</font>" + e;
            errstate = 1;
            msgStr = "   <font color='#ff0000'> Has no WeChat Tracker Link-Loss Characteristic</font>";
        }
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 351, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Follows the same pattern for the Tx-Power characteristic, with test case 352.
     */
    public void onTestHasWechatTrackerTxPowerCharacteristic(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerTxPowerCharacteristic *****" + "</font>";
        html = html + "<br>" + "result = " + result;

        String msgStr = new String();
        int errstate = 0;
        if (result) {
            html = html + ", " + "<font color='#0000ff'>" + "has WeChat Tracker Tx-Power Characteristic" + "</font>";
            errstate = 0;
            msgStr = "   Has WeChat Tracker Tx-Power Characteristic";
        } else {
            html = html + ", " + "<font color='#ff0000'>" + "has no WeChat Tracker Tx-Power Characteristic: " + "</font>" + e;
            errstate = 1;
            msgStr = "   <font color='#ff0000'> Has no WeChat Tracker Tx-Power Characteristic</font>";
        }
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 352, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Follows the same pattern for the Battery characteristic, with test case 353.
     */
    public void onTestHasWechatTrackerBatteryCharacteristic(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerBatteryCharacteristic *****" + "</font>";
        html = html + "<br>" + "result = " + result;

        String msgStr = new String();
        int errstate = 0;
        if (result) {
            html = html + ", " + "<font color='#0000ff'>" + "has WeChat Tracker Battery Characteristic" + "</font>";
            errstate = 0;
            msgStr = "   Has WeChat Tracker Battery Characteristic";
        } else {
            html = html + ", " + "<font color='#ff0000'>" + "has no WeChat Tracker Battery Characteristic: " + "</font>" + e;
            errstate = 1;
            msgStr = "   <font color='#ff0000'> Has no WeChat Tracker Battery Characteristic</font>";
        }
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 353, errstate);
        sendMessage(6, msg, 0, 0);
    }


    /**
     * Property checks do not judge the property themselves. They take the caller's result flag and
     * use e as the summary text, indented by three spaces, so whatever description the caller
     * built becomes the summary. In the detail, e also follows the result after a comma. A null e
     * is concatenated as the text "null". Sends test case 354.
     */
    public void onTestWechatTrackerImmediateAlertCharacteristicProperty(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerImmediateAlertCharacteristicProperty *****" + "</font>";
        html = html + "<br>" + "result = " + result + ", " + e;

        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + e;
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 354, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Same as the Immediate Alert property check, for Link-Loss, with test case 355.
     */
    public void onTestWechatTrackerLinkLossCharacteristicProperty(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerLinkLossCharacteristicProperty *****" + "</font>";
        html = html + "<br>" + "result = " + result + ", " + e;

        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + e;
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 355, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Same as the Immediate Alert property check, for Tx-Power, with test case 356.
     */
    public void onTestWechatTrackerTxPowerCharacteristicProperty(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerTxPowerCharacteristicProperty *****" + "</font>";
        html = html + "<br>" + "result = " + result + ", " + e;

        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + e;
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 356, errstate);
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Same as the Immediate Alert property check, for Battery, with test case 357.
     */
    public void onTestWechatTrackerBatteryCharacteristicProperty(boolean result, String e) {
        String html = "<font color='#EB8E55'>" + "***** onTestWechatTrackerBatteryCharacteristicProperty *****" + "</font>";
        html = html + "<br>" + "result = " + result + ", " + e;

        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + e;
        Log.i("BLETestCallback", html);


        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);
        sendMessage(27, msg1, 357, errstate);
        sendMessage(6, msg, 0, 0);
    }


    /**
     * valueSrc is an ordinal of WechatGattAttributes.ProfileDataSrc. A negative value, or one not
     * below the number of constants, makes values()[valueSrc] throw ArrayIndexOutOfBoundsException
     * before anything is sent. Link-loss read maps to 359, Tx-power read to 361 and battery read
     * to 362. Any other constant gets a generic header and keeps testcase -1, yet code 27 is still
     * sent with -1.
     */
    @Override
    public void onSimpleProfileRead(boolean result, String value, int valueSrc) {
        String html;
        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + value;
        int testcase = -1;
        // The summary is built before the switch because it depends only on result and value, not
        // on the source.
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);

        switch (WechatGattAttributes.ProfileDataSrc.values()[valueSrc]) {
            case WechatTrackerLinkLossRead:
                html = "<font color='#2E8B57'>" + "*****onWechatTrackerLinkLossRead*****" + "</font>"
                        + "<br>" + " result = " + result;
                testcase = 359;
                break;
            case WechatTrackerTxPowerRead:
                html = "<font color='#2E8B57'>" + "*****onWechatTrackerTxPowerRead*****" + "</font>"
                        + "<br>" + " result = " + result;
                testcase = 361;
                break;

            case WechatTrackerBatteryLevelRead:
                html = "<font color='#2E8B57'>" + "*****onWechatTrackerBatteryLevelRead*****" + "</font>"
                        + "<br>" + " result = " + result;
                testcase = 362;
                break;
            default:
                html = "<font color='#2E8B57'>" + "*****onRecieveExtraData*****" + "</font>"
                        + "<br>" + " result = " + result;
                break;
        }
        // The summary goes out before the detail is completed, which keeps the same order
        // (summary, then detail) as the check callbacks.
        sendMessage(27, msg1, testcase, errstate);

        // The label's color and wording depend on result, and value always follows on its own
        // line. For example, result true with value "64" appends ",Received Data:" in blue, then a
        // break, then 64.
        if (result) {
            html = html + "," + "<font color='#0000ff'>" + "Received Data:" + "</font>" + "<br>" + value;
        } else {
            html = html + "," + "<font color='#ff0000'>" + "Received Data error:" + "</font>" + "<br>" + value;
        }

        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");
        sendMessage(6, msg, 0, 0);
    }

    /**
     * Immediate Alert write maps to 358 and Link-Loss write to 360, so write and read cases
     * interleave across 358–362. Any other constant gets the onWriteData header and testcase -1.
     * writeSrc has the same range precondition as valueSrc in the read callback.
     */
    @Override
    public void onSimpleProfileWrite(boolean result, String value, int writeSrc) {
        String html;
        int errstate = (result) ? 0 : 1;
        String msgStr = "   " + value;
        MsgObj.MsgTestObj msg1 = new MsgObj.MsgTestObj(result, msgStr);

        int testcase = -1;

        switch (WechatGattAttributes.ProfileDataSrc.values()[writeSrc]) {
            case WechatTrackerImmediateAlertWrite:
                html = "<font color='#2E8B57'>" + "*****onWechatTrackerImmediateAlertWrite*****" + "</font>" +
                        "<br>" + " result = " + result;
                testcase = 358;
                break;
            case WechatTrackerLinkLossWrite:
                html = "<font color='#2E8B57'>" + "*****onWechatTrackerLinkLossWrite*****" + "</font>" +
                        "<br>" + " result = " + result;
                testcase = 360;
                break;
            default:
                html = "<font color='#2E8B57'>" + "*****onWriteData*****" + "</font>" +
                        "<br>" + " result = " + result;
                break;
        }
        sendMessage(27, msg1, testcase, errstate);

        // Mirrors the read callback, with a Write Data label in blue on success or red on failure,
        // followed by value.
        if (result) {
            html = html + "," + "<font color='#0000ff'>" + "Write Data:" + "</font>" + "<br>" + value;
        } else {
            html = html + "," + "<font color='#ff0000'>" + "Write Data error:" + "</font>" + "<br>" + value;
        }

        MsgObj.MsgTestObj msg = new MsgObj.MsgTestObj(result, html + "<br>");

        // The full detail is always sent last, with zeros in both int arguments.
        sendMessage(6, msg, 0, 0);
    }

}
