/*
 * Handles the pedometer profile for a BLE device on top of BLE_SimpleManager. GATT read and change
 * callbacks map the characteristic UUID to a ProfileDataSrc ordinal in dataSrc. Writes map the
 * UUID parsed from the outgoing bytes to writeSrc. Data read or received is decoded by
 * procPedometer into step, distance and calorie values. The result and a message go to the shared
 * test callback. getInstance keeps one shared instance and swaps in the caller's callback.
 */
package com.example.airsync_test.simpleble.blemanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.profileParser.BaseProfileParser;
import com.example.airsync_test.simpleble.profileparsermanager.StepProfileParserManager;
import com.example.airsync_test.simpleble.testcallback.BaseTestCallback;
import com.example.airsync_test.simpleble.testcallback.StepTestCallback;

import java.util.UUID;

public class StepManager extends BLE_SimpleManager {

	
	
	@Override
	protected void onDataReadImpProcedure(byte[] data_rcv, int bytes_read,
			int file_id) {
			// The length passed is the whole array length, not bytes_read, and file_id is
			// forwarded as the data source.
			procPedometer(data_rcv,data_rcv.length,file_id);
	}

	@Override
	protected void onDataReceiveImpProcedure(byte[] data_rcv, int bytes_read,
			int file_id) {
			procPedometer(data_rcv,data_rcv.length,file_id);
	}

