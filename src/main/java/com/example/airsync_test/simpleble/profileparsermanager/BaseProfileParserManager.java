/*
 * Maps GATT service and characteristic UUIDs to numeric profile types and uses them to classify a
 * discovered service. The constructor seeds the service map with the Wechat service under 0, then
 * asks the subclass to fill the characteristic map. getProfileType classifies a service, and
 * subclasses validate it in parseServiceOk using the shared callback and BLE manager. A type of 0
 * means unknown throughout.
 */
package com.example.airsync_test.simpleble.profileparsermanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.blemanager.BLE_SimpleManager;
import com.example.airsync_test.simpleble.testcallback.BaseTestCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class BaseProfileParserManager {
	protected static final String TAG = "BleProfileParserManager";

	public BaseTestCallback mBLE_TestCallback;
	public BLE_SimpleManager mBLE_SimpleManager;

	public HashMap<String, Long> mServicesMap;// key: standard service uuid,value:* profile type(current just supports one profile type*)
	public HashMap<String, Long> mWechatCharacteristicMap;// key: wechat characteristic uuid, value: * profile type*(current just supports one profile type)

	public BaseProfileParserManager(BaseTestCallback testCallback,
			BLE_SimpleManager manager)
	{

		mBLE_TestCallback = testCallback;

		mBLE_SimpleManager = manager;

		mServicesMap = new HashMap<String, Long>();

		mWechatCharacteristicMap = new HashMap<String, Long>();

		mServicesMap.put(WechatGattAttributes.WECHAT_SERVICE, 0l);

		// Runs inside the base constructor, before any subclass field initializer or constructor
		// body, so implementations may rely only on the two maps created above.
		initWechatCharacteristicMapAndServices();
	}


	/**
	 * Both lookups are exact, case-sensitive key matches, and an absent UUID yields 0.
	 */
	public long lookupProfileTypeByServiceUuid(String serviceUuid)
	{
		Long profileType = mServicesMap.get(serviceUuid);
		return (profileType == null ? 0 : profileType);
	}


	public long lookupProfileTypeByCharacteristicUuid(String characteristicUuid)
	{
		Long profileType = mWechatCharacteristicMap.get(characteristicUuid);
		return (null == profileType) ? 0 : profileType;
	}


	protected abstract void initWechatCharacteristicMapAndServices();
	/**
	 * Tries the service map first. Failing that, any characteristic registered under the type
	 * implies the Wechat service. With the step subclass, type 1 is absent from the service map
	 * but present among characteristics, so the Wechat service UUID is returned; an unknown type
	 * gives null.
	 */
	public String lookupServiceUuidByProfileType(long profileType)
	{
		Iterator<String> uuidSet = mServicesMap.keySet().iterator();
		while (uuidSet.hasNext())
		{
			String tmp = uuidSet.next();
			Long tmpProfileType = mServicesMap.get(tmp);
			// Comparing a Long with a long unboxes it, so this is a numeric test. A type of 0
			// matches the seeded Wechat service entry.
			if (tmpProfileType == profileType) return tmp;
		}
		return (mWechatCharacteristicMap.containsValue(profileType)) ? WechatGattAttributes.WECHAT_SERVICE
		        : null;
	}

	/**
	 * find the profileType by the first known characteristic of the service
	 * @param service
	 * @return
	 */
	public long getProfileTypeByCharacteristic(BluetoothGattService service)
	{
		long profileType = 0;
		if (null == service)
		{
			Log.e(TAG, "service is null");
			return profileType;
		}
		String oriService = service.getUuid().toString();

		List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
		// Stops at the first characteristic with a known type. With none, or no characteristics at
		// all, 0 is returned.
		for (int i = 0; i < characteristics.size(); i++)
		{
			BluetoothGattCharacteristic tmpCharacteristic = characteristics.get(i);
			profileType = lookupProfileTypeByCharacteristicUuid(tmpCharacteristic
			                        .getUuid().toString());
			Log.i(TAG, "characteristics = "+tmpCharacteristic
			        .getUuid().toString()+", profileType = "+profileType);
			if (0 != profileType) break;
		}
		Log.d(TAG, "service uuid = "+oriService+", profileType = "+profileType);
		return profileType;
	}

	// get profildType by services or characteristic
	public long getProfileType(BluetoothGattService service)
	{
		long profileType = 0;

		if (null == service)
		{
			Log.e(TAG, "service is null");
			return profileType;
		}

		String oriService = service.getUuid().toString();


		// The Wechat service's own map entry is 0, so its type comes from its characteristics
		// instead. Any other service is looked up by its UUID.
		if (oriService.equalsIgnoreCase(WechatGattAttributes.WECHAT_SERVICE))
		{
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			for (int i = 0; i < characteristics.size(); i++)
			{
				BluetoothGattCharacteristic tmpCharacteristic = characteristics
				        .get(i);
				profileType = lookupProfileTypeByCharacteristicUuid(tmpCharacteristic
				                        .getUuid().toString());
				if (0 != profileType) break;
			}
			Log.d(TAG, "wechat service, profileType ="+profileType);
			return profileType;
		}


		profileType = lookupProfileTypeByServiceUuid(oriService);
		Log.d(TAG, "service uuid = "+oriService+", profileType = "+profileType);
		return profileType;
	}

	/**
	 * check that the service has the characteristics and permissions this profile needs
	 * @param service
	 * @return
	 */
	public abstract boolean parseServiceOk(BluetoothGattService service);
}
