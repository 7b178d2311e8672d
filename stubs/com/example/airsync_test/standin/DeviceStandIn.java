/*
 * Device stand-in: the Bluetooth devices that the app tests are a host these machines lack. Under
 * Robolectric this makes them known to the phone's adapter through Robolectric's Bluetooth shadows:
 * a classic device, bonded, and a BLE device that a scan finds with its advertisement record.
 */
package com.example.airsync_test.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

public class DeviceStandIn {
    public static final String CLASSIC_NAME = "AirSync Classic";
    public static final String CLASSIC_MAC = "00:11:22:33:44:55";
    public static final String BLE_NAME = "AirSync BLE";
    public static final String BLE_MAC = "66:77:88:99:AA:BB";

    public final BluetoothDevice classicDevice;
    public final BluetoothDevice bleDevice;
    /** The BLE device's advertisement: flags, the 16-bit service 0xFEE7, and its MAC as maker data. */
    public final byte[] bleScanRecord = {
            0x02, 0x01, 0x06,
            0x03, 0x03, (byte) 0xE7, (byte) 0xFE,
            0x09, (byte) 0xFF, 0x00, 0x00, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB};

    /** Grants the app its Bluetooth permissions and bonds the classic device. */
    public DeviceStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        classicDevice = device(CLASSIC_MAC, CLASSIC_NAME, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        bleDevice = device(BLE_MAC, BLE_NAME, BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(classicDevice));
    }

    private static BluetoothDevice device(String mac, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /** Sends the BLE device's advertisement to every scan that runs. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(bleDevice, -50, bleScanRecord);
        }
    }
}