	@Override
	protected void gattCallbackOnCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		
			// Notifications from the measure and target characteristics get their own indicate
			// sources; any other UUID becomes unkown.
			if (characteristic.getUuid().equals(
					UUID.fromString(WechatGattAttributes.WECHAT_PEDOMETER_MEASURE_CHARACTERISTIC))) {
				dataSrc = WechatGattAttributes.ProfileDataSrc.StepMeasureIndicate.ordinal();
				} 
			else if (characteristic.getUuid().equals(
					UUID.fromString(WechatGattAttributes.WECHAT_PEDOMETER_TARGET_CHARACTERISTIC))) {
				dataSrc = WechatGattAttributes.ProfileDataSrc.StepTargetIdicate.ordinal();	
				}
			else {
				dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
			}
	}
	

	@Override
	protected boolean getWriteSrcProc(byte[] data_toWrite) {
		// The target characteristic is found by the UUID string carried in the parsed bytes, and
		// only that UUID selects StepTargetWrite.
		BaseProfileParser rcv_parser = (BaseProfileParser) BaseProfileParser
				.parseFrom(data_toWrite);
		// the characteristic UUID is stored in parser
		String charaUuid = rcv_parser.mUuid;
		BluetoothGattCharacteristic btCharacteristic = mCharacteristicMap
				.get(charaUuid);
		// ----pick write source based on characteristicUUID

		if (btCharacteristic.getUuid().equals(
				UUID.fromString(WechatGattAttributes.WECHAT_PEDOMETER_TARGET_CHARACTERISTIC))) {
			writeSrc = WechatGattAttributes.ProfileDataSrc.StepTargetWrite.ordinal();
			
		}
		else {
			writeSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
		}
		
		// Returns true for every UUID, including ones mapped to unkown.
		return true;
	}

	@Override
	protected void gattCallbackOnCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
			// Same mapping as for notifications, but with the read sources.
			if (characteristic.getUuid().equals(
							UUID.fromString(WechatGattAttributes.WECHAT_PEDOMETER_MEASURE_CHARACTERISTIC))) {
						dataSrc = WechatGattAttributes.ProfileDataSrc.StepMeasureRead.ordinal();
						}
			else if (characteristic.getUuid().equals(
							UUID.fromString(WechatGattAttributes.WECHAT_PEDOMETER_TARGET_CHARACTERISTIC))) {
				dataSrc = WechatGattAttributes.ProfileDataSrc.StepTargetRead.ordinal();	
			}
			else {
				dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
			}
	}
	
	public StepManager(long macAddr, Context caller,
			BaseTestCallback ble_testCallback) {
		super(macAddr, caller, ble_testCallback);
		// The callback is cast to StepTestCallback, so passing another BaseTestCallback type
		// throws ClassCastException here.
		mBluetoothProfileParserManager = new StepProfileParserManager(
				(StepTestCallback)ble_testCallback, this);
	}

	/**
	 * shared instance of StepManager
	 */
	public static StepManager getInstance(long macAddr, Context caller,
			BaseTestCallback aBLETestCallback) {
		Log.d(TAG, "Get BLE_SimpleManager instance");
		// Once an instance exists, later calls return it unchanged, whatever MAC and context they
		// pass.
		if (instance == null) {
			synchronized (BLE_SimpleManager.class) {
				if (instance == null) {
					Log.d(TAG, "Greate BLE_SimpleManager instance");
					instance = new StepManager(macAddr, caller,
							aBLETestCallback);
				}
			}
		}
		// update callback
		if (mBLETestCallback != null) {
			mBLETestCallback = null;
			mBLETestCallback = aBLETestCallback;
		}
		return (StepManager) instance;
	}
	
	// 3-byte little-endian unsigned value
	private int procPedometerData(byte[] pack)
	{
		// For bytes 0x10 0x27 0x00 the result is 16 + (0x27 << 8) = 16 + 9984 = 10000; the maximum
		// is 16777215.
		int ret = (pack[0] & 0xff) + ((pack[1] & 0xff) << 8) + ((pack[2] & 0xff) << 16);
		Log.d(TAG, "pedometer data: " + Util.byteArray2HexString(pack, pack.length));
		return ret;
	}

	public void procPedometer(byte[] pack, int len, int dataSrc) {
		// Null or empty data is reported as a failure with the message "null".
		if (pack == null || pack.length == 0) {
			mBLETestCallback.onSimpleProfileRead(false, "null", dataSrc);
		} else {
			Log.i(TAG, "process pedometer data");
			boolean ret = false;
			String msg = null;
			// first byte is a flag telling which 3-byte fields follow
			
			int flag = 0xff & pack[0];
			int step;
			int distance;
			int calorie;
			byte[] packBody = new byte[3];
			switch(flag)
			{
			// Example: {0x01, 0x10, 0x27, 0x00} has length 4 and gives a step count of 10000.
			case 0x01:
				//步数
				if(len==4) {
					System.arraycopy(pack, 1, packBody, 0, 3);
					step = procPedometerData(packBody);
					ret = true;
					msg = "步数：" + step;
				} else {
					ret = false;
					msg = "计步器数据长度有误！";
				}
				break;
			// Calories are the second field here, read from bytes 4 to 6, while in case 0x07 they
			// are the third.
			case 0x05:
				//步数、卡路里
				if(len==7) {
					System.arraycopy(pack, 1, packBody, 0, 3);
					step = procPedometerData(packBody);
					System.arraycopy(pack, 4, packBody, 0, 3);
					calorie = procPedometerData(packBody);
					ret = true;
					msg = "步数：" + step + "; 卡路里：" + calorie;
				} else {
					ret = false;
					msg = "计步器数据长度有误！";
				}
				break;
			case 0x03:
				//步数、距离
				if(len==7) {
					System.arraycopy(pack, 1, packBody, 0, 3);
					step = procPedometerData(packBody);
					System.arraycopy(pack, 4, packBody, 0, 3);
					distance = procPedometerData(packBody);
					ret = true;
					msg = "步数：" + step + "; 距离：" + distance;
				} else {
					ret = false;
					msg = "计步器数据长度有误！";
				}
				break;
			// Step, distance and calories come from offsets 1, 4 and 7, and packBody is reused for
			// each.
			case 0x07:
				//步数、距离、卡路里
				if(len==10) {
					System.arraycopy(pack, 1, packBody, 0, 3);
					step = procPedometerData(packBody);
					System.arraycopy(pack, 4, packBody, 0, 3);
					distance = procPedometerData(packBody);
					System.arraycopy(pack, 7, packBody, 0, 3);
					calorie = procPedometerData(packBody);
					ret = true;
					msg = "步数：" + step + "; 距离：" + distance + "; 卡路里：" + calorie;
				} else {
					ret = false;
					msg = "计步器数据长度有误！";
				}
				break;
			// Any other flag, such as 0x02 or 0x06, fails with a format message whatever the
			// length.
			default:
				ret = false;
				msg = "数据格式不正确！";
				break;
			}
			// Each non-empty packet gives one callback, with ret false on any length or flag
			// mismatch.
			mBLETestCallback.onSimpleProfileRead(ret, msg, dataSrc);
		}
	}
}
