/*
 * Decodes heart rate measurement packets and the body sensor location byte, choosing the branch by
 * a case-insensitive match of the received UUID. A measurement starts with a flags byte whose bits
 * select an 8- or 16-bit rate, the sensor contact state and the optional energy and RR interval
 * fields. A running index moves past each field read. Each measurement fills a fresh inner
 * parameter object, while the location goes to bodySensorPosition. createSendDeviceData returns
 * null, so nothing is encoded for sending.
 */
package com.example.airsync_test.simpleble.profileParser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;

public class HeartRateProfileParser extends BaseProfileParser
{
    private static final String TAG = HeartRateProfileParser.class.getName();

    public static String MEASUREMENT_CHARACTERISTIC = WechatGattAttributes.HEART_RATE_MEASUREMENT_CHARACTERISTIC;
    public static String BODY_SENSOR_LOCATION_CHARACTERISTIC = WechatGattAttributes.HEART_RATE_BODY_SENSOR_LOCATION_CHARACTERISTIC;
    public static String CONTROL_POINT_CHARACTERISTIC = WechatGattAttributes.HEART_RATE_CONTROL_POINT_CHARACTERISTIC;
    /**
     * Masks on the measurement flags byte: bit 0 selects a 16-bit rate, bits 1 and 2 together give
     * the contact state, bit 3 marks energy expended and bit 4 an RR interval.
     */
    final private int ValueFormatU16 = 1;
    final private int SensorContactSurpportNotDetect = 4;
    final private int SensorContactSurpportAndDetect = 6;
    final private int EnergyExpendPresent = 8;
    final private int  RRIntervalPresent = 16;
    /**
     * Name of the sensor position; empty until a location byte is parsed.
     */
    private String bodySensorPosition;
    /**
     * Values from one measurement packet; fields whose flag bit is clear, or whose bytes are
     * missing, stay 0.
     */
    private class HeartRateMeasurementParameters
    {
        public int mBPM;
        public int mSensorContact;
        public int mEnergyExp;
        public int mRRInterval;

        public HeartRateMeasurementParameters()
        {
            mBPM = 0;
            mSensorContact = 0;
            mEnergyExp = 0;
            mRRInterval = 0;
        }
    }
    private HeartRateMeasurementParameters heartRateMeasurementParameters;

    public HeartRateProfileParser() {
        mUuid = null;
        mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
        mProfileType = 4L;
        heartRateMeasurementParameters = null;
        this.bodySensorPosition = "";
    }

    public void setReadFeatureParams(){
        mUuid = BODY_SENSOR_LOCATION_CHARACTERISTIC;
        mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
    }

