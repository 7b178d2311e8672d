/*
 * Collects the outcome of an automated test run against a weight-scale BLE profile, driven by
 * Android Messages posted to this handler. handleMessage maps each message code from 250 to 259 to
 * one test item. For that item it records that it was reported, turns arg1 into a pass flag, and
 * appends the text of msg.obj to an error or detail log. Three inner holders share this state: one
 * for "reported" flags, one for pass flags and one for per-item text ending in "<br>". Callers
 * poll the getter pairs and read the text after messages arrive, and call reset before the next
 * run so nothing carries over.
 */
package com.example.airsync_test.simpleble.autotest.handler;

import android.os.Message;
import android.util.Log;

public class WechatWeightScaleHandler extends BaseHandler {
	/**
	 * Holds detail text for the four operation tests (codes 256 to 259); each entry ends in "<br>"
	 * so the text can be shown as line-broken markup.
	 */
	WechatWeightScaleProfileErrMsg mWechatWeightScaleProfileErrMsg = new WechatWeightScaleProfileErrMsg();
	/**
	 * Records which items have reported at all, separately from whether they passed.
	 */
	WechatWeightScaleProfileDebugState mWechatWeightScaleProfileDebugState = new WechatWeightScaleProfileDebugState();
	/**
	 * Holds pass flags per item: true means the item passed, despite the errState prefix; the
	 * connect result and the per-item results are read from here.
	 */
	AUTOTEST_WechatWeightScaleProfileState mAUTOTEST_WechatWeightScaleProfileState = new AUTOTEST_WechatWeightScaleProfileState();

	private class AUTOTEST_WechatWeightScaleProfileState {
		public boolean errState_ScaleFeatureCharacteristic = false;
		public boolean errState_ScaleStateChangedCharacteristic = false;
		public boolean errState_CtrlPointCharacteristic = false;
		public boolean errState_ScaleFeatureProperty = false;
		public boolean errState_ScaleStateChangedProperty = false;
		public boolean errState_CtrlPointProperty = false;
		public boolean errState_ScaleFeatureRead = false;
		public boolean errState_ScaleStateChangedIndicate = false;
		/**
		 * Unlike the other nine flags, this one starts true, so the control point write result
		 * reads as passed until a code 258 message with arg1 1 arrives or
		 * resetCtrlPointWriteResult clears it.
		 */
		public boolean errState_CtrlPointWrite = true;
		public boolean errState_CtrlPointIndicate = false;

		public AUTOTEST_WechatWeightScaleProfileState() {
		}
		
		/*reset the states before next test*/
		public void reset() {
			errState_ScaleFeatureCharacteristic = false;
			errState_ScaleStateChangedCharacteristic = false;
			errState_CtrlPointCharacteristic = false;
			errState_ScaleFeatureProperty = false;
			errState_ScaleStateChangedProperty = false;
			errState_CtrlPointProperty = false;
			errState_ScaleFeatureRead = false;
			errState_ScaleStateChangedIndicate = false;
			// Restored to true, matching its initial value, so every run starts from the same
			// defaults.
			errState_CtrlPointWrite = true;
			errState_CtrlPointIndicate = false;
		}
	}

	private class WechatWeightScaleProfileErrMsg {
		public StringBuilder errStr_ScaleFeatureRead = new StringBuilder();
		public StringBuilder errStr_ScaleStateChangedIndicate = new StringBuilder();
		public StringBuilder errStr_CtrlPointWrite = new StringBuilder();
		public StringBuilder errStr_CtrlPointIndicate = new StringBuilder();

		public WechatWeightScaleProfileErrMsg() {
		}
		
