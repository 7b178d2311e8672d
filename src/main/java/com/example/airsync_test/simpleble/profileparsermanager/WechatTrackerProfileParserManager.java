/*
 * Checks whether a discovered GATT service carries the tracker profile, and reports each finding
 * to a WechatTrackerTestCallback. The constructor fills the characteristic map with the four
 * tracker characteristics, and parseServiceOk acts only when the tracker bit (0x40) is set in the
 * profile type. It first checks that the read characteristic and three tracker characteristics
 * exist, disconnecting through BLE_SimpleManager and returning false if any is absent. It then
 * checks property bits on whatever was found and fails the same way on any missing bit. The
 * battery characteristic is optional, but when present it must be readable.
 */
package com.example.airsync_test.simpleble.profileparsermanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.blemanager.BLE_SimpleManager;
import com.example.airsync_test.simpleble.testcallback.WechatTrackerTestCallback;

import java.util.UUID;

public class WechatTrackerProfileParserManager extends BaseProfileParserManager{
    /**
     * Reassigns mBLE_TestCallback to the tracker callback and fills the characteristic map
     * immediately, so the four tracker entries exist once construction finishes.
     */
    public WechatTrackerProfileParserManager(WechatTrackerTestCallback bleTestCallback, BLE_SimpleManager bleSimpleManager) {
        super(bleTestCallback, bleSimpleManager);
        mBLE_TestCallback = bleTestCallback;
        initWechatCharacteristicMapAndServices();
    }

