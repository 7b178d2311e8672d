/*
 * Checks whether a connected GATT service satisfies the WeChat weight scale profile and reports
 * each check to a test callback. It first registers three weight scale characteristic UUIDs under
 * value 32 in the inherited characteristic map. parseServiceOk then tests the profile bit, looks
 * up four characteristics, and checks their properties only if all four are present. Every finding
 * goes to the callback with HTML-coloured text. A failure in either phase reports
 * onConnected(false, ...) and asks the shared BLE_SimpleManager to disconnect.
 */
package com.example.airsync_test.simpleble.profileparsermanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.blemanager.BLE_SimpleManager;
import com.example.airsync_test.simpleble.testcallback.WechatWeightScaleTestCallback;

import java.util.UUID;

/**
 * Adds weight-scale-specific characteristic lookups and property rules on top of
 * BaseProfileParserManager's shared state (mWechatCharacteristicMap, mBLE_TestCallback,
 * mBLE_SimpleManager).
 */
public class WechatWeightScaleProfileParserManager extends BaseProfileParserManager {

    /**
     * The constructor takes the weight scale callback type, and parseServiceOk's downcast of
     * mBLE_TestCallback depends on that.
     */
    public WechatWeightScaleProfileParserManager(WechatWeightScaleTestCallback bleTestCallback, BLE_SimpleManager bleSimpleManager) {
        super(bleTestCallback, bleSimpleManager);
    }

