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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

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
     * A light with the given feature flags, such as 0x07 for one that switches, keeps a name and
     * dims, or 0x1F for one that also takes colours and colour temperatures: colour 0xFEB1 and work
     * state 0xFEB2, each indicated back when written, whatever the colour's format; state change
     * 0xFEB3; control point 0xFEB4, which answers each request with an indication; feature 0xFEB5.
     */
    public static SimpleBleDeviceStandIn light(BluetoothDevice device, int flags) {
        SimpleBleDeviceStandIn light = new SimpleBleDeviceStandIn(device);
        light.add("feb1", READ | WRITE | INDICATE | NOTIFY, 0x05, 80);
        light.add("feb2", READ | WRITE | INDICATE, 0x01);
        light.add("feb3", INDICATE, 0x02, 0x00, 80);
        light.add("feb4", WRITE | INDICATE, 0x04, 0x00, 0x00, 0x01);
        light.add("feb5", READ, flags, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00);
        light.answers.put(uuid("feb1"), colour -> light.indicate("feb1", colour));
        light.answers.put(uuid("feb2"), state -> light.indicate("feb2", state));
        light.answerRequests("feb4", request -> reply((byte) 0x00, request[2], lightData(request[2])));
        return light;
    }

    /** The data of the light's answer to a control-point request, which always succeeds. */
    private static byte[] lightData(byte opCode) {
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
            case 0x21: // alarm numbers, after their count
            case 0x31: // colour-flow numbers, after their count
                data = new byte[] {1, 1};
                break;
            case 0x22: // alarm 1: light on, at 7:00 each day
                data = new byte[] {1, 0x01, 0x00, 0x00, 0x70, 0x17, 0x00};
                break;
            case 0x32: // colour flow 1: two nodes of RGB colours, repeating
                data = new byte[] {1, 0x01, (byte) 0x80, 0x02, 0x0A, 0x14, 0x1E, 0x00, 0x00, 0x19, 0x01, 0x28, 0x32, 0x3C, 0x00, 0x00, 0x28, 0x00};
                break;
            default:
                data = new byte[0];
        }
        return data;
    }

    /** A control-point reply: its length (two bytes, low byte first), the status, the opcode, the data. */
    private static byte[] reply(byte status, byte opCode, byte[] data) {
        byte[] reply = new byte[4 + data.length];
        reply[0] = (byte) reply.length;
        reply[1] = (byte) (reply.length >> 8);
        reply[2] = status;
        reply[3] = opCode;
        System.arraycopy(data, 0, reply, 4, data.length);
        return reply;
    }

    /** Answers each whole control-point request written to the characteristic by indicating the reply. */
    private void answerRequests(String uuid16, Function<byte[], byte[]> reply) {
        answers.put(uuid(uuid16), packet -> {
            byte[] request = whole(packet);
            if (request != null) {
                indicate(uuid16, reply.apply(request));
            }
        });
    }

    /**
     * Gathers a control-point request, which comes in pieces when it is longer than a packet: its
     * first two bytes give its length, low byte first. Returns it once whole, else null.
     */
    private byte[] whole(byte[] packet) {
        request.write(packet, 0, packet.length);
        byte[] whole = request.toByteArray();
        if (whole.length < 3 || whole.length < (whole[0] & 0xff) + ((whole[1] & 0xff) << 8)) {
            return null;
        }
        request.reset();
        return whole;
    }

    /**
     * A weight scale with a name and a battery (feature flags 0x41): feature 0xFE11, state change
     * 0xFE12 and control point 0xFE13. It keeps its name, its users and their weight records,
     * answers each control-point request with an indication, and indicates each change to them.
     * It starts with user 1 and record 1 of 60.00 kg from 2016-03-01.
     */
    public static SimpleBleDeviceStandIn scale(BluetoothDevice device) {
        SimpleBleDeviceStandIn scale = new SimpleBleDeviceStandIn(device);
        scale.add("fe11", READ, 0x41, 0x00, 0x00, 0x00);
        scale.add("fe12", INDICATE, 0x01, 0x00);
        scale.add("fe13", WRITE | INDICATE, 0x04, 0x00, 0x00, 0x01);
        scale.users.put(1, new byte[] {1, 0, 0, 0, 0x20, 0x00});
        scale.records.put(1, new Record(1, 6000, new byte[] {(byte) 0xE0, 0x07, 3, 1, 8, 0, 0}));
        scale.answerRequests("fe13", scale::scaleReply);
        return scale;
    }

    /** A weight record: its user, its weight in units of 10 g, and when it was measured. */
    private static class Record {
        int user;
        final int weight;
        final byte[] time;

        Record(int user, int weight, byte[] time) {
            this.user = user;
            this.weight = weight;
            this.time = time;
        }
    }

    private final Map<Integer, byte[]> users = new TreeMap<Integer, byte[]>();
    private final Map<Integer, Record> records = new TreeMap<Integer, Record>();
    private byte[] name = "Scale".getBytes();

    /** Weighs someone as the given user: adds the record, then indicates the start and end of the measurement. */
    public void measure(int user, int weight) {
        int id = next(records.keySet());
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        records.put(id, new Record(user, weight, new byte[] {(byte) year, (byte) (year >> 8),
                (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
                (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)}));
        indicate("fe12", new byte[] {0x21, 0x00});
        byte[] end = {0x22, 0x00, 0x00, 0, 0, 0, 0};
        putInt(end, 3, id);
        indicate("fe12", end);
    }

    private static int next(Iterable<Integer> ids) {
        int next = 1;
        for (int id : ids) {
            next = Math.max(next, id + 1);
        }
        return next;
    }

    private static int getInt(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    private static void putInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** A time as the scale sends it (year low byte first, month, day, hours, minutes, seconds), as one number to compare. */
    private static long time(byte[] data, int at) {
        long time = (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
        for (int i = 2; i < 7; i++) {
            time = time << 8 | (data[at + i] & 0xff);
        }
        return time;
    }

    /** The records of a user (0: every user) from a request's start time, and up to its end time if it has one. */
    private List<Integer> recordsOf(byte[] request, int userAt, int timeAt, boolean hasEnd) {
        int user = getInt(request, userAt);
        long start = time(request, timeAt);
        long end = hasEnd ? time(request, timeAt + 7) : Long.MAX_VALUE;
        List<Integer> found = new ArrayList<Integer>();
        for (Map.Entry<Integer, Record> record : records.entrySet()) {
            long time = time(record.getValue().time, 0);
            if ((user == 0 || record.getValue().user == user) && time >= start && time <= end) {
                found.add(record.getKey());
            }
        }
        return found;
    }

    /** Indicates a change to a record or a user: its key, then its id. */
    private void changed(int key, int id) {
        byte[] change = {(byte) key, 0x00, 0, 0, 0, 0};
        putInt(change, 2, id);
        indicate("fe12", change);
    }

    /** The scale's answer to a control-point request: its length, status, the opcode, the data. */
    private byte[] scaleReply(byte[] request) {
        byte opCode = request[2];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte status = 0x00;
        byte[] four = new byte[4];
        switch (opCode) {
            case 0x01: // configuration: longest name, most records (two bytes), most users, longest user name
                data.write(new byte[] {40, 100, 0, 8, 20}, 0, 5);
                break;
            case 0x02: // set the name
                name = Arrays.copyOfRange(request, 4, 4 + (request[3] & 0xff));
                handler.post(() -> indicate("fe12", new byte[] {0x01, 0x00}));
                break;
            case 0x03:
                data.write(name.length);
                data.write(name, 0, name.length);
                break;
            case 0x04: // set the time
                break;
            case 0x05:
                data.write(80);
                break;
            case 0x21: { // how many records
                int count = recordsOf(request, 3, 8, request[7] == 0x02).size();
                data.write(count);
                data.write(count >> 8);
                break;
            }
            case 0x22: { // record ids, at most the limit
                List<Integer> ids = recordsOf(request, 3, 9, request[7] == 0x02);
                ids = ids.subList(0, Math.min(ids.size(), request[8] & 0xff));
                data.write(ids.size());
                for (int id : ids) {
                    putInt(four, 0, id);
                    data.write(four, 0, 4);
                }
                break;
            }
            case 0x23: { // one record: its id, user, flags (none), weight
                Record record = records.get(getInt(request, 3));
                if (record == null) {
                    status = 0x01;
                    break;
                }
                byte[] bytes = new byte[12];
                putInt(bytes, 0, getInt(request, 3));
                putInt(bytes, 4, record.user);
                bytes[10] = (byte) record.weight;
                bytes[11] = (byte) (record.weight >> 8);
                data.write(bytes, 0, bytes.length);
                break;
            }
            case 0x24: { // delete records, by time span (type 1) or by id (type 2)
                List<Integer> gone = new ArrayList<Integer>();
                if (request[7] == 0x01) {
                    gone = recordsOf(request, 3, 8, true);
                } else {
                    for (int i = 0; i < (request[8] & 0xff); i++) {
                        if (records.containsKey(getInt(request, 9 + 4 * i))) {
                            gone.add(getInt(request, 9 + 4 * i));
                        }
                    }
                }
                for (int id : gone) {
                    records.remove(id);
                    handler.post(() -> changed(0x32, id));
                }
                break;
            }
            case 0x25: { // give a record to a user
                int id = getInt(request, 3);
                Record record = records.get(id);
                if (record == null || !users.containsKey(getInt(request, 7))) {
                    status = 0x01;
                    break;
                }
                record.user = getInt(request, 7);
                handler.post(() -> changed(0x33, id));
                break;
            }
            case 0x31:
                data.write(users.size());
                break;
            case 0x32: { // user ids, from a place (counted from 1), at most the limit
                List<Integer> ids = new ArrayList<Integer>(users.keySet());
                int from = Math.min(Math.max((request[4] & 0xff) - 1, 0), ids.size());
                ids = ids.subList(from, Math.min(ids.size(), from + (request[3] & 0xff)));
                data.write(ids.size());
                for (int id : ids) {
                    putInt(four, 0, id);
                    data.write(four, 0, 4);
                }
                break;
            }
            case 0x33: { // a user's profile
                byte[] profile = users.get(getInt(request, 3));
                if (profile == null) {
                    status = 0x01;
                    break;
                }
                data.write(profile, 0, profile.length);
                break;
            }
            case 0x34: { // add a user, who gets the next id
                int id = next(users.keySet());
                byte[] profile = Arrays.copyOfRange(request, 3, request.length);
                putInt(profile, 0, id);
                users.put(id, profile);
                handler.post(() -> changed(0x41, id));
                break;
            }
            case 0x35:
            case 0x36: { // delete or change a user
                int id = getInt(request, 3);
                if (!users.containsKey(id)) {
                    status = 0x01;
                } else if (opCode == 0x35) {
                    users.remove(id);
                    handler.post(() -> changed(0x42, id));
                } else {
                    users.put(id, Arrays.copyOfRange(request, 3, request.length));
                    handler.post(() -> changed(0x43, id));
                }
                break;
            }
            default:
                status = 0x03;
        }
        return reply(status, opCode, status == 0x00 ? data.toByteArray() : new byte[0]);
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
