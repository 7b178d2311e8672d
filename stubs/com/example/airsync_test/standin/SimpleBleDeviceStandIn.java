/*
 * Device stand-in: a device of the simple BLE profiles (pedometer, tracker, light, weight scale) on
 * Robolectric's BluetoothGatt shadows. It offers the WeChat service 0xFEE7 with the read
 * characteristic 0xFEC9 and the characteristics of its profile, each with a value: it answers the
 * app's reads with the value, keeps what the app writes, answers writes as its profile does, and
 * indicates values. It advertises DeviceStandIn's BLE scan record, the service and its MAC.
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

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class SimpleBleDeviceStandIn {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final BluetoothGattService service = new BluetoothGattService(uuid("fee7"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** What the device does with a value that the app wrote, by characteristic. */
    private final Map<UUID, Consumer<byte[]>> answers = new HashMap<UUID, Consumer<byte[]>>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The control-point request that has come in so far. */
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    private SimpleBleDeviceStandIn(BluetoothDevice device) {
        add("fec9", READ, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
            app = shadow.getGattCallback();
            shadow.setGattCallback(new Device());
            handler.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED));
        });
    }

    /** A pedometer: step measurement 0xFEA1 and step target 0xFEA2, which it indicates when set. */
    public static SimpleBleDeviceStandIn pedometer(BluetoothDevice device) {
        SimpleBleDeviceStandIn pedometer = new SimpleBleDeviceStandIn(device);
        pedometer.add("fea1", INDICATE | READ, steps(0));
        pedometer.add("fea2", WRITE | READ | INDICATE, steps(10000));
        pedometer.answers.put(uuid("fea2"), target -> pedometer.indicate("fea2", target));
        return pedometer;
    }

    /**
     * A tracker: immediate alert 0xFE21, link-loss alert level 0xFE22 (no alert until the app
     * writes one), Tx power 0xFE23 (-10 dBm) and battery level 0xFE24 (80%), one byte each.
     */
    public static SimpleBleDeviceStandIn tracker(BluetoothDevice device) {
        SimpleBleDeviceStandIn tracker = new SimpleBleDeviceStandIn(device);
        tracker.add("fe21", WRITE, 0);
        tracker.add("fe22", WRITE | READ, 0);
        tracker.add("fe23", READ, -10);
        tracker.add("fe24", READ, 80);
        return tracker;
    }

    /**
     * A light that switches, keeps a name and dims (feature flags 0x07): colour 0xFEB1 and work
     * state 0xFEB2, each indicated back when written; state change 0xFEB3; control point 0xFEB4,
     * which answers each request with an indication; feature 0xFEB5.
     */
    public static SimpleBleDeviceStandIn light(BluetoothDevice device) {
        SimpleBleDeviceStandIn light = new SimpleBleDeviceStandIn(device);
        light.add("feb1", READ | WRITE | INDICATE | NOTIFY, 0x05, 80);
        light.add("feb2", READ | WRITE | INDICATE, 0x01);
        light.add("feb3", INDICATE, 0x02, 0x00, 80);
        light.add("feb4", WRITE | INDICATE, 0x04, 0x00, 0x00, 0x01);
        light.add("feb5", READ, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00);
        light.answers.put(uuid("feb1"), colour -> light.indicate("feb1", colour));
        light.answers.put(uuid("feb2"), state -> light.indicate("feb2", state));
        light.answers.put(uuid("feb4"), packet -> {
            // A request longer than a packet comes in pieces; its first two bytes give its length.
            light.request.write(packet, 0, packet.length);
            byte[] request = light.request.toByteArray();
            if (request.length >= 3 && request.length >= (request[0] & 0xff) + ((request[1] & 0xff) << 8)) {
                light.request.reset();
                light.indicate("feb4", light.controlPointReply(request[2]));
            }
        });
        return light;
    }

    /** The light's answer to a control-point request: its length, status 0 (success), the opcode, the data. */
    private byte[] controlPointReply(byte opCode) {
        byte[] data;
        switch (opCode) {
            case 0x01: // configuration: longest name, most alarms, most colour flows
                data = new byte[] {20, 4, 4};
                break;
            case 0x03: // the name, after its length
                data = new byte[] {5, 'L', 'i', 'g', 'h', 't'};
                break;
            case 0x05: // battery level
                data = new byte[] {80};
                break;
            default:
                data = new byte[0];
        }
        byte[] reply = new byte[4 + data.length];
        reply[0] = (byte) reply.length;
        reply[3] = opCode;
        System.arraycopy(data, 0, reply, 4, data.length);
        return reply;
    }

    /** A step count as the pedometer sends it: flag 0x01, then three bytes, low byte first. */
    public static byte[] steps(int count) {
        return new byte[] {0x01, (byte) count, (byte) (count >> 8), (byte) (count >> 16)};
    }

    private static UUID uuid(String uuid16) {
        return UUID.fromString("0000" + uuid16 + BASE);
    }

    private BluetoothGattCharacteristic add(String uuid16, int properties, int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        return add(uuid16, properties, bytes);
    }

    private BluetoothGattCharacteristic add(String uuid16, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid16), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (INDICATE | NOTIFY)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    /** Sets the value that the device answers reads of the characteristic with. */
    public void set(String uuid16, byte[] value) {
        service.getCharacteristic(uuid(uuid16)).setValue(value);
    }

    /** Sets the characteristic's value and indicates it to the app. */
    public void indicate(String uuid16, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid(uuid16));
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    /** Sits between the phone's GATT and the app: answers what the app writes, then hands it on. */
    private class Device extends BluetoothGattCallback {
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            Consumer<byte[]> answer = answers.get(c.getUuid());
            if (answer != null) {
                handler.post(() -> answer.accept(written));
            }
        }
    }
}