    /**
     * Each of the three weight scale UUIDs maps to 32L, which equals the 0x20 mask tested in
     * parseServiceOk; the WeChat read characteristic is not put in this map.
     */
    @Override
    protected void initWechatCharacteristicMapAndServices() {
        // 32 is the weight scale profile bit
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_WEIGHT_SCALE_FEATURE_CHARACTERISTIC, 32L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC, 32L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC, 32L);
    }
    @Override
    public boolean parseServiceOk(BluetoothGattService service) {
        boolean parseOk = true;
        // getProfileType is inherited; only bit 0x20 of its result matters here.
        long profileType = getProfileType(service);
        // 0x20 is 32, the weight scale bit: a profileType of 0x21 gives 0x21 & 0x20 = 0x20, so
        // checking continues, while 0x01 gives 0, so the method returns false with no callback and
        // no disconnect.
        if (0 == (profileType & 0x20L)) {
            parseOk = false;
        } else {
            // A null service is only logged, with no callback report and no disconnect.
            if (null == service) {
                Log.e("BleProfileParserManager", "service is null");
                parseOk = false;
            } else {
                // Records whether readCha was found, so the property phase can dereference it only
                // when it exists.
                boolean hasReadCha = true;
                WechatWeightScaleTestCallback bleTestCallback = (WechatWeightScaleTestCallback) mBLE_TestCallback;

                // All four lookups run whatever the earlier ones found, so the callback hears
                // about every missing characteristic, not just the first one.
                BluetoothGattCharacteristic readCha = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_READ_CHARACTERISTIC));
                if (readCha == null) {
                    Log.e("BleProfileParserManager", "Read characteristic not found");
                    hasReadCha = false;
                    parseOk = false;
                    if (bleTestCallback != null) {
                        bleTestCallback.onTestHasReadCharacteristic(false, "<font color='#ff0000'>Can't not find Read characteristic(with UUID 0xFEC9)</font>");
                    }
                } else {
                    if (bleTestCallback != null) {
                        bleTestCallback.onTestHasReadCharacteristic(true, "<font color='#0000ff'>has read characteristic</font>");
                    }
                }

                // Feature, state changed and control point are looked up by the same UUID strings
                // registered in the map above.
                BluetoothGattCharacteristic weightScaleFeatureCha = service.getCharacteristic(UUID.fromString((WechatGattAttributes.WECHAT_WEIGHT_SCALE_FEATURE_CHARACTERISTIC)));
                if (weightScaleFeatureCha == null) {
                    parseOk = false;
                    Log.e("BleProfileParserManager", "Wechat weight scale feature characteristic not found");
                    if (bleTestCallback != null)
                        bleTestCallback.onTestHasWechatWeightScaleFeatureCharacteristic(false,
                                "Can't not find Wechat Weight Scale Feature characteristic(with UUID 0xFE11)");
                } else {
                    if (bleTestCallback != null)
                        bleTestCallback.onTestHasWechatWeightScaleFeatureCharacteristic(true, null);
                }

                BluetoothGattCharacteristic weightScaleStateChangedCha = service.getCharacteristic(UUID.fromString((WechatGattAttributes.WECHAT_WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC)));
                if (weightScaleStateChangedCha == null) {
                    Log.e("BleProfileParserManager", "Wechat weight scale state changed characteristic not found");
                    parseOk = false;
                    if (bleTestCallback != null)
                        bleTestCallback.onTestHasWechatWeightScaleStateChangedCharacteristic(false,
                                "Can't not find Wechat Weight Scale State Changed characteristic(with UUID 0xFE12)");
                } else {
                    if (bleTestCallback != null)
                        bleTestCallback.onTestHasWechatWeightScaleStateChangedCharacteristic(true, null);

                }

                BluetoothGattCharacteristic weightScaleCtrlPointCha = service.getCharacteristic(UUID.fromString((WechatGattAttributes.WECHAT_WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC)));
                if (weightScaleCtrlPointCha == null) {
                    Log.e("BleProfileParserManager", "Wechat weight scale control point characteristic not found");
                    parseOk = false;
                    if (bleTestCallback != null)
                        bleTestCallback.onTestHasWechatWeightScaleCtrlPointCharacteristic(false,
                                "Can't not find Wechat Weight Scale Control Point characteristic(with UUID 0xFE13)");
                } else {
                    if (bleTestCallback != null)
                        bleTestCallback.onTestHasWechatWeightScaleCtrlPointCharacteristic(true, null);
                }

                // Phase gate: properties are checked only when all four characteristics exist;
                // otherwise the failure is reported as missing characteristics and the link is
                // dropped.
                if (!parseOk) {
                    parseOk = false;
                    if (bleTestCallback != null)
                        bleTestCallback.onConnected(false, "has no necessary Characteristic");
                    mBLE_SimpleManager.disconnect();
                } else {
                    // A read characteristic without PROPERTY_READ is reported, but unlike the
                    // other three checks it leaves parseOk unchanged, so it cannot fail the parse.
                    if (hasReadCha) {
                        int readPermissions = readCha.getProperties();
                        if ((readPermissions & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                            if (bleTestCallback != null)
                                bleTestCallback.onTestReadCharacteristicPermisson(false, "<font color='#ff0000'>Read Characteristic can not read!</font>");
                        } else {
                            if (bleTestCallback != null)
                                bleTestCallback.onTestReadCharacteristicPermisson(true, "<font color='#0000ff'>Read Characteristic can  read</font>");
                        }
                    }


                    if (weightScaleFeatureCha != null) {
                        int weightScaleFeaturePermissions = weightScaleFeatureCha.getProperties();
                        // The feature characteristic must be readable.
                        if ((weightScaleFeaturePermissions & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                            parseOk = false;
                            if (bleTestCallback != null)
                                bleTestCallback.onTestWechatWeightScaleFeatureCharacteristicProperty(false, "<font color='#ff0000'>Wechat Weight Scale Feature Characteristic can not read!</font>");
                        } else {
                            if (bleTestCallback != null)
                                bleTestCallback.onTestWechatWeightScaleFeatureCharacteristicProperty(true, "<font color='#0000ff'>Wechat Weight Scale Feature Characteristic can  read</font>");
                        }
                    }

                    if (weightScaleStateChangedCha != null) {
                        int weightScaleStateChangedPermissions = weightScaleStateChangedCha.getProperties();
                        // The state changed characteristic must support indications.
                        if ((weightScaleStateChangedPermissions & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                            parseOk = false;
                            if (bleTestCallback != null)
                                bleTestCallback.onTestWechatWeightScaleStateChangedCharacteristicProperty(false, "<font color='#ff0000'>Wechat Weight Scale State Changed Characteristic can not indicate!</font>");
                        } else {
                            if (bleTestCallback != null)
                                bleTestCallback.onTestWechatWeightScaleStateChangedCharacteristicProperty(true, "<font color='#0000ff'>Wechat Weight Scale State Changed Characteristic can  indicate</font>");
                        }
                    }

                    if (weightScaleCtrlPointCha != null) {
                        int weightScaleCtrlPointPermissions = weightScaleCtrlPointCha.getProperties();
                        // The control point needs both indicate and write. Indicate is tested
                        // first, so a characteristic lacking both reports only the indicate
                        // failure.
                        if ((weightScaleCtrlPointPermissions & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                            parseOk = false;
                            if (bleTestCallback != null)
                                bleTestCallback.onTestWechatWeightScaleCtrlPointCharacteristicProperty(false, "<font color='#ff0000'>Wechat Weight Scale Control Point Characteristic can not indicate!</font>");

                        } else if ((weightScaleCtrlPointPermissions & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                            parseOk = false;
                            if (bleTestCallback != null)
                                bleTestCallback.onTestWechatWeightScaleCtrlPointCharacteristicProperty(false, "<font color='#ff0000'>Wechat Weight Scale Control Point Characteristic can not write!</font>");
                        } else {
                            if (bleTestCallback != null)
                                bleTestCallback.onTestWechatWeightScaleCtrlPointCharacteristicProperty(true, "<font color='#0000ff'>Wechat Weight Scale Control Point Characteristic can  indicate and write</font>");
                        }
                    }


                    // A property failure gets its own onConnected message, different from the
                    // missing-characteristic one, and then the link is dropped the same way.
                    if (!parseOk) {
                        parseOk = false;
                        if (bleTestCallback != null)
                            bleTestCallback.onConnected(false, "Characteristic permission incorrect");
                        mBLE_SimpleManager.disconnect();
                    }
                }
            }

        }
        // True only when bit 0x20 is set, the service is non-null, all four characteristics exist,
        // and feature, state changed and control point have the required properties.
        return parseOk;
    }



}
