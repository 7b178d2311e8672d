/*
 * Extends the shared result handler with step-profile results: handleMessage first lets the base
 * class record the common codes, then records codes 151 to 159 in three per-instance holders, one
 * of ran-flags, one of message text and one of pass flags. The getters combine these with the base
 * flags into the final connect verdict, a partial-pass warning and per-item ran/pass/text values.
 * Unlike the base state, these holders belong to this instance and are cleared by reset.
 */
package com.example.airsync_test.simpleble.autotest.handler;

import android.os.Message;
import android.util.Log;

public class StepHandler extends BaseHandler {
  /**
   * Flags showing that each step message arrived, whatever its outcome.
   */
  StepProfileDebugState mStepProfileDebugState;
  /**
   * Text for each step test, collected apart from the shared connect string.
   */
  StepProfileErrMsg mStepProfileErrMsg;
  /**
   * Pass flags for each step item, read by the result getters.
   */
  AUTOTEST_StepProfileState mAUTOTEST_StepProfileState;
  public StepHandler() {
    super();
    mStepProfileDebugState = new StepProfileDebugState();
    mStepProfileErrMsg = new StepProfileErrMsg();
    mAUTOTEST_StepProfileState = new AUTOTEST_StepProfileState();
  }

  /**
   * Clears the shared base state first, then this instance's three holders.
   */
  public void reset() {
    super.reset();
    mStepProfileDebugState.reset();
    mStepProfileErrMsg.reset();
    mAUTOTEST_StepProfileState.reset();
  }

  public void handleMessage(Message msg) {
    // The base switch covers codes 0, 1, 102, 104, 106 and 117 and this one covers 151 to 159, so
    // each message updates one switch's state; both log the code.
    super.handleMessage(msg);

    int missionState = msg.what;
    int errState = msg.arg1;
    mObj = msg.obj;
    Log.i(TAG, "missionState:" + missionState);
    switch (missionState) {

    /*Step */
    case 151:
      // Codes 151 to 154 are connect-stage checks, so their failures go into the shared connect
      // string.
      mStepProfileDebugState.getMeasureCharacteristic = true;
      if (errState == 1) {
        errStr_Connect.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristic = false;
      } else {
        mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristic = true;
      }
      break;
    case 152:
      mStepProfileDebugState.getTargetCharacteristic = true;
      if (errState == 1) {
        errStr_Connect.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_StepTargetCharacteristic = false;
      } else {
        mAUTOTEST_StepProfileState.errState_StepTargetCharacteristic = true;
      }
      break;
    case 153:
      mStepProfileDebugState.getMeasureProperty = true;
      if (errState == 1) {
        errStr_Connect.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristicProperty = false;
      } else {
        mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristicProperty = true;
      }
      break;
    case 154:
      mStepProfileDebugState.getTargetProperty = true;
      if (errState == 1) {
        errStr_Connect.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_StepTargetCharacteristicProperty = false;
      } else {
        mAUTOTEST_StepProfileState.errState_StepTargetCharacteristicProperty = true;
      }
      break;
    case 155:
      mStepProfileDebugState.MeasureRead_isTest = true;
      if (errState == 1) {
        // A failure line ends in a break tag; on success the text is appended with none, so the
        // read value is kept too.
        mStepProfileErrMsg.errStr_MeasureRead.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_StepMeasureRead = false;
      } else {
        // Success text is collected as well, so getStepMeasureReadMsg returns the read value even
        // when the test passed.
        mStepProfileErrMsg.errStr_MeasureRead.append(mObj.toString());
        mAUTOTEST_StepProfileState.errState_StepMeasureRead = true;
      }
      break;
    case 156:
      mStepProfileDebugState.MeasureIndicate_isTest = true;
      if (errState == 1) {
        mStepProfileErrMsg.errStr_MeasureIndicate.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_StepIndicate = false;
      } else {
        mStepProfileErrMsg.errStr_MeasureIndicate.append(mObj.toString());
        mAUTOTEST_StepProfileState.errState_StepIndicate = true;
      }
      break;
    case 157:
      // Unlike read and indicate, a passing write appends no text, so its string only ever holds
      // failure lines.
      mStepProfileDebugState.TargetWrite_isTest = true;
      if (errState == 1) {
        mStepProfileErrMsg.errStr_TargetWrite.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_TargetWrite = false;
      } else {
        mAUTOTEST_StepProfileState.errState_TargetWrite = true;
      }
      break;
    case 158:
      mStepProfileDebugState.TargetRead_isTest = true;
      if (errState == 1) {
        mStepProfileErrMsg.errStr_TargetRead.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_TargetRead = false;
      } else {
        mStepProfileErrMsg.errStr_TargetRead.append(mObj.toString());
        mAUTOTEST_StepProfileState.errState_TargetRead = true;
      }
      break;
    case 159:
      mStepProfileDebugState.TargetIndicate_isTest = true;
      if (errState == 1) {
        mStepProfileErrMsg.errStr_TargetIndicate.append(mObj.toString() + "<br>");
        mAUTOTEST_StepProfileState.errState_TargetIndicate = false;
      } else {
        mStepProfileErrMsg.errStr_TargetIndicate.append(mObj.toString());
        mAUTOTEST_StepProfileState.errState_TargetIndicate = true;
      }
      break;
    default:
      break;
    }
  }
  /**
   * Passes only when all eight connect checks pass: four from the base class and four from codes
   * 151 to 154.
   */
  public boolean getStepProfileConnectTestResult() {
    if (errState_Connect && errState_StartIndicate && errState_ReadCharacteristic
        && errState_ReadCharacteristicProperty && mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristic&&
            mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristicProperty &&
            mAUTOTEST_StepProfileState.errState_StepTargetCharacteristic&&
            mAUTOTEST_StepProfileState.errState_StepTargetCharacteristicProperty) {
      Connect_done = true;
    } else {
      Connect_done = false;
    }
    return Connect_done;
  }