		/*reset the states before next test*/
		public void reset() {
			// Builders are emptied in place rather than replaced, so the same instances stay in
			// use by every getter; an already empty builder is skipped.
			if (errStr_ScaleFeatureRead != null
					&& errStr_ScaleFeatureRead.length() != 0) {
				errStr_ScaleFeatureRead.delete(0,
						errStr_ScaleFeatureRead.length());
			}
			if (errStr_ScaleStateChangedIndicate != null
					&& errStr_ScaleStateChangedIndicate.length() != 0) {
				errStr_ScaleStateChangedIndicate.delete(0,
						errStr_ScaleStateChangedIndicate.length());
			}
			if (errStr_CtrlPointWrite != null
					&& errStr_CtrlPointWrite.length() != 0) {
				errStr_CtrlPointWrite.delete(0, errStr_CtrlPointWrite.length());
			}
			if (errStr_CtrlPointIndicate != null
					&& errStr_CtrlPointIndicate.length() != 0) {
				errStr_CtrlPointIndicate.delete(0,
						errStr_CtrlPointIndicate.length());
			}
		}
	}

	private class WechatWeightScaleProfileDebugState {
		public boolean getScaleFeatureCharacteristic = false;
		public boolean getScaleStateChangedCharacteristic = false;
		public boolean getCtrlPointCharacteristic = false;
		public boolean getScaleFeatureProperty = false;
		public boolean getScaleStateChangedProperty = false;
		public boolean getCtrlPointProperty = false;
		/**
		 * These _isTest flags mark that a code 256 to 259 message arrived; the getters below
		 * return them so a caller can tell "not yet run" from "failed".
		 */
		public boolean getScaleFeatureRead_isTest = false;
		public boolean getScaleStateChangedIndicate_isTest = false;
		public boolean getCtrlPointWrite_isTest = false;
		public boolean getCtrlPointIndicate_isTest = false;

		public WechatWeightScaleProfileDebugState() {
		}
		
		/*reset the states before next test*/
		public void reset() {
			getScaleFeatureCharacteristic = false;
			getScaleStateChangedCharacteristic = false;
			getCtrlPointCharacteristic = false;
			getScaleFeatureProperty = false;
			getScaleStateChangedProperty = false;
			getCtrlPointProperty = false;
			getScaleFeatureRead_isTest = false;
			getScaleStateChangedIndicate_isTest = false;
			getCtrlPointWrite_isTest = false;
			getCtrlPointIndicate_isTest = false;
		}
	}
	
	/******* Test item for common use *******/
	/*reset the states before next test*/
	@Override
	public void reset() {
		// Clears the inherited state first, then each of the three holders, so one call readies
		// the handler for the next run.
		super.reset();
		mWechatWeightScaleProfileErrMsg.reset();
		mWechatWeightScaleProfileDebugState.reset();
		mAUTOTEST_WechatWeightScaleProfileState.reset();
	}
	
