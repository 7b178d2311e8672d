/*
 * Records the outcome of a light-profile BLE auto-test by decoding handler messages into three
 * groups of per-check state, and exposes that state through boolean and string getters.
 * handleMessage() first passes each message to the base handler, then uses message.what to pick a
 * check and message.arg1 to decide pass or fail. The debug-state flags note that a check has
 * reported, the AUTOTEST flags note whether it passed, and the error-message builders collect its
 * text. reset() clears all three groups together with the base state, and the getters only read
 * what handleMessage() has stored.
 */
package com.example.airsync_test.simpleble.autotest.handler;

import android.os.Message;
import android.util.Log;

public class WechatLightHandler extends BaseHandler {
    /**
     * Arrival flags: each is set true when the matching message code is handled, so a caller can
     * tell "not yet reported" apart from "reported and failed".
     */
    public LightProfileDebugState mLightProfileDebugState = new LightProfileDebugState();
    /**
     * Per-operation text buffers, filled only by the read/write codes (200, 209, 210, 212, 213,
     * 216) and read back by the get...Msg() getters.
     */
    public LightProfileErrMsg mLightProfileErrMsg = new LightProfileErrMsg();
    /**
     * Pass/fail flags: true means the check passed. They are read individually by the
     * get...Result() getters and combined by the two connect-summary methods.
     */
    public AUTOTEST_LightProfileState mAUTOTEST_LightProfileState = new AUTOTEST_LightProfileState();

    /**
     * Holds one "has this check reported yet" flag per characteristic, per property and per
     * read/write test. Flags only ever go from false to true in handleMessage(), and only reset()
     * clears them.
     */
    protected class LightProfileDebugState {
        public boolean getColorCharacteristic = false;
        public boolean getWorkStateCharacteristic = false;
        public boolean getStateChangeCharacteristic = false;
        public boolean getCtrlPointCharacteristic = false;

        public boolean getColorProperty = false;
        public boolean getWorkStateProperty = false;
        public boolean getStateChangeProperty = false;
        public boolean getCtrlPointProperty = false;

        public boolean ColorRead_isTest = false;
        public boolean ColorWrite_isTest = false;
        public boolean WorkStateRead_isTest = false;
        public boolean WorkStateWrite_isTest = false;
        public boolean CtrlPointWrite_isTest = false;

        public boolean FeatureRead_isTest = false;//this is feature read


        /**
         * Clears every arrival flag so a new test run starts with no check marked as reported.
         */
        public void reset() {
            getColorCharacteristic = false;
            getWorkStateCharacteristic = false;
            getStateChangeCharacteristic = false;
            getCtrlPointCharacteristic = false;

            getColorProperty = false;
            getWorkStateProperty = false;
            getStateChangeProperty = false;
            getCtrlPointProperty = false;

            ColorRead_isTest = false;
            ColorWrite_isTest = false;
            WorkStateRead_isTest = false;
            WorkStateWrite_isTest = false;
            CtrlPointWrite_isTest = false;

            FeatureRead_isTest = false;
        }
    }

    /**
     * One StringBuilder per read/write operation. Connection-stage text for codes 201–208 is not
     * stored here; it goes to the inherited errStr_Connect instead.
     */
    protected class LightProfileErrMsg {
        public StringBuilder errStr_ColorRead;
        public StringBuilder errStr_ColorWrite;
        public StringBuilder errStr_WorkStateRead;
        public StringBuilder errStr_WorkStateWrite;
        public StringBuilder errStr_CtrlPointWrite;
        public StringBuilder errStr_FeatureRead;

        /**
         * Creating every builder up front lets handleMessage() call append() on them without null
         * checks.
         */
        public LightProfileErrMsg() {
            errStr_ColorRead = new StringBuilder();
            errStr_ColorWrite = new StringBuilder();
            errStr_WorkStateRead = new StringBuilder();
            errStr_WorkStateWrite = new StringBuilder();
            errStr_CtrlPointWrite = new StringBuilder();
            errStr_FeatureRead = new StringBuilder();
        }