    @Override
    public byte[] createSendDeviceData() {
        return null;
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

        // Result stays true for a UUID matching neither branch, with only mUuid recorded.
        result = true;
        mUuid = characteristicUuid;
        int dataLen = recvDeviceData.length;

        if(mUuid.equalsIgnoreCase(MEASUREMENT_CHARACTERISTIC)) {
            // Two bytes are the least a measurement can have: the flags byte and an 8-bit rate.
            if (recvDeviceData.length < 2) {
                Log.e(TAG, "Received data length is not right:" + dataLen);
                return false;
            }

            this.heartRateMeasurementParameters = new HeartRateMeasurementParameters();

            int flag =  recvDeviceData[index++];
            Log.d(TAG, "flag=" + flag);
            // A 16-bit rate needs two bytes after the flags. If the flag is set but only one byte
            // follows, the code falls back to reading that byte as an 8-bit rate. For flags 0x01
            // and bytes 0x2C, 0x01 the rate is 44 + 256 = 300; for flags 0x00 and byte 0x48 it is
            // 72.
            if((flag & ValueFormatU16) == ValueFormatU16 && dataLen >= index + 2) {
                Log.d(TAG, "Value Format = uint16");
                int bmph = (recvDeviceData[index + 1] << 8) & 0x0000ff00;
                this.heartRateMeasurementParameters.mBPM = (recvDeviceData[index] & 0x000000ff) + (bmph & 0x0000ff00);
                index += 2;
            } else if (dataLen >= 2) {
                Log.d(TAG,"Value Format = uint8");
                this.heartRateMeasurementParameters.mBPM = (recvDeviceData[index] & 0x000000ff);
                index++;
            }
            else{
                Log.d(TAG,"receive data error");
                return false;
            }

            Log.v(TAG,"Data received from HR "+this.heartRateMeasurementParameters.mBPM);

            // Masking with 6 keeps bits 1 and 2. A masked value of 4 gives 1 (supported, no
            // contact), 6 gives 2 (supported and in contact), and 0 or 2 give 0. For flags 0x16
            // the masked value is 6, so contact is 2.
            if((flag & SensorContactSurpportAndDetect) == SensorContactSurpportNotDetect) {
                Log.d(TAG,"Sensor Contact feature is supported, but contact is not detected");
                this.heartRateMeasurementParameters.mSensorContact = 1;
            } else if((flag & SensorContactSurpportAndDetect) == SensorContactSurpportAndDetect) {
                Log.d(TAG,"Sensor Contact feature is supported and contact is detected");
                this.heartRateMeasurementParameters.mSensorContact = 2;
            } else {
                Log.d(TAG,"Sensor Contact feature is not supported in the current connection");
                this.heartRateMeasurementParameters.mSensorContact = 0;
            }

            // Energy expended is read low byte first, and only when flagged and two bytes remain.
            // Index then moves past it, so the RR interval is read after it.
            if((flag & EnergyExpendPresent) == EnergyExpendPresent && dataLen >= index + 2) {
                Log.d(TAG, "Energy Expend Present");
                int energyExph = (recvDeviceData[index + 1] << 8) & (0x0000FF00);
                this.heartRateMeasurementParameters.mEnergyExp = (recvDeviceData[index] & 0x000000FF) + (energyExph & 0x0000FF00);
                Log.v("H7ConnectThread", "energyExp from HR energyExph " + energyExph + " " +this.heartRateMeasurementParameters.mEnergyExp);
                index += 2;
            }

            // Only the first RR interval is read, as a raw 16-bit value low byte first. Index is
            // not advanced, so any further intervals in the packet are ignored.
            if((flag & RRIntervalPresent) == RRIntervalPresent && dataLen >= index + 2) {
                Log.d(TAG,"RR Interval Present");
                int rrIntervalh = ((recvDeviceData[index + 1] & 0xff) << 8);
                this.heartRateMeasurementParameters.mRRInterval = (recvDeviceData[index] & 0xff) + (rrIntervalh & 0xFF00);
                Log.v(TAG,"rrInterval from HR rrIntervalh" + rrIntervalh + " " + this.heartRateMeasurementParameters.mRRInterval);
            }
        }
                else if(mUuid.equalsIgnoreCase(BODY_SENSOR_LOCATION_CHARACTERISTIC)){
            if (dataLen < 1) {
                Log.e(TAG, "Received data length is not right:" + dataLen);
                return false;
            }
            // The byte is signed, so values of 0x80 and above become negative and, like any value
            // past 6, map to Unknown.
            int pos = recvDeviceData[0] ;
            switch(pos) {
                case 0x00:
                    this.bodySensorPosition = "Other";
                    break;
                case 0x01:
                    this.bodySensorPosition = "Chest";
                    break;
                case 0x02:
                    this.bodySensorPosition = "Wrist";
                    break;
                case 0x03:
                    this.bodySensorPosition = "Finger";
                    break;
                case 0x04:
                    this.bodySensorPosition = "Hand";
                    break;
                case 0x05:
                    this.bodySensorPosition = "Ear Lobe";
                    break;
                case 0x06:
                    this.bodySensorPosition = "Foot";
                    break;
                default:
                    this.bodySensorPosition = "Unknown";
                    break;
            }
            Log.d(TAG,"position="+bodySensorPosition);
         }
        return result;
    }
}
