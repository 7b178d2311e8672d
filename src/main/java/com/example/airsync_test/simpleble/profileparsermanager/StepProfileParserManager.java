/*
 * Validates a discovered service for a pedometer device and reports each finding to a
 * StepTestCallback. The pedometer measure and target characteristics are registered under profile
 * type 1, so getProfileType marks the Wechat service as this profile when it carries either one.
 * parseServiceOk then checks that the read, measure and target characteristics exist and have the
 * needed properties, reporting each result. Only a missing measure characteristic or wrong measure
 * properties fail the check. In that case the callback is told the connection failed and the BLE
 * manager disconnects.
 */
package com.example.airsync_test.simpleble.profileparsermanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.blemanager.BLE_SimpleManager;
import com.example.airsync_test.simpleble.testcallback.StepTestCallback;

import java.util.UUID;

//蓝牙连接成功后获取服务，在该类进行服务和特征的解析
public class StepProfileParserManager extends BaseProfileParserManager {

	public StepProfileParserManager(StepTestCallback testCallback,
			BLE_SimpleManager manager)
	{
		super(testCallback, manager);
	}

	@Override
	protected void initWechatCharacteristicMapAndServices()
	{
		// Both characteristics share type 1, the bit that parseServiceOk tests.
		mWechatCharacteristicMap
		        .put(WechatGattAttributes.WECHAT_PEDOMETER_MEASURE_CHARACTERISTIC,
		                1L);
		mWechatCharacteristicMap
		        .put(WechatGattAttributes.WECHAT_PEDOMETER_TARGET_CHARACTERISTIC,
		                1L);
	}

	/**
	 * 获取蓝牙服务后自己写的校验方法（自己加的逻辑校验 属性校验 主要用于然后去具体对应特征）
	 */
	@Override
	public boolean parseServiceOk(BluetoothGattService service)
	{
		long profileType = getProfileType(service);
		// Only bit 0 of the profile type is tested. Type 1 passes, while types 0 and 64 fail and
		// return false before any callback.
		boolean isOk = (0 == (1L & profileType)) ? false
		        : true;
		if (!isOk) return isOk;

		if (null == service)
		{
			Log.e(TAG, "service is null");
			return false;
		}

		// The constructor accepts only a StepTestCallback, so this cast holds unless
		// mBLE_TestCallback has been replaced.
		StepTestCallback bleProfileTestCallback = (StepTestCallback) mBLE_TestCallback;
		BluetoothGattCharacteristic mReadCharacteristic = service
		        .getCharacteristic(UUID
		                        .fromString(WechatGattAttributes.WECHAT_READ_CHARACTERISTIC));
		// A missing read characteristic is reported but does not clear isOk.
		if (null == mReadCharacteristic)
		{
			Log.e(TAG, "Read characteristic not found");
			if (null != bleProfileTestCallback)
				bleProfileTestCallback
				        .onTestHasReadCharacteristic(false,
				                "<font color='#ff0000'>Can't not find Read characteristic(with UUID 0xFEC9)</font>");
		} else
		{
			if (null != bleProfileTestCallback)
				bleProfileTestCallback
				        .onTestHasReadCharacteristic(true,
				                "<font color='#0000ff'>has read characteristic</font>");
		}

		BluetoothGattCharacteristic mPedometerMeasureCharacteristic = service.getCharacteristic(UUID
		                .fromString(WechatGattAttributes.WECHAT_PEDOMETER_MEASURE_CHARACTERISTIC));

		Log.d(TAG, "TestIndicateCharacteristic: "
		                +mPedometerMeasureCharacteristic);

		// The measure characteristic is the only required one. Its absence clears isOk, which ends
		// the method below before its properties are read.
		if (null == mPedometerMeasureCharacteristic)
		{
			Log.e(TAG, "Can't not find characteristic(with UUID 0xFEA1)");
			isOk = false;
			if (null != bleProfileTestCallback)
				bleProfileTestCallback
				        .onTestHasPedometerMeasurementCharacteristic(isOk,
				                "Can't not find PedometerMeasurement characteristic(with UUID 0xFEA1)");
		} else if (null != bleProfileTestCallback)
		{
			bleProfileTestCallback
			        .onTestHasPedometerMeasurementCharacteristic(true, null);
		}

		BluetoothGattCharacteristic mPedometerTargetCharacteristic = service.getCharacteristic(UUID
		                .fromString(WechatGattAttributes.WECHAT_PEDOMETER_TARGET_CHARACTERISTIC));
		// A missing target characteristic is reported but does not fail the check.
		if (null == mPedometerTargetCharacteristic)
		{
			Log.e(TAG, "Can't not find characteristic(with UUID 0xfea2 )");
			if (null != bleProfileTestCallback)
				bleProfileTestCallback
				        .onTestHasPedometerTargetCharacteristic(false,
				                "Can't not find characteristic(with UUID 0xFEA2 )");
		}
		else
			bleProfileTestCallback
			        .onTestHasPedometerTargetCharacteristic(true, null);

		// the pedometer measurement characteristic is required
		if (!isOk)
		{
			// Reaching here means the measure characteristic is missing. Returning now keeps the
			// property checks below from dereferencing it.
			if (null != bleProfileTestCallback)
				bleProfileTestCallback.onConnected(false, "has no necessary Characteristic");
			mBLE_SimpleManager.disconnect();
			return false;
		}

		// read characteristic permission check
		if (null != mReadCharacteristic)
		{
			// Only the READ property is checked, and the result is reported without affecting
			// isOk.
			int permissionMask = mReadCharacteristic.getProperties();
			if (0 == (permissionMask & BluetoothGattCharacteristic.PROPERTY_READ))
			{
				if (null != bleProfileTestCallback)
					bleProfileTestCallback
					        .onTestReadCharacteristicPermisson(false,
					                "<font color='#ff0000'>ReadCharacteristic can not read!</font>");
			} else if (null != bleProfileTestCallback)
				bleProfileTestCallback
				        .onTestReadCharacteristicPermisson(true,
				                "<font color='#0000ff'>ReadCharacteristic can  read</font>");
		}

		// indicate characteristic permission check
		int permissionMask = mPedometerMeasureCharacteristic.getProperties();
		// The measure characteristic needs indicate or notify, plus read, and either shortfall
		// clears isOk. Properties 0x12 (read and notify) pass, while 0x20 (indicate only) fails
		// the read test.
		if (0 == (permissionMask & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)))
		{
			isOk = false;
			if (null != bleProfileTestCallback)
				bleProfileTestCallback
				        .onTestPedometerMeasurementCharacteristicPermisson(false,
				                "<font color='#ff0000'>PedometerMeasureCharacteristic has can not indicate/notify!</font>");
		} else if (0 == (permissionMask & BluetoothGattCharacteristic.PROPERTY_READ))
		{
			isOk = false;
			if (null != bleProfileTestCallback)
				bleProfileTestCallback
				        .onTestPedometerMeasurementCharacteristicPermisson(false,
				                "<font color='#ff0000'>PedometerMeasureCharacteristic can not read!</font>");
		} else
			bleProfileTestCallback
			        .onTestPedometerMeasurementCharacteristicPermisson(true,
			                "<font color='#0000ff'>PedometerMeasureCharacteristic can indicate/notify and read !</font>");

