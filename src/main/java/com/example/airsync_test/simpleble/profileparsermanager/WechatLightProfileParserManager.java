/*
 * Checks whether a discovered GATT service carries the light profile this test app expects, and
 * reports each finding to a WechatLightTestCallback. parseServiceOk first tests the light profile
 * bit (0x10) in the value getProfileType returns. It then looks up a read characteristic plus four
 * light characteristics and reports each as found or missing. If any of the four is absent, it
 * reports a failed connection, disconnects through the shared BLE_SimpleManager and stops;
 * otherwise it checks each one's property bits and rejects the device the same way if any required
 * bit is missing. The result is true only when every check on the four light characteristics
 * passes.
 */
package com.example.airsync_test.simpleble.profileparsermanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.blemanager.BLE_SimpleManager;
import com.example.airsync_test.simpleble.testcallback.WechatLightTestCallback;

import java.util.UUID;

public class WechatLightProfileParserManager extends BaseProfileParserManager {

    // 16L is the Wechat light profile bit
    @Override
    protected void initWechatCharacteristicMapAndServices() {
        // Each light characteristic UUID string is keyed to 16L, the same bit (0x10) that
        // parseServiceOk masks out of the profile type, so all five entries mark the light
        // profile. The feature characteristic is registered here but is never looked up by
        // parseServiceOk.
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_LIGHT_COLOR_CHARACTERISTIC, 16L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC, 16L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_LIGHT_STATE_CHANGED_CHARACTERISTIC, 16L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_LIGHT_CONTROL_POINT_CHARACTERISTIC, 16L);
        mWechatCharacteristicMap.put(WechatGattAttributes.WECHAT_LIGHT_FEATURE_CHARACTERISTIC, 16L);
    }

    /**
     * Only forwards the callback and manager to the base class; unlike the tracker parser it
     * neither reassigns mBLE_TestCallback nor calls initWechatCharacteristicMapAndServices itself.
     */
    public WechatLightProfileParserManager(WechatLightTestCallback bleTestCallback,  BLE_SimpleManager bleSimpleManager) {
        super(bleTestCallback, bleSimpleManager);
    }

    @Override
    public boolean parseServiceOk(BluetoothGattService service){
        // Bit 0x10 (16) selects the light profile. For example, a type of 0x50 has it set and is
        // parsed, while 0x40 alone goes to the else branch and returns false with no callbacks and
        // no disconnect.
        long profileType = this.getProfileType(service);
        // Starts true and is cleared by any missing light characteristic or failed property check;
        // it is the value finally returned.
        boolean removeServiceOk = true;
        if( 0 != (profileType & 0x10L))	{
            // A null service returns false before any callback or disconnect happens.
            if (service == null) {
                Log.e("BleProfileParserManager", "service is null");
                return false;
            }
            boolean isLightProfileOk = true;

            // Cast once so the light-specific report methods can be called; every report below is
            // skipped when this callback is null.
            WechatLightTestCallback wechatLightTestCallback = (WechatLightTestCallback) mBLE_TestCallback;
            BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_READ_CHARACTERISTIC));
            // The read characteristic is optional here: a missing one is logged and reported but
            // does not clear removeServiceOk, so the device can still pass.
            if (readCharacteristic == null) {
                Log.e("BleProfileParserManager", "Read characteristic not found");
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasReadCharacteristic(false, "<font color='#ff0000'>Can't not find Read characteristic(with UUID 0xFEC9)</font>");
                }
            } else {
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasReadCharacteristic(true, "<font color='#0000ff'>has read characteristic</font>");
                }
            }
            // Each of the four light characteristics is required: if it is absent the flag is
            // cleared and the report carries false with a message, while a present one reports
            // true with a null message.
            BluetoothGattCharacteristic lightColorCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_COLOR_CHARACTERISTIC));
            if(lightColorCharacteristic == null){
                Log.e("BleProfileParserManager", "light color characteristic not found");
                removeServiceOk = false;
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasLightColorCharacteristic(false, "Can't not find Light Color characteristic(with UUID 0xFEB1)");
                }
            } else {
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightColorCharacteristic(true, null);
                }
            }
            BluetoothGattCharacteristic lightWorkStateCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC));
            if(lightWorkStateCharacteristic == null){
                Log.e("BleProfileParserManager", "light work state characteristic not found");
                removeServiceOk = false;
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasLightWorkStateCharacteristic(false, "Can't not find Light WorkState characteristic(with UUID 0xFEB2)");
                }
            } else {
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasLightWorkStateCharacteristic(true, null);
                }
            }
            BluetoothGattCharacteristic lightStateChangedCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_STATE_CHANGED_CHARACTERISTIC));
            if(lightStateChangedCharacteristic == null){
                Log.e("BleProfileParserManager", "light state changed characteristic not found");
                removeServiceOk = false;
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasLightStateChangeCharacteristic(false, "Can't not find Light StateChanged characteristic(with UUID 0xFEB3)");
                }
            } else{
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasLightStateChangeCharacteristic(true, null);
                }
            }
            BluetoothGattCharacteristic controlPointCharacteristic = service.getCharacteristic(UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_CONTROL_POINT_CHARACTERISTIC));
            if(controlPointCharacteristic == null){
                Log.e("BleProfileParserManager", "control point characteristic not found");
                removeServiceOk = false;
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasLightCtrlPointCharacteristic(false, "Can't not find Light Control Point characteristic(with UUID 0xFEB4)");
                }
            } else{
                if (wechatLightTestCallback != null) {
                    wechatLightTestCallback.onTestHasLightCtrlPointCharacteristic(true, null);
                }
            }
            // Rejects the device as soon as any required characteristic is missing: it reports the
            // failure, disconnects and returns before any property check. This early return is
            // what lets the property checks below call getProperties on the four light
            // characteristics without null checks.
            if(removeServiceOk == false){
                if (mBLE_TestCallback != null)
                    mBLE_TestCallback.onConnected(false, "has no necessary Characteristic");
                mBLE_SimpleManager.disconnect();
                return false;
            }

            // Still null-checked because a missing read characteristic does not trigger the early
            // return; its readable bit is only reported and never affects the result.
            if (readCharacteristic != null) {
                int prop = readCharacteristic.getProperties();
                if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    if (wechatLightTestCallback != null) {
                        wechatLightTestCallback.onTestReadCharacteristicPermisson(false, "<font color='#ff0000'>ReadCharacteristic can not read!</font>");
                    }
                } else {
                    if (wechatLightTestCallback != null) {
                        wechatLightTestCallback.onTestReadCharacteristicPermisson(true, "<font color='#0000ff'>ReadCharacteristic can  read</font>");
                    }
                }
            }

            // Each characteristic's checks form an else-if chain, so only the first missing bit is
            // reported. For the color characteristic the order is indicate, notify, read, write. A
            // value with NOTIFY, READ and WRITE but no INDICATE reports only that it cannot
            // indicate, and any failure clears isLightProfileOk.
            int properties = lightColorCharacteristic.getProperties();
            if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightColorCharacteristicProperty(false, "<font color='#ff0000'>LightColorCharacteristic can not indicate!</font>");
                }
            } else if( (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightColorCharacteristicProperty(false, "<font color='#ff0000'>LightColorCharacteristic can not notify!</font>");
                }
            } else if( (properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightColorCharacteristicProperty(false, "<font color='#ff0000'>LightColorCharacteristic can not read!</font>");
                }
            } else if( (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightColorCharacteristicProperty(false, "<font color='#ff0000'>LightColorCharacteristic can not write!</font>");
                }
            } else{
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightColorCharacteristicProperty(true, "<font color='#0000ff'>LightColorCharacteristic can  indicate/notify, read and write</font>");
                }
            }

            // The work state characteristic needs indicate, read and write, checked in that order
            // with the same first-failure reporting.
            properties = lightWorkStateCharacteristic.getProperties();
            if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightWorkStateCharacteristicProperty(false, "<font color='#ff0000'>LightWorkStateCharacteristic can not indicate!</font>");
                }
            } else if((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightWorkStateCharacteristicProperty(false, "<font color='#ff0000'>LightWorkStateCharacteristic can not read!</font>");
                }
            } else if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightWorkStateCharacteristicProperty(false, "<font color='#ff0000'>LightWorkStateCharacteristic can not write!</font>");
                }
            } else{
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightWorkStateCharacteristicProperty(true, "<font color='#0000ff'>LightWorkStateCharacteristic can  indicate, read and write</font>");
                }
            }

            // The state changed characteristic only needs the indicate bit.
            properties = lightStateChangedCharacteristic.getProperties();
            if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightStateChangeCharacteristicProperty(false, "<font color='#ff0000'>LightStateChangedCharacteristic can not indicate!</font>");
                }
            } else{
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightStateChangeCharacteristicProperty(true, "<font color='#0000ff'>LightStateChangedCharacteristic can  indicate</font>");
                }
            }
            // The control point characteristic is checked for indicate and then write; no read bit
            // is tested.
            properties = controlPointCharacteristic.getProperties();
            if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightCtrlPointCharacteristicProperty(false, "<font color='#ff0000'>LightCtrlPointCharacteristic can not indicate!</font>");
                }
            }else if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0){
                isLightProfileOk = false;
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightCtrlPointCharacteristicProperty(false, "<font color='#ff0000'>LightCtrlPointCharacteristic can not write!</font>");
                }
            } else{
                if(wechatLightTestCallback != null){
                    wechatLightTestCallback.onTestHasLightCtrlPointCharacteristicProperty(true, "<font color='#0000ff'>LightCtrlPointCharacteristic can  indicate, read and write</font>");
                }
            }
            // Unlike the presence failure, this path does not return early. It clears
            // removeServiceOk, reports the failure and disconnects, then falls through to the
            // shared return so the method yields false.
            if(isLightProfileOk == false){
                removeServiceOk = false;
                if (mBLE_TestCallback != null)
                    mBLE_TestCallback.onConnected(false, "has no necessary properties");
                mBLE_SimpleManager.disconnect();
            }
        } else {
            // Services without the light bit are not parsed and simply yield false.
            removeServiceOk = false;
        }
        return removeServiceOk;
    }
}
