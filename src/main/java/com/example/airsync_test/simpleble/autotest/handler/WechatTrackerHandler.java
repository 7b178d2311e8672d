/*
 * Collects the outcome of a profile autotest run from Android Message objects and exposes
 * pass/fail flags and collected text to the caller. handleMessage reads msg.what as a step code
 * from 350 to 362, msg.arg1 as the failure marker (1 means failed) and msg.obj as text. It records
 * each step in three inner holders: one flag saying the step reported at all, one flag saying it
 * passed, and, for the read/write steps, a text buffer. The getters then read these holders, and
 * reset clears them together with the inherited state so the handler can be reused for another
 * run.
 */
package com.example.airsync_test.simpleble.autotest.handler;

import android.os.Message;
import android.util.Log;

/**
 * Purpose: used to test data received by WechatTrackerProfile
 */
public class WechatTrackerHandler extends BaseHandler {

    /**
     * Text buffers for the five read/write steps (codes 358 to 362); they grow across messages
     * until reset clears them.
     */
    WechatTrackerProfileErrMsg mWechatTrackerProfileErrMsg = new WechatTrackerProfileErrMsg();
    /**
     * Per-step "has reported" flags; a flag turns true when its code arrives, whether that step
     * passed or failed.
     */
    WechatTrackerProfileDebugState mWechatTrackerProfileDebugState = new WechatTrackerProfileDebugState();
    /**
     * Per-step pass flags, where true means the step passed; the summary getters combine these
     * with the inherited connect flags.
     */
    AUTOTEST_WechatTrackerProfileState mAUTOTEST_WechatTrackerProfileState = new AUTOTEST_WechatTrackerProfileState();

    /**
     * super.reset runs first, so the inherited connect flags and errStr_Connect are cleared along
     * with the three holders below. Skipping any of these calls would carry results over from the
     * previous run.
     */
    @Override
    public void reset() {
        super.reset();
        mWechatTrackerProfileErrMsg.reset();
        mWechatTrackerProfileDebugState.reset();
        mAUTOTEST_WechatTrackerProfileState.reset();
    }

