/*
 * Holds the state for one read or write exchange with a tracker peripheral. A set... method picks
 * the target characteristic UUID and whether the operation reads or writes. createSendDeviceData
 * then turns the stored alert level into a one-byte payload, and parseFromRecvData stores a
 * one-byte reply in the field that matches the characteristic it came from. mUuid, mProperty and
 * the value fields are shared across these calls, so each operation must be configured before its
 * payload is built.
 */
package com.example.airsync_test.simpleble.profileParser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;

/**
 * Document description :Wechat Tracker profile parser, Opertaion class for WeChat tracker peripheral device
 */
public class WechatTrackerProfileParser extends BaseProfileParser {
	public static final String TAG = WechatTrackerProfileParser.class.getName();
	public static final String WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC = WechatGattAttributes.WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC;
	public static final String WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC = WechatGattAttributes.WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC;
	public static final String WECHAT_TRACKER_TX_POWER_CHARACTERISTIC = WechatGattAttributes.WECHAT_TRACKER_TX_POWER_CHARACTERISTIC;
	public static final String WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC = WechatGattAttributes.WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC;

	/** The type of alert that the device should generate */
	public static final class ALERT_LEVEL
	{
		public static final byte NO_ALERT = 0x00,
		                         MILD_ALERT = 0x01,
		                         HIGH_ALERT = 0x02;
	}

	/**
	 * Shared by alert writes and link loss reads, so a parsed link loss reply overwrites a level
	 * that was set for a later write.
	 */
	public byte mAlertLevel;
	public int mTxPower;
	public int mBatteryLevel;

	/**
	 * contructor 
	 */
	public WechatTrackerProfileParser()
	{
		mUuid = null;
		mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
		mProfileType = 64L;
		mAlertLevel = 0;
		// Stays -100 until a tx power reply is parsed.
		mTxPower = -100;
		mBatteryLevel = 0;
	}
	
	/**
	 * set the params for the operator '' wrtie alert level to the peripheral device'
	 * @param alertLevel
	 */
	public void setAlertWriteParams(byte alertLevel)
	{
		// The immediate alert characteristic is only ever written here; no read setter targets it.
		mUuid = WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC;
		mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
		mAlertLevel = alertLevel;
	}

	/**
	 * set the params used for the operator' read the link loss alert level of the peripheral device'
	 */
	public void setReadLinkLoss()
	{
		mUuid = WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC;
		mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
	}

	/**
	 * set the params used for the operator 'set link loss alert level'
	 * @param alertLevel
	 */
	public void setWriteLinkLoss(byte alertLevel)
	{
		mUuid = WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC;
		mProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
		mAlertLevel = alertLevel;
	}

	/**
	 * set the params for the operator ' read the tx power value from the peripheral device'
	 */
	public void setReadTxPower()
	{
		mUuid = WECHAT_TRACKER_TX_POWER_CHARACTERISTIC;
		mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
	}

	/**
	 * set the params for the operator 'read the battery level value from the peripheral device'
	 */
	public void setReadBatteryLevel()
	{
		mUuid = WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC;
		mProperty = BluetoothGattCharacteristic.PROPERTY_READ;
	}

	@Override
	public boolean parseFromRecvData(String characteristicUuid, byte[] recvDeviceData)
	{
		boolean isOk = false;
		// Every characteristic handled here carries exactly one byte, so any other length, a null
		// or empty UUID, or null data is rejected before mUuid is touched.
		if ((null == characteristicUuid || characteristicUuid.length() <= 0) || (null == recvDeviceData || 1 != recvDeviceData.length))
		{
			Log.e(TAG, "characteristicUuid or data is incorrect");
			return isOk;
		}
		// mUuid is replaced even when the UUID matches none of the three readable characteristics,
		// in which case false is returned. Battery level is taken unsigned, so 0xFF gives 255.
		mUuid = characteristicUuid;
		if (mUuid.equalsIgnoreCase(WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC))
			mAlertLevel = recvDeviceData[0];
		else if (mUuid.equalsIgnoreCase(WECHAT_TRACKER_TX_POWER_CHARACTERISTIC))
			{
			// Both branches yield the signed 8-bit value: 0xF4 gives -12 through the first branch,
			// and 0x04 gives 4 through the second.
			if (0 != (0x80 & recvDeviceData[0]))
				{
				mTxPower = recvDeviceData[0];
			} else
				mTxPower = (0xFF & recvDeviceData[0]);
		} else if (mUuid.equalsIgnoreCase(WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC)) mBatteryLevel = (0xFF &recvDeviceData[0]);
		else return isOk;
		isOk = true;
		return isOk;
	}

	@Override
	public byte[] createSendDeviceData()
	{
		byte[] sendDeviceData = null;
		// mUuid must first be set by setAlertWriteParams or setWriteLinkLoss. Both send the same
		// single byte, mAlertLevel, and any other characteristic yields null.
		if (mUuid.equalsIgnoreCase(WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC)) sendDeviceData = new byte[] { mAlertLevel };
		else if (mUuid.equalsIgnoreCase(WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC)) sendDeviceData = new byte[] { mAlertLevel };
		return sendDeviceData;
	}
}
