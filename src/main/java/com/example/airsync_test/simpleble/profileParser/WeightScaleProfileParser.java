/*
 * Decodes the weight scale feature and weight measurement characteristics into plain fields.
 * parseFromRecvData picks a decoder by characteristic UUID. A feature value becomes a fresh
 * WeightScaleFeatureParameters in mFeatureParams, and a measurement becomes a fresh
 * WeightMeasurementParameters in mWeightMeasurementParams, with its optional timestamp decoded by
 * CharacteristicDateTime. Multi-byte fields are little-endian, and the parser builds no outgoing
 * data.
 */
package com.example.airsync_test.simpleble.profileParser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;

/**
 * Document description : Wechat Weight Scale test manger ,  Operation class for WeChat weight scale peripheral device
 */
public class WeightScaleProfileParser extends BaseProfileParser
{

	public static final String TAG = WeightScaleProfileParser.class.getName();
	/** Define weight scale feature characteristic object */
	static public class WeightScaleFeatureParameters
	{
		/** Define TimeStamp surpported, weither Wecaht weight scale peripheral device support timestamp */
		public boolean mTimeStampSupported = false;
		/** Define MultipleUsers supported, weither Wechat weight scale peripheral device support multiple users */
		public boolean mMultipleUsersSupported = false;
		/** Define BMI supported, weither Wechat weight scale peripheral device support BMI */
		public boolean mBMISupported = false;
		/** Define the weight measure resolution */
		public byte mWeightMeasurementResolution = 0;
		/** Define the height measure resolution */
		public byte mHeightMeasurementResolution = 0;
	}
	
	/** 
	 * Define timestamp characteristic object, timestamp is uint8 array, length is 7 
	 * 2 octets value for year, monthes left 
	 * */
	static public class CharacteristicDateTime
	{
		/** Define year field */
		public int mYear = 1582;
		/** Define month filed */
		public int mMonth = 0;
		public int mDay = 1;
		public int mHours = 0;
		public int mMinutes = 0;
		public int mSeconds = 0;
		
		/**
		 * parse uint8 type value to datetime data structure
		 * @param data
		 * @param offset
		 * @param len
		 * @return
		 */
		public boolean parseFrom(byte[] data,int offset,int len)
		{
			boolean ok = false;
			// At least seven bytes must lie inside data from offset, and only those seven are read
			// even when len is larger.
			if(null == data||offset<0||7>len||(data.length<(offset+len)))
			{
				Log.e(TAG, "data input error");
				return ok;
			}
			// The year is two bytes, low byte first: 0x34, 0x12 gives 0x1234 = 4660. Each
			// remaining field is one unsigned byte.
			mYear = (0xFF & data[offset])+((0xFF & data[offset+1])<<8);
			mMonth = 0xFF & data[offset+2];
			mDay = 0xFF&data[offset+3];
			mHours = 0xFF&data[offset+4];
			mMinutes = 0xFF&data[offset+5];
			mSeconds = 0xFF&data[offset+6];
			ok = true;
			return ok;
		}
	}
	
	/** Define weight measurement characteristic object  */
	public static class WeightMeasurementParameters
	{
		public boolean mWeightAndHeightUnit = false;
		/** Two byte weight value */
		public int mWeight = 0;
		public CharacteristicDateTime mTimeStamp = null;
		/** One byte user id */
		public int mUserId = 0xFF;
		public int mBMI = 0;
		public int mHeight = 0;
	}
	
	WeightScaleFeatureParameters mFeatureParams;
	/** Define weight measurement characteristic data for operator */
	public WeightMeasurementParameters mWeightMeasurementParams;
	
	
	public static String WEIGHT_MEASUREMENT_CHARACTERISTIC = WechatGattAttributes.WEIGHT_MEASUREMENT_CHARACTERISTIC;
	public static String WEIGHT_SCALE_FEATURE_CHARACTERISTIC = WechatGattAttributes.WEIGHT_SCALE_FEATURE_CHARACTERISTIC;

	/**
	 * Constractor :Defined weight Scale profile parser class type, readable property
	 */
	public WeightScaleProfileParser()
	{
		mProfileType = 2L;
		mUuid = null;
		mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
		mFeatureParams = null;
		mWeightMeasurementParams  = null;
	}
	
	/**
	 * set parameter to read weight scale feature from peripheral device
	 */
	public void setReadFeatureParams()
	{
		mUuid = WEIGHT_SCALE_FEATURE_CHARACTERISTIC;
		mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
	}
	
