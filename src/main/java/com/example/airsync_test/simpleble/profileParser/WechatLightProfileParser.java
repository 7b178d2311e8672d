/*
 * Builds outgoing byte payloads for a Bluetooth LE light's characteristics and decodes the bytes
 * the light returns into public fields. The caller first calls a `set...` or `write...`/`read...`
 * helper. That helper records the target characteristic UUID and a property value in the inherited
 * `mUuid`/`mProperty` fields and stores the payload pieces. `createSendDeviceData` then serialises
 * them according to `mUuid`. `parseFromRecvData` dispatches on the received UUID, fills the data
 * fields and nested structures, and on rejection appends localised text from resource string
 * arrays to `errMsg`. Control-point frames start with a two-byte little-endian total length. A
 * sent frame puts the opcode at index 2 and its parameters from index 3. A received frame carries
 * an error code at index 2, the opcode at index 3, and its payload from index 4.
 */
package com.example.airsync_test.simpleble.profileParser;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.example.airsync_test.App;
import com.example.airsync_test.R;
import com.example.airsync_test.simpleble.WechatGattAttributes;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WechatLightProfileParser extends BaseProfileParser {

	private static final String TAG = WechatLightProfileParser.class.getName();
	// uuid
	public final static String LIGHT_COLOR_CHARACTERISTIC = WechatGattAttributes.WECHAT_LIGHT_COLOR_CHARACTERISTIC;
	public final static String LIGHT_WORK_STATE_CHARACTERISTIC = WechatGattAttributes.WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC;
	public final static String LIGHT_STATE_CHANGED_CHARACTERISTIC = WechatGattAttributes.WECHAT_LIGHT_STATE_CHANGED_CHARACTERISTIC;
	public final static String LIGHT_CONTROL_POINT_CHARACTERISTIC = WechatGattAttributes.WECHAT_LIGHT_CONTROL_POINT_CHARACTERISTIC;
	public final static String LIGHT_FEATURE = WechatGattAttributes.WECHAT_LIGHT_FEATURE_CHARACTERISTIC;
	// 出错描述
	private final String[] mLightFeatureMsg;
	/**
	 * Error-message arrays are loaded once in the constructor, and parsing indexes into them by
	 * position. The current-color array is read up to index 3 and the control-point array up to
	 * index 6, so the resources must supply at least that many entries.
	 */
	private final String[] mCurColorMsg;
	private final String[] mCurWorkStateMsg;
	private final String[] mStateChangedMsg;
	private final String[] mCtrlPointMsg;
	// --------------------------------------------- data filed -----------------------------------------------
	// light feature characterstic data
	public byte[] mFlag = new byte[]{0, 0, 0, 0};
	/**
	 * Three default-color bytes from the feature characteristic. They are overwritten only when
	 * the feature flags enable them, so otherwise they keep their previous contents.
	 */
	public byte[] mDefaultColor = new byte[]{0, 0, 0};
	public byte mOpenLightColorInfo = 0;
	public byte mBrightnessLightColorInfo = 0;
	public byte mColorLightColorInfo = 0;
	public byte mTemperatureLightColorInfo = 0;
	// light name
	public LightName mLightName = new LightName();
	/**
	 * Set from byte 4 of a successful opcode 0x01 control-point response, together with the alert
	 * and color-flow maximum counts.
	 */
	public byte mMaxNameLength = 0;
	// cur light color characterstic data
	public byte[] mColorStruct = null;
	// cur light work state characterstic data
	public byte mWorkState = 0;
	// light state change characterstic data
	public byte[] mChangeKey = new byte[]{0, 0};
	/**
	 * Payload bytes beyond the state-change key; the parser shown here never fills this.
	 */
	public byte[] mValue = null;
	public byte mBattery = 0;
	// ligh control point characterstic data
	public int mTotalLength = -1;
	/**
	 * Shared by both directions. The control-point setters store the outgoing length and opcode
	 * here, and parsing a control-point response overwrites them with the received values.
	 */
	public byte mOpCode = 0x00;
	public byte[] mParams = null;

	/**
	 * Byte 2 of a received control-point frame. Values 0x01 to 0x03 are reported as a device-side
	 * failure, but parsing still returns true.
	 */
	public byte mErrorCode = 0;
	// alert data
	public byte mAlertIndex = 0;
	public byte mAlertState = 0;
	public byte mAlertMaxCount = 0;
	public byte mAlertCount = 0;
	/**
	 * Neither map is populated by this class. The number lists below are filled by the 0x21 and
	 * 0x31 control-point responses.
	 */
	public HashMap<AlertData, Byte> mAlertArray;
	public ArrayList<Byte> mAlertNumList = new ArrayList<Byte>();
	public byte mColorFlowIndex = 0;
	// ColorFlow Data
	public byte mColorFlowMaxCount = 0;
	public byte mColorFlowState = 0;
	public byte mColorFlowCount = 0;
	public ColorFlowChangeInfo mColorFlowChangeInfo = new ColorFlowChangeInfo();
	public HashMap<ColorFlowData, Byte> mColorFlowArray;
	public ArrayList<Byte> mColorFlowNumList = new ArrayList<Byte>();
	/**
	 * Reset to empty at the start of every parse. Each rejection appends one localised message, so
	 * callers read it after `parseFromRecvData` or `setColorFlowData` returns false.
	 */
	public String errMsg;
	// ------------------------------------------- class -----------------------------------------------
	// time struct
	CharacteristicDateTime mDateTime;
	// current color data
	public ColorData mColorData;
	// alert data
	public AlertData mAlertData;
	/**
	 * All four structures are created once in the constructor and then updated in place by
	 * parsing, so references held by callers see later values.
	 */
	public ColorFlowData mColorFlowData;

	/**
	 * Needs the application context from `App` to be available, because the error arrays are
	 * fetched from resources before any parsing can run.
	 */
	public WechatLightProfileParser() {
		//获取字符串数组
		Resources res = App.getContext().getResources();
		mLightFeatureMsg = res.getStringArray(R.array.light_feature_errmsg);
		mCurColorMsg = res.getStringArray(R.array.light_color_errmsg);
		mCurWorkStateMsg = res.getStringArray(R.array.work_state_errmsg);
		mStateChangedMsg = res.getStringArray(R.array.state_changed_errmsg);
		mCtrlPointMsg = res.getStringArray(R.array.ctrl_point_errmsg);
		
		// 初始化
		errMsg = "";
		mAlertArray = new HashMap<AlertData, Byte>();
		mColorFlowArray = new HashMap<ColorFlowData, Byte>();
		mDateTime = new CharacteristicDateTime();
		mColorData = new ColorData();
		mAlertData = new AlertData();
		mColorFlowData = new ColorFlowData();
	}

	/**
	 * 准备从特征值的读属性中获取参数
	 */
	public void setReadLightFeature() {
		// Property value 2 is what all three read-preparation setters store; the write setters
		// store 8.
		this.mUuid = LIGHT_FEATURE;
		this.mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
	}

	/**
	 * 准备从特征值的读属性中获取参数
	 */
	public void setReadCurLightColor() {
		this.mUuid = LIGHT_COLOR_CHARACTERISTIC;
		this.mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
	}

	/**
	 * 准备从特征值的读属性中获取参数
	 */
	public void setReadCurLightWorkState() {
		this.mUuid = LIGHT_WORK_STATE_CHARACTERISTIC;
		this.mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
	}

	/**
	 * Copies the caller's array, so later changes by the caller do not alter what
	 * `createSendDeviceData` sends. Rejects null or empty input without touching `mUuid`.
	 */
	public boolean setWriteCurLightColor(byte[] colorStruct) {
		if(colorStruct == null || colorStruct.length == 0) {
			Log.e(TAG, "Color struct is null or empty");
			return false;
		}
		
		this.mUuid = LIGHT_COLOR_CHARACTERISTIC;
		this.mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
		
		int len = colorStruct.length;
		mColorStruct = new byte[len];
		System.arraycopy(colorStruct, 0, mColorStruct, 0, len);
		return true;
	}

	/**
	 * Only 0x00 and 0x01 (the `WORK_STATE` values) are accepted. Anything else leaves the previous
	 * target and state untouched and returns false.
	 */
	public boolean setWriteCurLightWorkState(byte workState) {
		if(workState == WORK_STATE.OFF || workState == WORK_STATE.ON) {
			this.mUuid = LIGHT_WORK_STATE_CHARACTERISTIC;
			this.mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
			mWorkState = workState;
			return true;
		}else {
			Log.e(TAG, "unkown work state");
			return false;
		}
	}

	
	/**
	 * The only rejected length is 0. When `params` is null or empty the previous `mParams` is
	 * kept. A non-empty array is stored by reference rather than copied.
	 */
	public boolean setWriteCtrlPoint(int totalLength, byte opCode, byte[] params) {
		if(totalLength == 0) {
			Log.e(TAG, "TotalLength incorrect");
			return false;
		}
		
		this.mUuid = LIGHT_CONTROL_POINT_CHARACTERISTIC;
		this.mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
		
		this.mTotalLength = totalLength;
		this.mOpCode = opCode;
		if(params != null && params.length != 0) {
			this.mParams = params;
		}
		
		return true;
	}
	
	/**
	 * 在读特征值回调中解析数据
	 */
	@Override
	public boolean parseFromRecvData(String characteristicUuid,
			byte[] recvDeviceData) {
		// Cleared here so that `errMsg` only describes the current parse.
		errMsg = "";
		// 检查数据合法性
		if (characteristicUuid == null || characteristicUuid.length() <= 0
				|| recvDeviceData == null) {
			Log.e(TAG, "characteristicUuid or data is null");
			errMsg += mLightFeatureMsg[0];
			return false;
		}

		// The received UUID replaces the target chosen by any earlier setter, so a following
		// `createSendDeviceData` call works on this UUID.
		this.mUuid = characteristicUuid;

		boolean result = true;

		if (mUuid.equalsIgnoreCase(LIGHT_FEATURE)) {
			// The feature payload is exactly 11 bytes: 4 flag bytes, 3 default-color bytes and 4
			// color-info bytes.
			if (recvDeviceData.length != 11) {
				Log.e(TAG, "Data length incorrect");
				errMsg += mLightFeatureMsg[1];
				return false;
			}
			System.arraycopy(recvDeviceData, 0, mFlag, 0, 4);
			// Bit 0x01 of flag byte 2 gates the default color. With the bit clear, bytes 4 to 6
			// are ignored.
			if((mFlag[2] & LIGHT_TYPE.DEFAULT_COLOR) != 0) {
				System.arraycopy(recvDeviceData, 4, mDefaultColor, 0, 3);
			}
			mOpenLightColorInfo = recvDeviceData[7];
			mBrightnessLightColorInfo = recvDeviceData[8];
			mColorLightColorInfo = recvDeviceData[9];
			mTemperatureLightColorInfo = recvDeviceData[10];
		}
		else if (mUuid.equalsIgnoreCase(LIGHT_COLOR_CHARACTERISTIC)) {
			// Byte 0 is the color format and selects an exact length. Formats 1 to 6 need 4, 5, 5,
			// 3, 2 and 4 bytes, matching the arrays built by `writeRGB` through
			// `writeColorTemperatureBrightness`. For example, {0x05, 0x40} sets brightness 0x40
			// and clears the other parts.
			if (recvDeviceData.length < 2) {
				Log.e(TAG, "Data length incorrect");
				errMsg += mCurColorMsg[0];
				return false;
			}
			// Each case stores the parts its format carries, making again those that an earlier
			// format set to null, and sets the unused parts of `mColorData` to null, so callers
			// can tell which fields are meaningful by checking for null.
			switch (recvDeviceData[0]) {
			case 0x01:
				if(recvDeviceData.length != 4) {
					errMsg += mCurColorMsg[0];
					return false;
				}
				mColorData.mColorFormat = recvDeviceData[0];
				mColorData.mHSB = null;
				mColorData.mBrightness = null;
				mColorData.mColorTemperature = null;
				if (mColorData.mRGB == null) mColorData.mRGB = new RGB();
				mColorData.mRGB.mRed = recvDeviceData[1];
				mColorData.mRGB.mGreen = recvDeviceData[2];
				mColorData.mRGB.mBlue = recvDeviceData[3];
				break;
			case 0x02:
				if(recvDeviceData.length != 5) {
					errMsg += mCurColorMsg[0];
					return false;
				}
				mColorData.mColorFormat = recvDeviceData[0];
				mColorData.mHSB = null;
				mColorData.mColorTemperature = null;
				if (mColorData.mRGB == null) mColorData.mRGB = new RGB();
				mColorData.mRGB.mRed = recvDeviceData[1];
				mColorData.mRGB.mGreen = recvDeviceData[2];
				mColorData.mRGB.mBlue = recvDeviceData[3];
				mColorData.mBrightness = recvDeviceData[4];
				break;
			case 0x03:
				if(recvDeviceData.length != 5) {
					errMsg += mCurColorMsg[0];
					return false;
				}
				mColorData.mColorFormat = recvDeviceData[0];
				if (mColorData.mHSB == null) mColorData.mHSB = new HSB();
				mColorData.mHSB.mHue[0] = recvDeviceData[1];
				mColorData.mHSB.mHue[1] = recvDeviceData[2];
				mColorData.mHSB.mSaturation = recvDeviceData[3];
				mColorData.mHSB.mBrightness = recvDeviceData[4];
				mColorData.mRGB = null;
				mColorData.mBrightness = null;
				mColorData.mColorTemperature = null;
				break;
			case 0x04:
				if (recvDeviceData.length != 3) {
					errMsg += mCurColorMsg[0];
					return false;
				}
				mColorData.mColorFormat = recvDeviceData[0];
				if (mColorData.mColorTemperature == null) mColorData.mColorTemperature = new ColorTemperature();
				mColorData.mColorTemperature.mColorTemperature[0] = recvDeviceData[1];
				mColorData.mColorTemperature.mColorTemperature[1] = recvDeviceData[2];
				mColorData.mRGB = null;
				mColorData.mBrightness = null;
				mColorData.mHSB = null;
				break;
			case 0x05:
				if (recvDeviceData.length != 2) {
					errMsg += mCurColorMsg[0];
					return false;
				}
				mColorData.mColorFormat = recvDeviceData[0];
				mColorData.mBrightness = recvDeviceData[1];
				mColorData.mRGB = null;
				mColorData.mColorTemperature = null;
				mColorData.mHSB = null;
				break;
			case 0x06:
				if (recvDeviceData.length != 4) {
					errMsg += mCurColorMsg[0];
					return false;
				}
				mColorData.mColorFormat = recvDeviceData[0];
				if (mColorData.mColorTemperature == null) mColorData.mColorTemperature = new ColorTemperature();
				mColorData.mColorTemperature.mColorTemperature[0] = recvDeviceData[1];
				mColorData.mColorTemperature.mColorTemperature[1] = recvDeviceData[2];
				mColorData.mBrightness = recvDeviceData[3];
				mColorData.mRGB = null;
				mColorData.mHSB = null;
				break;
			default:
				// An unknown format byte, including 0 or anything above 6, is rejected with the
				// fourth current-color message.
				errMsg += mCurColorMsg[3];
				return false;
			}
		}
		else if (mUuid.equalsIgnoreCase(LIGHT_WORK_STATE_CHARACTERISTIC)) {
			// The work state is one byte, and only 0 (off) or 1 (on) is accepted.
			if (recvDeviceData.length != 1) {
				Log.e(TAG, "Data length incorrect");
				errMsg += mCurWorkStateMsg[0];
				return false;
			}
			if(recvDeviceData[0] != 0 && recvDeviceData[0] != 1) {
				Log.e(TAG, "unkown work state");
				errMsg += mCurWorkStateMsg[1];
				return false;
			}
			mWorkState = recvDeviceData[0];
		} 
		else if (mUuid.equalsIgnoreCase(LIGHT_STATE_CHANGED_CHARACTERISTIC)) {
			// Two bytes are the minimum for any key. The exact length is then checked per key
			// below.
			if(recvDeviceData.length < 2) {
				Log.e(TAG, "Data length incorrect");
				errMsg += mStateChangedMsg[0];
				return false;
			}
			
			// The first two bytes are stored before the key is validated, so `mChangeKey` is
			// updated even when the notification is rejected.
			mChangeKey[0] = recvDeviceData[0];
			mChangeKey[1] = recvDeviceData[1];
			// Expected lengths per key are: 0x01 needs 2 bytes, 0x02 needs 3 (battery at byte 2),
			// 0x21 needs 4 (alert index and state), and 0x22 needs at least 4 (color-flow index
			// and state).
			switch (mChangeKey[0]) {
			case STATE_CHANGED.LIGHT_NAME_CHANGE:
				if (recvDeviceData.length != 2) {
					errMsg += mStateChangedMsg[0];
					return false;
				}
				break;
			case STATE_CHANGED.LOW_POWER:
				if (recvDeviceData.length != 3) {
					errMsg += mStateChangedMsg[0];
					return false;
				}
				mBattery = recvDeviceData[2];
				break;
			case STATE_CHANGED.ALERT_CHANGE:
				if (recvDeviceData.length != 4) {
					errMsg += mStateChangedMsg[0];
					return false;
				}
				mAlertIndex = recvDeviceData[2];
				mAlertState = recvDeviceData[3];
				break;
			case STATE_CHANGED.COLOR_FLOW_CHANGE:
				if(recvDeviceData.length < 4) {
					errMsg += mStateChangedMsg[0];
					return false;
				}
				mColorFlowIndex = recvDeviceData[2];
				mColorFlowState = recvDeviceData[3];
				// Color-flow state 0x03 carries extra detail and needs exactly 9 bytes. Byte 4 is
				// the node index, byte 5 the repeat flag and bytes 6 to 8 the three-byte flow
				// time.
				if(mColorFlowState == 0x03) {
					if(recvDeviceData.length != 9) {
						errMsg += mStateChangedMsg[0];
						return false;
					}
					mColorFlowChangeInfo.colorNodeIndex = recvDeviceData[4];
					mColorFlowChangeInfo.repeatFlag = recvDeviceData[5];
					System.arraycopy(recvDeviceData, 6, mColorFlowChangeInfo.flowTime, 0, 3);
				}else {
					// States 0x00 to 0x02 carry no extra bytes. States above 0x03 get the third
					// state-changed message.
					if(mColorFlowState > 0x03) {
						errMsg += mStateChangedMsg[2];
						return false;
					}
				}
				break;
			default:
				errMsg += mStateChangedMsg[1];
				return false;
			}
		}else if(mUuid.equalsIgnoreCase(LIGHT_CONTROL_POINT_CHARACTERISTIC)) {
			// Four bytes is the smallest response: two length bytes, the error code and the
			// opcode.
			if(recvDeviceData.length < 4) {
				Log.e(TAG, "Data length incorrect");
				errMsg += mCtrlPointMsg[0];
				return false;
			}
			
			// Unsigned little-endian decode. For example, bytes {0x07, 0x00, ...} give 7, and
			// {0x00, 0x01, ...} give 256.
			mTotalLength = (recvDeviceData[0] & 0xff) + ((recvDeviceData[1] & 0xff) << 8);
			// The length field must equal the actual array length. The opcode cases below then
			// validate against `mTotalLength`, which is therefore also the array length.
			if(recvDeviceData.length != mTotalLength) {
				errMsg += mCtrlPointMsg[1];
				return false;
			}
			
			// The error code and opcode are stored before the error check, so a failure response
			// still reports which opcode it answers.
			mErrorCode = recvDeviceData[2];
			mOpCode = recvDeviceData[3];
			// Codes 0x01 to 0x03 return true with no opcode-specific parsing. Callers must inspect
			// `mErrorCode` to distinguish these from success. Other non-zero codes are rejected.
			if(mErrorCode == ERROR_CODE.COMMON_ERROR || mErrorCode == ERROR_CODE.BUSY || mErrorCode == ERROR_CODE.UNKOWN_OP) {
				Log.d(TAG, "Control point failed");
				return true;
			}else if(mErrorCode != ERROR_CODE.SUCCESS){
				errMsg += mCtrlPointMsg[2];
				return false;
			}
			
			// Each case accepts exactly the response layout for its opcode, matching the `OP_CODE`
			// constants. Status-only replies (for example 0x23 to 0x26 and 0x33 to 0x37) must be
			// exactly 4 bytes.
			switch(mOpCode) {
				case OP_CODE.READ_LIGHT_CONFIG:
					// Config reply: 7 bytes, with byte 4 the maximum name length, byte 5 the
					// maximum alert count and byte 6 the maximum color-flow count.
					if(recvDeviceData.length != 7) {
						Log.e(TAG, "Data length incorrect");
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					mMaxNameLength = recvDeviceData[4];
					mAlertMaxCount = recvDeviceData[5];
					mColorFlowMaxCount = recvDeviceData[6];
					break;
				case OP_CODE.READ_LIGHT_NAME:
					// Name responses depend on bit 0x02 of `mFlag[0]`, which is only set by an
					// earlier feature-characteristic parse. Without that read, both name opcodes
					// are rejected with the fourth control-point message.
					if((mFlag[0] & LIGHT_TYPE.NAME) == 0) {
						errMsg += mCtrlPointMsg[3];
						return false;
					}else {
						if(mTotalLength < 6) {
							errMsg += mCtrlPointMsg[0];
							return false;
						}
						mLightName.stringLength = recvDeviceData[4];
						// Byte 4 is the name length and the name bytes follow from index 5. For
						// example, a 9-byte frame must declare length 4 and carries name bytes 5
						// to 8.
						if((mTotalLength - 5) != mLightName.stringLength) {
							errMsg += mCtrlPointMsg[0];
							return false;
						}
						mLightName.stringValue = new byte[mLightName.stringLength];
						System.arraycopy(recvDeviceData, 5, mLightName.stringValue, 0, mLightName.stringLength);
					}
					break;
				case OP_CODE.WRITE_LIGHT_NAME:
					if((mFlag[0] & LIGHT_TYPE.NAME) != 0) {
						if(mTotalLength != 4) {
							errMsg += mCtrlPointMsg[4];
							return false;
						}
					}else {
						errMsg += mCtrlPointMsg[3];
						return false;
					}
					break;
				case OP_CODE.SYNC_TIME:
					// The time-setting reply carries the status alone.
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.READ_POWER:
					if(mTotalLength != 5) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					// Battery reply: one byte at index 4, compared as a signed byte against 100.
					if(recvDeviceData[4] > 100) {
						errMsg += mCtrlPointMsg[5];
						return false;
					}
					mBattery = recvDeviceData[4];
					break;
				case OP_CODE.READ_ALERT_NUM:
					if(mTotalLength < 5) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					mAlertCount = recvDeviceData[4];
					// The count at byte 4 must match the remaining bytes. For example, a 7-byte
					// frame with count 2 leaves bytes 5 and 6 in `mAlertNumList`.
					if((mTotalLength - 5) != mAlertCount) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					mAlertNumList.clear();
					for(int i = 0; i < mAlertCount; i++) {
						mAlertNumList.add(recvDeviceData[i+5]);
					}
					break;
				case OP_CODE.READ_ALERT_DATA:
					// An 11-byte alert record has no color-flow number, while a 12-byte one adds
					// it at index 11. These sizes match the 8- and 9-parameter frames built by
					// `addAlert`.
					if(mTotalLength == 11) {
						mAlertData.mAlertNum = recvDeviceData[4];
						mAlertData.mAlertSetting[0] = recvDeviceData[5];
						mAlertData.mAlertSetting[1] = recvDeviceData[6];
						// Bytes 7 to 10 go into `mAlertTime`, and bytes 7 and 8 are also
						// duplicated into `mTime`.
						System.arraycopy(recvDeviceData, 7, mAlertData.mAlertTime, 0, 4);
						mAlertData.mTime[0] = recvDeviceData[7];
						mAlertData.mTime[1] = recvDeviceData[8];
						mAlertData.mOnceFlag = recvDeviceData[9];
						mAlertData.mRepeateFlag = recvDeviceData[10];
					}else if(mTotalLength == 12) {
						mAlertData.mAlertNum = recvDeviceData[4];
						mAlertData.mAlertSetting[0] = recvDeviceData[5];
						mAlertData.mAlertSetting[1] = recvDeviceData[6];
						System.arraycopy(recvDeviceData, 7, mAlertData.mAlertTime, 0, 4);
						mAlertData.mTime[0] = recvDeviceData[7];
						mAlertData.mTime[1] = recvDeviceData[8];
						mAlertData.mOnceFlag = recvDeviceData[9];
						mAlertData.mRepeateFlag = recvDeviceData[10];
						mAlertData.mAlertColorFlowNum = recvDeviceData[11];
					}else {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.ADD_ALERT:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.DEL_ALERT:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.EDIT_ALERT:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.STOP_CUR_ALERT:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.READ_COLOR_FLOW_NUM:
					if(mTotalLength < 5) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					// Same count-then-list layout as opcode 0x21. For example, a 6-byte frame with
					// count 1 leaves byte 5 in `mColorFlowNumList`.
					mColorFlowCount = recvDeviceData[4];
					if((mTotalLength - 5) != mColorFlowCount) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					mColorFlowNumList.clear();
					for(int i = 0; i < mColorFlowCount; i++) {
						mColorFlowNumList.add(recvDeviceData[i+5]);
					}
					break;
				case OP_CODE.READ_COLOR_FLOW_DATA:
					// Layout checks for color-flow records are delegated to `setColorFlowData`,
					// which appends its own message to `errMsg` on failure.
					if(!setColorFlowData(recvDeviceData)) {
						return false;
					}
					break;
				case OP_CODE.ADD_COLOR_FLOW:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.DEL_COLOR_FLOW:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.EDIT_COLOR_FLOW:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.START_COLOR_FLOW:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				case OP_CODE.STOP_CUR_COLOR_FLOW:
					if(mTotalLength != 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					break;
				default:
					errMsg += mCtrlPointMsg[6];
					return false;
			}
		
		} 
		else {
			// An unrecognised UUID logs and returns false without appending anything to `errMsg`.
			Log.e(TAG, "characteristicUuide is incorrect!");
			result = false;
		}
		return result;
	}

	/**
	 * Decodes a color-flow record from a control-point response. It relies on `mTotalLength`
	 * having been set by `parseFromRecvData` for the same frame.
	 */
	public boolean setColorFlowData(byte[] recvDeviceData) {
		// At least 9 bytes are required so that the header fields at indices 4 to 7 and the first
		// node byte exist.
		if(recvDeviceData == null || mTotalLength < 9 || recvDeviceData.length < mTotalLength) {
			errMsg += mCtrlPointMsg[0];
			return false;
		}
		
		// Header fields: byte 4 is the flow number, byte 5 the color format, byte 6 the setting
		// and byte 7 the node count; the nodes start at byte 8.
		mColorFlowData.mColorFlowNum = recvDeviceData[4];
		mColorFlowData.mColorFormat = recvDeviceData[5];
		mColorFlowData.mSetting = recvDeviceData[6];
		// Bit 0x80 of the setting marks a repeating flow. The same bit is tested when
		// `addColorFlow` and `editColorFlow` build a frame.
		mColorFlowData.mRepeatFlag = ((mColorFlowData.mSetting & 0x80) != 0) ? true : false;
		mColorFlowData.mColorNodeCount = recvDeviceData[7];
		mColorFlowData.mColorNodeList.clear();
		mColorFlowData.mSpanList.clear();
		
		ColorNode colorNode = null;
		Span span = null;
		// Each node occupies the format's color bytes plus a 4-byte span. A repeating flow has one
		// span per node. A non-repeating flow omits the last node's span, so the expected length
		// is 4 bytes shorter.
		switch(mColorFlowData.mColorFormat) {
			case 0x01:
				if(mColorFlowData.mRepeatFlag) {
					// For RGB the stride is 3 color bytes plus 4 span bytes, giving 7. For
					// example, 3 repeating nodes need `mTotalLength` 8 + 21 = 29, and 3
					// non-repeating nodes need 8 + 17 = 25.
					if((mTotalLength - 8) != mColorFlowData.mColorNodeCount * 7) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						span = new Span();
						colorNode.mRGB.mRed = recvDeviceData[8 + i * 7];
						colorNode.mRGB.mGreen = recvDeviceData[8 + i * 7 + 1];
						colorNode.mRGB.mBlue = recvDeviceData[8 + i * 7 + 2];
						System.arraycopy(recvDeviceData, 8 + i * 7 + 3, span.timeSpan, 0, 3);
						span.setting = recvDeviceData[8 + i * 7 + 6];
						mColorFlowData.mColorNodeList.add(colorNode);
						mColorFlowData.mSpanList.add(span);
					}
				}else {
					// In the non-repeating branch every node is added, but a span is added only
					// for nodes before the last. The span list therefore ends up one shorter than
					// the node list.
					if((mTotalLength - 8) != (mColorFlowData.mColorNodeCount * 7 - 4)) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						colorNode.mRGB.mRed = recvDeviceData[8 + i * 7];
						colorNode.mRGB.mGreen = recvDeviceData[8 + i * 7 + 1];
						colorNode.mRGB.mBlue = recvDeviceData[8 + i * 7 + 2];
						mColorFlowData.mColorNodeList.add(colorNode);
						if(i < mColorFlowData.mColorNodeCount - 1) {
							span = new Span();
							System.arraycopy(recvDeviceData, 8 + i * 7 + 3, span.timeSpan, 0, 3);
							span.setting = recvDeviceData[8 + i * 7 + 6];
							mColorFlowData.mSpanList.add(span);
						}
					}
				}
				break;
			case 0x02:
				if(mColorFlowData.mRepeatFlag) {
					// RGB plus brightness has a stride of 8 (4 color bytes plus a 4-byte span).
					// For example, 2 repeating nodes need a total of 24.
					if((mTotalLength - 8) != mColorFlowData.mColorNodeCount * 8) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						span = new Span();
						colorNode.mRGB.mRed = recvDeviceData[8 + i * 8];
						colorNode.mRGB.mGreen = recvDeviceData[8 + i * 8 + 1];
						colorNode.mRGB.mBlue = recvDeviceData[8 + i * 8 + 2];
						colorNode.mBrightness = recvDeviceData[8 + i * 8 + 3];
						System.arraycopy(recvDeviceData, 8 + i * 8 + 4, span.timeSpan, 0, 3);
						span.setting = recvDeviceData[8 + i * 8 + 7];
						mColorFlowData.mColorNodeList.add(colorNode);
						mColorFlowData.mSpanList.add(span);
					}
				}else {
					if((mTotalLength - 8) != (mColorFlowData.mColorNodeCount * 8 - 4)) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						colorNode.mRGB.mRed = recvDeviceData[8 + i * 8];
						colorNode.mRGB.mGreen = recvDeviceData[8 + i * 8 + 1];
						colorNode.mRGB.mBlue = recvDeviceData[8 + i * 8 + 2];
						colorNode.mBrightness = recvDeviceData[8 + i * 8 + 3];
						mColorFlowData.mColorNodeList.add(colorNode);
						if(i < mColorFlowData.mColorNodeCount - 1) {
							span = new Span();
							System.arraycopy(recvDeviceData, 8 + i * 8 + 4, span.timeSpan, 0, 3);
							span.setting = recvDeviceData[8 + i * 8 + 7];
							mColorFlowData.mSpanList.add(span);
						}
					}
				}
				break;
			case 0x03:
				if(mColorFlowData.mRepeatFlag) {
					if((mTotalLength - 8) != mColorFlowData.mColorNodeCount * 8) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						span = new Span();
						colorNode.mHSB.mHue[0] = recvDeviceData[8 + i * 8];
						colorNode.mHSB.mHue[1] = recvDeviceData[8 + i * 8 + 1];
						colorNode.mHSB.mSaturation = recvDeviceData[8 + i * 8 + 2];
						colorNode.mHSB.mBrightness = recvDeviceData[8 + i * 8 + 3];
						System.arraycopy(recvDeviceData, 8 + i * 8 + 4, span.timeSpan, 0, 3);
						span.setting = recvDeviceData[8 + i * 8 + 7];
						mColorFlowData.mColorNodeList.add(colorNode);
						mColorFlowData.mSpanList.add(span);
					}
				}else {
					if((mTotalLength - 8) != mColorFlowData.mColorNodeCount * 8 - 4) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						colorNode.mHSB.mHue[0] = recvDeviceData[8 + i * 8];
						colorNode.mHSB.mHue[1] = recvDeviceData[8 + i * 8 + 1];
						colorNode.mHSB.mSaturation = recvDeviceData[8 + i * 8 + 2];
						colorNode.mHSB.mBrightness = recvDeviceData[8 + i * 8 + 3];
						mColorFlowData.mColorNodeList.add(colorNode);
						if(i < mColorFlowData.mColorNodeCount - 1) {
							span = new Span();
							System.arraycopy(recvDeviceData, 8 + i * 8 + 4, span.timeSpan, 0, 3);
							span.setting = recvDeviceData[8 + i * 8 + 7];
							mColorFlowData.mSpanList.add(span);
						}
					}
				}
				break;
			case 0x04:
				if(mColorFlowData.mRepeatFlag) {
					// Color temperature alone has a stride of 6. For example, 2 non-repeating
					// nodes need 8 + 12 - 4 = 16.
					if((mTotalLength - 8) != mColorFlowData.mColorNodeCount * 6) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						span = new Span();
						colorNode.mColorTemperature.mColorTemperature[0] = recvDeviceData[8 + i * 6];
						colorNode.mColorTemperature.mColorTemperature[1] = recvDeviceData[8 + i * 6 + 1];
						System.arraycopy(recvDeviceData, 8 + i * 6 + 2, span.timeSpan, 0, 3);
						span.setting = recvDeviceData[8 + i * 6 + 5];
						mColorFlowData.mColorNodeList.add(colorNode);
						mColorFlowData.mSpanList.add(span);
					}
				}else {
					if((mTotalLength - 8) != (mColorFlowData.mColorNodeCount * 6 - 4)) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						colorNode.mColorTemperature.mColorTemperature[0] = recvDeviceData[8 + i * 6];
						colorNode.mColorTemperature.mColorTemperature[1] = recvDeviceData[8 + i * 6 + 1];
						mColorFlowData.mColorNodeList.add(colorNode);
						if(i < mColorFlowData.mColorNodeCount - 1) {
							span = new Span();
							System.arraycopy(recvDeviceData, 8 + i * 6 + 2, span.timeSpan, 0, 3);
							span.setting = recvDeviceData[8 + i * 6 + 5];
							mColorFlowData.mSpanList.add(span);
						}
					}
				}
				break;
			case 0x05:
				if(mColorFlowData.mRepeatFlag) {
					// Brightness alone has a stride of 5 (1 byte plus a span). For example, 4
					// repeating nodes need a total of 28.
					if((mTotalLength - 8) != mColorFlowData.mColorNodeCount * 5) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						span = new Span();
						colorNode.mBrightness = recvDeviceData[8 + i * 5];
						System.arraycopy(recvDeviceData, 8 + i * 5 + 1, span.timeSpan, 0, 3);
						span.setting = recvDeviceData[8 + i * 5 + 4];
						mColorFlowData.mColorNodeList.add(colorNode);
						mColorFlowData.mSpanList.add(span);
					}
				}else {
					if((mTotalLength - 8) != (mColorFlowData.mColorNodeCount * 5 - 4)) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						colorNode.mBrightness = recvDeviceData[8 + i * 5];
						mColorFlowData.mColorNodeList.add(colorNode);
						if(i < mColorFlowData.mColorNodeCount - 1) {
							span = new Span();
							System.arraycopy(recvDeviceData, 8 + i * 5 + 1, span.timeSpan, 0, 3);
							span.setting = recvDeviceData[8 + i * 5 + 4];
							mColorFlowData.mSpanList.add(span);
						}
					}
				}
				break;
			case 0x06:
				if(mColorFlowData.mRepeatFlag) {
					// Color temperature plus brightness has a stride of 7, the same as RGB.
					if((mTotalLength - 8) != mColorFlowData.mColorNodeCount * 7) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						span = new Span();
						colorNode.mColorTemperature.mColorTemperature[0] = recvDeviceData[8 + i * 7];
						colorNode.mColorTemperature.mColorTemperature[1] = recvDeviceData[8 + i * 7 + 1];
						colorNode.mBrightness = recvDeviceData[8 + i * 7 + 2];
						System.arraycopy(recvDeviceData, 8 + i * 7 + 3, span.timeSpan, 0, 3);
						span.setting = recvDeviceData[8 + i * 7 + 6];
						mColorFlowData.mColorNodeList.add(colorNode);
						mColorFlowData.mSpanList.add(span);
					}
				}else {
					if((mTotalLength - 8) != (mColorFlowData.mColorNodeCount * 7 - 4)) {
						errMsg += mCtrlPointMsg[0];
						return false;
					}
					for(int i = 0; i < mColorFlowData.mColorNodeCount; i++) {
						colorNode = new ColorNode(mColorFlowData.mColorFormat);
						colorNode.mColorTemperature.mColorTemperature[0] = recvDeviceData[8 + i * 7];
						colorNode.mColorTemperature.mColorTemperature[1] = recvDeviceData[8 + i * 7 + 1];
						colorNode.mBrightness = recvDeviceData[8 + i * 7 + 2];
						mColorFlowData.mColorNodeList.add(colorNode);
						if(i < mColorFlowData.mColorNodeCount - 1) {
							span = new Span();
							System.arraycopy(recvDeviceData, 8 + i * 7 + 3, span.timeSpan, 0, 3);
							span.setting = recvDeviceData[8 + i * 7 + 6];
							mColorFlowData.mSpanList.add(span);
						}
					}
				}
				break;
			default:
				// An unknown color-flow format reuses the current-color message array's fourth
				// entry rather than a control-point message.
				errMsg += mCurColorMsg[3];
				return false;
		}
		
		return true;
	}

	/**
	 * Each `write...` helper prepends the format byte (0x01 to 0x06) to its fields, which yields
	 * the layouts `parseFromRecvData` accepts for the color characteristic. All of them then
	 * delegate to `setWriteCurLightColor`.
	 */
	public boolean writeRGB(byte red, byte green, byte blue) {
		byte[] colorStruct = new byte[]{0x01, red, green, blue};
		return setWriteCurLightColor(colorStruct);
	}
	
	public boolean writeRGBBrightness(byte red, byte green, byte blue, byte brightness) {
		byte[] colorStruct = new byte[]{0x02, red, green, blue, brightness};
		return setWriteCurLightColor(colorStruct);
	}
	/**
	 * `hue` must hold at least two bytes, and only the first two are sent.
	 */
	public boolean writeHSB(byte[] hue, byte saturation, byte brightness) {
		byte[] colorStruct = new byte[]{0x03, hue[0], hue[1], saturation, brightness};
		return setWriteCurLightColor(colorStruct);
	}
	
	public boolean writeColorTemperature(byte[] colorTemp) {
		byte[] colorStruct = new byte[]{0x04, colorTemp[0], colorTemp[1]};
		return setWriteCurLightColor(colorStruct);
	}
	
	public boolean writeBrightness(byte brightness) {
		byte[] colorStruct = new byte[]{0x05, brightness};
		return setWriteCurLightColor(colorStruct);
	}
	
	public boolean writeColorTemperatureBrightness(byte[] colorTemp, byte brightness) {
		byte[] colorStruct = new byte[]{0x06, colorTemp[0], colorTemp[1], brightness};
		return setWriteCurLightColor(colorStruct);
	}
	
	/**
	 * Opcode-only commands use a total length of 3: two length bytes plus the opcode.
	 */
	public boolean readLightConfig() {
		return setWriteCtrlPoint(3, OP_CODE.READ_LIGHT_CONFIG, null);
	}
	
	/**
	 * Builds the time-sync frame (opcode 0x04). The parameters are a 0x20 lead byte, the 7-byte
	 * date/time, 4 time bytes and the `Calendar` weekday.
	 */
	public boolean setCurTime() {
		Calendar calendar = Calendar.getInstance();
		mDateTime.mYear = calendar.get(Calendar.YEAR);
		mDateTime.mMonth = calendar.get(Calendar.MONTH);
		mDateTime.mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mDateTime.mHours = calendar.get(Calendar.HOUR_OF_DAY);
		mDateTime.mMinutes = calendar.get(Calendar.MINUTE);
		mDateTime.mSeconds = calendar.get(Calendar.SECOND);
		
		// `Calendar.MONTH` is zero-based, so January is sent as 0.
		byte[] dateTime = mDateTime.getBytes();
		int unixTime = (int)(System.currentTimeMillis() / 1000 - 8 * 60 * 60);
		// The int is split least-significant byte first, matching the little-endian order used for
		// the length field.
		byte[] unixTimeByte = new byte[]{(byte) (unixTime & 0xff), (byte) ((unixTime >> 8) & 0xff), (byte) ((unixTime >> 16) & 0xff), (byte) ((unixTime >> 24) & 0xff)};
		byte week = (byte) calendar.get(Calendar.DAY_OF_WEEK);
		
		// 7 + 1 + 4 + 1 = 13 parameter bytes, so the total length is 16.
		byte[] params = new byte[dateTime.length + 1 + unixTimeByte.length + 1];
		params[0] = 0x20;
		System.arraycopy(dateTime, 0, params, 1, dateTime.length);
		System.arraycopy(unixTimeByte, 0, params, dateTime.length + 1, unixTimeByte.length);
		params[dateTime.length + 1 + unixTimeByte.length] = week;
		
		int totalLength = params.length + 3;
		return setWriteCtrlPoint(totalLength, OP_CODE.SYNC_TIME, params);
	}
	
	public boolean readLightName() {
		return setWriteCtrlPoint(0x03, OP_CODE.READ_LIGHT_NAME, null);
	}

	/**
	 * The name is sent as UTF-8 bytes preceded by a one-byte length. For example, "ab" gives
	 * params {2, 'a', 'b'} and a total length of 6.
	 */
	public boolean writeLightName(String name) {
		if(name == null) {
			Log.e(TAG, "write light name error: name = null");
			return false;
		}
		
		byte[] byteName = null;
		try {
			byteName = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		int nameLen = byteName.length;
		// The count is the length byte plus the name bytes plus the 3 header bytes. The length
		// byte is a truncating cast, so only names up to 255 UTF-8 bytes fit it.
		int totalLength = 1 + nameLen + 0x03;
		byte[] params = new byte[1 + nameLen];
		params[0] = (byte) nameLen;
		System.arraycopy(byteName, 0, params, 1, nameLen);
		
		if(setWriteCtrlPoint(totalLength, OP_CODE.WRITE_LIGHT_NAME, params))
			return true;
		
		return false;
	}
	
	public boolean readBatteryPower() {
		return setWriteCtrlPoint(0x03, OP_CODE.READ_POWER, null);
	}
	
	public boolean readAlertNum() {
		return setWriteCtrlPoint(0x03, OP_CODE.READ_ALERT_NUM, null);
	}
	
	public boolean readAlertData(byte alertNum) {
		byte[] params = new byte[]{alertNum};
		int totalLength = 0x03 + params.length;
		return setWriteCtrlPoint(totalLength, OP_CODE.READ_ALERT_DATA, params);
	}
	
	/**
	 * `setting` must be 2 bytes and `time` must be 3. Bit 0x08 of `setting[0]` decides whether
	 * `colorFlowNum` is appended, which gives 9 parameters (total 12) or 8 (total 11).
	 */
	public boolean addAlert(byte alertNum, byte[] setting, byte[] time, byte onceFlag, byte repeateFlag, byte colorFlowNum) {
		boolean result = true;
		
		int totalLength;
		byte[] params;
		if(setting.length != 2 || time.length != 3) {
			Log.e(TAG, "Alert data error");
			return false;
		}
		
		if((setting[0] & 0x08) != 0) {
			params = new byte[]{alertNum, setting[0], setting[1], time[0], time[1], time[2], onceFlag, repeateFlag, colorFlowNum};
			totalLength = params.length + 0x03;
		}else {
			params = new byte[]{alertNum, setting[0], setting[1], time[0], time[1], time[2], onceFlag, repeateFlag};
			totalLength = params.length + 0x03;
		}
		
		if(!setWriteCtrlPoint(totalLength, OP_CODE.ADD_ALERT, params))
			result = false;
		
		return result;
	}
	
	public boolean delAlert(byte alertNum) {
		byte[] params = new byte[]{alertNum};
		int totalLength = 0x03 + params.length;
		return setWriteCtrlPoint(totalLength, OP_CODE.DEL_ALERT, params);
	}

	/**
	 * Uses the same layout and checks as `addAlert`, but sends opcode 0x25 instead of 0x23.
	 */
	public boolean editAlert(byte alertNum, byte[] setting, byte[] time, byte onceFlag, byte repeateFlag, byte colorFlowNum) {
		boolean result = true;
		
		int totalLength;
		byte[] params;
		if(setting.length != 2 || time.length != 3) {
			Log.e(TAG, "Alert data error");
			return false;
		}
		
		if((setting[0] & 0x08) != 0) {
			params = new byte[]{alertNum, setting[0], setting[1], time[0], time[1], time[2], onceFlag, repeateFlag, colorFlowNum};
			totalLength = params.length + 0x03;
		}else {
			params = new byte[]{alertNum, setting[0], setting[1], time[0], time[1], time[2], onceFlag, repeateFlag};
			totalLength = params.length + 0x03;
		}
		
		if(!setWriteCtrlPoint(totalLength, OP_CODE.EDIT_ALERT, params))
			result = false;
		
		return result;
	}

	public boolean stopCurAlert() {
		return setWriteCtrlPoint(0x03, OP_CODE.STOP_CUR_ALERT, null);
	}

	public boolean readColorFlowNum() {
		return setWriteCtrlPoint(0x03, OP_CODE.READ_COLOR_FLOW_NUM, null);
	}
	
	public boolean readColorFlowData(byte colorFlowNum) {
		byte[] params = new byte[]{colorFlowNum};
		int totalLength = 0x03 + params.length;
		
		return setWriteCtrlPoint(totalLength, OP_CODE.READ_COLOR_FLOW_DATA, params);
	}
	
	/**
	 * Both lists must be non-empty, because the first entries define the per-node and per-span
	 * byte sizes. `colorNodeCount` drives the loops, so the lists must hold at least that many
	 * entries.
	 */
	public boolean addColorFlow(byte colorFlowNum, byte colorFormat, byte setting, byte colorNodeCount,
								ArrayList<ColorNode> colorNodeList, ArrayList<Span> spanList) {
		boolean written = true;

		if(colorNodeList == null || spanList == null) {
			Log.e(TAG, "Color flow data error");
			return false;
		}
		
		byte[] params;
		int totalLength;
		// The node size depends on the format. The sizes are 3, 4, 4, 2, 1 and 3 bytes for formats
		// 1 to 6, and the span size is 4.
		int colorNodeLen = colorNodeList.get(0).getBytes(colorFormat).length;
		int spanLen = spanList.get(0).getBytes().length;
		ColorNode colorNode = new ColorNode(colorFormat);
		Span span = new Span();
		// The repeat bit 0x80 decides the layout, mirroring `setColorFlowData`. A repeating flow
		// needs equal list sizes, while a non-repeating flow needs exactly one more node than
		// spans.
		if((setting & 0x80) != 0) {
			// 循环
			if(colorNodeList.size() != spanList.size()) return false;
			
			// Four header bytes are followed by one node and span pair per node. For example, 3
			// RGB nodes give (3 + 4) * 3 + 4 = 25 parameters and a total length of 28.
			params = new byte[(colorNodeLen + spanLen) * colorNodeCount + 4];
			totalLength = params.length + 0x03;
			
			params[0] = colorFlowNum;
			params[1] = colorFormat;
			params[2] = setting;
			params[3] = colorNodeCount;
			for(int i = 0; i < colorNodeCount; i++) {
				colorNode = colorNodeList.get(i);
				span = spanList.get(i);
				System.arraycopy(colorNode.getBytes(colorFormat), 0, params, 4 + (colorNodeLen + spanLen) * i, colorNodeLen);
				System.arraycopy(span.getBytes(), 0, params, 4 + (colorNodeLen + spanLen) * i + colorNodeLen, spanLen);
			}
		}else {
			// 不循环
			if(colorNodeList.size() != spanList.size() + 1) return false;
			
			// The last node carries no span. For example, 3 RGB nodes give 21 + 4 - 4 = 21
			// parameters and a total length of 24.
			params = new byte[(colorNodeLen + spanLen) * colorNodeCount + 4 - spanLen];
			totalLength = params.length + 0x03;
			
			params[0] = colorFlowNum;
			params[1] = colorFormat;
			params[2] = setting;
			params[3] = colorNodeCount;
			// Node i starts at offset 4 + (node + span) * i, and its span follows directly. The
			// final node's span slot is never written because the array ends there.
			for(int i = 0; i < colorNodeCount; i++) {
				colorNode = colorNodeList.get(i);
				System.arraycopy(colorNode.getBytes(colorFormat), 0, params, 4 + (colorNodeLen + spanLen) * i, colorNodeLen);
				if(i < colorNodeCount - 1) {
					span = spanList.get(i);
					System.arraycopy(span.getBytes(), 0, params, 4 + (colorNodeLen + spanLen) * i + colorNodeLen, spanLen);
				}
			}
		}
		
		if(!setWriteCtrlPoint(totalLength, OP_CODE.ADD_COLOR_FLOW, params))
			written = false;
		
		return written;
	}
	
	public boolean delColorFlow(byte colorFlowNum) {
		byte[] params = new byte[]{colorFlowNum};
		int totalLength = 0x03 + params.length;
		return setWriteCtrlPoint(totalLength, OP_CODE.DEL_COLOR_FLOW, params);
	}
	
	
	/**
	 * Identical in layout and preconditions to `addColorFlow`, but sends opcode 0x35.
	 */
	public boolean editColorFlow(byte colorFlowNum, byte colorFormat, byte setting, byte colorNodeCount,
								ArrayList<ColorNode> colorNodeList, ArrayList<Span> spanList) {
		boolean written = true;
		if(colorNodeList == null || spanList == null) {
			Log.e(TAG, "Color flow data error");
			return false;
		}
		
		byte[] params;
		int totalLength;
		int colorNodeLen = colorNodeList.get(0).getBytes(colorFormat).length;
		int spanLen = spanList.get(0).getBytes().length;
		ColorNode colorNode = new ColorNode(colorFormat);
		Span span = new Span();
		if((setting & 0x80) != 0) {
			// 循环
			if(colorNodeList.size() != spanList.size()) return false;
			
			params = new byte[(colorNodeLen + spanLen) * colorNodeCount + 4];
			totalLength = params.length + 0x03;
			
			params[0] = colorFlowNum;
			params[1] = colorFormat;
			params[2] = setting;
			params[3] = colorNodeCount;
			for(int i = 0; i < colorNodeCount; i++) {
				colorNode = colorNodeList.get(i);
				span = spanList.get(i);
				System.arraycopy(colorNode.getBytes(colorFormat), 0, params, 4 + (colorNodeLen + spanLen) * i, colorNodeLen);
				System.arraycopy(span.getBytes(), 0, params, 4 + (colorNodeLen + spanLen) * i + colorNodeLen, spanLen);
			}
		}else {
			// 不循环
			if(colorNodeList.size() != spanList.size() + 1) return false;
			
			params = new byte[(colorNodeLen + spanLen) * colorNodeCount + 4 - spanLen];
			totalLength = params.length + 0x03;
			
			params[0] = colorFlowNum;
			params[1] = colorFormat;
			params[2] = setting;
			params[3] = colorNodeCount;
			for(int i = 0; i < colorNodeCount; i++) {
				colorNode = colorNodeList.get(i);
				System.arraycopy(colorNode.getBytes(colorFormat), 0, params, 4 + (colorNodeLen + spanLen) * i, colorNodeLen);
				if(i < colorNodeCount - 1) {
					span = spanList.get(i);
					System.arraycopy(span.getBytes(), 0, params, 4 + (colorNodeLen + spanLen) * i + colorNodeLen, spanLen);
				}
			}
		}
		
		if(!setWriteCtrlPoint(totalLength, OP_CODE.EDIT_COLOR_FLOW, params))
			written = false;
		
		return written;
	}
	
	/**
	 * One-byte-parameter commands use a total length of 4. `delAlert`, `readAlertData`,
	 * `readColorFlowData` and `delColorFlow` follow the same pattern.
	 */
	public boolean startColorFlow(byte colorFlowNum) {
		byte[] params = new byte[]{colorFlowNum};
		int totalLength = 0x03 + params.length;
		return setWriteCtrlPoint(totalLength, OP_CODE.START_COLOR_FLOW, params);
	
	}

	public boolean stopCurColorFlow() {
		int totalLength = 0x03;
		return setWriteCtrlPoint(totalLength, OP_CODE.STOP_CUR_COLOR_FLOW, null);
	}
	
	/**
	 * 在写特征值回调中创建数据
	 */
	@Override
	public byte[] createSendDeviceData() {
		// Serialises whatever the last setter or parse left in `mUuid`. For any UUID other than
		// color, work state or control point it returns null. The color branch needs
		// `mColorStruct` to have been set.
		byte[] sendData = null;
		if (this.mUuid.equalsIgnoreCase(LIGHT_COLOR_CHARACTERISTIC)) {
			sendData = new byte[mColorStruct.length];
			System.arraycopy(mColorStruct, 0, sendData, 0, mColorStruct.length);
		}
		else if (this.mUuid.equalsIgnoreCase(LIGHT_WORK_STATE_CHARACTERISTIC)) {
			sendData = new byte[]{mWorkState};
		}else if (this.mUuid.equalsIgnoreCase(LIGHT_CONTROL_POINT_CHARACTERISTIC)) {
			// The low byte is sent first. For example, a total of 16 gives {0x10, 0x00}.
			byte[] totalLength = new byte[]{(byte) (mTotalLength & 0xff), (byte) ((mTotalLength >> 8) & 0xff)};
			sendData = new byte[mTotalLength];
			System.arraycopy(totalLength, 0, sendData, 0, 2);
			sendData[2] = mOpCode;
			// Parameters are copied from index 3 only when the total exceeds 3. The frame is sized
			// to `mTotalLength`, so the parameter count must equal total minus 3.
			if(mTotalLength > 3) {
				System.arraycopy(mParams, 0, sendData, 3, mParams.length);
			}
		}

		return sendData;
	}
	// ------------------------------- 数据结构体 ----------------------------------------
	// 时间结构体
		public static class CharacteristicDateTime implements Serializable {
			public int mYear = 1582; // 年
			public int mMonth = 0;	// 月
			public int mDay = 1; // 日
			public int mHours = 0; // 时
			public int mMinutes = 0; // 分
			public int mSeconds = 0; // 秒

			public byte[] getBytes() {
				// Produces 7 bytes: the year little-endian, then month, day, hour, minute and
				// second, each truncated to one byte. For example, the year 2024 becomes {0xE8,
				// 0x07}.
				byte[] year = new byte[]{(byte) (mYear & 0xff),(byte) ((mYear >> 8) & 0xff)};
				byte month = (byte) (mMonth & 0xff);
				byte day = (byte) (mDay & 0xff);
				byte hour = (byte) (mHours & 0xff);
				byte minute = (byte) (mMinutes & 0xff);
				byte second = (byte) (mSeconds & 0xff);
				
				return new byte[]{year[0], year[1], month, day, hour, minute, second};
			}
			
			/**
			 * Rejects a null array, a negative offset, a length under 7 or a range beyond the
			 * array. Only the first 7 bytes of the range are read.
			 */
			public boolean parseFrom(byte[] data, int offset, int lenght) {
				if (data == null || offset < 0 || 7 > lenght || data.length < offset + lenght) {
					Log.e(TAG, "data input error");
					return false;
				}

				// Bytes are masked with 0xFF, so each field decodes as unsigned 0 to 255. The year
				// combines two bytes, low byte first.
				mYear = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
				mMonth = (data[offset + 2] & 0xFF);
				mDay = (data[offset + 3] & 0xFF);
				mHours = (data[offset + 4] & 0xFF);
				mMinutes = (data[offset + 5] & 0xFF);
				mSeconds = (data[offset + 6] & 0xFF);

				return true;
			}
		}

	// 灯名结构体
	public static class LightName implements Serializable {
		/**
		 * The length is a signed byte as received from the light. `stringValue` is allocated to
		 * that size by the opcode 0x03 response parsing.
		 */
		public byte stringLength = 0;
		public byte[] stringValue = null;
	}

	// RGB
	public static class RGB implements Serializable {
		public byte mRed = 0;
		public byte mGreen = 0;
		public byte mBlue = 0;
	}

	// HSB
	public static class HSB implements Serializable {
		public byte[] mHue = new byte[]{0, 0};
		public byte mSaturation = 0;
		public byte mBrightness = 0;
	}

	// 色温
	public static class ColorTemperature implements Serializable {
		public byte[] mColorTemperature = new byte[]{0, 0};
	}

	/**
	 * `mColorFormat` (1 to 6) tells which parts are meaningful. Parsing sets the unused parts to
	 * null, which is why `mBrightness` is a boxed `Byte`.
	 */
	public static class ColorData implements Serializable {
		public byte mColorFormat = 0;
		public Byte mBrightness = 0;
		public RGB mRGB = new RGB();
		public HSB mHSB = new HSB();
		public ColorTemperature mColorTemperature = new ColorTemperature();
	}

	/**
	 * Byte values paired with the feature flag bytes. `ON_OFF` and `DEFAULT_COLOR` share 0x01, so
	 * which flag byte is tested decides the meaning.
	 */
	public static final class LIGHT_TYPE implements Serializable {
		public final static byte ON_OFF = 0x01;
		public final static byte NAME = 0x02;
		public final static byte DEFAULT_COLOR = 0x01;
		public final static byte BRIGHTNESS = 0x04;
		public final static byte COLOR = 0x08;
		public final static byte COLOR_TEMPERATURE = 0x10;
		public final static byte ALERT = 0x20;
		public final static byte COLOR_FLOW = 0x40;
	}

	public static final class WORK_STATE implements Serializable {
		public final static byte OFF = 0x00;
		public final static byte ON = 0x01;
	}
	
	public static final class STATE_CHANGED implements Serializable {
		public final static byte LIGHT_NAME_CHANGE = 0x01;
		public final static byte LOW_POWER = 0x02;
		public final static byte ALERT_CHANGE = 0x21;
		public final static byte COLOR_FLOW_CHANGE = 0x22;
	}
	
	/**
	 * Filled by `setColorFlowData`, which empties its lists before each parse.
	 */
	public static class ColorFlowData implements Serializable{
		public byte mColorFlowNum = 0;
		public byte mColorFormat = 0;
		public byte mSetting = 0;
		/**
		 * Derived from bit 0x80 of `mSetting`. It decides whether `mSpanList` matches the node
		 * count or is one shorter.
		 */
		public boolean mRepeatFlag = false;
		public byte mColorNodeCount = 0;
		public ArrayList<ColorNode> mColorNodeList = new ArrayList<ColorNode>();
		public ArrayList<Span> mSpanList = new ArrayList<Span>();
	}
	
	public static class Span implements Serializable {
		public byte[] timeSpan =  new byte[]{0, 0, 0}; // 3 bytes
		public byte   setting  = 0;                    // 1 byte

		/**
		 * Returns the 3-byte time span followed by the setting byte, always 4 bytes unless
		 * `timeSpan` is null.
		 */
		public byte[] getBytes() {
			if(timeSpan == null) {
				return null;
			}
			
			return new byte[]{timeSpan[0], timeSpan[1], timeSpan[2], setting};
		}
	}
	// 按颜色格式只初始化对应的成员变量，其余为 null
	public static class ColorNode implements Serializable {
		public RGB mRGB;
		public HSB mHSB;
		public ColorTemperature mColorTemperature;
		public Byte mBrightness;
		// color Node
		public ColorNode(byte colorFormat) {
			// Only the parts needed by the format are allocated and the rest stay null. An unknown
			// format leaves every part null, and `getBytes` then returns null.
			switch(colorFormat) {
			case 0x01:
				mRGB = new RGB();
				mHSB = null;
				mColorTemperature = null;
				mBrightness = null;
				break;
			case 0x02:
				mRGB = new RGB();
				mHSB = null;
				mColorTemperature = null;
				mBrightness = 0;
				break;
			case 0x03:
				mRGB = null;
				mHSB = new HSB();
				mColorTemperature = null;
				mBrightness = null;
				break;
			case 0x04:
				mRGB = null;
				mHSB = null;
				mColorTemperature = new ColorTemperature();
				mBrightness = null;
				break;
			case 0x05:
				mRGB = null;
				mHSB = null;
				mColorTemperature = null;
				mBrightness = 0;
				break;
			case 0x06:
				mRGB = null;
				mHSB = null;
				mColorTemperature = new ColorTemperature();
				mBrightness = 0;
				break;
			default:
				mRGB = null;
				mHSB = null;
				mColorTemperature = null;
				mBrightness = null;
				break;
			}
		}

		/**
		 * Returns the node's color bytes for the given format, or null when that format's parts
		 * are missing. Passing a format different from the one used in the constructor can
		 * therefore yield null.
		 */
		public byte[] getBytes(byte colorFormat) {
			byte[] params = null;
			
			switch(colorFormat) {
			case 0x01:
				if(mRGB == null) break;
				params = new byte[]{mRGB.mRed, mRGB.mGreen, mRGB.mBlue};
				break;
			case 0x02:
				if(mRGB == null || mBrightness == null) break;
				params = new byte[]{mRGB.mRed, mRGB.mGreen, mRGB.mBlue, mBrightness};
				break;
			case 0x03:
				if(mHSB == null) break;
				params = new byte[]{mHSB.mHue[0], mHSB.mHue[1], mHSB.mSaturation, mHSB.mBrightness};
				break;
			case 0x04:
				if(mColorTemperature == null) break;
				params = new byte[]{mColorTemperature.mColorTemperature[0], mColorTemperature.mColorTemperature[1]};
				break;
			case 0x05:
				if(mBrightness == null) break;
				params = new byte[]{mBrightness};
				break;
			case 0x06:
				if(mColorTemperature == null || mBrightness == null) break;
				params = new byte[]{mColorTemperature.mColorTemperature[0], mColorTemperature.mColorTemperature[1], mBrightness};
				break;
			default:
				break;
			}
			
			return params;
		}
	}
	

	/**
	 * Filled from a 9-byte color-flow state-change notification whose state is 0x03.
	 */
	public static class ColorFlowChangeInfo implements Serializable {
		public byte colorNodeIndex = 0;
		public byte repeatFlag = 0;
		public byte[] flowTime = new byte[]{0, 0, 0};
	}
	

	public static class AlertTime implements Serializable {
		byte[] time = new byte[]{0, 0, 0};
		byte onceFlag = 0;
		byte repeatFlag = 0;
	}

	/**
	 * Filled by the 0x22 control-point response. `mAlertColorFlowNum` is updated only for the
	 * 12-byte form, so after an 11-byte reply it keeps its previous value.
	 */
	public static class AlertData implements Serializable {
		public byte mAlertNum = 0;
		public byte mAlertColorFlowNum = 0;
		public byte[] mAlertSetting = new byte[]{0, 0};
		/**
		 * Holds bytes 7 to 10 of the alert record, which overlap `mTime` (bytes 7 and 8) and the
		 * once flag (byte 9).
		 */
		public byte[] mAlertTime = new byte[]{0, 0, 0, 0};
		public byte[] mTime = new byte[]{0, 0};
		public byte mOnceFlag = 0;
		public byte mRepeateFlag = 0;
	}

	// 特征值数据结构
	public static final class OP_CODE implements Serializable {
		/**
		 * Opcodes written at index 2 of outgoing control-point frames and read back at index 3 of
		 * responses. Groups 0x0x, 0x2x and 0x3x cover general, alert and color-flow commands.
		 */
		public final static byte READ_LIGHT_CONFIG = 0x01;
		public final static byte WRITE_LIGHT_NAME = 0x02;
		public final static byte READ_LIGHT_NAME = 0x03;
		public final static byte SYNC_TIME = 0x04;
		public final static byte READ_POWER = 0x05;
		
		public final static byte READ_ALERT_NUM = 0x21;
		public final static byte READ_ALERT_DATA = 0x22;
		public final static byte ADD_ALERT = 0x23;
		public final static byte DEL_ALERT = 0x24;
		public final static byte EDIT_ALERT = 0x25;
		public final static byte STOP_CUR_ALERT = 0x26;
		
		public final static byte READ_COLOR_FLOW_NUM = 0x31;
		public final static byte READ_COLOR_FLOW_DATA = 0x32;
		public final static byte ADD_COLOR_FLOW = 0x33;
		public final static byte DEL_COLOR_FLOW = 0x34;
		public final static byte EDIT_COLOR_FLOW = 0x35;
		public final static byte START_COLOR_FLOW = 0x36;
		public final static byte STOP_CUR_COLOR_FLOW = 0x37;
	}
	
	/**
	 * Values found at index 2 of a control-point response. `parseFromRecvData` treats 0x01 to 0x03
	 * as a reported failure and rejects any other non-zero value, including `UPPER_LIMIT`.
	 */
	public static final class ERROR_CODE implements Serializable {
		public final static byte SUCCESS = 0x00;
		public final static byte COMMON_ERROR = 0x01;
		public final static byte BUSY = 0x02;
		public final static byte UNKOWN_OP = 0x03;
		public final static byte UPPER_LIMIT = 0x04;
	}
}