	@Override
	public void handleMessage(Message msg) {
		// The base class sees every message first; mObj is then overwritten with this message's
		// payload.
		super.handleMessage(msg);
		int missionState = msg.what;
		// An arg1 of 1 marks a failure; any other value, including 0, counts as a pass.
		int errState = msg.arg1;
		mObj = msg.obj;

		Log.i(TAG, "missionState:" + missionState);
		
		// Codes outside 250 to 259 fall to default and change nothing here beyond what the base
		// handler did.
		switch (missionState) {
		// scale feature characteristic found
		case 250:
			// Codes 250 to 255 are discovery and property checks that feed the connect result. On
			// failure the payload text goes to the shared errStr_Connect log; on success nothing
			// is logged. Example: what 253, arg1 1 and an obj whose text is "x" append "x<br>" and
			// set the feature-property flag false, so the connect result turns false.
			mWechatWeightScaleProfileDebugState.getScaleFeatureCharacteristic = true;
			if (errState == 1) {
				errStr_Connect
						.append(mObj.toString() + "<br>");
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureCharacteristic = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureCharacteristic = true;
			}

			break;

		// scale state changed characteristic found
		case 251:
			mWechatWeightScaleProfileDebugState.getScaleStateChangedCharacteristic = true;
			if (errState == 1) {
				errStr_Connect
						.append(mObj.toString() + "<br>");
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedCharacteristic = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedCharacteristic = true;
			}

			break;

		// control point characteristic found
		case 252:
			mWechatWeightScaleProfileDebugState.getCtrlPointCharacteristic = true;
			if (errState == 1) {
				errStr_Connect
						.append(mObj.toString() + "<br>");
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointCharacteristic = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointCharacteristic = true;
			}

			break;

		// scale feature characteristic property
		case 253:
			mWechatWeightScaleProfileDebugState.getScaleFeatureProperty = true;
			if (errState == 1) {
				errStr_Connect
						.append(mObj.toString() + "<br>");
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureProperty = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureProperty = true;
			}

			break;

		// scale state changed characteristic property
		case 254:
			mWechatWeightScaleProfileDebugState.getScaleStateChangedProperty = true;
			if (errState == 1) {
				errStr_Connect
						.append(mObj.toString() + "<br>");
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedProperty = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedProperty = true;
			}

			break;

		// control point characteristic property
		case 255:
			mWechatWeightScaleProfileDebugState.getCtrlPointProperty = true;
			if (errState == 1) {
				errStr_Connect
						.append(mObj.toString() + "<br>");
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointProperty = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointProperty = true;
			}

			break;

		// scale feature read
		case 256:
			// Codes 256 to 259 are the operation tests. The payload text is appended whether the
			// item passed or failed, so msg.obj must be non-null for these codes or toString
			// throws.
			mWechatWeightScaleProfileDebugState.getScaleFeatureRead_isTest = true;
			if (errState == 1) {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureRead = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureRead = true;
			}
			// Text accumulates across repeated messages for the same code until reset or a
			// matching resetScale...Msg call clears it.
			mWechatWeightScaleProfileErrMsg.errStr_ScaleFeatureRead
					.append(mObj.toString() + "<br>");
			break;

		// scale state changed indicate
		case 257:
			mWechatWeightScaleProfileDebugState.getScaleStateChangedIndicate_isTest = true;
			if (errState == 1) {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedIndicate = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedIndicate = true;
			}
			mWechatWeightScaleProfileErrMsg.errStr_ScaleStateChangedIndicate
					.append(mObj.toString() + "<br>");
			break;

		// control point write
		case 258:
			mWechatWeightScaleProfileDebugState.getCtrlPointWrite_isTest = true;
			if (errState == 1) {
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointWrite = false;
			} else {
				// Success sets the write flag to true, which is already its default, so only an
				// arg1 of 1 changes this result after a reset.
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointWrite = true;
			}
			mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite
					.append(mObj.toString() + "<br>");
			break;

		// control point indicate
		case 259:
			mWechatWeightScaleProfileDebugState.getCtrlPointIndicate_isTest = true;
			if (errState == 1) {
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointIndicate = false;
			} else {
				mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointIndicate = true;
			}
			mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate
					.append(mObj.toString() + "<br>");
			break;

		default:
			break;
		}
	}

	/******* Test item for connect *******/
	public boolean getWechatWeightScaleProfileConnectTestResult() {
		// All ten flags must be true: four from the base handler and six profile flags set by
		// codes 250 to 255. An item that never reported keeps its false default, so a missing
		// message also fails the connect test. Connect_done is stored as well as returned.
		if (errState_Connect && errState_StartIndicate
				&& errState_ReadCharacteristic
				&& errState_ReadCharacteristicProperty
				&& mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureCharacteristic
				&& mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedCharacteristic
				&& mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointCharacteristic
				&& mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureProperty
				&& mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedProperty
				&& mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointProperty)
			Connect_done = true;
		else
			Connect_done = false;

		Log.i(TAG, "Connect result: " + Connect_done);
		return Connect_done;
	}

	/******* Test item for scale feature read *******/
	public boolean getScaleFeatureRead() {
		// Returns whether code 256 arrived; getScaleFeatureReadResult is meaningful only once this
		// is true, since before that it holds the false default.
		return mWechatWeightScaleProfileDebugState.getScaleFeatureRead_isTest;
	}

	public boolean getScaleFeatureReadResult() {
		return mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleFeatureRead;
	}

	/******* Test item for scale state changed indicate *******/
	public boolean getScaleSateChangedIndicate() {
		// True once a code 257 message has arrived since the last reset.
		return mWechatWeightScaleProfileDebugState.getScaleStateChangedIndicate_isTest;
	}

