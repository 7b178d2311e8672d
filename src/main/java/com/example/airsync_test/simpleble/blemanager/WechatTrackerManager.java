/*
 * Handles a BLE tracker device by mapping GATT characteristic UUIDs to ProfileDataSrc ordinals and
 * turning one-byte reads into a pass or fail report. The read, change and write hooks store that
 * ordinal in the inherited dataSrc or writeSrc field. Read and receive data both go to
 * procWechatTrackerData, which selects a parse path by the ordinal and reports each result through
 * mBLETestCallback.onSimpleProfileRead. The constructor installs a tracker-specific parser
 * manager, and getInstance keeps a single shared static instance.
 */
package com.example.airsync_test.simpleble.blemanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.profileParser.BaseProfileParser;
import com.example.airsync_test.simpleble.profileParser.WechatTrackerProfileParser;
import com.example.airsync_test.simpleble.profileparsermanager.WechatTrackerProfileParserManager;
import com.example.airsync_test.simpleble.testcallback.BaseTestCallback;
import com.example.airsync_test.simpleble.testcallback.WechatTrackerTestCallback;

import java.util.UUID;

public class WechatTrackerManager extends BLE_SimpleManager {

    @Override
    protected void onDataReadImpProcedure(byte[] value, int dataReceivedSeq, int dataSrc) {
        procWechatTrackerData(value, value.length, dataSrc);
    }

    @Override
    protected void onDataReceiveImpProcedure(byte[] value, int dataReceivedSeq, int dataSrc) {
        procWechatTrackerData(value, value.length, dataSrc);
    }

