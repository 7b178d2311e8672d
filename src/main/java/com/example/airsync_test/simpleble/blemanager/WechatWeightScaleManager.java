/*
 * Turns raw bytes from a Bluetooth LE weight scale into HTML-formatted text reports for the test
 * callback, as a subclass of BLE_SimpleManager. The GATT callbacks record which characteristic an
 * event came from as a ProfileDataSrc ordinal in the inherited dataSrc or writeSrc. The read and
 * receive hooks forward each payload with such an ordinal to procWechatWeightScaleData. That
 * method switches on the source. Feature reads and state-change indications go straight to the
 * shared WechatWeightScaleProfileParser, while control-point indications are first joined from
 * fragments in mRecvBuf by normalizeCtrlPointData. Reassembly state (mRecvBuf, mRecvDataLen,
 * mRecvOffset, offsetFlag) persists across calls, so fragments of one message must arrive in
 * order.
 */
package com.example.airsync_test.simpleble.blemanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.profileParser.BaseProfileParser;
import com.example.airsync_test.simpleble.profileParser.WechatWeightScaleProfileParser;
import com.example.airsync_test.simpleble.profileParser.WechatWeightScaleProfileParser.ERROR_CODE;
import com.example.airsync_test.simpleble.profileParser.WechatWeightScaleProfileParser.OP_CODE;
import com.example.airsync_test.simpleble.profileParser.WechatWeightScaleProfileParser.STATE_CHANGED;
import com.example.airsync_test.simpleble.profileparsermanager.WechatWeightScaleProfileParserManager;
import com.example.airsync_test.simpleble.testcallback.BaseTestCallback;
import com.example.airsync_test.simpleble.testcallback.WechatWeightScaleTestCallback;

import java.util.UUID;

public class WechatWeightScaleManager extends BLE_SimpleManager {
    /**
     * Results of normalizeCtrlPointData. NORMALIZING means more fragments are expected,
     * NORMALIZE_FINISH means mRecvBuf holds a whole message of mRecvDataLen bytes, and
     * NORMALIZE_ERROR means the packet was rejected.
     */
    public static final byte NORMALIZING = 1;
    public static final byte NORMALIZE_FINISH = 2;
    public static final byte NORMALIZE_ERROR = 3;

    //无论哪个mode， 这个数组都要统一比65535大
    private byte[] mRecvBuf = new byte[65536];
    /**
     * Total message length taken from the first fragment's little-endian prefix; it counts the two
     * prefix bytes themselves.
     */
    private int mRecvDataLen;
    /**
     * Write position in mRecvBuf for the next fragment; it only advances while a multi-fragment
     * message is being assembled.
     */
    private int mRecvOffset;
    /**
     * True between the first and the last fragment of a multi-fragment message; it decides whether
     * the next packet is read as a new header or as a continuation.
     */
    private boolean offsetFlag = false;

    /**
     * One parser instance is reused for every source, and each parseFromRecvData call overwrites
     * fields such as mFlag, mOpCode and mRecord, so they are only read straight after the parse
     * that set them.
     */
    private WechatWeightScaleProfileParser scaleParser = new WechatWeightScaleProfileParser();

    @Override
    protected void onDataReadImpProcedure(byte[] respPayload, int respPayloadSeq, int dataSrcInt) {
        procWechatWeightScaleData(respPayload, respPayload.length, dataSrcInt);
    }

    @Override
    protected void onDataReceiveImpProcedure(byte[] value, int valueSeq, int dataSrcInt) {
        procWechatWeightScaleData(value, value.length, dataSrcInt);
    }

    @Override
    protected void gattCallbackOnCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //Log.d 是用来给开发者看的信息
        Log.d("UUID", characteristic.getUuid().toString());

