/*
 * Decodes blood pressure data from three characteristics: the measurement, the intermediate cuff
 * pressure and the feature value, matched case-insensitively against the received UUID.
 * parseFromRecvData reads a flags byte, then fixed pressure values through calculateSFloat, then
 * optional fields. Each optional field is gated by a flag bit and by the bytes left, and each call
 * fills a freshly created inner parameter object. A running index carries the offset from field to
 * field, so where a field sits depends on which earlier optional fields were present. Nothing is
 * sent, because createSendDeviceData returns null.
 */
package com.example.airsync_test.simpleble.profileParser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;

import java.io.Serializable;

public class BloodPressureProfileParser extends BaseProfileParser {
    private static final String TAG = BloodPressureProfileParser.class.getName();

    /**
     * Bit masks tested against the flags byte that opens a measurement or cuff pressure packet.
     * Bit 0 selects kPa over mmHg, and bits 1 to 4 mark the optional time stamp, pulse rate, user
     * id and measurement status, read in that order.
     */
    final private int UnitskPa = 1;
    final private int TimeStampPresent = 2;
    final private int PulseRatePresent = 4;
    final private int UserIdPresent = 8;
    final private int MeasurementStatusPresent = 16;

    public static String MEASUREMENT_CHARACTERISTIC = WechatGattAttributes.BLOOD_PRESSURE_MEASUREMENT_CHARACTERISTIC;
    public static String INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC = WechatGattAttributes.BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC;
    public static String FEATURE_CHARACTERISTIC = WechatGattAttributes.BLOOD_PRESSURE_FEATURE_CHARACTERISTIC;

    /**
     * Set only by a feature packet and stays 0 until one is parsed.
     */
    private int bloodPressureFeatureParameters;

    /**
     * Seven-byte time stamp: a 16-bit year sent low byte first, then one unsigned byte each for
     * month, day, hours, minutes and seconds.
     */
    public static class CharacteristicDateTime implements Serializable {

        public int mYear;
        public int mMonth;
        public int mDay;
        public int mHours;
        public int mMinutes;
        public int mSeconds;

        public CharacteristicDateTime() {
            mYear = 0;
            mMonth = 0;
            mDay = 0;
            mHours = 0;
            mMinutes = 0;
            mSeconds = 0;
        }

        /**
         * Needs lenght of at least 7 and the span from offset to offset + lenght inside data.
         * Otherwise it logs, returns false and leaves the fields untouched. Only the first 7 bytes
         * of the span are read.
         */
        public boolean parseFrom(byte[] data, int offset, int lenght) {
            boolean result = false;
            if(data != null && offset >= 0 && 7 <= lenght && data.length >= offset + lenght) {
                mYear = (data[offset] & 0xff) + ((data[offset + 1] & 0xff ) << 8);
                mMonth = data[offset + 2 ] & 0xff;
                mDay = data[offset + 3 ] & 0xff;
                mHours = data[offset + 4 ] & 0xff;
                mMinutes= data[offset + 5 ] & 0xff;
                mSeconds = data[offset + 6 ] & 0xff;
                result = true;
            }
            else{
                Log.e(TAG, "data input error");
            }
            return result;
        }

    }

    /**
     * Results of one measurement packet; pressure values keep the unit given by mUnit, and fields
     * whose flag bit is absent stay 0.
     */
    private class BloodPressureMeasurementParameters implements Serializable {
        //if true the value unit is kPa; if false the value unit is mmHg
        public boolean mUnit;
        public double mSystolic;
        public double mDiatolic;
        public double mMAP;
        public int mPulse;
        public int mUserId;
        public int mMeasurementStatus;
        public CharacteristicDateTime characteristicDateTime;
        public BloodPressureMeasurementParameters()
        {
            mUnit = false;
            mSystolic = 0;
            mDiatolic = 0;
            mMAP = 0;
            mPulse = 0;
            mUserId = 0;
            mMeasurementStatus = 0;
            this.characteristicDateTime = new CharacteristicDateTime();

        }
    }

    /**
     * Results of one intermediate cuff pressure packet, with the same optional fields and defaults
     * as the measurement holder but a single pressure value.
     */
    private class BloodPressureCullPressureParameters implements Serializable {
        //if true the value unit is kPa; if false the value unit is mmHg
        public boolean mUnit;
        public double mCuffPressure;
        public int mPulse;
        public int mUserId;
        public int mMeasurementStatus;
        public CharacteristicDateTime characteristicDateTime;
         public BloodPressureCullPressureParameters() {
                mUnit = false;
                mCuffPressure = 0;
                mPulse = 0;
                mUserId = 0;
                mMeasurementStatus = 0;
                characteristicDateTime = new CharacteristicDateTime();
            }
    }

