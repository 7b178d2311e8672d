/*
 * Device stand-in: the BLE device's side of the sync protocol, on Robolectric's BluetoothGatt
 * shadows. It offers the AirSync service, sends its AuthRequest, InitRequest and SendDataRequest as
 * chunked indications, each after the answer to the one before, joins the app's chunked writes into
 * packs and keeps each pack it got. It starts its handshake over on each connection.
 */
package com.example.airsync_test.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleDeviceStandIn {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    /** The packs that the app wrote, joined from their chunks, in order. */
    public final List<byte[]> received = new ArrayList<byte[]>();
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
            UUID.fromString("0000fec7" + BASE), BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(
            UUID.fromString("0000fec8" + BASE), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private byte[] joining = new byte[0];
    private int answered;

    public BleDeviceStandIn(BluetoothDevice device) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fee7" + BASE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        indicate.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicate);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            joining = new byte[0];
            answered = 0;
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            app = shadow.getGattCallback();
            shadow.setGattCallback(new Device());
            handler.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED));
        });
    }

    /** Sits between the phone's GATT and the app: sees what the app writes, then hands it on. */
    private class Device extends BluetoothGattCallback {
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            handler.post(() -> send(ClassicDeviceStandIn.request(0)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] chunk = c.getValue();
            joining = Arrays.copyOf(joining, joining.length + chunk.length);
            System.arraycopy(chunk, 0, joining, joining.length - chunk.length, chunk.length);
            if (joining.length >= 8 && joining.length >= (((joining[2] & 0xff) << 8) | (joining[3] & 0xff))) {
                byte[] pack = joining;
                joining = new byte[0];
                received.add(pack);
                if (ClassicDeviceStandIn.cmdId(pack) / 10000 == 2 && ++answered < 3) {
                    handler.post(() -> send(ClassicDeviceStandIn.request(answered)));
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }

    /** Indicates the pack in chunks of 20 bytes. */
    public void send(byte[] pack) {
        for (int i = 0; i < pack.length; i += 20) {
            indicate.setValue(Arrays.copyOfRange(pack, i, Math.min(pack.length, i + 20)));
            app.onCharacteristicChanged(gatt, indicate);
        }
    }

    /** Ends the link as a device that goes away does. */
    public void disconnect() {
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
