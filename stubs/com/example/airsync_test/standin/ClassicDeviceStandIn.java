/*
 * Device stand-in: the classic device's side of the sync protocol, on Robolectric's BluetoothSocket
 * shadow. Once the app has connected it sends its AuthRequest, InitRequest and SendDataRequest as a
 * device does, each after the answer to the one before, and keeps every pack that the app writes.
 */
package com.example.airsync_test.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.example.airsync_test.mmbp.protobuf.MmBp;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class ClassicDeviceStandIn {
    /** The packs that the app wrote, whole, in order. */
    public final List<byte[]> received = new ArrayList<byte[]>();
    private final ShadowBluetoothSocket socket;
    private final BluetoothSocket realSocket;
    private int answered;

    public ClassicDeviceStandIn(BluetoothDevice device) throws IOException {
        realSocket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket = Shadow.extract(realSocket);
        Thread thread = new Thread(this::run, "ClassicDeviceStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** A pack as a device frames it: magic FE 01, total length, cmd id and seq, then the body. */
    public static byte[] frame(int cmdId, int seq, byte[] body) {
        int len = 8 + body.length;
        byte[] pack = Arrays.copyOf(new byte[] {(byte) 0xFE, 0x01, (byte) (len >> 8), (byte) len,
                (byte) (cmdId >> 8), (byte) cmdId, (byte) (seq >> 8), (byte) seq}, len);
        System.arraycopy(body, 0, pack, 8, body.length);
        return pack;
    }

    public static int cmdId(byte[] pack) {
        return ((pack[4] & 0xff) << 8) | (pack[5] & 0xff);
    }

    public static int seq(byte[] pack) {
        return ((pack[6] & 0xff) << 8) | (pack[7] & 0xff);
    }

    public static byte[] body(byte[] pack) {
        return Arrays.copyOfRange(pack, 8, pack.length);
    }

    /** The three requests that a device sends after connecting, with seqs 1 to 3. */
    static byte[] request(int index) {
        MmBp.BaseRequest base = MmBp.BaseRequest.getDefaultInstance();
        switch (index) {
        case 0:
            return frame(10001, 1, MmBp.AuthRequest.newBuilder().setBaseRequest(base)
                    .setMd5DeviceTypeAndDeviceId(ByteString.copyFrom(new byte[16])).setProtoVersion(0x010004)
                    .setAuthProto(1).setAuthMethod(2).build().toByteArray());
        case 1:
            return frame(10003, 2, MmBp.InitRequest.newBuilder().setBaseRequest(base)
                    .setChallenge(ByteString.copyFrom(new byte[] {1, 2, 3, 4})).build().toByteArray());
        default:
            return frame(10002, 3, MmBp.SendDataRequest.newBuilder().setBaseRequest(base)
                    .setData(ByteString.copyFromUtf8("step 1000")).build().toByteArray());
        }
    }

    private void run() {
        try {
            while (!realSocket.isConnected()) {
                Thread.sleep(10);
            }
            OutputStream toApp = socket.getInputStreamFeeder();
            DataInputStream fromApp = new DataInputStream(socket.getOutputStreamSink());
            toApp.write(request(0));
            toApp.flush();
            while (true) {
                byte[] head = new byte[8];
                fromApp.readFully(head);
                byte[] pack = Arrays.copyOf(head, ((head[2] & 0xff) << 8) | (head[3] & 0xff));
                fromApp.readFully(pack, 8, pack.length - 8);
                synchronized (this) {
                    received.add(pack);
                    notifyAll();
                }
                if (cmdId(pack) / 10000 == 2 && ++answered < 3) {
                    toApp.write(request(answered));
                    toApp.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link ended
        }
    }

    /** Waits up to five seconds for the app to have written count packs. */
    public synchronized List<byte[]> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(100);
        }
        return new ArrayList<byte[]>(received);
    }

    /** Ends the link as a device that goes away does. */
    public void closeLink() throws IOException {
        socket.getInputStreamFeeder().close();
    }
}