        /**
         * Empties each builder in place rather than replacing it, so existing references stay
         * valid. The null and length guards skip builders that are missing or already empty.
         */
        public void reset() {
            if (errStr_ColorRead != null && errStr_ColorRead.length() != 0)
                errStr_ColorRead.delete(0, errStr_ColorRead.length());
            if (errStr_ColorWrite != null && errStr_ColorWrite.length() != 0)
                errStr_ColorWrite.delete(0, errStr_ColorWrite.length());
            if (errStr_WorkStateRead != null && errStr_WorkStateRead.length() != 0)
                errStr_WorkStateRead.delete(0, errStr_WorkStateRead.length());
            if (errStr_WorkStateWrite != null && errStr_WorkStateWrite.length() != 0)
                errStr_WorkStateWrite.delete(0, errStr_WorkStateWrite.length());
            if (errStr_CtrlPointWrite != null && errStr_CtrlPointWrite.length() != 0)
                errStr_CtrlPointWrite.delete(0, errStr_CtrlPointWrite.length());
            if (errStr_FeatureRead != null && errStr_FeatureRead.length() != 0)
                errStr_FeatureRead.delete(0, errStr_FeatureRead.length());
        }

    }

    /**
     * Pass flags for the light-profile checks. They start false, so a check that never reports
     * counts as not passed in getLightProfileConnectTestResult().
     */
    protected class AUTOTEST_LightProfileState {
        public boolean errState_ColorCharacteristic = false;
        public boolean errState_WorkStateCharacteristic = false;
        public boolean errState_StateChangeCharacteristic = false;
        public boolean errState_CtrlPointCharacteristic = false;

        public boolean errState_ColorProperty = false;
        public boolean errState_WorkStateProperty = false;
        public boolean errState_StateChangeProperty = false;
        public boolean errState_CtrlPointProperty = false;

        public boolean errState_ColorWrite = false;
        public boolean errState_ColorRead = false;
        public boolean errState_WorkStateWrite = false;
        public boolean errState_WorkStateRead = false;
        public boolean errState_CtrlPointWrite = false;
        public boolean errState_FeatureRead = false;

        public void reset() {
            errState_ColorCharacteristic = false;
            errState_WorkStateCharacteristic = false;
            errState_StateChangeCharacteristic = false;
            errState_CtrlPointCharacteristic = false;

            errState_ColorProperty = false;
            errState_WorkStateProperty = false;
            errState_StateChangeProperty = false;
            errState_CtrlPointProperty = false;

            errState_ColorWrite = false;
            errState_ColorRead = false;
            errState_WorkStateWrite = false;
            errState_WorkStateRead = false;
            errState_CtrlPointWrite = false;
            errState_FeatureRead = false;
        }
    }

    /**
     * Base state is cleared first, then the debug flags, the message buffers and the pass flags.
     * Call this between runs so that flags and text from the previous device do not carry over.
     */
    @Override
    public void reset() {
        super.reset();
        mLightProfileDebugState.reset();
        mLightProfileErrMsg.reset();
        mAUTOTEST_LightProfileState.reset();
    }

