/*
 * Turns the pedometer checks of a BLE test run into messages for the Handler given to the
 * constructor, which is passed up to BaseTestCallback. Each callback builds an HTML-marked log
 * entry and a short status line, writes the entry to the Android log, and then calls sendMessage
 * twice. The first call uses what 27 with the status line, a per-check item id and a state of 0
 * for success or 1 for failure. The second call uses what 6 with the full entry. For read and
 * write results, profileType is an ordinal of ProfileDataSrc, and the enum constant chooses the
 * item id.
 */
package com.example.airsync_test.simpleble.testcallback;

import android.os.Handler;
import android.util.Log;

import com.example.airsync_test.MsgObj;
import com.example.airsync_test.simpleble.WechatGattAttributes;

public class StepTestCallback extends BaseTestCallback {

    public StepTestCallback(Handler handler) {
        super(handler);
    }

    /**
     * Reports whether the pedometer measurement characteristic exists, under item 151. On failure,
     * errCode goes into the log entry only, and the status line stays a fixed text.
     */
    public void onTestHasPedometerMeasurementCharacteristic(boolean success, String errCode) {
        String logString = "<font color='#EB8E55'>***** onTestPedometerMeasureCharacteristic *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        // Both branches assign errState, so this starting value of 1 never reaches sendMessage.
        int errState = 1;
        if(success)
        {
            logString += ", <font color='#0000ff'>has WeChat PedometerMeasurement Characteristic</font>";
            errState = 0;
            msgString="   Has PedometerMeasurement Characteristic";
        }else
        {
            logString += ", <font color='#ff0000'>has no WeChat PedometerMeasurement Characteristic: </font>"+errCode;
            errState = 1;
            msgString = "   <font color='#ff0000'> Has no PedometerMeasurement Characteristic</font>";
        }
        Log.i("BLETestCallback", logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        // 27 updates the state of a test item, 6 appends text to the log view
        sendMessage(27,msgTestObj, 151, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    /**
     * Same pattern as the measurement check, but under item 152.
     */
    public void onTestHasPedometerTargetCharacteristic(boolean success, String errCode) {
        String logString = "<font color='#EB8E55'>***** onTestPedometerTargetCharacteristic *****</font>" + "<br>" +"result = " + success;
        String msgString = new String();
        int errState = 1;
        if(success)
        {
            logString += ", <font color='#0000ff'>Has Wechat PedometerTarget Characteristic</font>";
            errState = 0;
            msgString="   Has PedometerTarget Characteristic";
        }else
        {
            logString += ", <font color='#ff0000'>Has no WeChat PedometerTarget Characteristic: </font>"+errCode;
            errState = 1;
            msgString = "   <font color='#ff0000'> Has no PedometerTarget Characteristic</font>";
        }
        Log.i("BLETestCallback", logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 152, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    /**
     * Property checks pass errStr through unchanged in both branches, so the caller's text is
     * shown on success as well as on failure. Only errState (0 or 1) differs between the branches.
     * Results go under item 153.
     */
    public void onTestPedometerMeasurementCharacteristicPermisson(boolean success, String errStr) {
        String logString = "<font color='#EB8E55'>**** onTestMeasurementCharacteristicProperties ****</font>" + "<br>" +"result = " + success;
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
        Log.i("BLETestCallback", logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 153, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    /**
     * Same property pattern as the measurement check, under item 154.
     */
    public void onTestPedometerTargetCharacteristicPermisson(boolean success, String errStr) {
        String logString = "<font color='#EB8E55'>****onTestTargetCharacteristicProperties****</font>" + "<br>" +"result = " + success;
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
            msgString= "   "+errStr;
        }
        Log.i("BLETestCallback", logString);
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, logString+"<br>");
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success,msgString);
        sendMessage(27,msgTestObj, 154, errState);
        sendMessage(6, msgTest, 0, 0);
    }

    /**
     * Both branches assign the same values, so item 101 always gets an empty text and state 0,
     * whatever success is. errCode is not used.
     */
    public void onTestExtraCharacteristic(boolean success, String errCode) {
        String results = new String();
        int resultState = 0;
        if(success)
        {
            results = "";
            resultState = 0;
        }else
        {
            results="";
            resultState = 0;
        }
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, results);
        sendMessage(27,msgTest, 101, resultState);
    }

    /**
     * As with the extra characteristic check, item 103 always gets an empty text and state 0.
     */
    public void onTestExtraCharacteristicPermission(boolean success, String errCode) {
        String results = new String();
        int resultState = 0;
        if(success){
            results="";
            resultState = 0;
        }else{
            results="";
            resultState = 0;
        }
        MsgObj.MsgTestObj msgTest = new MsgObj.MsgTestObj(success, results);
        sendMessage(27,msgTest, 103, resultState);
    }
    @Override
    public void onSimpleProfileRead(boolean success, String errCode, int profileType) {
        int stateFlag = success ? 0 : 1;
        String resultStr = "   "+errCode;
        int msgWhat = -1;
        // The status object is built now from three spaces plus errCode. The later reassignments
        // of resultStr inside the switch change only the log entry, not this object.
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success, resultStr);
        switch (WechatGattAttributes.ProfileDataSrc.values()[profileType]) {
            case StepMeasureRead:
                msgWhat = 155;
                resultStr = "<font color='#2E8B57'>*****onPedometerMeasurementRead*****</font>" + "<br>" +" result = " + success;
                break;
            case StepTargetRead:
                msgWhat = 158;
                resultStr = "<font color='#2E8B57'>*****onPedometerTargetRead*****</font>" + "<br>" +" result = " + success;
                break;
            case StepMeasureIndicate:
                msgWhat = 156;
                resultStr = "<font color='#2E8B57'>*****onPedometerMeasurementIndicate*****</font>" + "<br>" +" result = " + success;
                // Indicate results also send the status object under what 103 (measurement) or 104
                // (target), before the item-state update.
                sendMessage(103, msgTestObj, 0, 0);
                break;
            case StepTargetIdicate:
                msgWhat = 159;
                resultStr = "<font color='#2E8B57'>*****onPedometerTargetIndicate*****</font>" + "<br>" +" result = " + success;
                sendMessage(104, msgTestObj, 0, 0);
                break;
            // For any other source, msgWhat stays -1, and -1 is still passed as the item id in the
            // update below.
            default:
                resultStr = "<font color='#2E8B57'>*****onRecieveExtraData*****</font>" + "<br>" +" result = " + success;
                break;

        }

        sendMessage(27,msgTestObj, msgWhat, stateFlag);

        // errCode carries the received data or the error text, and it is appended below the
        // heading that the switch chose.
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
        MsgObj.MsgTestObj msgTestObj = new MsgObj.MsgTestObj(success, resultStr);
        switch (WechatGattAttributes.ProfileDataSrc.values()[profileType]) {
            case StepTargetWrite:
                msgWhat = 157;
                resultStr = "<font color='#2E8B57'>*****onPedometerTargetWrite*****</font>" + "<br>" +" result = " + success;
                break;
            default:
                resultStr = "<font color='#2E8B57'>*****onWriteData*****</font>" + "<br>" +" result = " + success;
                break;

        }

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