		// wechat target

		if (null != mPedometerTargetCharacteristic)
		{
			permissionMask = mPedometerTargetCharacteristic.getProperties();
			// Write, read and indicate are tested one at a time, so only the first missing
			// property is reported. Properties 0x2A (read, write, indicate) reach the success
			// report, and target results never change isOk.
			if (0 == (permissionMask & BluetoothGattCharacteristic.PROPERTY_WRITE))
			{
				if (null != bleProfileTestCallback)
					bleProfileTestCallback
					        .onTestPedometerTargetCharacteristicPermisson(false,
					                "<font color='#ff0000'>PedometerTargetCharacteristic can not write!</font>");
			} else if (0 == (permissionMask & BluetoothGattCharacteristic.PROPERTY_READ))
			{
				if (null != bleProfileTestCallback)
					bleProfileTestCallback
					        .onTestPedometerTargetCharacteristicPermisson(false,
					                "<font color='#ff0000'>PedometerTargetCharacteristic can not read!</font>");
			} else if (0 == (permissionMask & BluetoothGattCharacteristic.PROPERTY_INDICATE))
			{
				if (null != bleProfileTestCallback)
					bleProfileTestCallback
					        .onTestPedometerTargetCharacteristicPermisson(false,
					                "<font color='#ff0000'>PedometerTargetCharacteristic can not indicate!</font>");
			} else if (0 == (permissionMask & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE)))
			{
				if (null != bleProfileTestCallback)
					bleProfileTestCallback
					        .onTestPedometerTargetCharacteristicPermisson(false,
					                "<font color='#ff0000'>PedometerTargetCharacteristic can not write and indicate!</font>");
			} else if (0 == (permissionMask & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ)))
			{
				if (null != bleProfileTestCallback)
					bleProfileTestCallback
					        .onTestPedometerTargetCharacteristicPermisson(false,
					                "<font color='#ff0000'>PedometerTargetCharacteristic can not read and indicate!</font>");
			} else if (0 == (permissionMask & ((BluetoothGattCharacteristic.PROPERTY_WRITE) | (BluetoothGattCharacteristic.PROPERTY_READ))))
			{
				if (null != bleProfileTestCallback)
					bleProfileTestCallback
					        .onTestPedometerTargetCharacteristicPermisson(false,
					                "<font color='#ff0000'>PedometerTargetCharacteristic can not write and read!</font>");
			} else
				bleProfileTestCallback
				        .onTestPedometerTargetCharacteristicPermisson(true,
				                "<font color='#0000ff'>PedometerTargetCharacteristic can write read and indcate!</font>");
		} else
			bleProfileTestCallback
			        .onTestPedometerTargetCharacteristicPermisson(false,
			                "<font color='#ff0000'>Missing PedometerTargetCharacteristic!</font>");

		// isOk is false here only when the measure characteristic lacks the properties it needs.
		if (!isOk)
		{
			if (null != bleProfileTestCallback)
				bleProfileTestCallback.onConnected(false, "Characteristic permission wrong");
			mBLE_SimpleManager.disconnect();
			return false;
		}
		return true;
	}
}
