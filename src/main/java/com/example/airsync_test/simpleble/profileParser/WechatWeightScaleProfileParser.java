/*
 * Builds control-point request frames for a Bluetooth weight scale and decodes what the scale
 * sends back on three characteristics: a 4-byte feature value, state-change notifications, and
 * control-point replies. A caller runs one of the write helpers, which packs little-endian
 * parameters and passes them to setWriteCtrlPoint; createSendDeviceData then lays out the frame as
 * length (2 bytes), op code and params. Incoming bytes go through parseFromRecvData, which checks
 * the length header, error code and op code, then stores decoded values in this instance's public
 * fields. Requests and replies share mUuid, mTotalLength, mOpCode, mParams and mConfigType. Nested
 * value classes carry the variable-length payloads, and each picks its optional fields by the bits
 * of a flag byte.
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

/**
 * Extends BaseProfileParser. The inherited mUuid and mProperty name the characteristic and GATT
 * property for the next operation; setReadScaleFeature and setWriteCtrlPoint set both, and
 * parseFromRecvData overwrites mUuid with the characteristic it was handed.
 */
public class WechatWeightScaleProfileParser extends BaseProfileParser{
    //  Weight scale feature ------- 体重秤支持的功能描述
    public static final String WEIGHT_SCALE_FEATURE_CHARACTERISTIC =WechatGattAttributes.WECHAT_WEIGHT_SCALE_FEATURE_CHARACTERISTIC;
    //  Weight scale status changed ------- 体重秤状态改变通知
    public static final String WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC =WechatGattAttributes.WECHAT_WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC;
    //  Weight scale control point  ------- 体重秤控制点
    public static final String WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC =WechatGattAttributes.WECHAT_WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC;

    /**
     * Log tag also used by the nested classes, so all their messages appear under the outer class
     * name.
     */
    public static final String TAG = WechatWeightScaleProfileParser.class.getName();


    // Weight scale feature 错误描述码
    private final String[] mScaleFeatureMsg;
    // Weight scale status changed 错误描述码
    private final String[] mScaleStateChangedMsg;
    // Weight scale control point  错误描述码
    private final String[] mCtrlPointMsg;

    /**
     * Each parse failure appends a resource message here. Nothing in this class resets it after
     * the constructor, so messages pile up across calls until a caller clears the field.
     */
    public String errMsg;

    /*================================  bit mask ================================*/

    /**
     *  Weight scale feature 项的值
     */
    public static final class SCALE_FEATURE {
        /**
         * Bit masks for the 4-byte feature value that parseFromRecvData copies into mFlag; the
         * masks are tested against its first byte.
         */
        public static final byte NAME =                                                 0x01;// 体重秤名字
        public static final byte BMI =                                                  0x02;//  BMI
        public static final byte BODY_FAT_PERCENT =                                     0x04;// 体重秤体脂率
        public static final byte BOND_RATE =                                            0x08;//    体重秤骨骼 率
        public static final byte WATER_RATE =                                           0x10;//   体重秤含水 率
        public static final byte MUSCLE_RATE =                                          0x20;//体重秤肌肉 率
        public static final byte BATTERY =                                              0x40;//体重秤电池电量
    }

    /**
     *  Weight scale status changed 项的值
     */
    public static final class STATE_CHANGED {
        /**
         * Values of the first byte of a state-change notification, matched by the switch in
         * parseFromRecvData; the second byte is kept in mChangeKey[1] and is not decoded further.
         */
        public static final byte SCALE_NAME_CHANGE =                                    0x01;// 体重秤名字改变
        public static final byte LOW_POWER =                                            0x02;// 体重秤低电
        public static final byte START_MEASURE =                                        0x21;// 开始测量
        public static final byte END_MEASURE =                                          0x22;// 结束测量
        public static final byte ADD_RECORD =                                           0x31;// 添加记录
        public static final byte DEL_RECORD =                                           0x32;// 删除记录
        public static final byte EDIT_RECORD =                                          0x33;// 更改记录
        public static final byte ADD_USER =                                             0x41;// 添加用户
        public static final byte DEL_USER =                                             0x42;// 删除用户
        public static final byte EDIT_USER =                                            0x43;// 更改用户
    }

    /**
     *  Weight scale control point 项的值
     */
    public static final class OP_CODE {
        /**
         * Op codes go at byte 2 of a request frame and come back at byte 3 of a reply, after the
         * error code; note that READ_POWER is 0x05 while SYNC_TIME is 0x04.
         */
        public static final byte READ_SCALE_CONFIG =                                    0x01;// 读取体重秤信息
        public static final byte WRITE_SCALE_NAME =                                     0x02;// 写体重秤名称
        public static final byte READ_SCALE_NAME =                                      0x03;// 读体重秤名称
        public static final byte READ_POWER =                                           0x05;// 读取体重秤电量
        public static final byte SYNC_TIME =                                            0x04;// 同步时间
        public static final byte READ_RECORD_NUM =                                      0x21;// 获取测量记录数
        public static final byte READ_RECORD_ID =                                       0x22;// 获取测量记录 Id
        public static final byte READ_RECORD_DATA =                                     0x23;// 获取测量记录数据
        public static final byte DEL_RECORD =                                           0x24;// 删除测量记录
        public static final byte CHANGE_RECORD =                                        0x25;// 把该记录转移到一个用户
        public static final byte READ_USER_NUM =                                        0x31;// 获取用户数
        public static final byte READ_USER_ID =                                         0x32;// 获取用户列表
        public static final byte READ_USER_INFO =                                       0x33;// 读取用户信息
        public static final byte ADD_USER =                                             0x34;// 添加用户
        public static final byte DEL_USER =                                             0x35;// 删除用户
        public static final byte EDIT_USER =                                            0x36;// 更改用户
    }

    /**
     *  Weight scale control point 错误码
     */
    public static final class ERROR_CODE {
        /**
         * Values of byte 2 of a control-point reply. COMMON_ERROR, BUSY and UNKOWN_OP are only
         * logged and leave the parse successful; UPPER_LIMIT or any other non-zero code makes it
         * fail.
         */
        public static final byte SUCCESS =                                              0x00;// 操作成功
        public static final byte COMMON_ERROR =                                         0x01;// 常规错误
        public static final byte BUSY =                                                 0x02;// 繁忙
        public static final byte UNKOWN_OP =                                            0x03;// 不支持的操作
        public static final byte UPPER_LIMIT =                                          0x04;// 达到上限
    }

    /**
     *  字符串结构
     */
    public static class WeightScaleString implements Serializable {
        /**
         * Length prefix stored as a raw byte; readers mask it with 0xFF, so it covers 0 to 255.
         */
        public byte stringLength;
        /**
         * UTF-8 text bytes, expected to be exactly stringLength long.
         */
        public byte stringValue[];
        public WeightScaleString() {
            stringLength = 0;
            stringValue = null;
        }
        /**
         * Produces the wire form as a length byte followed by the text, so a 3-byte value becomes
         * 4 bytes starting with 0x03; an empty string is its zero length byte alone.
         */
        public byte[] toBytes () {
            byte [] strByte = {0};
            if ((stringLength !=0) && (stringValue.length != 0) && (stringValue !=null)) {
                strByte = new byte[stringValue.length+1];
                strByte[0] = stringLength;
                System.arraycopy(stringValue,0,strByte,1,stringValue.length);
            }
            return strByte;
        }