    /**
     * Both holders stay null until the matching characteristic is first parsed. Each later packet
     * of that kind replaces the holder, so no value carries over from an earlier packet.
     */
    BloodPressureMeasurementParameters bloodPressureParameters;
    BloodPressureCullPressureParameters bloodPressureCullPressureParameters;

    public BloodPressureProfileParser() {
        mUuid = null;
        mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
        mProfileType = 8L;
        this.bloodPressureParameters = null;
    }

    @Override
    public byte[] createSendDeviceData() {
        return null;
    }

    /**
     * Reads two bytes, low byte first. The high nibble of the second byte is the decimal exponent,
     * a signed 4-bit value, and the low 12 bits form an unsigned mantissa. For bytes 0xB0, 0xF4:
     * hbyte = 0xF400, exp = 15 - 16 = -1, hvalue = 0x400, value = 176 + 1024 = 1200, result
     * 120.0; bytes 0x78, 0x00 give exp 0 and 120. The caller must ensure index + 1 is inside the
     * array.
     */
    private static double calculateSFloat(byte[] recvDeviceData, int index){
        int hbyte = (recvDeviceData[index + 1] << 8) & 0xff00;
        int exp = (hbyte >> 12) >= 8 ? (hbyte >> 12) - 16 : hbyte >> 12;
        int hvalue = hbyte & 0x0F00;
        int value = (recvDeviceData[index] & 0xff) + (0xff00 & hvalue);
        double result = value * Math.pow(10,exp);

        Log.d(TAG,"hbyte=" + hbyte + " hvalue=" + hvalue + " value=" + value + " exp=" + exp);
        return result;
    }