  /**
   * True when the connect, indicate and measure checks passed but the target characteristic or the
   * read check failed. Example: everything passes except the target characteristic, so this
   * returns true while getStepProfileConnectTestResult returns false.
   */
  public boolean getStepProfileConnectWarnning()
  {
    return (errState_Connect&&errState_StartIndicate&&
        mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristic&&
        mAUTOTEST_StepProfileState.errState_StepMeasureCharacteristicProperty&&
        (!mAUTOTEST_StepProfileState.errState_StepTargetCharacteristic || !errState_ReadCharacteristic));
  }

  /**
   * Each item has a ran getter like this one, paired with a result getter, so callers can tell an
   * item not yet run from a failed one.
   */
  public boolean getStepMeasureRead() {
    return mStepProfileDebugState.MeasureRead_isTest;
  }
  public boolean getStepMeasureReadResult() {
    return mAUTOTEST_StepProfileState.errState_StepMeasureRead;
  }
  public boolean getStepMeasureIndicate() {
    return mStepProfileDebugState.MeasureIndicate_isTest;
  }
  public boolean getStepMeasureIndicateResult() {
    return mAUTOTEST_StepProfileState.errState_StepIndicate;
  }

  public boolean getStepTargetIndicate() {
    return mStepProfileDebugState.TargetIndicate_isTest;
  }
  public boolean getStepTargetIndicateResult() {
    return mAUTOTEST_StepProfileState.errState_TargetIndicate;
  }

  public boolean getStepTargetWrite() {
    return mStepProfileDebugState.TargetWrite_isTest;
  }
  public boolean getStepTargetWriteResult() {
    return mAUTOTEST_StepProfileState.errState_TargetWrite;
  }
  public boolean getStepTargetRead() {
    return mStepProfileDebugState.TargetRead_isTest;
  }
  public boolean getStepTargetReadResult() {
    return mAUTOTEST_StepProfileState.errState_TargetRead;
  }

  /**
   * Returns the joined text gathered for this item, failure lines and success values alike, as
   * handleMessage appended them.
   */
  public String getStepMeasureReadMsg() {
    Log.d(TAG, "***getStepMeasureReadMsg***" + mStepProfileErrMsg.errStr_MeasureRead.toString());
    return mStepProfileErrMsg.errStr_MeasureRead.toString();
  }
  public String getStepMeasureIndicateMsg() {
    Log.d(TAG, "***getStepMeasureIndicateMsg***" + mStepProfileErrMsg.errStr_MeasureIndicate.toString());
    return mStepProfileErrMsg.errStr_MeasureIndicate.toString();
  }
  public String getStepTargetReadMsg() {
    Log.d(TAG, "***getStepTargetReadMsg***" + mStepProfileErrMsg.errStr_TargetRead.toString());
    return mStepProfileErrMsg.errStr_TargetRead.toString();
  }
  public String getStepTargetWriteMsg() {
    Log.d(TAG, "***getStepTargetWriteMsg***" + mStepProfileErrMsg.errStr_TargetWrite.toString());
    return mStepProfileErrMsg.errStr_TargetWrite.toString();
  }
  public String getStepTargetIndicateMsg() {
    Log.d(TAG, "***getStepTargetIndicateMsg***" + mStepProfileErrMsg.errStr_TargetIndicate.toString());
    return mStepProfileErrMsg.errStr_TargetIndicate.toString();
  }