        /**
         * Decodes the bytes as UTF-8 and returns null, not an empty string, when the length is
         * zero.
         */
        @Override
        public String toString() {
            String stringData =null;
            if ((stringLength !=0) && (stringValue.length != 0) && (stringValue !=null)) {
                try {
                    stringData = new String(stringValue,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return stringData;
        }
    }

    /**
     *  Weight scale   日期时间结构
     */
    public static class CharacteristicDateTime implements Serializable {
        public int mYear;// 1582 - 9999
        /**
         * The month stays 0-based because setCurTime fills it straight from Calendar.MONTH, and no
         * conversion happens when it is written or parsed.
         */
        public int mMonth;// 0 - 11
        public int mDay;// 1 - 31
        public int mHours;// 0 - 23
        public int mMinutes;// 0 - 59
        public int mSeconds;// 0 - 59

        /**
         * Defaults sit at the lower bound of each field's commented range.
         */
        public CharacteristicDateTime() {
            mYear = 1582;
            mMonth = 0;
            mDay =1;
            mHours = 0;
            mMinutes = 0;
            mSeconds = 0;
        }

        /**
         * Reads a 7-byte block at startPosition in the order: year low byte, year high byte,
         * month, day, hours, minutes, seconds. length must be at least 7 and the block must fit
         * inside data; otherwise it returns false and leaves the fields unchanged. Example: bytes
         * 0x02 0x01 give mYear 0x0102 = 258.
         */
        public boolean parseFrom (byte [] data, int startPosition, int length) {
            boolean result = true;
            if ( data ==null || startPosition <0 || 7>length || data.length<startPosition+length) {
                result = false;
                Log.e(TAG, "data input error");
            } else {
                mYear = (data[startPosition]&0xFF)+((data[startPosition+1]&0xFF)<<8);
                mMonth = data[startPosition+2]&0xFF;
                mDay = data[startPosition+3]&0xFF;
                mHours = data[startPosition+4]&0xFF;
                mMinutes = data[startPosition+5]&0xFF;
                mSeconds = data[startPosition+6]&0xFF;
            }

            return result;
        }

        /**
         * Inverse of parseFrom and always 7 bytes. Each field is cut to its low byte or bytes, so
         * a year above 65535 or an hour above 255 wraps.
         */
        public byte [] getBytes () {
            byte [] year = {(byte)(mYear&0x00FF),(byte)((mYear>>8)&0x00FF)};
            byte month = (byte)(mMonth&0xFF);
            byte day = (byte)(mDay&0xFF);
            byte hours = (byte)(mHours&0xFF);
            byte minutes = (byte)(mMinutes&0xFF);
            byte seconds = (byte)(mSeconds&0xFF);

            byte [] dateTimeBytes = {year[0], year[1], month, day, hours, minutes, seconds};
            return dateTimeBytes;
        }
    }

    /**
     * User profile used by READ_USER_INFO replies and by addUser/editUser requests. It holds a
     * 4-byte little-endian id, two flag bytes, then optional fields chosen by bits 0-4 of
     * mFlag[0].
     */
    public static class UserProfileData implements Serializable {
        public int mUserId;
        public byte mFlag[];
        public WeightScaleString mUserName;
        public int mHeight;
        public byte mSex;
        public byte mAge;
        public Birthday mBirthday;

        public UserProfileData() {
            // -1 marks a profile that has not been parsed; parseFrom resets the id to 0 before
            // summing bytes into it.
            mUserId = -1;
            mFlag = new byte[]{0, 0};
            mUserName = new WeightScaleString();
            mHeight = 0;
            mSex = 0;
            mAge = 0;
            mBirthday = new Birthday();
        }

        /**
         * Walks bits 0..4 of the first flag byte in a fixed order (name, height, sex, age,
         * birthday) and moves currentParsePosition past each field that is present. It stops at
         * the first field that would run past the array, and fields parsed before that point stay
         * set. Example: flag 0x03 with name length 2 reads the name from bytes 7-8 and height from
         * bytes 9-10, which needs 11 bytes. mFlag[1] is stored but never consulted.
         */
        public boolean parseFrom (byte [] userProfileData) {
            boolean result = true;
            // The reset is required because the loop below adds each shifted byte into the field
            // instead of assigning it.
            mUserId = 0;
            // Six bytes form the fixed header: the 4-byte id plus the two flag bytes.
            if (userProfileData.length < 6) {
                Log.e(TAG, "Record length incorrect!");
                result = false;
            } else {
                for (int i = 0; i < 4; i++) {
                    mUserId += (userProfileData[i] & 0xFF) << (i * 8);
                }
                mFlag[0] = userProfileData[4];
                mFlag[1] = userProfileData[5];
                int currentParsePosition = 6;

                for (int i = 0; i < 5; i++) {
                    // Bit i of the first flag byte selects case i below, so the field order on the
                    // wire follows the bit order.
                    if (((mFlag[0] >> i) & 0x01) != 0) {// 有此项数据
                        switch (i) {
                            case 0:// 用户名
                                if (userProfileData.length < currentParsePosition+1) {
                                    result = false;
                                } else {
                                    // The name is length-prefixed. The position jumps past both
                                    // the prefix and the text before the bounds check, so the copy
                                    // starts at the new position minus the name length.
                                    mUserName.stringLength = userProfileData[currentParsePosition];
                                    int userNameLength = (int)mUserName.stringLength&0xFF;
                                    mUserName.stringValue = new byte[userNameLength];
                                    currentParsePosition += userNameLength + 1;
                                    if (userProfileData.length < currentParsePosition) {
                                        result = false;
                                    } else {
                                        System.arraycopy(userProfileData,currentParsePosition-userNameLength,mUserName.stringValue,0,userNameLength);
                                    }
                                }
                                break;

                            case 1:// 身高
                                // Height is 2 bytes, unsigned little-endian.
                                currentParsePosition += 2;
                                if (userProfileData.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mHeight = (userProfileData[currentParsePosition-2]&0xFF) + ((userProfileData[currentParsePosition-1]&0xFF)<<8);
                                }
                                break;

                            case 2:// 性别
                                currentParsePosition += 1;
                                if (userProfileData.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mSex = userProfileData[currentParsePosition-1];
                                }
                                break;

                            case 3:// 年龄
                                currentParsePosition += 1;
                                if (userProfileData.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mAge = userProfileData[currentParsePosition-1];
                                }
                                break;  

                            case 4:// 生日
                                currentParsePosition += 4;
                                if (userProfileData.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    // Birthday is 4 bytes (2-byte year, month, day), decoded by
                                    // Birthday.parseFrom with the same bounds rules.
                                    if (!mBirthday.parseFrom(userProfileData, currentParsePosition-4,4)) {
                                        result = false;
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }

                    // Stops at the first truncated field so later fields are not read from a
                    // shifted offset.
                    if (!result) {
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Writes the fields in the same order parseFrom reads them, emitting only those whose bit
         * is set in mFlag[0], so the flag must agree with the fields the caller filled. Example:
         * flag 0x06 with height 170 and sex 1 gives id(4) + flags(2) + 0xAA 0x00 + 0x01 = 9 bytes.
         * Returns null when a flagged name or birthday object is null.
         */
        public byte[] getBytes() {
            byte[] userProfileData = null;

            ArrayList<Byte> byteList = new ArrayList<Byte>();

            for (int i = 0; i < 4; i++) {
                byteList.add((byte)((mUserId >> (i * 8)) & 0xFF));
            }

            // Both flag bytes are sent as stored, even though only the first one selects fields.
            byteList.add(mFlag[0]);
            byteList.add(mFlag[1]);

            for (int i = 0; i < 5; i++) {
                if (((mFlag[0] >> i) & 0x01) != 0) {
                    switch (i) {
                        case 0:// 用户名
                            if (mUserName == null) {
                                return userProfileData;
                            }
                            byte [] userName = mUserName.toBytes();

                            for (int j=0; j<userName.length; j++) {
                                byteList.add(userName[j]);
                            }
                            break;

                        case 1:// 身高
                            byteList.add((byte)(mHeight&0xFF));
                            byteList.add((byte)((mHeight>>8)&0xFF));
                            break;

                        case 2:// 性别
                            byteList.add(mSex);
                            break;

                        case 3:// 年龄  
                            byteList.add(mAge);
                            break;

                        case 4:// 生日
                            if (mBirthday == null) {
                                return userProfileData;
                            }
                            byte [] birth = mBirthday.getBytes();
                            for (int j=0; j<birth.length; j++) {
                                byteList.add(birth[j]);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            // The boxed list is unboxed into a plain array once its final length is known.
            userProfileData = new byte[byteList.size()];
            for (int i = 0; i < userProfileData.length; i++) {
                userProfileData[i] = byteList.get(i);
            }

            return userProfileData;
        }
    }

    /**
     * Measurement record from a READ_RECORD_DATA reply: 12 fixed bytes (record id, user id, two
     * flag bytes, weight) followed by optional 2-byte values chosen by bits 0..4 of mFlag[0].
     */
    public static class Record implements Serializable {
        public int mRecordId;
        public int mUserId;
        public byte mFlag[];
        public int mWeight;
        public int mBMI;
        public int mBodyFatPercent;
        public int mBoneRate;
        public int mWaterRate;
        public int mMuscleRate;

        public Record() {
            mRecordId = -1;
            mUserId = -1;
            mFlag = new byte[]{0, 0};
            mWeight = 0;
            mBMI = 0;
            mBodyFatPercent = 0;
            mBoneRate = 0;
            mWaterRate = 0;
            mMuscleRate = 0;
        }

        /**
         * Every multi-byte value is unsigned little-endian. Optional fields follow in bit order:
         * BMI, body fat, bone, water, muscle, each 2 bytes. For example, flag 0x05 puts BMI at
         * bytes 12-13 and bone rate at 14-15, so 16 bytes are needed. Parsing stops at the first
         * field past the end and returns false, while earlier fields keep their values; extra
         * trailing bytes are ignored.
         */
        public boolean parseFrom (byte [] record) {
            boolean result = true;
            // Both ids are zeroed because the loops below accumulate into them with +=.
            mRecordId = 0;
            mUserId = 0;

            if (record.length < 12) {
                Log.e(TAG, "Record length incorrect!");
                result = false;
            } else {
                for (int i = 0; i < 4; i++) {
                    mRecordId += (record[i]&0xFF) << (i * 8);
                }
                for (int i = 0; i < 4; i++) {
                    mUserId += (record[i + 4]&0xFF) << (i * 8);
                }
                mFlag[0] = record[8];
                mFlag[1] = record[9];
                // Weight is always present and is not controlled by any flag bit.
                mWeight = (record[10]&0xFF) + ((record[11]&0xFF)<<8);
                int currentParsePosition = 12;

                for (int i = 0; i < 5; i++) {
                    // Bit i of the first flag byte selects the i-th optional value; these bits do
                    // not line up with the SCALE_FEATURE masks, whose lowest bit is the scale
                    // name.
                    if (((mFlag[0] >> i) & 0x01) != 0) {// 有此项数据
                        switch (i) {
                            case 0:// BMI
                                currentParsePosition += 2;
                                if (record.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mBMI = (record[currentParsePosition-2]&0xFF) + ((record[currentParsePosition-1]&0xFF)<<8);
                                }
                                break;

                            case 1:// 体重秤体脂率
                                currentParsePosition += 2;
                                if (record.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mBodyFatPercent = (record[currentParsePosition-2]&0xFF) + ((record[currentParsePosition-1]&0xFF)<<8);
                                }
                                break;

                            case 2:// 体重秤骨骼 率
                                currentParsePosition += 2;
                                if (record.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mBoneRate = (record[currentParsePosition-2]&0xFF) + ((record[currentParsePosition-1]&0xFF)<<8);
                                }
                                break;

                            case 3:// 体重秤含水 率
                                currentParsePosition += 2;
                                if (record.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mWaterRate = (record[currentParsePosition-2]&0xFF) + ((record[currentParsePosition-1]&0xFF)<<8);
                                }
                                break;

                            case 4:// 体重秤肌肉 率
                                currentParsePosition += 2;
                                if (record.length < currentParsePosition) {
                                    result = false;
                                } else {
                                    mMuscleRate = (record[currentParsePosition-2]&0xFF) + ((record[currentParsePosition-1]&0xFF)<<8);
                                }
                                break;

                            default:
                                break;
                        }
                    }

                    if (!result) {
                        break;
                    }
                }

            }

            return result;
        }
    }

    /**
     * Four-byte date used inside UserProfileData: a 2-byte little-endian year, then month and day.
     */
    public static class Birthday implements Serializable {
        public int mYear;
        public int mMonth;
        public int mDay;

        public Birthday() {
            mYear = 1582;
            mMonth = 0;
            mDay = 1;
        }

        /**
         * Joins the three numbers with hyphens, with no zero padding, and prints the month exactly
         * as stored.
         */
        @Override
        public String toString() {
            return mYear + "-" + mMonth + "-" +mDay;
        }

        /**
         * Same rules as CharacteristicDateTime.parseFrom but for a 4-byte block. A length below 4,
         * or a block that runs past the array end, returns false and leaves the fields unchanged.
         */
        public boolean parseFrom (byte [] data, int startPosition, int length) {
            boolean result = true;
            if ( data ==null || startPosition <0 || 4>length || data.length<startPosition+length) {
                result = false;
                Log.e(TAG, "data input error");
            } else {
                mYear = (data[startPosition]&0xFF)+((data[startPosition+1]&0xFF)<<8);
                mMonth = data[startPosition+2]&0xFF;
                mDay = data[startPosition+3]&0xFF;
            }

            return result;
        }

        /**
         * Always 4 bytes, the mirror of parseFrom; values are cut to their low byte or bytes.
         */
        public byte [] getBytes () {
            byte [] year = {(byte)(mYear&0x00FF),(byte)((mYear>>8)&0x00FF)};
            byte month = (byte)(mMonth&0xFF);
            byte day = (byte)(mDay&0xFF);

            byte [] dateTimeBytes = {year[0], year[1], month, day};
            return dateTimeBytes;
        }
    }

    /**
     *  Weight scale feature
     */
    // 体重秤名字
    public WeightScaleString mScaleName;

    /**
     *  Weight scale status changed
     */

    // 错误码
    public byte mErrorCode;
    // 记录 Id
    public int mRecordId;

    // 用户 Id
    public int mUserId;
    //电量
    public byte mBattery;

    /**
     *  Weight scale control point
     */
    // 日期时间数据
    public CharacteristicDateTime mDateTime;
    // 体重秤名字最大长度
    public int mMaxNameLength;
    //体重秤最大记录数
    public int mMaxRecordCount;
    //体重秤最大支持用户数
    public int mMaxSupportUserCount;
    //体重秤支持的最大用户名长度
    public int mMaxUserNameLength;

    //体重秤用户配置数据
    public UserProfileData mUserProfileData;

    //体重秤单个记录数据
    public Record mRecord;


    /**
     *  体重秤数据
     */
    // 特征
    public byte mFlag[];

    // 改变描述 Key
    public byte mChangeKey[];

    // 数据的值
    public byte mValue[];

    // 接收到的或是要发送的数据总长度
    public int mTotalLength;

    // 接收到的或是要发送的操作码
    public byte mOpCode;

    // 接收到的或是要发送的操参数
    public byte mParams[];

    // 配置项 configType
    public byte mConfigType;

    //参数类型
    public byte _ParamsType;

    public byte[] _Params;

    // 限制查询条数
    public byte  _limitIdCount;
    // 限制查询起始 Id
    public byte  _startIndex;

    //记录总数
    public int mRecordNum;

    //记录 Id 个数
    public byte mRecordIdCount;

    //记录列表
    public ArrayList<Integer> mRecordIdList;

    //用户个数
    public int mUserNum;

    //用户 Id 个数
    public byte mUserIdCount;

    //用户列表
    public ArrayList<Integer> mUserIdList;

    /**
     * Starts with no target characteristic (mUuid null) and the write property, so a helper must
     * set mUuid before createSendDeviceData runs. The three message arrays are loaded from
     * application resources, so the application context must be available at construction time.
     */
    public WechatWeightScaleProfileParser() {
        mUuid = null;
        // Write is the default property until setReadScaleFeature or setWriteCtrlPoint chooses
        // one.
        mProperty =  BluetoothGattCharacteristic.PROPERTY_WRITE;

        mProfileType = 32L;

        mScaleName =  new WeightScaleString();

        mErrorCode = 0;

        mRecordId = -1;

        mUserId = -1;

        mBattery = 0;

        mDateTime = new CharacteristicDateTime();;
        mMaxNameLength  = 0;
        mMaxRecordCount = 0;
        mMaxSupportUserCount = 0;
        mMaxUserNameLength = 0;

        mUserProfileData = new UserProfileData();
        mRecord = new Record();

        // Four slots because a feature read copies exactly four bytes into this array.
        mFlag = new byte[]{0,0,0,0};
        mChangeKey = new byte[]{0,0};
        mValue = null;
        mTotalLength = 0;
        mOpCode = 0;
        mParams = null;
        mConfigType = 0;
        _ParamsType = 0;
        _Params = null;

        _limitIdCount = 0;
        _startIndex = 0;

        mRecordIdCount=0;
        mRecordNum = 0;
        // The id lists are created once here and afterwards only appended to by replies.
        mRecordIdList = new ArrayList<Integer>();

        mUserIdCount = 0;
        mUserNum = 0;
        mUserIdList = new ArrayList<Integer>();

        Resources res = App.getContext().getResources();

        // parseFromRecvData indexes these arrays up to [1] for feature, [2] for state change and
        // [8] for control point, so the resources need at least 2, 3 and 9 entries.
        mScaleFeatureMsg = res.getStringArray(R.array.scale_feature_errmsg);
        mScaleStateChangedMsg = res.getStringArray(R.array.scale_state_changed_errmsg);
        mCtrlPointMsg = res.getStringArray(R.array.scale_control_point_errmsg);

        errMsg = "";
    }

    /**
     * Targets the feature characteristic as a read; the 4-byte value that comes back is handled by
     * parseFromRecvData.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setReadScaleFeature () {
        mUuid = WEIGHT_SCALE_FEATURE_CHARACTERISTIC;
        mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
    }

    /**
     * Common end point of every control-point helper. totalLength counts the whole frame (2 length
     * bytes, the op code and the params), so it must equal params.length + 3 for
     * createSendDeviceData to fill the array exactly. Zero is rejected without touching any state.
     * Null or empty params leave mParams unchanged; createSendDeviceData reads params only when
     * totalLength exceeds 3.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean setWriteCtrlPoint (int totalLength, byte opCode, byte [] params) {
        boolean result = true;
        if (totalLength == 0) {
            result = false;
            Log.e(TAG, "TotalLength incorrect");
        } else {
            mUuid = WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC;
            mProperty =  BluetoothGattCharacteristic.PROPERTY_WRITE;
            mTotalLength = totalLength;
            mOpCode = opCode;

            if (params != null && params.length !=0) {
                mParams = params;
            }
        }

        return result;
    }

    /*
     * parse value from the info get from the characteristic
     * */
    @Override
    public boolean parseFromRecvData(String characteristicUuid, byte[] recvDeviceData) {
        // Dispatches on the characteristic UUID, compared case-insensitively, and stores it into
        // mUuid, so a later createSendDeviceData targets that characteristic unless a helper runs
        // first. Any malformed frame returns false and appends a resource message to errMsg; some
        // fields may already be overwritten by then.
        boolean result = true;
        if (characteristicUuid == null || characteristicUuid.length()<=0 || recvDeviceData == null) {
            result = false;
            Log.e(TAG, "characteristicUuid or data is null");
            errMsg = errMsg + mScaleFeatureMsg[0];
        } else {
            mUuid = characteristicUuid;
            // The feature value must be exactly 4 bytes; they land in mFlag to be tested against
            // the SCALE_FEATURE masks.
            if (mUuid.equalsIgnoreCase(WEIGHT_SCALE_FEATURE_CHARACTERISTIC)) {// Weight scale feature
                if (recvDeviceData.length != 4) {
                    result = false;
                    errMsg = errMsg + mScaleFeatureMsg[1];
                }else {
                    System.arraycopy(recvDeviceData,0,mFlag,0,4);
                }
            } else if (mUuid.equalsIgnoreCase(WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC)) {// Weight scale status changed
                // Both ids are cleared before each notification because the cases below add bytes
                // into them; a record notification therefore leaves mUserId at 0, and a user
                // notification leaves mRecordId at 0.
                mUserId = 0;
                mRecordId = 0;

                // Every notification carries at least the change key and a second byte.
                if (recvDeviceData.length < 2) {// 有可能只有一字节
                    result = false;
                    errMsg = errMsg + mScaleStateChangedMsg[0];
                } else {
                    mChangeKey[0] = recvDeviceData[0];
                    mChangeKey[1] = recvDeviceData[1];

                    switch (mChangeKey[0]) {
                        case STATE_CHANGED.SCALE_NAME_CHANGE:
                            if (recvDeviceData.length != 2) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            }
                            break;

                        // Battery level is optional. A 3-byte notification carries it at byte 2;
                        // any other length stores -1 and still succeeds.
                        case STATE_CHANGED.LOW_POWER:
                            if (recvDeviceData.length == 3) {
                                mBattery = recvDeviceData[2];
                            } else {
                                mBattery = -1;
                            }
                            break;

                        case STATE_CHANGED.START_MEASURE:
                            if (recvDeviceData.length != 2) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            }
                            break;

                        // Byte 2 is a measurement status. Status 0 requires 7 bytes, with the new
                        // record id little-endian in bytes 3-6; status 1 requires exactly 3 bytes
                        // and has no id; any other status fails and its value is appended to
                        // errMsg. Example: 22 xx 00 05 00 00 00 gives mRecordId 5.
                        case STATE_CHANGED.END_MEASURE:
                            if (recvDeviceData.length < 3) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            } else {
                                mErrorCode = recvDeviceData[2];

                                if (mErrorCode == 0) {
                                    if (recvDeviceData.length != 7) {
                                        result = false;
                                        errMsg = errMsg + mScaleStateChangedMsg[0];
                                    } else {
                                        for (int i = 0; i < 4; i++) {
                                            mRecordId += ((recvDeviceData[i + 3]&0xFF) << (i * 8));
                                        }
                                    }
                                } else if (mErrorCode == 1) {
                                    if (recvDeviceData.length != 3) {
                                        result = false;
                                        errMsg = errMsg + mScaleStateChangedMsg[0];
                                    }
                                } else {
                                    result = false;
                                    errMsg = errMsg + mScaleStateChangedMsg[1] + ": " + mErrorCode;
                                }
                            }
                            break;

                        // Record notifications carry a 4-byte little-endian id in bytes 2-5, so
                        // they must be exactly 6 bytes. Example: 31 xx 0A 01 00 00 gives record id
                        // 0x010A = 266.
                        case STATE_CHANGED.ADD_RECORD:
                            if (recvDeviceData.length != 6) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            } else {
                                for (int i = 0; i < 4; i++) {
                                    mRecordId += ((recvDeviceData[i + 2]&0xFF) << (i * 8));
                                }
                            }
                            break;

                        // Delete and edit notifications use the same 6-byte layout as the add
                        // case.
                        case STATE_CHANGED.DEL_RECORD:
                            if (recvDeviceData.length != 6) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            } else {
                                for (int i = 0; i < 4; i++) {
                                    mRecordId += ((recvDeviceData[i + 2]&0xFF) << (i * 8));
                                }
                            }
                            break;

                        case STATE_CHANGED.EDIT_RECORD:
                            if (recvDeviceData.length != 6) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            } else {
                                for (int i = 0; i < 4; i++) {
                                    mRecordId += ((recvDeviceData[i + 2]&0xFF) << (i * 8));
                                }
                            }
                            break;

                        // User notifications use the same 6-byte layout but store the id in
                        // mUserId.
                        case STATE_CHANGED.ADD_USER:
                            if (recvDeviceData.length != 6) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            } else {
                                for (int i = 0; i < 4; i++) {
                                    mUserId += ((recvDeviceData[i + 2]&0xFF) << (i * 8));
                                }
                            }
                            break;

                        case STATE_CHANGED.DEL_USER:
                            if (recvDeviceData.length != 6) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            } else {
                                for (int i = 0; i < 4; i++) {
                                    mUserId += ((recvDeviceData[i + 2]&0xFF) << (i * 8));
                                }
                            }
                            break;

                        case STATE_CHANGED.EDIT_USER:
                            if (recvDeviceData.length != 6) {
                                result = false;
                                errMsg = errMsg + mScaleStateChangedMsg[0];
                            } else {
                                for (int i = 0; i < 4; i++) {
                                    mUserId += ((recvDeviceData[i + 2]&0xFF) << (i * 8));
                                }
                            }
                            break;

                        // An unknown change key fails, and the key is appended to errMsg as a
                        // signed byte value.
                        default:
                            result = false;
                            errMsg = errMsg + mScaleStateChangedMsg[2] + ": " + mChangeKey[0];
                    }
                }
            } else if (mUuid.equalsIgnoreCase(WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC)) {// Weight scale control point
                // The smallest reply is 4 bytes: the 2-byte length, the error code and the op
                // code.
                if (recvDeviceData.length<4) {
                    result = false;
                    Log.e(TAG,"Data length incorrect");
                    errMsg = errMsg + mCtrlPointMsg[0];
                } else {
                    // The little-endian length header counts the whole reply. The 0xFF00 mask
                    // removes sign extension from the shifted high byte. Example: 09 00 ... gives
                    // 9, so the array must be exactly 9 bytes long.
                    mTotalLength = (recvDeviceData[0]&0xFF)+((recvDeviceData[1]<<8)&0xFF00);
                    if (recvDeviceData.length != mTotalLength) {
                        result = false;
                        errMsg = errMsg + mCtrlPointMsg[1];
                    } else {
                        mErrorCode = recvDeviceData[2];
                        mOpCode = recvDeviceData[3];

                        // These three codes only log and return true without decoding the params,
                        // so callers must check mErrorCode themselves.
                        if ((mErrorCode == ERROR_CODE.COMMON_ERROR) || (mErrorCode == ERROR_CODE.BUSY) || (mErrorCode == ERROR_CODE.UNKOWN_OP)) {
                            Log.d(TAG,"Control point failed");
                        } else {
                            // Any other non-zero code, UPPER_LIMIT included, fails.
                            if (mErrorCode != ERROR_CODE.SUCCESS) {
                                result = false;
                                errMsg = errMsg + mCtrlPointMsg[2];
                            } else {
                                // The payload after the 4-byte header is kept in mParams; a
                                // header-only reply leaves the previous mParams in place.
                                if (recvDeviceData.length > 4) {
                                    mParams = new byte[recvDeviceData.length - 4];
                                    System.arraycopy(recvDeviceData, 4, mParams, 0, mParams.length);
                                }
                                switch (mOpCode) {
                                    case OP_CODE.READ_SCALE_CONFIG:

                                        // Only config type 0x01 is decoded, and mConfigType is
                                        // whatever the last readScaleConfig stored, so that call
                                        // must come before this reply arrives. The 9-byte reply
                                        // holds the max name length (byte 4), max record count
                                        // (bytes 5-6 little-endian), max user count (byte 7) and
                                        // max user name length (byte 8).
                                        if ((mConfigType == 0x01)&&(mTotalLength == (3+6))) {
                                            mMaxNameLength = (recvDeviceData[4]&0xFF);
                                            mMaxRecordCount = (recvDeviceData[5]&0xFF)+((recvDeviceData[6]<<8)&0xFF00);
                                            mMaxSupportUserCount = (recvDeviceData[7]&0xFF);
                                            mMaxUserNameLength = (recvDeviceData[8]&0xFF);
                                        } else {
                                            result = false;
                                            Log.e(TAG, "Unkown config type");
                                            errMsg = errMsg + mCtrlPointMsg[4];
                                        }
                                        break;

                                    // Acknowledgement replies like this one must be header-only,
                                    // exactly 4 bytes.
                                    case OP_CODE.WRITE_SCALE_NAME:
                                        if (recvDeviceData.length != 4) {
                                            result = false;
                                            Log.e(TAG,"Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        }
                                        break;

                                    // Byte 4 is the name length, and it must equal mTotalLength -
                                    // 5; an 8-byte reply, for example, holds a 3-byte name in
                                    // bytes 5-7. stringValue is replaced before the length check,
                                    // so on a mismatch it holds a zero-filled array of the stated
                                    // size.
                                    case OP_CODE.READ_SCALE_NAME:
                                        if (recvDeviceData.length < 5) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                            break;
                                        }
                                        mScaleName.stringLength = recvDeviceData[4];
                                        int scaleNameLength = mScaleName.stringLength & 0xFF;
                                        mScaleName.stringValue = new byte[scaleNameLength];

                                        if (scaleNameLength != (mTotalLength - 5)) {
                                            result = false;
                                            Log.e(TAG, "Scale name length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[5];
                                        } else {
                                            System.arraycopy(recvDeviceData,5,mScaleName.stringValue,0,scaleNameLength);
                                        }
                                        break;

                                    case OP_CODE.SYNC_TIME:
                                        if (recvDeviceData.length != 4) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        }
                                        break;

                                    // The battery level is the single raw byte at position 4,
                                    // stored signed.
                                    case OP_CODE.READ_POWER:
                                        if (recvDeviceData.length !=5) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        } else {
                                            mBattery = recvDeviceData[4];
                                        }
                                        break;

                                    // The record count is 2 bytes, little-endian, at positions
                                    // 4-5.
                                    case OP_CODE.READ_RECORD_NUM:
                                        if (recvDeviceData.length !=6) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        } else {
                                            mRecordNum = (recvDeviceData[4]&0xFF)+((recvDeviceData[5]<<8)&0xFF00);
                                        }
                                        break;

                                    // Byte 4 is the id count, and each id takes 4 little-endian
                                    // bytes starting at byte 5; a count of 2 needs 13 bytes, with
                                    // ids at 5-8 and 9-12. The count is held as a signed byte. Ids
                                    // are appended to mRecordIdList, which this method never
                                    // clears, so repeated reads accumulate.
                                    case OP_CODE.READ_RECORD_ID:
                                        if (recvDeviceData.length <5) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        } else {
                                            mRecordIdCount = recvDeviceData[4];

                                            if (recvDeviceData.length != 5+mRecordIdCount*4) {
                                                result = false;
                                                Log.e(TAG, "Data length incorrect");
                                                errMsg = errMsg + mCtrlPointMsg[0];
                                            } else {
                                                if (mRecordIdCount>0) {
                                                    int recordId = 0;
                                                    for (int i =0;i<mRecordIdCount;i++) {
                                                        recordId = 0;
                                                        for (int j=0; j<4; j++) {
                                                            recordId += (recvDeviceData[1+4+i*4+j]&0xFF)<<(8*j);
                                                        }
                                                        mRecordIdList.add(recordId);
                                                    }
                                                }
                                            }
                                        }
                                        break;

                                    // Strips the 4-byte header and passes the rest to
                                    // Record.parseFrom, which needs at least 12 bytes.
                                    case OP_CODE.READ_RECORD_DATA:
                                        byte [] record = new byte[recvDeviceData.length - 4];
                                        System.arraycopy(recvDeviceData,4,record,0,recvDeviceData.length - 4);
                                        if (!mRecord.parseFrom(record)) {
                                            result = false;
                                            Log.e(TAG, "Record data error");
                                            errMsg = errMsg + mCtrlPointMsg[7];
                                        }
                                        break;

                                    case OP_CODE.DEL_RECORD:
                                        if (recvDeviceData.length !=4) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        }
                                        break;

                                    case OP_CODE.CHANGE_RECORD:
                                        if (recvDeviceData.length != 4) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        }
                                        break;

                                    // The user count is one unsigned byte at position 4.
                                    case OP_CODE.READ_USER_NUM:
                                        if (recvDeviceData.length != 5) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        } else {
                                            mUserNum = (recvDeviceData[4] & 0xFF);
                                        }
                                        break;

                                    // Same count-prefixed id layout as READ_RECORD_ID; ids are
                                    // appended to mUserIdList, which is never cleared here.
                                    case OP_CODE.READ_USER_ID:
                                        if (recvDeviceData.length < 5) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        } else {
                                            mUserIdCount = recvDeviceData[4];
                                            if (recvDeviceData.length != 5 + mUserIdCount * 4) {
                                                result = false;
                                                Log.e(TAG, "Data length incorrect");
                                                errMsg = errMsg + mCtrlPointMsg[0];
                                            } else {
                                                if (mUserIdCount > 0) {
                                                    int userId = 0;
                                                    for (int i = 0; i < mUserIdCount; i++) {
                                                        userId = 0;
                                                        for (int j = 0; j < 4; j++) {
                                                            userId += (recvDeviceData[1 + 4 + i * 4 + j] & 0xFF) << (8 * j);
                                                        }
                                                        mUserIdList.add(userId);
                                                    }
                                                }
                                            }
                                        }
                                        break;

                                    // The payload after the header goes to
                                    // UserProfileData.parseFrom, and a failure there is reported
                                    // with mCtrlPointMsg[8].
                                    case OP_CODE.READ_USER_INFO:
                                        byte [] userProfileData = new byte[recvDeviceData.length - 4];
                                        System.arraycopy(recvDeviceData, 4, userProfileData, 0, recvDeviceData.length - 4);
                                        if (!mUserProfileData.parseFrom(userProfileData)) {
                                            result = false;
                                            Log.e(TAG, "Record data error");
                                            errMsg = errMsg + mCtrlPointMsg[8];
                                        }
                                        break;

                                    case OP_CODE.ADD_USER:
                                        if (recvDeviceData.length != 4) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        }
                                        break;

                                    case OP_CODE.DEL_USER:
                                        if (recvDeviceData.length != 4) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        }
                                        break;

                                    case OP_CODE.EDIT_USER:
                                        if (recvDeviceData.length != 4) {
                                            result = false;
                                            Log.e(TAG, "Data length incorrect");
                                            errMsg = errMsg + mCtrlPointMsg[0];
                                        }
                                        break;

                                    // Any op code not listed above fails with mCtrlPointMsg[3].
                                    default:
                                        result = false;
                                        Log.e(TAG, "Unkown OpCode");
                                        errMsg = errMsg + mCtrlPointMsg[3];
                                }
                            }
                        }
                    }
                }
            } else {
                // Any other characteristic fails; unlike the null-input case, nothing is appended
                // to errMsg.
                result = false;
                Log.e(TAG, "characteristicUuide is incorrect!");
            }
        }

        return result;
    }

    /*======================	以下为Write 操作内容	======================*/
    // 读体重秤信息
    public boolean readScaleConfig (byte configType) {
        // Stores configType for parseFromRecvData, which decodes the reply only when it is 0x01.
        // The frame is 04 00 01 followed by the type byte, total length 4.
        mConfigType =configType;

        byte [] params ={mConfigType};

        int totalLength = params.length + 3;

        return setWriteCtrlPoint(totalLength, OP_CODE.READ_SCALE_CONFIG, params);
    }

    // 写体重秤名字
    public boolean writeScaleName (String scaleName) {
        // Encodes the name as UTF-8 and sends it as a length byte followed by the bytes; "abc"
        // gives params 03 61 62 63 and a total of 7. mScaleName keeps the written name afterwards.
        boolean result = true;
        if (scaleName == null) {
            result = false;
            Log.e(TAG,("write light name error: name = null"));
        } else {
            byte [] byteName = null;
            try {
                byteName = scaleName.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The prefix is the UTF-8 byte count, not the character count, and a byte count above
            // 255 wraps in the byte cast.
            mScaleName.stringLength = (byte)byteName.length;
            mScaleName.stringValue = new byte[byteName.length];
            System.arraycopy(byteName,0,mScaleName.stringValue,0,byteName.length);

            byte [] params = mScaleName.toBytes();
            int totalLength = params.length + 3;
            if(!setWriteCtrlPoint(totalLength, OP_CODE.WRITE_SCALE_NAME, params)) {
                result = false;
            }
        }

        return result;
    }

    // 读体重秤名字
    public boolean readScaleName() {
        // Header-only request, 03 00 03.
        return setWriteCtrlPoint(3, OP_CODE.READ_SCALE_NAME, null);
    }

    // 读体重秤电量
    public boolean readScaleBattery () {
        // Header-only request, 03 00 05; the reply is decoded under READ_POWER.
        return setWriteCtrlPoint(3, OP_CODE.READ_POWER, null);
    }

    // 同步时间
    public boolean setCurTime() {
        // Builds 13 bytes of params: a fixed lead byte, the 7-byte local date-time from Calendar
        // (month 0-based), a 4-byte little-endian seconds value and the Calendar day of week (1 is
        // Sunday). Total length is 16.
        boolean result = true;

        Calendar calendar = Calendar.getInstance();
        mDateTime.mYear = calendar.get(Calendar.YEAR);
        mDateTime.mMonth = calendar.get(Calendar.MONTH);
        mDateTime.mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mDateTime.mHours = calendar.get(Calendar.HOUR_OF_DAY);
        mDateTime.mMinutes = calendar.get(Calendar.MINUTE);
        mDateTime.mSeconds = calendar.get(Calendar.SECOND);

        byte [] dateTime = mDateTime.getBytes();

        // Epoch seconds minus eight hours, narrowed to int; only these 32 bits reach the frame.
        int curDateTime = (int)(System.currentTimeMillis()/1000 - 28800L);// 当前时间
        byte [] unixTimeByte = {(byte)(curDateTime&0xFF), (byte)((curDateTime>>8)&0xFF),(byte)((curDateTime>>16)&0xFF), (byte)((curDateTime>>24)&0xFF)};

        byte week = (byte)(calendar.get(Calendar.DAY_OF_WEEK));// 星期

        // The one extra byte after the time value holds the weekday.
        byte [] params = new byte[dateTime.length + 1 + unixTimeByte.length + 1];// 1字节的扩展
        params[0] = 32;
        System.arraycopy(dateTime,0,params,1,dateTime.length);
        System.arraycopy(unixTimeByte,0,params,dateTime.length+1,unixTimeByte.length);
        params[dateTime.length + 1+ unixTimeByte.length] = week;

        int totalLength = params.length + 3;
        if(!setWriteCtrlPoint(totalLength, OP_CODE.SYNC_TIME, params)) {
            result = false;
        }

        return result;
    }

    // 读其记录数，由于数据项为可选项，所以数据的内容根据需要进行修改
    // tmStart 时间段的开始时间，以体重秤的本地时间为准
    public boolean readRecordNum(int userId, CharacteristicDateTime timeStart) {
        // Params are the user id (4 bytes little-endian), selector 0x01 and the 7-byte start time:
        // 12 bytes, total 15. A negative user id or a null start is rejected before any state
        // changes.
        boolean result = true;
        if ((timeStart == null)||(userId <0)) {
            result = false;
        } else {
            byte[] user = new byte[4];
            for (int i = 0; i < 4; i++) {
                user[i] = (byte)((userId >> (8 * i))&0xFF);
            }
            byte[] byteTimeStart = timeStart.getBytes();
            byte[] params = new byte[user.length + 1 + byteTimeStart.length];
            System.arraycopy(user,0,params,0,user.length);
            params[user.length] = 0x01;
            System.arraycopy(byteTimeStart,0,params,user.length+1,byteTimeStart.length);

            int totalLength = params.length + 3;
            if(!setWriteCtrlPoint(totalLength, OP_CODE.READ_RECORD_NUM, params)) {
                result = false;
            }
        }

        return result;
    }

    // 读其记录数，由于数据项为可选项，所以数据的内容根据需要进行修改
    // tmStart, tmEnd  指定时间段，以体重秤的本地时间为准
    public boolean readRecordNum (int userId, CharacteristicDateTime timeStart, CharacteristicDateTime timeEnd) {
        // Range form: selector 0x02 and both times make 19 param bytes, total 22; unlike the
        // start-only form, userId is not range-checked.
        boolean result = false;
        if (timeStart == null || timeEnd == null) {
            result = false;
        } else {
            byte[] user = new byte[4];
            for (int i = 0; i < 4; i++) {
                user[i] = (byte)((userId >> (8 * i))&0xFF);
            }
            byte[] byteTimeStart = timeStart.getBytes();
            byte[] byteTimeEnd = timeEnd.getBytes();
            byte[] params = new byte[user.length + 1 + byteTimeStart.length + byteTimeEnd.length];
            System.arraycopy(user, 0, params, 0, user.length);
            params[user.length] = 0x02;
            System.arraycopy(byteTimeStart, 0, params, user.length + 1, byteTimeStart.length);
            System.arraycopy(byteTimeEnd, 0, params, user.length + 1 + byteTimeStart.length, byteTimeEnd.length);

            int totalLength = params.length + 3;
            if (setWriteCtrlPoint(totalLength, OP_CODE.READ_RECORD_NUM, params)) {
                result = true;
            }
        }

        return result;
    }

    // 获取体重秤记录的每条记录 RecordId，由于数据项为可选项，所以数据的内容根据需要进行修改
    // limitIdCount 获取到的最大 Id 个数 取值范围：0 ~ 255
    // tmStart 时间段的开始时间，以体重秤的本地时间为准
    public boolean readRecordID(int userId, byte limitIdCount, CharacteristicDateTime timeStart) {
        // Params are the user id, selector 0x01, the limit and the start time: 13 bytes, total 16.
        // limitIdCount is a signed byte, so limits above 127 arrive as negative values that still
        // carry the right bit pattern.
        boolean result = false;
        if (timeStart == null) {
            result = false;
        } else {
            byte[] user = new byte[4];
            for (int i = 0; i < 4; i++) {
                user[i] = (byte)((userId >> (8 * i))&0xFF);
            }
            byte[] byteTimeStart = timeStart.getBytes();
            byte[] params = new byte[user.length + 1 + 1 + byteTimeStart.length];
            System.arraycopy(user, 0 ,params, 0, user.length);
            params[user.length] = 0x01;
            params[user.length+1] = limitIdCount;
            System.arraycopy(byteTimeStart, 0, params, user.length + 2, byteTimeStart.length);

            int totalLength = params.length + 3;
            if(setWriteCtrlPoint(totalLength, OP_CODE.READ_RECORD_ID, params)) {
                result = true;
            }
        }

        return result;
    }

    // 获取体重秤记录的每条记录 RecordId，由于数据项为可选项，所以数据的内容根据需要进行修改
    // limitIdCount 获取到的最大 Id 个数 取值范围：0 ~ 255
    // tmStart, tmEnd  指定时间段，以体重秤的本地时间为准
    public boolean readRecordID(int userId, byte limitIdCount, CharacteristicDateTime timeStart, CharacteristicDateTime timeEnd) {
        // Range form with selector 0x02 and both times: 20 param bytes, total 23.
        boolean result = false;
        if (timeStart == null || timeEnd == null) {
            result = false;
        } else {
            byte[] user = new byte[4];
            for (int i = 0; i < 4; i++) {
                user[i] = (byte)((userId >> (8 * i))&0xFF);
            }
            byte[] byteTimeStart = timeStart.getBytes();
            byte[] byteTimeEnd = timeEnd.getBytes();
            byte[] params = new byte[user.length + 1 + 1 + byteTimeStart.length + byteTimeEnd.length];
            System.arraycopy(user, 0, params, 0, user.length);
            params[user.length] = 0x02;
            params[user.length + 1] = limitIdCount;
            System.arraycopy(byteTimeStart, 0, params, user.length + 2, byteTimeStart.length);
            System.arraycopy(byteTimeEnd, 0, params, user.length + 2 + byteTimeStart.length, byteTimeEnd.length);

            int totalLength = params.length + 3;
            if (setWriteCtrlPoint(totalLength, OP_CODE.READ_RECORD_ID, params)) {
                result = true;
            }
        }

        return result;
    }

    // 读取一条记录，数据的具体内容，参考记录数据项结构
    // recordId 要读取记录的 RecordId
    public boolean readRecord(int recordId) {
        // Sends a single 4-byte little-endian id, total 7, and rejects negative ids; the reply is
        // decoded into mRecord.
        boolean result = false;
        if (recordId < 0) {
            result = false;
        } else {
            byte[] params = new byte[4];
            for (int i = 0; i < 4; i++) {
                params[i] = (byte)((recordId >> (8 * i))&0xFF);
            }

            int totalLength = params.length + 3;
            if(setWriteCtrlPoint(totalLength, OP_CODE.READ_RECORD_DATA, params)) {
                result = true;
            }
        }

        return result;
    }

    // 删除一条或多条记录，由于数据项为可选项，所以数据的内容根据需要进行修改
    // tmStart, tmEnd  指定时间段，以体重秤的本地时间为准
    public boolean delRecord( int userId, CharacteristicDateTime timeStart, CharacteristicDateTime timeEnd) {
        // Time-range delete: user id, selector 0x01, then start and end times make 19 bytes, total
        // 22.
        boolean result = true;
        if (timeStart == null || timeEnd == null) {
            result = false;
        } else {
            byte[] user = new byte[4];
            for (int i = 0; i < 4; i++) {// int 型分成四个4字节
                user[i] = (byte) ((userId >> (8 * i)) & 0xFF);
            }
            byte[] byteTimeStart = timeStart.getBytes();
            byte[] byteTimeEnd = timeEnd.getBytes();
            byte[] params = new byte[byteTimeStart.length + 4 + 1 + byteTimeEnd.length];
            System.arraycopy(user, 0, params, 0, 4);
            params[4] = 0x01;
            System.arraycopy(byteTimeStart, 0, params, 5, byteTimeStart.length);
            System.arraycopy(byteTimeEnd, 0, params, byteTimeStart.length + 5, byteTimeEnd.length);

            int totalLength = params.length + 3;
            if (!setWriteCtrlPoint(totalLength, OP_CODE.DEL_RECORD, params)) {
                result = false;
            }
        }

        return result;
    }

    // 删除一条或多条记录，由于数据项为可选项，所以数据的内容根据需要进行修改
    // recordId 要删除记录的 RecordId
    public boolean delRecord(int userId, byte recordCount, ArrayList<Integer> recordIdList) {
        // Id-list delete: user id, selector 0x02, count, then 4 bytes per id; two ids give 14
        // bytes and a total of 17. recordCount must equal the list size, and because it is a
        // signed byte, only lists of up to 127 ids can pass that check.
        boolean result = true;
        if (recordIdList == null || recordCount != recordIdList.size()) {
            result = false;
        } else {
            byte[] user = new byte[4];
            for (int i = 0; i < 4; i++) {// int 型分成四个4字节
                user[i] = (byte) ((userId >> (8 * i)) & 0xFF);
            }

            byte[] params = new byte[4 + 1 + 1 + recordIdList.size() * 4];
            System.arraycopy(user,0,params,0,4);
            params[4] = 0x02;
            params[5] = recordCount;
            // One scratch array is reused for each id; it is copied into params before the next id
            // overwrites it.
            byte [] recordId = new byte[4];
            for (int i=0; i<recordIdList.size(); i++) {
                for (int j = 0; j < 4; j++) {
                    recordId[j] = (byte) ((recordIdList.get(i) >> (8 * j)) & 0xFF);
                }
                System.arraycopy(recordId, 0, params, 6 + i * 4, 4);
            }

            int totalLength = params.length + 3;
            if (!setWriteCtrlPoint(totalLength, OP_CODE.DEL_RECORD, params)) {
                result = false;
            }
        }

        return result;
    }

    // 把该记录转移到一个用户
    // recordId 要修改的记录的 RecordId
    // userId 用户 Id
    public boolean changeRecordToUser(int recordId, int userId) {
        // Record id goes in bytes 0-3 and user id in bytes 4-7, both little-endian, total 11;
        // negative ids are rejected.
        boolean result = false;
        if (recordId < 0 || userId < 0) {
            result = false;
        } else {
            byte[] params = new byte[8];
            for (int i = 0; i < 4; i++) {
                params[i] = (byte)((recordId >> (8 * i))&0xFF);
                params[4 + i] = (byte)((userId >> (8 * i))&0xFF);
            }

            int totalLength = params.length + 3;
            if(setWriteCtrlPoint(totalLength, OP_CODE.CHANGE_RECORD, params)) {
                result = true;
            }
        }

        return result;
    }

    // 获取用户个数
    public boolean readUserNum() {
        // Header-only request, 03 00 31.
        return setWriteCtrlPoint(3, OP_CODE.READ_USER_NUM, null);
    }

    // 获取用户 Id 列表，不含 Guest
    // limitIdCount 获取到的最大 Id 个数 取值范围：0 ~ 255
    // startIndex 从哪一个 Id 开始。取值 0 为从第一个 Id 开始
    public boolean readUserIDs(byte limitIdCount, byte startIndex) {
        // Two one-byte params, the limit and then the start index, total 5.
        byte [] params = {limitIdCount,startIndex};

        int totalLength = params.length + 3;
        return setWriteCtrlPoint(totalLength, OP_CODE.READ_USER_ID, params);
    }

    // 读取指定用户信息
    // userId 要获取用户的 userId
    public boolean readUserProfileData(int userId) {
        // userId is not range-checked; it is sent as 4 little-endian bytes, total 7, and the reply
        // fills mUserProfileData.
        byte [] params = new byte[4];
        for (int i = 0; i < 4; i++) {
            params[i] = (byte)((userId >> (8 * i))&0xFF);
        }

        int totalLength = params.length + 3;
        return setWriteCtrlPoint(totalLength, OP_CODE.READ_USER_INFO, params);
    }

    // 添加用户
    public boolean addUser (UserProfileData userProfileData) {
        // Sends the profile exactly as UserProfileData.getBytes lays it out, so the profile's flag
        // byte decides which fields go on the wire.
        boolean result = false;
        if (userProfileData == null) {
            result = false;
        } else {
            byte[] params = userProfileData.getBytes();

            int totalLength = params.length + 3;
            if(setWriteCtrlPoint(totalLength, OP_CODE.ADD_USER, params)) {
                result = true;
            }
        }
        return result;
    }

    // 删除用户
    // userId要删除用户的 userId，不能删除 Guest
    public boolean delUser (int userId) {
        // Ids below 1 are refused before anything is written.
        boolean result = false;
        if (userId < 1) {
            result = false;
        } else {
            byte[] params = new byte[4];
            for (int i = 0; i < 4; i++) {
                params[i] = (byte)((userId >> (8 * i))&0xFF);
            }
            int totalLength = params.length + 3;

            if(setWriteCtrlPoint(totalLength, OP_CODE.DEL_USER, params)) {
                result = true;
            }
        }

        return result;
    }

    // 修改用户
    public boolean editUser (UserProfileData userProfileData) {
        // Same framing as addUser, but with the EDIT_USER op code.
        boolean result = false;
        if (userProfileData == null) {
            result = false;
        } else {
            byte[] params = userProfileData.getBytes();

            int totalLength = params.length + 3;
            if(setWriteCtrlPoint(totalLength, OP_CODE.EDIT_USER, params)) {
                result = true;
            }
        }

        return result;
    }
    /*======================	以上为Write 操作内容	======================*/

    /*
     * create data to send to device
     * */
    @Override
    public byte[] createSendDeviceData() {
        // Only control-point targets produce bytes; a read target such as the feature
        // characteristic yields null, and mUuid must not be null because it is dereferenced here.
        // The frame is length low, length high, op code, params, sized from mTotalLength;
        // readScaleConfig(1), for example, yields 04 00 01 01. parseFromRecvData also writes
        // mUuid, mTotalLength, mOpCode and mParams, so a helper must run again after a reply
        // before the next request is built.
        byte [] sendData = null;
        if ( mUuid.equalsIgnoreCase(WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC)) {// Ctrl point
            sendData = new byte[mTotalLength];
            // The frame length is written little-endian into the first two bytes.
            byte [] totalLength = {(byte)(mTotalLength&0xFF), (byte)((mTotalLength>>8)&0xFF)};
            System.arraycopy(totalLength, 0, sendData, 0, 2);
            sendData[2] = mOpCode;
            // mParams must hold exactly mTotalLength - 3 bytes for this copy to fill the frame.
            if (mTotalLength>3) {// 有参数
                System.arraycopy(mParams,0,sendData,3,mParams.length);
            }
        }

        return sendData;
    }
}