	@Override
	public boolean parseFromRecvData(String characteristicUuid, byte[] recvDeviceData)
	{
		boolean isOk = false;
		// Null or empty input fails before mUuid changes. A UUID that matches neither
		// characteristic still returns true, with only mUuid updated.
		if((null == characteristicUuid||characteristicUuid.length()<=0)||(null==recvDeviceData||recvDeviceData.length<=0))
		{
			Log.e(TAG, "characteristicUuid or data is null or nil");
			return isOk;
		}
		mUuid = characteristicUuid;
		if(mUuid.equalsIgnoreCase(WEIGHT_SCALE_FEATURE_CHARACTERISTIC))
		{
			// Only the first two of the four bytes are decoded.
			if(4>recvDeviceData.length)
			{
				Log.e(TAG, "weight scale feature characteristic data is a 32bit value, but current value len is "+recvDeviceData.length);
				return isOk;
			}
			mFeatureParams = new WeightScaleFeatureParameters();
			//read octects 0 and 1
			mFeatureParams.mTimeStampSupported = ((0x01 & recvDeviceData[0])!=0);
			mFeatureParams.mMultipleUsersSupported = ((0x02&recvDeviceData[0])!=0);
			mFeatureParams.mBMISupported = ((0x04&recvDeviceData[0])!=0);
			mFeatureParams.mWeightMeasurementResolution = (byte) ((0x78&recvDeviceData[0])>>3);
			mFeatureParams.mHeightMeasurementResolution = (byte) (((0x80 & recvDeviceData[0])>>7)+((0x03 & recvDeviceData[1])<<1));
		}
		else if(mUuid.equalsIgnoreCase(WEIGHT_MEASUREMENT_CHARACTERISTIC))
		{
			int len1,len2;
			len1 = len2 = 0;
			// Flag bits in byte 0 decide which optional fields follow the weight. Bit 1 adds a
			// 7-byte timestamp, bit 2 a 1-byte user id, and bit 3 a 4-byte BMI and height pair.
			// For flags 0x0E, len1 = 7 + 1 + 4 = 12, so len2 = 15 bytes are required.
			if((0x02&recvDeviceData[0])!=0)
			{
				len1 = 7;
			}
			if(0 !=(0x04&recvDeviceData[0]))
			{
				len1++;
			}
			if(0 != (0x08&recvDeviceData[0]))
			{
				len1 += 4;
			}
			
			len2 = 3+len1;//one flags byte plus two bytes of weight value
			
			// Rejecting short data here keeps every index read below in range, so the optional
			// fields need no checks of their own. On this path the previous measurement object is
			// kept.
			if(len2>recvDeviceData.length)
			{
				return isOk;
			}
			mWeightMeasurementParams = new WeightMeasurementParameters();
			mWeightMeasurementParams.mWeightAndHeightUnit = ((0x01&recvDeviceData[0])!= 0);
			// Bytes 1 and 2, low byte first: 0x10, 0x27 gives 10000.
			mWeightMeasurementParams.mWeight = (0xFF&recvDeviceData[1])+((0xFF & recvDeviceData[2])<<8);
			// index steps past each present field in flag order. With flags 0x0E the user id sits
			// at 10, BMI at 11 and 12, and height at 13 and 14.
			int index = 1+2;
			if(0 != (0x02&recvDeviceData[0]))
			{
				mWeightMeasurementParams.mTimeStamp = new CharacteristicDateTime();
				mWeightMeasurementParams.mTimeStamp.parseFrom(recvDeviceData, index, 7);
				index += 7;
			}
			if(0 != (0x04&recvDeviceData[0]))
			{
				mWeightMeasurementParams.mUserId = 0xFF&recvDeviceData[index];
				index ++;
			}
			if(0 != (0x08&recvDeviceData[0]))
			{
				mWeightMeasurementParams.mBMI = (0xFF&recvDeviceData[index])+((0xFF&recvDeviceData[index+1])<<8);
				index +=2;
				mWeightMeasurementParams.mHeight = (0xFF&recvDeviceData[index])+((0xFF&recvDeviceData[index+1])<<8);
			}
		}
		isOk = true;
		return isOk;
	}

	@Override
	public byte[] createSendDeviceData()
	{
		// Nothing is ever written to a weight scale.
		return null;
	}

}