        if (characteristic.getUuid().equals(UUID.fromString(WechatGattAttributes.WECHAT_WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC))) {
            dataSrc = WechatGattAttributes.ProfileDataSrc.WechatWeightScaleStateChangedIndicate.ordinal();
        } else if (characteristic.getUuid().equals(UUID.fromString(WechatGattAttributes.WECHAT_WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC))) {
            dataSrc = WechatGattAttributes.ProfileDataSrc.WechatWeightScaleControlPointIndicate.ordinal();
        } else {
            dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
        }
    }

    @Override
    protected boolean getWriteSrcProc(byte[] value) {
        // The written bytes are parsed only to get the target characteristic's UUID string, which
        // is the key into mCharacteristicMap.
        BaseProfileParser tmpParser = (BaseProfileParser) BaseProfileParser.parseFrom(value);
        String uuidStr = tmpParser.mUuid;
        BluetoothGattCharacteristic characteristic = mCharacteristicMap.get(uuidStr);
        // Only writes to the control point get their own source; every other write gets unkown,
        // and the method returns true in both cases.
        if (characteristic.getUuid().equals(UUID.fromString(WechatGattAttributes.WECHAT_WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC))) {
            writeSrc = WechatGattAttributes.ProfileDataSrc.WechatWeightScaleControlPointWrite.ordinal();
            // The reply to a configure request is read by the config type that the request carries.
            scaleParser.mConfigType = ((WechatWeightScaleProfileParser) tmpParser).mConfigType;
        } else {
            writeSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
        }
        return true;
    }

    @Override
    protected void gattCallbackOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(UUID.fromString(WechatGattAttributes.WECHAT_WEIGHT_SCALE_FEATURE_CHARACTERISTIC))) {
            dataSrc = WechatGattAttributes.ProfileDataSrc.WechatWeightScaleFeatureRead.ordinal();
        } else {
            dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
        }
    }

    public WechatWeightScaleManager(long macAddr, Context caller, BaseTestCallback ble_testCallback) {
        super(macAddr, caller, ble_testCallback);
        // The callback is cast to WechatWeightScaleTestCallback, so passing another
        // BaseTestCallback subtype throws ClassCastException here.
        mBluetoothProfileParserManager = new WechatWeightScaleProfileParserManager((WechatWeightScaleTestCallback) ble_testCallback, this);
    }

    //通过静态变量instance保存单例
    public static WechatWeightScaleManager getInstance(long macAddr, Context caller, BaseTestCallback aBLETestCallback) {
        // When instance is null, a new manager is built inside a lock on BLE_SimpleManager.class
        // and stored in the shared instance field. When it is already set, the existing object is
        // returned, and the arguments only matter for the callback step below. The cast on return
        // throws ClassCastException if instance holds another subclass.
        Log.d(TAG, "Get BLE_SimpleManager instance");
        if (instance == null) {
            synchronized (BLE_SimpleManager.class) {
                if (instance == null) {
                    Log.d(TAG, "Greate BLE_SimpleManager instance");
                    instance = new WechatWeightScaleManager(macAddr, caller, aBLETestCallback);
                }
            }
        }
        // The shared callback is replaced by aBLETestCallback only when one is already set; a null
        // mBLETestCallback stays null here.
        if (mBLETestCallback != null) {
            mBLETestCallback = null;
            mBLETestCallback = aBLETestCallback;
        }
        return (WechatWeightScaleManager) instance;
    }

    /**
     * Clears reassembly state so the next control-point packet is read as the start of a new
     * message; it runs after a finished message is copied out.
     */
    private void resetRecv() {
        mRecvDataLen = 0;
        mRecvOffset = 0;
        offsetFlag = false;
    }

    //拼接分包的control point数据，首包前两字节为小端序的总长度
    public byte normalizeCtrlPointData(byte[] pack, int len) {
        // Defaults to FINISH; the branches below change it for partial or bad input.
        byte mReturn = NORMALIZE_FINISH;
        // Rejects a null array, or a len outside 0..pack.length, before any copy, so
        // System.arraycopy stays within the source array.
        if (pack == null || len < 0 || len > pack.length) {
            return NORMALIZE_ERROR;
        }
        if (offsetFlag == false) {
            if (len < 2) {
                return NORMALIZE_ERROR;
            }
            // Example: the bytes 0x2C 0x00 give 0x00<<8 + 0x2C = 44. The prefix is included in
            // this count, because a single packet is complete when the value equals len.
            mRecvDataLen = ((pack[1] & 0xFF) << 8) + (pack[0] & 0xFF);
            // Single-packet message: it is copied whole, offsetFlag stays false and the result is
            // FINISH.
            if (mRecvDataLen == len) {
                System.arraycopy(pack, 0, mRecvBuf, 0, mRecvDataLen);
            } else if (mRecvDataLen < len) {
                mReturn = NORMALIZE_ERROR;
            } else {
                // First of several fragments. For example, with a total of 44 and len 20, bytes
                // 0-19 are stored and the offset moves to 20.
                offsetFlag = true;
                System.arraycopy(pack, 0, mRecvBuf, mRecvOffset, len);
                mRecvOffset += len;
                mReturn = NORMALIZING;
            }
        } else {
            // Continuing the example, a second 20-byte packet gives 20+20=40 < 44, so it is
            // appended and the offset becomes 40. A third 4-byte packet gives 40+4=44 and
            // completes the message.
            if (mRecvDataLen == (mRecvOffset + len)) {
                System.arraycopy(pack, 0, mRecvBuf, mRecvOffset, len);
                // Clearing the flag makes the next packet a header again; mRecvOffset is cleared
                // later by resetRecv.
                offsetFlag = false;
            } else if (mRecvDataLen < (mRecvOffset + len)) {
                // A fragment that would overrun the announced length is rejected without copying,
                // and the next packet starts a new message.
                resetRecv();
                mReturn = NORMALIZE_ERROR;
            } else {
                System.arraycopy(pack, 0, mRecvBuf, mRecvOffset, len);
                mRecvOffset += len;
                mReturn = NORMALIZING;
            }
        }
        return mReturn;
    }

    /**
     * Reports are shown as HTML, so errors are wrapped in a red font tag; other report lines are
     * separated with <br>.
     */
    private String genErrorMsg(String msg) {
        return "<font color='red'>" + msg + "</font>";
    }

    /**
     * Builds one report per call and passes it to mBLETestCallback.onSimpleProfileRead with a
     * success flag and the source ordinal. dataSrc must be a valid ProfileDataSrc ordinal, because
     * values()[dataSrc] throws ArrayIndexOutOfBoundsException otherwise. Sources without a case
     * produce no callback.
     */
    public void procWechatWeightScaleData(byte[] pack, int len, int dataSrc) {
        Log.i(TAG, "pack data" + Util.byte2HexString(pack));
        String msg = "";
        int idx = 0, j = 0;
        switch (WechatGattAttributes.ProfileDataSrc.values()[dataSrc]) {
            case WechatWeightScaleFeatureRead:
                // Each bit of the first flag byte announces one optional feature, from bit 0 (0x1)
                // through bit 6 (0x40). For example, 0x06 adds the BMI and body fat lines.
                if (scaleParser.parseFromRecvData(WechatGattAttributes.WECHAT_WEIGHT_SCALE_FEATURE_CHARACTERISTIC, pack) == true) {
                    msg += "Flag = " + Util.byteArray2HexString(scaleParser.mFlag, scaleParser.mFlag.length) + "<br>";

                    if ((scaleParser.mFlag[0] & 0x1) != 0)
                        msg += "有读取和设置设备名字功能<br>";
                    if ((scaleParser.mFlag[0] & 0x2) != 0)
                        msg += "有BMI功能<br>";
                    if ((scaleParser.mFlag[0] & 0x4) != 0)
                        msg += "有脂肪率功能<br>";
                    if ((scaleParser.mFlag[0] & 0x8) != 0)
                        msg += "有骨骼量功能<br>";
                    if ((scaleParser.mFlag[0] & 0x10) != 0)
                        msg += "有水分率功能<br>";
                    if ((scaleParser.mFlag[0] & 0x20) != 0)
                        msg += "有肌肉率功能<br>";
                    if ((scaleParser.mFlag[0] & 0x40) != 0)
                        msg += "有读取设备电量功能<br>";

                    mBLETestCallback.onSimpleProfileRead(true, msg, dataSrc);
                } else {
                    // On a failed parse, the parser's errMsg is reported in red with a false flag.
                    mBLETestCallback.onSimpleProfileRead(false, genErrorMsg(scaleParser.errMsg), dataSrc);
                }
                break;
            case WechatWeightScaleStateChangedIndicate:
                // The first change-key byte selects the event. Keys without a case leave only the
                // Change_key hex in the report, which is still sent as a success.
                if (scaleParser.parseFromRecvData(WechatGattAttributes.WECHAT_WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC, pack) == true) {
                    msg += "Change_key = " + Util.byteArray2HexString(scaleParser.mChangeKey, scaleParser.mChangeKey.length);
                    switch (scaleParser.mChangeKey[0]) {
                        case STATE_CHANGED.SCALE_NAME_CHANGE:
                            msg += "名字变化，用control_point读取名字<br>";
                            break;
                        case STATE_CHANGED.LOW_POWER:
                            // A battery value of 0xff prints the low-battery note without a
                            // percentage; any other value is printed as the byte value.
                            if (scaleParser.mBattery == (byte) 0xff)
                                msg += "低电量<br>";
                            else
                                msg += "低电量，剩余："+scaleParser.mBattery+"% <br>";
                            break;
                        case STATE_CHANGED.START_MEASURE:
                            msg += "开始测量<br>";
                            break;
                        case STATE_CHANGED.END_MEASURE:
                            msg += "测量结束<br>";
                            // Only an error code of zero reports the record id of the new
                            // measurement.
                            if (scaleParser.mErrorCode == ERROR_CODE.SUCCESS)
                                msg += "测量成功，record_id = "+scaleParser.mRecordId+"<br>";
                            else
                                msg += "系统错误，无测量结果！<br>";
                            break;
                        case STATE_CHANGED.ADD_RECORD:
                            msg += "增加记录，record_id = "+scaleParser.mRecordId+"<br>";
                            break;
                        case STATE_CHANGED.DEL_RECORD:
                            msg += "删除记录，record_id = "+scaleParser.mRecordId+"<br>";
                            break;
                        case STATE_CHANGED.EDIT_RECORD:
                            msg += "修改记录，record_id = "+scaleParser.mRecordId+"<br>";
                            break;
                        case STATE_CHANGED.ADD_USER:
                            msg += "增加用户，user_id = "+scaleParser.mUserId+"<br>";
                            break;
                        case STATE_CHANGED.DEL_USER:
                            msg += "删除用户，user_id = "+scaleParser.mUserId+"<br>";
                            break;
                        case STATE_CHANGED.EDIT_USER:
                            msg += "修改用户，user_id = "+scaleParser.mUserId+"<br>";
                            break;
                    }
                    mBLETestCallback.onSimpleProfileRead(true, msg, dataSrc);
                } else {
                    mBLETestCallback.onSimpleProfileRead(false, genErrorMsg(scaleParser.errMsg), dataSrc);
                }
                break;
            case WechatWeightScaleControlPointIndicate:
                // Fragments that are not the last return without a callback; only a complete
                // message or a length error reaches the test callback.
                byte normalizeFlag = normalizeCtrlPointData(pack, len);
                if (normalizeFlag == NORMALIZE_ERROR) {
                    msg = "ControlPoint 数据长度有误！";
                    mBLETestCallback.onSimpleProfileRead(false, msg, dataSrc);
                    return;
                } else if (normalizeFlag != NORMALIZE_FINISH) {
                    return;
                }
                // Copies exactly the announced length out of the shared buffer. It then resets the
                // reassembly state before parsing, so that even a failed parse leaves the next
                // packet to start a new message.
                byte[] recvData = new byte[mRecvDataLen];
                System.arraycopy(mRecvBuf, 0, recvData, 0, mRecvDataLen);
                resetRecv();

                if (scaleParser.parseFromRecvData(WechatGattAttributes.WECHAT_WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC, recvData) == true) {
                    msg += "TotalLength = " + scaleParser.mTotalLength + "<br>";
                    msg += "OpCode = " + scaleParser.mOpCode + "<br>";
                    msg += "ErrorCode = " + scaleParser.mErrorCode + "<br>";
                    // Opcode details are decoded only when the error code is 0. Codes 1 to 4 add a
                    // description, and other codes add nothing beyond the three header lines.
                    switch (scaleParser.mErrorCode) {
                        case ERROR_CODE.SUCCESS:
                            switch (scaleParser.mOpCode) {
                                case OP_CODE.READ_SCALE_CONFIG:
                                    msg += "读秤配置<br>";
                                    msg += "Params = " + Util.byteArray2HexString(scaleParser.mParams, scaleParser.mParams.length) + "<br>";
                                    msg += "Max_name_length = " + scaleParser.mMaxNameLength + "<br>";
                                    msg += "Max_record_count = " + scaleParser.mMaxRecordCount + "<br>";
                                    msg += "Max_support_user_count = " + scaleParser.mMaxSupportUserCount + "<br>";
                                    msg += "Max_user_name_length = " + scaleParser.mMaxUserNameLength + "<br>";

                                    byte[] params = new byte[1 + scaleParser.mParams.length];
                                    params[0] = scaleParser.mOpCode;
                                    System.arraycopy(scaleParser.mParams, 0, params, 1, scaleParser.mParams.length);
                                    break;
                                case OP_CODE.WRITE_SCALE_NAME:
                                    msg += "写秤名<br>";
                                    break;
                                case OP_CODE.READ_SCALE_NAME:
                                    msg += "读秤名: " + scaleParser.mScaleName.toString() + "<br>";
                                    msg += "Params = " + Util.byteArray2HexString(scaleParser.mParams, scaleParser.mParams.length) + "<br>";
                                    break;
                                case OP_CODE.SYNC_TIME:
                                    msg += "设置当前时间<br>";
                                    break;
                                case OP_CODE.READ_POWER:
                                    msg += "读电池电量： " + scaleParser.mBattery + "<br>";
                                    break;

                                case OP_CODE.READ_RECORD_NUM:
                                    msg += "读测量记录个数：" + scaleParser.mRecordNum + "<br>";
                                    msg += "Params = " + Util.byteArray2HexString(scaleParser.mParams, scaleParser.mParams.length) + "<br>";
                                    break;
                                case OP_CODE.READ_RECORD_ID:
                                    msg += "读测量记录ID<br>";
                                    msg += "Params = " + Util.byteArray2HexString(scaleParser.mParams, scaleParser.mParams.length) + "<br>";

                                    msg += "Record_id_count = " + scaleParser.mRecordIdCount + "<br>";
                                    // The loop reads mRecordIdCount entries, so mRecordIdList must
                                    // hold at least that many.
                                    if (scaleParser.mRecordIdCount > 0) {
                                        for (idx = 0; idx < scaleParser.mRecordIdCount; idx++) {
                                            msg += "Record_id = " + scaleParser.mRecordIdList.get(idx) + "<br>";
                                        }
                                    }

                                    break;
                                case OP_CODE.READ_RECORD_DATA:
                                    msg += "读测量记录数据<br>";
                                    msg += "Record data = " + Util.byteArray2HexString(scaleParser.mParams, scaleParser.mParams.length) + "<br>";

                                    msg += "Record: record_id =  " + scaleParser.mRecord.mRecordId + "<br>";
                                    msg += "Record: user_id =  " + scaleParser.mRecord.mUserId + "<br>";
                                    msg += "Record: flag =  " + Util.byte2HexString(scaleParser.mRecord.mFlag) + "<br>";
                                    msg += "Record: weight =  " + scaleParser.mRecord.mWeight + "<br>";
                                    // Bits 0-4 of the record flag select which optional
                                    // measurements follow the weight. For example, flag 0x05 (bits
                                    // 0 and 2) prints BMI and bone_rate.
                                    for (j = 0; j < 5; j++) {
                                        if (((scaleParser.mRecord.mFlag[0] >> j) & 1) != 0) {
                                            switch (j) {
                                                case 0:
                                                    msg += "Record: BMI =  " + scaleParser.mRecord.mBMI + "<br>";
                                                    break;
                                                case 1:
                                                    msg += "Record: body_fat_percent =  " + scaleParser.mRecord.mBodyFatPercent + "<br>";
                                                    break;
                                                case 2:
                                                    msg += "Record: bone_rate =  " + scaleParser.mRecord.mBoneRate + "<br>";
                                                    break;
                                                case 3:
                                                    msg += "Record: water_rate =  " + scaleParser.mRecord.mWaterRate + "<br>";
                                                    break;
                                                case 4:
                                                    msg += "Record: muscle_rate =  " + scaleParser.mRecord.mMuscleRate + "<br>";
                                                    break;
                                            }
                                        }
                                    }

                                    break;
                                case OP_CODE.DEL_RECORD:
                                    msg += "删除测量记录<br>";
                                    break;
                                case OP_CODE.CHANGE_RECORD:
                                    msg += "修改测量记录<br>";
                                    break;

                                case OP_CODE.READ_USER_NUM:
                                    msg += "读用户总数<br>";
                                    msg += "user_num = " + scaleParser.mUserNum + "<br>";
                                    break;
                                case OP_CODE.READ_USER_ID:
                                    msg += "读多个用户ID<br>";
                                    msg += "Params = " + Util.byteArray2HexString(scaleParser.mParams, scaleParser.mParams.length) + "<br>";

                                    msg += "User_id_count = " + scaleParser.mUserIdCount + "<br>";
                                    if (scaleParser.mUserIdCount > 0) {
                                        for (idx = 0; idx < scaleParser.mUserIdCount; idx++) {
                                            msg += "User_id = " + scaleParser.mUserIdList.get(idx) + "<br>";
                                        }
                                    }
                                    break;
                                case OP_CODE.READ_USER_INFO:
                                    msg += "读用户数据<br>";
                                    msg += "User_profile_data = " + Util.byteArray2HexString(scaleParser.mParams, scaleParser.mParams.length) + "<br>";

                                    msg += "User: user_id =  " + scaleParser.mUserProfileData.mUserId + "<br>";
                                    msg += "User: flag =  " + Util.byte2HexString(scaleParser.mUserProfileData.mFlag) + "<br>";
                                    // The user profile uses the same bit scheme: bits 0-4 select
                                    // name, height, sex, age and birthday. For example, 0x1A (bits
                                    // 1, 3 and 4) prints height, age and birthday.
                                    for (j = 0; j < 5; j++) {
                                        if (((scaleParser.mUserProfileData.mFlag[0] >> j) & 1) != 0) {
                                            switch (j) {
                                                case 0:
                                                    msg += "User: user_name =  " + scaleParser.mUserProfileData.mUserName.toString() + "<br>";
                                                    break;
                                                case 1:
                                                    msg += "User: Height =  " + scaleParser.mUserProfileData.mHeight + "<br>";
                                                    break;
                                                case 2:
                                                    msg += "User: sex =  " + scaleParser.mUserProfileData.mSex + "<br>";
                                                    break;
                                                case 3:
                                                    msg += "User: age =  " + scaleParser.mUserProfileData.mAge + "<br>";
                                                    break;
                                                case 4:
                                                    msg += "User: birthday =  " + scaleParser.mUserProfileData.mBirthday.toString() + "<br>";
                                                    break;
                                            }
                                        }
                                    }

                                    break;
                                case OP_CODE.ADD_USER:
                                    msg += "增加用户<br>";
                                    break;
                                case OP_CODE.DEL_USER:
                                    msg += "删除用户<br>";
                                    break;
                                case OP_CODE.EDIT_USER:
                                    msg += "修改用户<br>";
                                    break;
                            }
                            break;
                        case ERROR_CODE.COMMON_ERROR:
                            msg += "通用错误<br>";
                            break;
                        case ERROR_CODE.BUSY:
                            msg += "系统忙， 正在处理上一个操作<br>";
                            break;
                        case ERROR_CODE.UNKOWN_OP:
                            msg += "不支持的操作<br>";
                            break;
                        case ERROR_CODE.UPPER_LIMIT:
                            msg += "用户数量或记录数量达到上限<br>";
                            break;
                    }
                    // Any control-point message that parses counts as a success here, even when
                    // its ErrorCode reports a device error.
                    mBLETestCallback.onSimpleProfileRead(true, msg, dataSrc);
                } else {
                    mBLETestCallback.onSimpleProfileRead(false, genErrorMsg(scaleParser.errMsg), dataSrc);
                }
                break;
        }
        // Publishes the shared parser as the inherited baseProfileParser; the early returns for
        // control-point fragments and length errors skip this assignment.
        baseProfileParser = scaleParser;
    }
}
