/*
 * Encodes and decodes a pedometer record: a flags byte, a 24-bit step count and, when flagged, a
 * 24-bit distance and a 24-bit calorie value, each sent low byte first. setReadStepParams,
 * setReadTargetParams and setSendTargetParams choose the characteristic and property.
 * createSendDeviceData builds the payload from the fields, and parseFromRecvData fills the same
 * fields from received bytes.
 */
package com.example.airsync_test.simpleble.profileParser;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class StepProfileParser extends BaseProfileParser {
    private static final  String TAG = StepProfileParser.class.getName();

    public static String STEP_MEASUREMENT_CHARACTERISTIC = WechatGattAttributes.WECHAT_PEDOMETER_MEASURE_CHARACTERISTIC;
    public static String STEP_TARGET_CHARACTERISTIC = WechatGattAttributes.WECHAT_PEDOMETER_TARGET_CHARACTERISTIC;

    /**
     * A negative value means absent. createSendDeviceData refuses to build without a step count
     * and leaves out a negative distance or calorie. All three start at -1.
     */
    public int mStepCount;
    public int mStepDistance;
    public int mStepCalorie;

    public long mFromTime;
    public long mToTime;

    public StepProfileParser()
    {
        mUuid = null;
        mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
        mProfileType = 1L;

        mStepCount = -1;
        mStepDistance = -1;
        mStepCalorie = -1;

        mFromTime = 0;
        mToTime = 0;
    }

    public void setReadStepParams()
    {
        mUuid = STEP_MEASUREMENT_CHARACTERISTIC;
        mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
    }
    public void setReadTargetParams()
    {
        mUuid = STEP_TARGET_CHARACTERISTIC;
        mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
    }

    public void setSendTargetParams(int stepCount, int distance, int calorie)
    {
        mUuid = STEP_TARGET_CHARACTERISTIC;
        mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
        mStepCount = stepCount;
        mStepDistance = distance;
        mStepCalorie = calorie;
    }

    /**
     * Only stores the count and time range; mUuid and mProperty keep whatever was set before.
     */
    public void setUploadParams(int stepCount, long fromTime, long toTime)
    {
        mStepCount = stepCount;
        mFromTime = fromTime;
        mToTime = toTime;
    }

    @Override
    public byte[] createSendDeviceData() {
        byte[] data = null;
        int dataLen = 0;
        int index = 0;

        if (this.mStepCount < 0) {
            Log.e(TAG, "stepCount is invalid");
            return data;
        }

        // One flags byte plus three bytes for the step count, and three more for each optional
        // value. For 1000 steps and distance 500 this gives 7 bytes: 0x03, 0xE8, 0x03, 0x00, 0xF4,
        // 0x01, 0x00.
        dataLen = 4;
        if (this.mStepDistance >= 0) {
            dataLen += 3;
        }
        if (this.mStepCalorie >= 0) {
            dataLen += 3;
        }

        data = new byte[dataLen];
        data[index++] = (byte)1;

        // Only the low 24 bits of each value are written, so values above 0xFFFFFF lose their high
        // bits.
        for (int i = 0; i < 3; i++) {
            data[index++] = (byte)((this.mStepCount >> (8*i)) & 0xff);
        }

        if (this.mStepDistance >= 0) {
            data[0] |= 2;
            for (int i = 0; i < 3; i++) {
                data[index++] = (byte)((this.mStepDistance >> (8*i)) & 0xff);
            }
        }

        if (this.mStepCalorie >= 0) {
            data[0] |= 4;
            for (int i = 0; i < 3; i++) {
                data[index++] = (byte)((this.mStepCalorie >> (8*i)) & 0xff);
            }
        }

        return data;
    }

    @Override
    public boolean parseFromRecvData(String characteristicUuid, byte[] recvData) {
        boolean result = false;
        int i = 0;
        int index = 0;
        int dataLen = 0;

        // Bit 0 must be set, since a step count is always expected; an empty array also fails
        // here.
        if (recvData.length <= 0 || (recvData[0]&1) == 0) {
            Log.e(TAG, "pase step data error");
            return result;
        }

        // Unlike the other parsers, the UUID must match exactly, including case.
        if (characteristicUuid == null
            || (!characteristicUuid.equals(STEP_MEASUREMENT_CHARACTERISTIC) && !characteristicUuid.equals(STEP_TARGET_CHARACTERISTIC))) {
            Log.e(TAG, "uuid is not correct");
            return result;
        }
        mUuid = characteristicUuid;

        dataLen = 4;
        if ((recvData[0]&2) != 0) {
            dataLen += 3;
        }

        if ((recvData[0]&4) != 0) {
            dataLen += 3;
        }

        // Bytes beyond the length the flags call for are ignored.
        if (dataLen > recvData.length) {
            Log.e(TAG, "data len is not enough");
            return result;
        }

        // values are 24-bit little-endian
        index = 1;
        this.mStepCount = 0;
        for (i = 0; i < 3; i++) {
            this.mStepCount += (recvData[index++]&0xff)<<(8*i);
        }

        // Distance and calorie are overwritten only when flagged. Otherwise they keep their
        // earlier value, such as -1 from the constructor or a value from a previous packet or
        // setter.
        if ((recvData[0]&2) != 0) {
            this.mStepDistance = 0;
            for (i = 0; i < 3; i++) {
                this.mStepDistance += (recvData[index++]&0xff)<<(8*i);
            }
        }

        if ((recvData[0]&4) != 0) {
            this.mStepCalorie = 0;
            for (i = 0; i < 3; i++) {
                this.mStepCalorie += (recvData[index++]&0xff)<<(8*i);
            }
        }

        result = true;
        return result;
    }
}