	public boolean getScaleStateChangedIndicateResult() {
		return mAUTOTEST_WechatWeightScaleProfileState.errState_ScaleStateChangedIndicate;
	}

	/******* Test item for control point write *******/
	public boolean getCtrlPointWrite() {
		return mWechatWeightScaleProfileDebugState.getCtrlPointWrite_isTest;
	}

	public boolean getCtrlPointWriteResult() {
		// Before any code 258 message this returns true, from the default, unless
		// resetCtrlPointWriteResult has run.
		return mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointWrite;
	}

	public void resetCtrlPointWrite() {
		// Clears only the reported flag, so a caller can wait for the next code 258 message
		// without a full reset; the pass flag and text are left as they are.
		mWechatWeightScaleProfileDebugState.getCtrlPointWrite_isTest = false;
	}

	public void resetCtrlPointWriteResult() {
		// Sets the pass flag to false, not to the true default that reset gives, so a later result
		// reads true only if a new code 258 message arrives with an arg1 other than 1.
		mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointWrite = false;
	}

	/******* Test item for control point indicate *******/
	public boolean getCtrlPointIndicate() {
		return mWechatWeightScaleProfileDebugState.getCtrlPointIndicate_isTest;
	}

	public boolean getCtrlPointIndicateResult() {
		return mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointIndicate;
	}

	public void resetCtrlPointIndicate() {
		// Clears only the reported flag for code 259, leaving its pass flag and text untouched.
		mWechatWeightScaleProfileDebugState.getCtrlPointIndicate_isTest = false;
	}

	public void resetCtrlPointIndicateResult() {
		// Here false matches the default, so this restores what reset would give for this flag.
		mAUTOTEST_WechatWeightScaleProfileState.errState_CtrlPointIndicate = false;
	}

	/******* Test item for present test details *******/
	public String getScaleFeatureReadMsg() {
		// Logs and returns a snapshot of the accumulated text; later appends do not change the
		// returned String.
		Log.d(TAG, "***getScaleFeatureReadMsg***"
				+ mWechatWeightScaleProfileErrMsg.errStr_ScaleFeatureRead
						.toString());
		return mWechatWeightScaleProfileErrMsg.errStr_ScaleFeatureRead
				.toString();
	}

	public String getScaleStateChangedIndicateMsg() {
		Log.d(TAG, "***getScaleStateChangedIndicateMsg***"
				+ mWechatWeightScaleProfileErrMsg.errStr_ScaleStateChangedIndicate
						.toString());
		return mWechatWeightScaleProfileErrMsg.errStr_ScaleStateChangedIndicate
				.toString();
	}

	public String getScaleCtrlPointIndicateMsg() {
		Log.d(TAG, "***getCtrlPointIndicateMsg***"
				+ mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate
						.toString());
		return mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate
				.toString();
	}

	public String getScaleCtrlPointWriteMsg() {
		Log.d(TAG, "***getCtrlPointWriteMsg***"
				+ mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite
						.toString());
		return mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite.toString();
	}
	
	public void resetScaleCtrlPointWriteMsg() {
		// The builder is logged before it is cleared, so the discarded text is still visible in
		// the log.
		Log.d(TAG, "Reset ScaleCtrlPointWriteMsg: "
				+ mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite.toString());
		// An empty builder returns early; otherwise its whole content is deleted in place, keeping
		// the same instance.
		if (mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite == null
				|| mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite
						.length() == 0) {
			return;
		}
		mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite.delete(0,
				mWechatWeightScaleProfileErrMsg.errStr_CtrlPointWrite.length());
	}

	public void resetScaleCtrlPointIndicateMsg() {
		// Clears the code 259 text the same way, logging the discarded text first.
		Log.d(TAG, "Reset ScaleCtrlPointIndicateMsg: "
				+ mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate.toString());
		if (mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate == null
				|| mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate
						.length() == 0) {
			return;
		}
		mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate.delete(0,
				mWechatWeightScaleProfileErrMsg.errStr_CtrlPointIndicate.length());
	}
}