    /**
     * Maps message.what to a check. Codes 201–208 cover characteristic and property discovery, and
     * 200, 209, 210, 212, 213 and 216 cover feature, colour, work-state and control-point reads
     * and writes. For every handled code, message.obj must be non-null, because toString() is
     * called on it.
     */
    @Override
    public void handleMessage(Message message) {
        // The base handler sees every message first, so base-level codes are processed there even
        // though this switch ignores them.
        super.handleMessage(message);
        int missionState = message.what;
        // arg1 == 1 marks failure. Any other value, including 0, counts as a pass.
        int errState = message.arg1;
        // Kept in the inherited field, so the last message object stays visible to other code
        // after this call returns.
        mObj = message.obj;
        Log.i(TAG, "missionState:" + missionState);
        switch (missionState)//set the state
        {
            // Example: what=201, arg1=1 appends obj text plus "<br>" to errStr_Connect and leaves
            // the colour-characteristic check failed. With what=201 and arg1=0, nothing is
            // appended and the check passes. Cases 201–208 all follow this pattern, and a later
            // message for the same code overwrites the flag.
            case 201:
                mLightProfileDebugState.getColorCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_ColorCharacteristic = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_ColorCharacteristic = true;
                }
                break;
            case 202:
                mLightProfileDebugState.getWorkStateCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_WorkStateCharacteristic = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_WorkStateCharacteristic = true;
                }
                break;
            case 203:
                mLightProfileDebugState.getStateChangeCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_StateChangeCharacteristic = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_StateChangeCharacteristic = true;
                }
                break;

            case 204:
                mLightProfileDebugState.getCtrlPointCharacteristic = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_CtrlPointCharacteristic = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_CtrlPointCharacteristic = true;
                }
                break;
            case 205:
                mLightProfileDebugState.getColorProperty = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_ColorProperty = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_ColorProperty = true;
                }
                break;
            case 206:
                mLightProfileDebugState.getWorkStateProperty = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_WorkStateProperty = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_WorkStateProperty = true;
                }
                break;
            case 207:
                mLightProfileDebugState.getStateChangeProperty = true;
                if (errState == 1) {
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_StateChangeProperty = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_StateChangeProperty = true;
                }
                break;
            case 208:
                mLightProfileDebugState.getCtrlPointProperty = true;
                if (errState == 1) {
                    // Unlike the discovery cases, the read/write cases append obj text whether the
                    // check passed or failed, and add no separator. Repeated messages for one code
                    // therefore run their text together in the same buffer.
                    errStr_Connect.append(mObj.toString() + "<br>");
                    mAUTOTEST_LightProfileState.errState_CtrlPointProperty = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_CtrlPointProperty = true;
                }
                break;
            case 209:
                mLightProfileDebugState.ColorRead_isTest = true;
                mLightProfileErrMsg.errStr_ColorRead.append(mObj.toString());
                if (errState == 1) {
                    mAUTOTEST_LightProfileState.errState_ColorRead = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_ColorRead = true;
                }
                break;
            case 212:
                mLightProfileDebugState.WorkStateRead_isTest = true;
                mLightProfileErrMsg.errStr_WorkStateRead.append(mObj.toString());
                if (errState == 1) {
                    mAUTOTEST_LightProfileState.errState_WorkStateRead = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_WorkStateRead = true;
                }
                break;
            // Feature read uses code 200, below the discovery range, and is handled like the other
            // read tests.
            case 200:
                mLightProfileDebugState.FeatureRead_isTest = true;
                mLightProfileErrMsg.errStr_FeatureRead.append(mObj.toString());
                if (errState == 1) {
                    mAUTOTEST_LightProfileState.errState_FeatureRead = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_FeatureRead = true;
                }
                break;
            case 210:
                mLightProfileDebugState.ColorWrite_isTest = true;
                mLightProfileErrMsg.errStr_ColorWrite.append(mObj.toString());
                if (errState == 1) {
                    mAUTOTEST_LightProfileState.errState_ColorWrite = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_ColorWrite = true;
                }
                break;
            case 213:
                mLightProfileDebugState.WorkStateWrite_isTest = true;
                mLightProfileErrMsg.errStr_WorkStateWrite.append(mObj.toString());
                if (errState == 1) {
                    mAUTOTEST_LightProfileState.errState_WorkStateWrite = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_WorkStateWrite = true;
                }
                break;
            case 216:
                mLightProfileDebugState.CtrlPointWrite_isTest = true;
                mLightProfileErrMsg.errStr_CtrlPointWrite.append(mObj.toString());
                if (errState == 1) {
                    mAUTOTEST_LightProfileState.errState_CtrlPointWrite = false;
                } else {
                    mAUTOTEST_LightProfileState.errState_CtrlPointWrite = true;
                }
                break;

            // Unlisted codes, such as 211, 214 and 215, change nothing here beyond what
            // super.handleMessage() already did.
            default:
                break;
        }
    }


    /**
     * Passes only when the four inherited connect-stage flags and all eight characteristic and
     * property flags are true. If any one is false, for example because a property message never
     * arrived, the result is false.
     */
    public boolean getLightProfileConnectTestResult() {
        if (errState_Connect && errState_StartIndicate && errState_ReadCharacteristic && errState_ReadCharacteristicProperty
                && mAUTOTEST_LightProfileState.errState_ColorCharacteristic && mAUTOTEST_LightProfileState.errState_StateChangeCharacteristic && mAUTOTEST_LightProfileState.errState_WorkStateCharacteristic && mAUTOTEST_LightProfileState.errState_CtrlPointCharacteristic
                && mAUTOTEST_LightProfileState.errState_ColorProperty && mAUTOTEST_LightProfileState.errState_WorkStateProperty && mAUTOTEST_LightProfileState.errState_StateChangeProperty && mAUTOTEST_LightProfileState.errState_CtrlPointProperty)
        {
            // The result is also stored in the inherited Connect_done field, so calling this
            // method updates shared state as well as returning the value.
            Connect_done = true;
        } else {
            Connect_done = false;
        }
        return Connect_done;
    }

    /**
     * True when connect and indicate passed and all eight light characteristic and property checks
     * passed, but errState_ReadCharacteristic is false. errState_ReadCharacteristicProperty is not
     * consulted. The result is not stored anywhere.
     */
    public boolean getLightProfileConnectWarnning() {
        if (errState_Connect && errState_StartIndicate && !errState_ReadCharacteristic
                && mAUTOTEST_LightProfileState.errState_ColorCharacteristic && mAUTOTEST_LightProfileState.errState_StateChangeCharacteristic && mAUTOTEST_LightProfileState.errState_WorkStateCharacteristic && mAUTOTEST_LightProfileState.errState_CtrlPointCharacteristic
                && mAUTOTEST_LightProfileState.errState_ColorProperty && mAUTOTEST_LightProfileState.errState_WorkStateProperty && mAUTOTEST_LightProfileState.errState_StateChangeProperty && mAUTOTEST_LightProfileState.errState_CtrlPointProperty)
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The getters come in pairs: getLightX() says whether the X message arrived, and
     * getLightXResult() says whether it passed. A Result of false is only meaningful once the
     * matching arrival flag is true.
     */
    public boolean getLightFeatureRead() {
        return mLightProfileDebugState.FeatureRead_isTest;
    }

    public boolean getLightFeatureReadResult() {
        return mAUTOTEST_LightProfileState.errState_FeatureRead;
    }

    public boolean getLightColorRead() {
        return mLightProfileDebugState.ColorRead_isTest;
    }

    public boolean getLightColorReadResult() {
        return mAUTOTEST_LightProfileState.errState_ColorRead;
    }

    public boolean getLightColorWrite() {
        return mLightProfileDebugState.ColorWrite_isTest;
    }

    public boolean getLightColorWriteResult() {
        return mAUTOTEST_LightProfileState.errState_ColorWrite;
    }

    public boolean getLightWorkStateRead() {
        return mLightProfileDebugState.WorkStateRead_isTest;
    }

    public boolean getLightWorkStateReadResult() {
        return mAUTOTEST_LightProfileState.errState_WorkStateRead;
    }

    public boolean getLightWorkStateWrite() {
        return mLightProfileDebugState.WorkStateWrite_isTest;
    }

    public boolean getLightWorkStateWriteResult() {
        return mAUTOTEST_LightProfileState.errState_WorkStateWrite;
    }

    public boolean getLightCtrlPointWrite() {
        return mLightProfileDebugState.CtrlPointWrite_isTest;
    }

    public boolean getLightCtrlPointWriteResult() {
        return mAUTOTEST_LightProfileState.errState_CtrlPointWrite;
    }

    /**
     * Each get...Msg() getter logs and returns a snapshot of its buffer. An operation that never
     * reported returns an empty string.
     */
    public String getLightFeatureReadMsg() {
        Log.d(TAG, "***getLightFeatureReadMsg***" + mLightProfileErrMsg.errStr_FeatureRead.toString());
        return mLightProfileErrMsg.errStr_FeatureRead.toString();
    }

    public String getLightColorReadMsg() {
        Log.d(TAG, "***getLightColorReadMsg***" + mLightProfileErrMsg.errStr_ColorRead.toString());
        return mLightProfileErrMsg.errStr_ColorRead.toString();
    }

    public String getLightColorWriteMsg() {
        Log.d(TAG, "***getLightColorWriteMsg***" + mLightProfileErrMsg.errStr_ColorWrite.toString());
        return mLightProfileErrMsg.errStr_ColorWrite.toString();
    }

    public String getLightWorkStateReadMsg() {
        Log.d(TAG, "***getLightWorkStateReadMsg***" + mLightProfileErrMsg.errStr_WorkStateRead.toString());
        return mLightProfileErrMsg.errStr_WorkStateRead.toString();
    }

    public String getLightWorkStateWriteMsg() {
        Log.d(TAG, "***getLightWorkStateWriteMsg***" + mLightProfileErrMsg.errStr_WorkStateWrite.toString());
        return mLightProfileErrMsg.errStr_WorkStateWrite.toString();
    }

    /**
     * Returns the control-point write buffer, and, unlike the other message getters, its name has
     * no "Light" prefix.
     */
    public String getCtrlPointWriteMsg() {
        Log.d(TAG, "***getCtrlPointWriteMsg***" + mLightProfileErrMsg.errStr_CtrlPointWrite.toString());
        return mLightProfileErrMsg.errStr_CtrlPointWrite.toString();
    }


}