    @Override
    public boolean parseFromRecvData(String characteristicUuid, byte[] recvDeviceData)
    {
        boolean result = false;
        int index = 0;

        if(characteristicUuid == null
                || characteristicUuid.length() <= 0
                || recvDeviceData == null){
            Log.e(TAG, "characteristicUuid or data is null");
            return result;
        }

        // From here the result is true unless a length check fails. A UUID matching none of the
        // three characteristics only records mUuid and still returns true.
        result = true;
        mUuid = characteristicUuid;
        int dataLen = recvDeviceData.length;

        if(mUuid.equalsIgnoreCase(MEASUREMENT_CHARACTERISTIC)){
            // Seven bytes cover the flags byte plus the three two-byte pressure values, which are
            // then read without further checks.
            if(dataLen < 7){
                Log.e(TAG, "data len is not right.");
                result = false;
                return result;
            }

            this.bloodPressureParameters = new BloodPressureMeasurementParameters();

            // Only the low five bits are tested, so the sign the byte takes when widened to int
            // does not affect the flag tests.
            int flag =  recvDeviceData[index++];
            Log.d(TAG, "flag=" + flag);

            if((flag & UnitskPa) != 0) {
                Log.d(TAG, "the value unit is kPa.");
                this.bloodPressureParameters.mUnit = true;
            }
            else{
                Log.d(TAG, "the value unit is mmHg.");
                this.bloodPressureParameters.mUnit = false;
            }

            this.bloodPressureParameters.mSystolic = calculateSFloat(recvDeviceData, index);
            index += 2;
            this.bloodPressureParameters.mDiatolic = calculateSFloat(recvDeviceData, index);
            index += 2;
            this.bloodPressureParameters.mMAP = calculateSFloat(recvDeviceData, index);
            index += 2;

            // An optional field is read only when its flag bit is set and enough bytes remain. If
            // the bytes are short, the field is skipped, keeps its default, and the parse still
            // returns true.
            if((flag & TimeStampPresent) != 0 && dataLen >= index + 7){
                Log.d(TAG, "TimeStamp Present.");
                this.bloodPressureParameters.characteristicDateTime.parseFrom(recvDeviceData, index, 7);
                index += 7;
            }
            else{
                Log.d(TAG, "TimeStamp not Present.");
            }

            if((flag & PulseRatePresent) != 0 && dataLen >= index + 2){
                Log.d(TAG, "PulseRate Present.");
                // Pulse rate uses the same two-byte format as the pressures and is truncated to an
                // int, so 72.9 becomes 72.
                this.bloodPressureParameters.mPulse = (int)calculateSFloat(recvDeviceData, index);
                index += 2;
                Log.d(TAG, "PulseRate =" + this.bloodPressureParameters.mPulse);
            }
            else{
                Log.d(TAG, "PulseRate not Present.");
            }

            if((flag & UserIdPresent) != 0 && dataLen >= index + 1){
                Log.d(TAG, "UserId Present.");
                this.bloodPressureParameters.mUserId = recvDeviceData[index++] & 0xff;
                Log.d(TAG, "UserId = " + this.bloodPressureParameters.mUserId);
            }
            else{
                Log.d(TAG, "UserId not Present.");
            }

            // Measurement status is the last field, so index is not advanced after it; its two
            // bytes combine low byte first.
            if((flag & MeasurementStatusPresent) != 0 && dataLen >= index + 2){
                Log.d(TAG, "MeasurementStatus Present.");
                int statush= (recvDeviceData[index + 1] << 8) & 0xff00;
                this.bloodPressureParameters.mMeasurementStatus = (recvDeviceData[index] & 0xff) + (statush & 0xff00);
                Log.d(TAG, "MeasurementStatus = " + this.bloodPressureParameters.mMeasurementStatus);
            }
            else{
                Log.d(TAG, "MeasurementStatus not Present.");
            }
        }

        else if (mUuid.equalsIgnoreCase(INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC)) {

            // Three bytes cover the flags byte and the single two-byte cuff pressure.
            if(dataLen < 3){
                Log.e(TAG, "data len is not right.");
                result = false;
                return result;
            }

            this.bloodPressureCullPressureParameters = new BloodPressureCullPressureParameters();

            int flag =  recvDeviceData[index++];
            Log.d(TAG, "flag=" + flag);

            if((flag & UnitskPa) != 0) {
                Log.d(TAG, "the value unit is kPa.");
                this.bloodPressureCullPressureParameters.mUnit = true;
            }
            else{
                Log.d(TAG, "the value unit is mmHg.");
                this.bloodPressureCullPressureParameters.mUnit = false;
            }

            this.bloodPressureCullPressureParameters.mCuffPressure = calculateSFloat(recvDeviceData, index);
            // The cuff pressure is followed by two unused pressure values, so the optional fields
            // start six bytes on.
            index += 6;

            // Optional fields follow the same flag and length rules, and the same order, as in the
            // measurement branch.
            if((flag & TimeStampPresent) != 0 && dataLen >= index + 7){
                Log.d(TAG, "TimeStamp Present.");
                this.bloodPressureCullPressureParameters.characteristicDateTime.parseFrom(recvDeviceData, index, 7);
                index += 7;
            }
            else{
                Log.d(TAG, "TimeStamp not Present.");
            }

            if((flag & PulseRatePresent) != 0 && dataLen >= index + 2){
                Log.d(TAG, "PulseRate Present.");
                this.bloodPressureCullPressureParameters.mPulse = (int)calculateSFloat(recvDeviceData, index);
                index += 2;
                Log.d(TAG, "PulseRate =" + this.bloodPressureCullPressureParameters.mPulse);
            }
            else{
                Log.d(TAG, "PulseRate not Present.");
            }

            if((flag & UserIdPresent) != 0 && dataLen >= index + 1){
                Log.d(TAG, "UserId Present.");
                this.bloodPressureCullPressureParameters.mUserId = recvDeviceData[index++] & 0xff;
                Log.d(TAG, "UserId = " + this.bloodPressureCullPressureParameters.mUserId);
            }
            else{
                Log.d(TAG, "UserId not Present.");
            }

            if((flag & MeasurementStatusPresent) != 0 && dataLen >= index + 2){
                Log.d(TAG, "MeasurementStatus Present.");
                int statush= (recvDeviceData[index + 1] << 8) & 0xff00;
                this.bloodPressureCullPressureParameters.mMeasurementStatus = (recvDeviceData[index] & 0xff) + (statush & 0xff00);
                Log.d(TAG, "MeasurementStatus = " + this.bloodPressureCullPressureParameters.mMeasurementStatus);
            }
            else{
                Log.d(TAG, "MeasurementStatus not Present.");
            }
        }
        else if(mUuid.equalsIgnoreCase(FEATURE_CHARACTERISTIC)){

            Log.d(TAG,"Blood Pressure Feature Characteristic.");
            // The feature value needs two bytes; this packet has no flags byte.
            if(dataLen < 2){
                Log.e(TAG, "data len is not right.");
                result = false;
                return result;
            }

            // Combines bytes 0 and 1 low byte first; for 0x05, 0x01 the value is 5 + 256 = 261.
            int featuresh = (recvDeviceData[1] << 8) & 0xff00;
            bloodPressureFeatureParameters = (recvDeviceData[0] & 0xff) + (featuresh & 0xff00);
            Log.d(TAG,"bloodPressureFeatureParameters=" + bloodPressureFeatureParameters);
        }
        return result;
    }
}
