/*
 * Turns the light-device checks of a BLE test run into messages for the Handler given to the
 * constructor. Each callback builds an HTML-marked log entry and a short status line, writes the
 * entry to the Android log, and then calls sendMessage twice. The first call uses what 27 with the
 * status line, an item id and a state of 0 or 1. The second call uses what 6 with the full entry.
 * Existence checks use items 201 to 204, and property checks use items 205 to 208, in the order
 * color, work state, state change, control point. Read, indicate and write results choose their
 * item id from the ProfileDataSrc constant at ordinal profileType.
 */
package com.example.airsync_test.simpleble.testcallback;

import android.os.Handler;
import android.util.Log;

import com.example.airsync_test.MsgObj;
import com.example.airsync_test.simpleble.WechatGattAttributes;

public class WechatLightTestCallback extends BaseTestCallback {

    /**
     * The tag string matches the literal used in StepTestCallback, so log entries from both
     * classes fall under one filter.
     */
    private final String TAG = "BLETestCallback";
    public WechatLightTestCallback(Handler handler) {
        super(handler);
    }

    /**
     * Existence check for the color characteristic, under item 201. The failure text gets errCode
     * in the log entry only, while the status line is a fixed message.
     */
    public void onTestHasLightColorCharacteristic(boolean success, String errCode) {
        String logString = "<font color='#EB8E55'>***** onTestLightColorCharacteristic *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", <font color='#0000ff'>has WeChat Light Color Characteristic</font>";
            errState = 0;
            msgString="   Has Light Color Characteristic";
        }else
        {
            logString += ", <font color='#ff0000'>has no WeChat Light Color Characteristic: </font>"+errCode;
            errState = 1;
            msgString = "   <font color='#ff0000'> Has no Light Color Characteristic</font>";
        }
        Log.i(TAG, logString);

        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        // 27 updates the state of a test item, 6 appends text to the log view
        sendMessage(27,msgTestObj, 201, errState);
        sendMessage(6, msgTest, 0, 0);
    }
    /**
     * Existence check for the work-state characteristic, under item 202. errState ends at 0 on
     * success and 1 on failure.
     */
    public void onTestHasLightWorkStateCharacteristic(boolean success, String errCode) {
        String logString = "<font color='#EB8E55'>***** onTestLightWorkStateCharacteristic *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", <font color='#0000ff'>has WeChat Light WorkState Characteristic</font>";
            errState = 0;
            msgString="   Has Light WorkState Characteristic";
        }else
        {
            logString += ", <font color='#ff0000'>has no WeChat Light WorkState Characteristic: </font>"+errCode;
            errState = 1;
            msgString = "   <font color='#ff0000'> Has no Light WorkState Characteristic</font>";
        }
        Log.i(TAG, logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 202, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    /**
     * Existence check for the state-change characteristic, under item 203. The logic is identical
     * to the color check, and only the texts and item id differ.
     */
    public void onTestHasLightStateChangeCharacteristic(boolean success, String errCode) {
        String logString = "<font color='#EB8E55'>***** onTestLightStateChangeCharacteristic *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", <font color='#0000ff'>has WeChat Light StateChange Characteristic</font>";
            errState = 0;
            msgString="   Has Light StateChange Characteristic";
        }else
        {
            logString += ", <font color='#ff0000'>has no WeChat Light StateChange Characteristic: </font>"+errCode;
            errState = 1;
            msgString = "   <font color='#ff0000'> Has no Light StateChange Characteristic</font>";
        }
        Log.i(TAG, logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 203, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    /**
     * Existence check for the control-point characteristic, under item 204. It is the last of the
     * four existence items.
     */
    public void onTestHasLightCtrlPointCharacteristic(boolean success, String errCode) {
        String logString = "<font color='#EB8E55'>***** onTestLightCtrlPointCharacteristic *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", <font color='#0000ff'>has WeChat Light CtrlPoint Characteristic</font>";
            errState = 0;
            msgString="   Has Light CtrlPoint Characteristic";
        }else
        {
            logString += ", <font color='#ff0000'>has no WeChat Light CtrlPoint Characteristic: </font>"+errCode;
            errState = 1;
            msgString = "   <font color='#ff0000'> Has no Light CtrlPoint Characteristic</font>";
        }
        Log.i(TAG, logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 204, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    /**
     * Property check for the color characteristic, under item 205. errStr is shown as given in
     * both branches, so only the 0/1 state tells success from failure on the status line.
     */
    public void onTestHasLightColorCharacteristicProperty(boolean success, String errStr) {
        String logString = "<font color='#EB8E55'>***** onTestLightColorCharacteristicProperty *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", " + errStr;
            errState = 0;
            msgString="   "+errStr;
        }else
        {
            logString += ", " + errStr;
            errState = 1;
            msgString = "   "+errStr;
        }
        Log.i(TAG, logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 205, errState);
        sendMessage(6, msgTest, 0, 0);
    }
    /**
     * Property check for the work-state characteristic, under item 206. It follows the same
     * pass-through pattern as the color property check.
     */
    public void onTestHasLightWorkStateCharacteristicProperty(boolean success, String errStr) {
        String logString = "<font color='#EB8E55'>***** onTestLightWorkStateCharacteristicProperty *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", " + errStr;
            errState = 0;
            msgString="   "+errStr;
        }else
        {
            logString += ", " + errStr;
            errState = 1;
            msgString = "   "+errStr;
        }
        Log.i(TAG, logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 206, errState);
        sendMessage(6, msgTest, 0, 0);
    }
    /**
     * Property check for the state-change characteristic, under item 207. It uses the same pattern
     * as the other property checks.
     */
    public void onTestHasLightStateChangeCharacteristicProperty(boolean success, String errStr) {
        String logString = "<font color='#EB8E55'>***** onTestLightStateChangeCharacteristicProperty *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", " + errStr;
            errState = 0;
            msgString="   "+errStr;
        }else
        {
            logString += ", " + errStr;
            errState = 1;
            msgString = "   "+errStr;
        }
        Log.i(TAG, logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 207, errState);
        sendMessage(6, msgTest, 0, 0);
    }
    /**
     * Property check for the control-point characteristic, under item 208. It closes the 205 to
     * 208 range.
     */
    public void onTestHasLightCtrlPointCharacteristicProperty(boolean success, String errStr) {
        String logString = "<font color='#EB8E55'>***** onTestLightCtrlPointCharacteristicProperty *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", " + errStr;
            errState = 0;
            msgString="   "+errStr;
        }else
        {
            logString += ", " + errStr;
            errState = 1;
            msgString = "   "+errStr;
        }
        Log.i(TAG, logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 208, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    @Override
    public void onSimpleProfileRead(boolean success, String errCode, int profileType) {
        int stateFlag = success ? 0 : 1;
        String resultStr = "   "+errCode;
        int msgWhat = -1;
        // The status object holds three spaces plus errCode and is built before the switch.
        // Changing resultStr inside the switch therefore affects only the log entry, not this
        // object.
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success, resultStr);
        switch (WechatGattAttributes.ProfileDataSrc.values()[profileType]) {
            case LightFeatureRead:
                msgWhat = 200;
                resultStr = "<font color='#2E8B57'>*****onLightFeatureRead*****</font>" + "<br>" +" result = " + success;
                break;
            case LightColorRead:
                msgWhat = 209;
                resultStr = "<font color='#2E8B57'>*****onLightColorRead*****</font>" + "<br>" +" result = " + success;
                break;
            case LightWorkStateRead:
                msgWhat = 212;
                resultStr = "<font color='#2E8B57'>*****onLightWorkStateRead*****</font>" + "<br>" +" result = " + success;
                break;
            case LightStateChangeIndicate:
                msgWhat = 215;
                resultStr = "<font color='#2E8B57'>*****onLightStateChangeIndicate*****</font>" + "<br>" +" result = " + success;
                // The extra what codes do not follow the order of the item ids. State change sends
                // 152 with item 215, and work state sends 151 with item 214.
                sendMessage(152, msgTestObj, 0, 0);
                break;
            case LightWorkStateIndicate:
                msgWhat = 214;
                resultStr = "<font color='#2E8B57'>*****onLightWorkStateIndicate*****</font>" + "<br>" +" result = " + success;
                sendMessage(151, msgTestObj, 0, 0);
                break;
            case LightColorIndicate:
                msgWhat = 211;
                resultStr = "<font color='#2E8B57'>*****onLightColorIndicate*****</font>" + "<br>" +" result = " + success;
                sendMessage(150, msgTestObj, 0, 0);
                break;
            case LightCtrlPointIndicate:
                msgWhat = 217;
                resultStr = "<font color='#2E8B57'>*****onLightCtrlPointIndicate*****</font>" + "<br>" +" result = " + success;
                sendMessage(153, msgTestObj, 0, 0);
                break;
            // Sources that are not light constants keep msgWhat at -1, and that value is still
            // sent as the item id.
            default:
                resultStr = "<font color='#2E8B57'>*****onRecieveExtraData*****</font>" + "<br>" +" result = " + success;
                break;

        }

        sendMessage(27,msgTestObj, msgWhat, stateFlag);

        // errCode carries the received data or the error text, and it is appended below the chosen
        // heading in both branches.
        if(success)
        {
            resultStr += ",<font color='#0000ff'>Received Data:</font>"+ "<br>"+ errCode;
        }else
        {
            resultStr += ",<font color='#ff0000'>Received Data error:</font>" + "<br>"+ errCode;
        }
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, resultStr+ "<br>");
        sendMessage(6, msgTest, 0, 0);
    }

    @Override
    public void onSimpleProfileWrite(boolean success, String errCode, int profileType) {

        int stateFlag = success ? 0 : 1;
        String resultStr = "   "+errCode;
        int msgWhat = -1;
        // As in the read handler, this status object is fixed before the switch runs. The switch
        // changes only the log heading.
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success, resultStr);
        switch (WechatGattAttributes.ProfileDataSrc.values()[profileType]) {
            case LightColorWrite:
                msgWhat = 210;
                resultStr = "<font color='#2E8B57'>*****onLightColorWrite*****</font>" + "<br>" +" result = " + success;
                break;
            case LightWorkStateWrite:
                msgWhat = 213;
                resultStr = "<font color='#2E8B57'>*****onLightWorkStateWrite*****</font>" + "<br>" +" result = " + success;
                break;
            case LightCtrlPointWrite:
                msgWhat = 216;
                resultStr = "<font color='#2E8B57'>*****onLightCtrlPointWrite*****</font>" + "<br>" +" result = " + success;
                break;
            default:
                resultStr = "<font color='#2E8B57'>*****onWriteData*****</font>" + "<br>" +" result = " + success;
                break;
        }

        // The state update is sent before the log entry, so the item id chosen above is used even
        // when it is -1.
        sendMessage(27,msgTestObj, msgWhat, stateFlag);
        if(success)
        {
            resultStr += ",<font color='#0000ff'>Write Data:</font>"+ "<br>" + errCode;
        }else
        {
            resultStr += ",<font color='#ff0000'>Write Data error:</font>" + "<br>" +errCode;
        }
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, resultStr+ "<br>");
        sendMessage(6, msgTest, 0, 0);
    }
}