    // 64L is the Wechat tracker profile bit
    @Override
    protected void initWechatCharacteristicMapAndServices() {
        // Every tracker characteristic is keyed to 64L, the bit 0x40 that parseServiceOk masks out
        // of the profile type.
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC, 64L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC, 64L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_TRACKER_TX_POWER_CHARACTERISTIC, 64L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC, 64L);
    }

    @Override
    public boolean parseServiceOk(BluetoothGattService service){
        // Bit 0x40 (64) selects the tracker profile. A type of 0x50 includes it, while 0x10 alone
        // goes to the else branch and returns false without callbacks or a disconnect.
        long profileType = this.getProfileType(service);
        // Cleared by any missing required characteristic or failed property check; returned at the
        // end only when the tracker bit was set.
        boolean removeServiceOk = true;
        if( 0 != (profileType & 0x40L))	{
            // A null service returns false before any callback or disconnect.
            if (service == null) {
                Log.e("BleProfileParserManager", "service is null");
                return false;
            }

            // Cast once so the tracker-specific reports can be made; every report below is skipped
            // when this callback is null.
            WechatTrackerTestCallback wechatTrackerTestCallback = (WechatTrackerTestCallback) mBLE_TestCallback;
            BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_READ_CHARACTERISTIC));
            // Unlike the light parser, a missing read characteristic here clears removeServiceOk
            // and so rejects the device.
            if (readCharacteristic == null) {
                removeServiceOk = false;
                Log.e("BleProfileParserManager", "Read characteristic not found");
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasReadCharacteristic(false, "<font color='#ff0000'>Can't not find Read characteristic(with UUID 0xFEC9)</font>");
                }
            } else {
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasReadCharacteristic(true, "<font color='#0000ff'>has read characteristic</font>");
                }
            }

            // The immediate alert, link loss and tx-power characteristics are required. Each
            // lookup reports true with a null message when found, or false with a message when
            // absent.
            BluetoothGattCharacteristic wechatTrackerImmediateAlertCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC));
            if(wechatTrackerImmediateAlertCharacteristic == null){
                removeServiceOk = false;
                Log.e("BleProfileParserManager", "Wechat tracker immediate alert characteristic not found");
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerImmediateAlertCharacteristic(false, "Can't not find Wechat Tracker Immediate Alert characteristic(with UUID 0xFE21)");
                }
            } else{
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerImmediateAlertCharacteristic(true, null);
                }
            }
            BluetoothGattCharacteristic wechatTrackerLinkLossCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC));
            if(wechatTrackerLinkLossCharacteristic == null){
                removeServiceOk = false;
                Log.e("BleProfileParserManager", "Wechat tracker link-loss characteristic not found");
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerLinkLossCharacteristic(false, "Can't not find Wechat Tracker Link-Loss characteristic(with UUID 0xFE22)");
                }
            } else{
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerLinkLossCharacteristic(true, null);
                }
            }
            BluetoothGattCharacteristic wechatTrackerTxPowerCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_TX_POWER_CHARACTERISTIC));
            if(wechatTrackerTxPowerCharacteristic == null){
                removeServiceOk = false;
                Log.e("BleProfileParserManager", "Wechat tracker tx-power characteristic not found");
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerTxPowerCharacteristic(false, "Can't not find Wechat Tracker Tx-Power characteristic(with UUID 0xFE23)");
                }
            } else{
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerTxPowerCharacteristic(true, null);
                }
            }
            BluetoothGattCharacteristic wechatTrackerBatteryCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC));
            // The battery characteristic is optional: its absence is logged and reported but
            // leaves removeServiceOk unchanged.
            if(wechatTrackerBatteryCharacteristic == null){
                Log.e("BleProfileParserManager", "Wechat tracker battery characteristic not found");
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerBatteryCharacteristic(false, "Can't not find Wechat Tracker Battery characteristic(with UUID 0xFE24)");
                }
            }  else{
                if (wechatTrackerTestCallback != null) {
                    wechatTrackerTestCallback.onTestHasWechatTrackerBatteryCharacteristic(true, null);
                }
            }
            // Any missing required characteristic ends the method here after reporting failure and
            // disconnecting, so no property checks run. Past this point the read, immediate alert,
            // link loss and tx-power characteristics are all non-null, so the null guards below
            // only change behaviour for the battery characteristic.
            if(removeServiceOk == false){
                if (mBLE_TestCallback != null)
                    mBLE_TestCallback.onConnected(false, "has no necessary Characteristic");
                mBLE_SimpleManager.disconnect();
                return false;
            }

            // The read characteristic's readable bit is only reported; it does not change the
            // result.
            if (readCharacteristic != null) {
                int prop = readCharacteristic.getProperties();
                if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestReadCharacteristicPermisson(false, "<font color='#ff0000'>Read Characteristic can not read!</font>");
                    }
                } else {
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestReadCharacteristicPermisson(true, "<font color='#0000ff'>Read Characteristic can  read</font>");
                    }
                }
            }

            int properties;
            // Property failures clear removeServiceOk rather than a separate flag. Checking
            // continues after a failure so every characteristic gets a report before the final
            // decision.
            if (wechatTrackerImmediateAlertCharacteristic != null) {
                properties = wechatTrackerImmediateAlertCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                    removeServiceOk = false;
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerImmediateAlertCharacteristicProperty(false, "<font color='#ff0000'>Wechat Tracker Immediate Alert Characteristic can not write!</font>");
                    }
                } else {
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerImmediateAlertCharacteristicProperty(true, "<font color='#0000ff'>Wechat Tracker Immediate Alert Characteristic can  write</font>");
                    }
                }
            }
            // Link loss needs write and then read. The else-if chain reports only the first
            // missing bit, so a characteristic with neither bit reports only that it cannot write.
            if (wechatTrackerLinkLossCharacteristic != null) {
                properties = wechatTrackerLinkLossCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                    removeServiceOk = false;
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerLinkLossCharacteristicProperty(false, "<font color='#ff0000'>Wechat Tracker Link Loss Characteristic can not write!</font>");
                    }
                } else if((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0){
                    removeServiceOk = false;
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerLinkLossCharacteristicProperty(false, "<font color='#ff0000'>Wechat Tracker Link Loss Characteristic can not read!</font>");
                    }
                }else  {
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerLinkLossCharacteristicProperty(true, "<font color='#0000ff'>Wechat Tracker Link Loss Characteristic can  write and read</font>");
                    }
                }
            }
            // Tx-power and battery each need only the read bit.
            if (wechatTrackerTxPowerCharacteristic != null) {
                properties = wechatTrackerTxPowerCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    removeServiceOk = false;
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerTxPowerCharacteristicProperty(false, "<font color='#ff0000'>Wechat Tracker Tx-Power Characteristic can not read!</font>");
                    }
                } else {
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerTxPowerCharacteristicProperty(true, "<font color='#0000ff'>Wechat Tracker Tx-Power Characteristic can  read</font>");
                    }
                }
            }
            if (wechatTrackerBatteryCharacteristic != null) {
                // A present battery characteristic that is not readable still fails the device,
                // even though a missing one would not.
                properties = wechatTrackerBatteryCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    removeServiceOk = false;
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerBatteryCharacteristicProperty(false, "<font color='#ff0000'>Wechat Tracker Battery Characteristic can not read!</font>");
                    }
                } else {
                    if (wechatTrackerTestCallback != null) {
                        wechatTrackerTestCallback.onTestWechatTrackerBatteryCharacteristicProperty(true, "<font color='#0000ff'>Wechat Tracker Battery Characteristic can  read</font>");
                    }
                }
            }
            // A second failure point for property errors, with its own message. Reaching the final
            // return with the flag still true means every presence and property check passed.
            if(removeServiceOk == false){
                if (mBLE_TestCallback != null)
                    mBLE_TestCallback.onConnected(false, "Characteristic permission incorrect");
                mBLE_SimpleManager.disconnect();
                return false;
            }
        } else {
            // Services without the tracker bit are not parsed and yield false.
            removeServiceOk = false;
        }

        return removeServiceOk;
    }
}