    @Override
    protected void gattCallbackOnCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        // Only the battery level characteristic gets a specific source here, the one its reads
        // get; any other changed characteristic is tagged unkown.
        if (characteristic.getUuid().equals(
                UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC))) {
            dataSrc = WechatGattAttributes.ProfileDataSrc.WechatTrackerBatteryLevelRead.ordinal();
        } else {
            dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
        }
    }

    @Override
    protected boolean getWriteSrcProc(byte[] value) {
        // The outgoing packet is parsed only to recover its characteristic UUID, which is the key
        // into mCharacteristicMap.
        BaseProfileParser parser = (BaseProfileParser) BaseProfileParser.parseFrom(value);
        String characteristicUUID = parser.mUuid;
        BluetoothGattCharacteristic characteristic = mCharacteristicMap.get(characteristicUUID);
        // Immediate alert and link loss writes get their own sources; any other characteristic is
        // tagged unkown.
        if (characteristic.getUuid().equals(
                UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC))) {
            writeSrc = WechatGattAttributes.ProfileDataSrc.WechatTrackerImmediateAlertWrite
                    .ordinal();
        } else if (characteristic.getUuid().equals(
                UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC))) {
            writeSrc = WechatGattAttributes.ProfileDataSrc.WechatTrackerLinkLossWrite.ordinal();
        } else {
            writeSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
        }
        // Every branch returns true, so an unrecognised characteristic still counts as handled,
        // with writeSrc set to unkown.
        return true;
    }

    @Override
    protected void gattCallbackOnCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        // Tx power, link loss and battery level reads each map to their own source; any other
        // characteristic falls back to unkown.
        if (characteristic.getUuid().equals(
                UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_TX_POWER_CHARACTERISTIC))) {
            dataSrc = WechatGattAttributes.ProfileDataSrc.WechatTrackerTxPowerRead.ordinal();
        } else if (characteristic.getUuid().equals(
                UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC))) {
            dataSrc = WechatGattAttributes.ProfileDataSrc.WechatTrackerLinkLossRead.ordinal();
        } else if (characteristic.getUuid().equals(
                UUID.fromString(WechatGattAttributes.WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC))) {
            dataSrc = WechatGattAttributes.ProfileDataSrc.WechatTrackerBatteryLevelRead.ordinal();
        } else {
            dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
        }
    }

    public WechatTrackerManager(long mac, Context context, BaseTestCallback callback) {
        super(mac, context, callback);
        // The callback is cast to WechatTrackerTestCallback, so passing any other BaseTestCallback
        // type throws ClassCastException here.
        mBluetoothProfileParserManager = new WechatTrackerProfileParserManager(
                (WechatTrackerTestCallback) callback,
                this);
    }

    public static WechatTrackerManager getInstance(long mac, Context context,
            BaseTestCallback callback) {
        Log.d(TAG, "Get BLE_SimpleManager instance");
        // The lock is on BLE_SimpleManager.class, so it is shared with the base class and its
        // subclasses.
        if (null == instance) {
            synchronized (BLE_SimpleManager.class) {
                if (null == instance) {
                    Log.d(TAG, "Greate BLE_SimpleManager instance");
                    instance = new WechatTrackerManager(mac, context, callback);
                }
            }
        }
        if (null != mBLETestCallback) {
            mBLETestCallback = null;
            mBLETestCallback = callback;
        }
        return (WechatTrackerManager) instance;
    }

    /**
     * dataSrc must be a valid ProfileDataSrc ordinal, because it indexes values() directly. The
     * len argument is not read, and the length check uses pack.length.
     */
    public void procWechatTrackerData(byte[] pack, int len, int dataSrc) {
        String result = "";
        WechatTrackerProfileParser trackerParser = new WechatTrackerProfileParser();
        // Every supported characteristic carries exactly one byte, so a packet of any other size
        // is reported as a failure before parsing.
        if (1 != pack.length) {
            result += "数据包长度有误！";
            mBLETestCallback.onSimpleProfileRead(false, result, dataSrc);
            return;
        }
        switch (WechatGattAttributes.ProfileDataSrc.values()[dataSrc]) {
            case WechatTrackerLinkLossRead: {
                // The parse call gets the UUID of the characteristic this source expects, and a
                // false return is reported as a UUID mismatch.
                if (!trackerParser.parseFromRecvData(
                        WechatGattAttributes.WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC, pack)) {
                    result += "解包失败，特征值UUID有误！";
                    mBLETestCallback.onSimpleProfileRead(false, result, dataSrc);
                    return;
                } else {
                    String alertLevelString = "";
                    // Only levels 0, 1 and 2 have names. A level of 3, for example, is reported as
                    // "Incorrect alert level = 3" with success false.
                    switch (trackerParser.mAlertLevel) {
                        case WechatTrackerProfileParser.ALERT_LEVEL.NO_ALERT:
                            alertLevelString = "No Alert";
                            break;
                        case WechatTrackerProfileParser.ALERT_LEVEL.MILD_ALERT:
                            alertLevelString = "Mild Alert";
                            break;
                        case WechatTrackerProfileParser.ALERT_LEVEL.HIGH_ALERT:
                            alertLevelString = "High Alert";
                            break;
                        default:
                            result = "Incorrect alert level = " + (int) trackerParser.mAlertLevel;
                            mBLETestCallback.onSimpleProfileRead(false, result, dataSrc);
                            return;
                    }
                    result += "Alert Level: " + alertLevelString;
                    mBLETestCallback.onSimpleProfileRead(true, result, dataSrc);
                    return;
                }
            }
            case WechatTrackerTxPowerRead: {
                if (!trackerParser.parseFromRecvData(
                        WechatGattAttributes.WECHAT_TRACKER_TX_POWER_CHARACTERISTIC, pack)) {
                    result += "解包失败，特征值UUID有误！";
                    mBLETestCallback.onSimpleProfileRead(false, result, dataSrc);
                    return;
                } else {
                    // The value is appended before the range check, so a failure message still
                    // shows the reading. For example, 25 dBm gives "Tx-power: 25dBm" followed by
                    // the range text, and the report is a failure.
                    result += "Tx-power: " + trackerParser.mTxPower + "dBm";
                    if (trackerParser.mTxPower < -100 || trackerParser.mTxPower > 20) {
                        result += "Tx-power值不在有效范围内[-100dBm,20dBm]";
                        mBLETestCallback.onSimpleProfileRead(false, result, dataSrc);
                        return;
                    }
                    mBLETestCallback.onSimpleProfileRead(true, result, dataSrc);
                    return;
                }
            }
            case WechatTrackerBatteryLevelRead: {
                if (!trackerParser.parseFromRecvData(
                        WechatGattAttributes.WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC, pack)) {
                    result += "解包失败，特征值UUID有误！";
                    mBLETestCallback.onSimpleProfileRead(false, result, dataSrc);
                    return;
                } else {
                    result += "Battery level: " + trackerParser.mBatteryLevel + "%";
                    // The only bound checked is the upper one. For example, 101 produces "Battery
                    // level: 101%" plus the over-100 text and a failed report, while 100 passes.
                    if (trackerParser.mBatteryLevel > 100) {
                        result += "Battery level超过100%";
                        mBLETestCallback.onSimpleProfileRead(false, result, dataSrc);
                        return;
                    }
                    mBLETestCallback.onSimpleProfileRead(true, result, dataSrc);
                    return;
                }
            }
            // Sources with no case here, such as unkown or the write sources, produce no callback
            // at all.
            default:
                break;
        }
    }
}