    /**
     * Each code from 350 to 362 maps to exactly one step, and any other code is only logged. A
     * later message with the same code overwrites that step's pass flag, so the last report wins.
     * For codes 350 to 362, msg.obj must be non-null, because its toString is called.
     */
    @Override
    public void handleMessage(Message msg) {
        // The base handler processes every message first, including codes outside this file's
        // switch.
        super.handleMessage(msg);
        int missionState = msg.what; // convey the message type

        // 1 : mission failed ; anything else : normal
        int errState = msg.arg1; // convey the msg return state

        // msg.obj : string content describing the state or any useful message
        mObj = msg.obj;
        Log.i(TAG, "missionState:" + missionState);
        // Codes 350 to 357 append text to the shared inherited errStr_Connect only on failure.
        // Codes 358 to 362 instead append to their own buffer on every message, pass or fail.
        switch (missionState) {
            // Example: what=350 with arg1=1 sets the "reported" flag, appends the text plus "<br>"
            // to errStr_Connect, and records a failure. With arg1=0, or any value other than 1, it
            // records a pass and leaves errStr_Connect unchanged.
            case 350:
                mWechatTrackerProfileDebugState.getImmediateAlertCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristic = false; // test item result property
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristic = true;
                }
                break;
            case 351:
                mWechatTrackerProfileDebugState.getLinkLossCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristic = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristic = true;
                }
                break;
            case 352:
                mWechatTrackerProfileDebugState.getTxPowerCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristic = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristic = true;
                }
                break;
            case 353:
                mWechatTrackerProfileDebugState.getBatteryCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_BatteryCharacteristic = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_BatteryCharacteristic = true;
                }
                break;
            // Codes 354 to 357 repeat the pattern of 350 to 353, but for the characteristic
            // property checks rather than the characteristics themselves.
            case 354:
                mWechatTrackerProfileDebugState.getImmediateAlertProperty = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristicProperty = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristicProperty = true;
                }
                break;
            case 355:
                mWechatTrackerProfileDebugState.getLinkLossProperty = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristicProperty = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristicProperty = true;
                }
                break;
            case 356:
                mWechatTrackerProfileDebugState.getTxPowerProperty = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristicProperty = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristicProperty = true;
                }
                break;
            case 357:
                mWechatTrackerProfileDebugState.getBatteryProperty = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_WechatTrackerProfileState.errState_BatteryCharacteristicProperty = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_BatteryCharacteristicProperty = true;
                }
                break;
            // For 358 to 362, the message text is added to the step's buffer whatever the result,
            // so the buffer holds a log of every report for that step.
            case 358:
                mWechatTrackerProfileDebugState.ImmediateAlertWrite_isTest = true;
                if (errState == 1) {
                    mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertWrite = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertWrite = true;
                }
                // The "<br>" separator means the text can be shown as HTML, one entry per line.
                mWechatTrackerProfileErrMsg.errStr_ImmediateAlertWrite.append(mObj.toString() + "<br>");
                break;
            case 359:
                mWechatTrackerProfileDebugState.LinkLossRead_isTest = true;
                if (errState == 1) {
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossRead = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossRead = true;
                }
                mWechatTrackerProfileErrMsg.errStr_LinkLossRead.append(mObj.toString() + "<br>");
                break;
            case 360:
                mWechatTrackerProfileDebugState.LinkLossWrite_isTest = true;
                if (errState == 1) {
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossWrite = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_LinkLossWrite = true;
                }
                mWechatTrackerProfileErrMsg.errStr_LinkLossWrite.append(mObj.toString() + "<br>");
                break;
            case 361:
                mWechatTrackerProfileDebugState.TxPowerRead_isTest = true;
                if (errState == 1) {
                    mAUTOTEST_WechatTrackerProfileState.errState_TxPowerRead = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_TxPowerRead = true;
                }
                mWechatTrackerProfileErrMsg.errStr_TxPowerRead.append(mObj.toString() + "<br>");
                break;
            case 362:
                mWechatTrackerProfileDebugState.BatteryRead_isTest = true;
                if (errState == 1) {
                    mAUTOTEST_WechatTrackerProfileState.errState_BatteryRead = false;
                } else {
                    mAUTOTEST_WechatTrackerProfileState.errState_BatteryRead = true;
                }
                mWechatTrackerProfileErrMsg.errStr_BatteryRead.append(mObj.toString() + "<br>");
                break;
            default:
                break;
        }
    }

    /**
     * The result is true only when all four inherited connect flags and all eight characteristic
     * and property pass flags are true. It also stores the result in the inherited Connect_done
     * field. Before codes 350 to 357 arrive, those eight flags are false, so the result is false.
     */
    public boolean getWechatTrackerProfileConnectTestResult() {
        if (errState_Connect && errState_StartIndicate && errState_ReadCharacteristic
                && errState_ReadCharacteristicProperty && mAUTOTEST_WechatTrackerProfileState.errState_BatteryCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_BatteryCharacteristicProperty
                && mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristicProperty
                && mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristicProperty
                && mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristicProperty) {
            Connect_done = true;
        } else {
            Connect_done = false;
        }
        return Connect_done;
    }

    /**
     * The result is true only when every check passes except the battery characteristic, which
     * must have failed, that is, its pass flag is false. The battery property flag is not
     * consulted. Example: all flags true except errState_BatteryCharacteristic gives true here and
     * false from getWechatTrackerProfileConnectTestResult. It neither reads nor writes
     * Connect_done.
     */
    public boolean getWechatTrackerProfileConnectTestWarnning() {
        if (errState_Connect && errState_StartIndicate && errState_ReadCharacteristic
                && errState_ReadCharacteristicProperty && !mAUTOTEST_WechatTrackerProfileState.errState_BatteryCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristic
                && mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertCharacteristicProperty
                && mAUTOTEST_WechatTrackerProfileState.errState_LinkLossCharacteristicProperty
                && mAUTOTEST_WechatTrackerProfileState.errState_TxPowerCharacteristicProperty) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The "...Write" and "...Read" getters without "Result" say whether that step reported at all.
     * Use them to tell "not yet run" apart from a false result.
     */
    public boolean getWechatTrackerImmediateAlertWrite() {
        return mWechatTrackerProfileDebugState.ImmediateAlertWrite_isTest;
    }

    /**
     * Unlike the other result flags, this one starts as true. It therefore reads as passed until a
     * code 358 message with arg1=1 arrives.
     */
    public boolean getWechatTrackerImmediateAlertWriteResult() {
        return mAUTOTEST_WechatTrackerProfileState.errState_ImmediateAlertWrite;
    }

    public boolean getWechatTrackerLinkLossWrite() {
        return mWechatTrackerProfileDebugState.LinkLossWrite_isTest;
    }

    public boolean getWechatTrackerLinkLossWriteResult() {
        return mAUTOTEST_WechatTrackerProfileState.errState_LinkLossWrite;
    }

    public boolean getWechatTrackerLinkLossRead() {
        return mWechatTrackerProfileDebugState.LinkLossRead_isTest;
    }

    public boolean getWechatTrackerLinkLossReadResult() {
        return mAUTOTEST_WechatTrackerProfileState.errState_LinkLossRead;
    }

    public boolean getWechatTrackerTxPowerRead() {
        return mWechatTrackerProfileDebugState.TxPowerRead_isTest;
    }

    public boolean getWechatTrackerTxPowerReadResult() {
        return mAUTOTEST_WechatTrackerProfileState.errState_TxPowerRead;
    }

    public boolean getWechatTrackerBatteryRead() {
        return mWechatTrackerProfileDebugState.BatteryRead_isTest;
    }

    public boolean getWechatTrackerBatteryReadResult() {
        return mAUTOTEST_WechatTrackerProfileState.errState_BatteryRead;
    }

    /**
     * Returns a snapshot of the buffer, and the same text is also logged. Later appends or a reset
     * do not change a string that was already returned.
     */
    public String getWechatTrackerImmediateAlertWriteMsg() {
        Log.d(TAG, "***getWechatTrackerImmediateAlertWriteMsg***" + mWechatTrackerProfileErrMsg.errStr_ImmediateAlertWrite.toString());
        return mWechatTrackerProfileErrMsg.errStr_ImmediateAlertWrite.toString();
    }

    public String getWechatTrackerLinkLossWriteMsg() {
        Log.d(TAG, "***getWechatTrackerLinkLossWriteMsg***" + mWechatTrackerProfileErrMsg.errStr_LinkLossWrite.toString());
        return mWechatTrackerProfileErrMsg.errStr_LinkLossWrite.toString();
    }

    public String getWechatTrackerLinkLossReadMsg() {
        Log.d(TAG, "***getWechatTrackerLinkLossReadMsg***" + mWechatTrackerProfileErrMsg.errStr_LinkLossRead.toString());
        return mWechatTrackerProfileErrMsg.errStr_LinkLossRead.toString();
    }

    public String getWechatTrackerTxPowerReadMsg() {
        Log.d(TAG, "***getWechatTrackerTxPowerReadMsg***" + mWechatTrackerProfileErrMsg.errStr_TxPowerRead.toString());
        return mWechatTrackerProfileErrMsg.errStr_TxPowerRead.toString();
    }

    public String getWechatTrackerBatteryReadMsg() {
        Log.d(TAG, "***getWechatTrackerBatteryReadMsg***" + mWechatTrackerProfileErrMsg.errStr_BatteryRead.toString());
        return mWechatTrackerProfileErrMsg.errStr_BatteryRead.toString();
    }

    // describe the WechatTrackerProfile working state
    private class AUTOTEST_WechatTrackerProfileState {
        public boolean errState_ImmediateAlertCharacteristic = false;
        public boolean errState_LinkLossCharacteristic = false;
        public boolean errState_TxPowerCharacteristic = false;
        public boolean errState_BatteryCharacteristic = false;
        public boolean errState_ImmediateAlertCharacteristicProperty = false;
        public boolean errState_LinkLossCharacteristicProperty = false;
        public boolean errState_TxPowerCharacteristicProperty = false;
        public boolean errState_BatteryCharacteristicProperty = false;
        /**
         * Starts as true, unlike every other flag in this class. reset restores the same value.
         */
        public boolean errState_ImmediateAlertWrite = true;
        public boolean errState_LinkLossRead = false;
        public boolean errState_LinkLossWrite = false;
        public boolean errState_TxPowerRead = false;
        public boolean errState_BatteryRead = false;

        public void reset() {
            errState_ImmediateAlertCharacteristic = false;
            errState_LinkLossCharacteristic = false;
            errState_TxPowerCharacteristic = false;
            errState_BatteryCharacteristic = false;
            errState_ImmediateAlertCharacteristicProperty = false;
            errState_LinkLossCharacteristicProperty = false;
            errState_TxPowerCharacteristicProperty = false;
            errState_BatteryCharacteristicProperty = false;
            errState_ImmediateAlertWrite = true;
            errState_LinkLossRead = false;
            errState_LinkLossWrite = false;
            errState_TxPowerRead = false;
            errState_BatteryRead = false;
        }
    }

    // print conditions of WechatTrackerProfile in debug time
    private class WechatTrackerProfileDebugState {
        public boolean getImmediateAlertCharacteristic = false;
        public boolean getLinkLossCharacteristic = false;
        public boolean getTxPowerCharacteristic = false;
        public boolean getBatteryCharacteristic = false;
        public boolean getImmediateAlertProperty = false;
        public boolean getLinkLossProperty = false;
        public boolean getTxPowerProperty = false;
        public boolean getBatteryProperty = false;
        public boolean ImmediateAlertWrite_isTest = false;
        public boolean LinkLossRead_isTest = false;
        public boolean LinkLossWrite_isTest = false;
        public boolean TxPowerRead_isTest = false;
        public boolean BatteryRead_isTest = false;

        public void reset() {
            getImmediateAlertCharacteristic = false;
            getLinkLossCharacteristic = false;
            getTxPowerCharacteristic = false;
            getBatteryCharacteristic = false;
            getImmediateAlertProperty = false;
            getLinkLossProperty = false;
            getTxPowerProperty = false;
            getBatteryProperty = false;
            ImmediateAlertWrite_isTest = false;
            LinkLossRead_isTest = false;
            LinkLossWrite_isTest = false;
            TxPowerRead_isTest = false;
            BatteryRead_isTest = false;
        }
    }

    /**
     * Holds the accumulated message text for the five read/write steps, and handleMessage appends
     * to these buffers.
     */
    private class WechatTrackerProfileErrMsg {
        public StringBuilder errStr_ImmediateAlertWrite = new StringBuilder();
        public StringBuilder errStr_LinkLossWrite = new StringBuilder();
        public StringBuilder errStr_LinkLossRead = new StringBuilder();
        public StringBuilder errStr_TxPowerRead = new StringBuilder();
        public StringBuilder errStr_BatteryRead = new StringBuilder();

        /**
         * The buffers are emptied in place rather than replaced, so each builder object stays the
         * same across runs. Empty buffers are left as they are.
         */
        public void reset() {
            if (errStr_ImmediateAlertWrite != null && errStr_ImmediateAlertWrite.length() != 0) {
                errStr_ImmediateAlertWrite.delete(0, errStr_ImmediateAlertWrite.length());
            }
            if (errStr_LinkLossWrite != null && errStr_LinkLossWrite.length() != 0) {
                errStr_LinkLossWrite.delete(0, errStr_LinkLossWrite.length());
            }
            if (errStr_LinkLossRead != null && errStr_LinkLossRead.length() != 0) {
                errStr_LinkLossRead.delete(0, errStr_LinkLossRead.length());
            }
            if (errStr_TxPowerRead != null && errStr_TxPowerRead.length() != 0) {
                errStr_TxPowerRead.delete(0, errStr_TxPowerRead.length());
            }
            if (errStr_BatteryRead != null && errStr_BatteryRead.length() != 0) {
                errStr_BatteryRead.delete(0, errStr_BatteryRead.length());
            }
        }
    }
}