  /**
   * Plain flags set by handleMessage and cleared only by reset.
   */
  private class StepProfileDebugState {
    public boolean MeasureRead_isTest = false;
    public boolean MeasureIndicate_isTest = false;

    public boolean TargetWrite_isTest = false;
    public boolean TargetRead_isTest = false;
    public boolean TargetIndicate_isTest = false;

    public boolean getMeasureCharacteristic = false;
    public boolean getTargetCharacteristic = false;
    public boolean getMeasureProperty = false;
    public boolean getTargetProperty = false;

    public void reset() {
      MeasureRead_isTest = false;
      MeasureIndicate_isTest = false;
      TargetWrite_isTest = false;
      TargetRead_isTest = false;
      TargetIndicate_isTest = false;

      getMeasureCharacteristic = false;
      getTargetCharacteristic = false;
      getMeasureProperty = false;
      getTargetProperty = false;
    }
  }

  /**
   * Builders are created once and emptied in place by reset, never replaced.
   */
  private class StepProfileErrMsg {
    public StringBuilder errStr_MeasureRead;
    public StringBuilder errStr_MeasureIndicate;
    public StringBuilder errStr_TargetWrite;
    public StringBuilder errStr_TargetRead;
    public StringBuilder errStr_TargetIndicate;

    public StepProfileErrMsg() {
      errStr_MeasureRead = new StringBuilder();
      errStr_MeasureIndicate = new StringBuilder();
      errStr_TargetWrite = new StringBuilder();
      errStr_TargetRead = new StringBuilder();
      errStr_TargetIndicate = new StringBuilder();
    }

    public void reset() {
      if (errStr_MeasureRead != null && errStr_MeasureRead.length() != 0) {
        errStr_MeasureRead.delete(0, errStr_MeasureRead.length());
      }
      if (errStr_MeasureIndicate != null && errStr_MeasureIndicate.length() != 0) {
        errStr_MeasureIndicate.delete(0, errStr_MeasureIndicate.length());
      }
      if (errStr_TargetWrite != null && errStr_TargetWrite.length() != 0) {
        errStr_TargetWrite.delete(0, errStr_TargetWrite.length());
      }
      if (errStr_TargetRead != null && errStr_TargetRead.length() != 0) {
        errStr_TargetRead.delete(0, errStr_TargetRead.length());
      }
      if (errStr_TargetIndicate != null && errStr_TargetIndicate.length() != 0) {
        errStr_TargetIndicate.delete(0, errStr_TargetIndicate.length());
      }
    }
  }
  /**
   * All flags start false except errState_TargetWrite.
   */
  private class AUTOTEST_StepProfileState {
    public boolean errState_StepMeasureCharacteristic = false;
    public boolean errState_StepTargetCharacteristic = false;
    public boolean errState_StepMeasureCharacteristicProperty = false;
    public boolean errState_StepTargetCharacteristicProperty = false;

    public boolean errState_StepMeasureRead = false;
    public boolean errState_StepIndicate = false;
    /**
     * Starts true, and returns to true on reset, so getStepTargetWriteResult reports a pass until
     * a code-157 failure arrives.
     */
    public boolean errState_TargetWrite = true;
    public boolean errState_TargetRead = false;
    public boolean errState_TargetIndicate = false;

    public AUTOTEST_StepProfileState() {
    }

    public void reset() {
      errState_StepMeasureCharacteristic = false;
      errState_StepTargetCharacteristic = false;
      errState_StepMeasureCharacteristicProperty = false;
      errState_StepTargetCharacteristicProperty = false;

      errState_StepMeasureRead = false;
      errState_StepIndicate = false;
      errState_TargetWrite = true;
      errState_TargetRead = false;
      errState_TargetIndicate = false;
    }
  }
}
