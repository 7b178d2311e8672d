package com.example.airsync_test.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.example.airsync_test.DecodeProtoPack;
import com.example.airsync_test.Packet;
import com.example.airsync_test.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One controller per classic device, shared by the screens, each of which hands it its own
 * callback. It connects over an RFCOMM socket, reads the device's packs, answers its requests,
 * writes what the screens send and reports all of it through the callback.
 */
public class BCController implements BC_AutoTestActivity.Link {
	private static final String TAG = "BCController";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final Map<String, BCController> sControllers = new HashMap<String, BCController>();

	private final String mMac;
	private volatile BC_TestCallback mCallback;
	private volatile BluetoothSocket mSocket;
	private volatile OutputStream mOut;

	private BCController(String mac) {
		mMac = mac;
	}

	public static synchronized BCController getInstance(Context context, String mac, BC_TestCallback callback) {
		BCController controller = sControllers.get(mac);
		if (controller == null) {
			controller = new BCController(mac);
			sControllers.put(mac, controller);
		}
		controller.mCallback = callback;
		return controller;
	}

	/** Connects and reads the device's packs on a thread of its own until the link ends. */
	@Override
	public void connect() {
		if (mSocket != null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reason;
				try {
					mSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMac)
							.createRfcommSocketToServiceRecord(SPP_UUID);
					mSocket.connect();
					mOut = mSocket.getOutputStream();
					mCallback.onConnectStateChanged(true, "Connected to " + mMac);
					DataInputStream in = new DataInputStream(mSocket.getInputStream());
					while (true) {
						byte[] head = new byte[DecodeProtoPack.HEAD_LEN];
						in.readFully(head);
						int len = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
						byte[] pack = Arrays.copyOf(head, Math.max(len, head.length));
						in.readFully(pack, head.length, pack.length - head.length);
						onPack(pack);
					}
				} catch (IOException e) {
					reason = e.getMessage();
				}
				close();
				mCallback.onConnectStateChanged(false, "<font color='#ff0000'>Disconnected: " + reason + "</font>");
			}
		}, TAG).start();
	}

	@Override
	public void close() {
		BluetoothSocket socket = mSocket;
		mOut = null;
		mSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close: " + e.getMessage());
			}
		}
	}

	private void onPack(byte[] pack) {
		byte[] answer = answer(pack, mCallback);
		if (answer != null) {
			writeData(answer);
		}
	}

	/**
	 * Shows what came in through the callback, and gives the response to a device's request under
	 * the request's seq, or null for a pack that asks nothing.
	 */
	public static byte[] answer(byte[] pack, BC_TestCallback callback) {
		DecodeProtoPack decoder = new DecodeProtoPack();
		decoder.decProtoPack(pack, pack.length);
		callback.onLog("**** receive data ****<br>data dump = " + Util.byteArray2HexString(pack, pack.length)
				+ "<br>" + decoder.getDecInfo());
		int seq = DecodeProtoPack.getSeqId(pack);
		byte[] answer;
		switch (DecodeProtoPack.getCmdId(pack)) {
		case 10001:
			answer = Packet.getAuthResponse(seq);
			break;
		case 10003:
			answer = Packet.getInitResponse(seq);
			break;
		case 10002:
			answer = Packet.getSendDataResponse(new byte[0], seq, 0);
			break;
		default:
			return null;
		}
		callback.onLog("**** answer, seq = " + seq + " ****<br>data dump = "
				+ Util.byteArray2HexString(answer, answer.length));
		return answer;
	}

	public void writeData(byte[] data) {
		OutputStream out = mOut;
		if (out == null) {
			mCallback.onSendDataResult(false, "not connected");
			return;
		}
		try {
			synchronized (this) {
				out.write(data);
				out.flush();
			}
			mCallback.onSendDataResult(true, "");
		} catch (IOException e) {
			mCallback.onSendDataResult(false, e.getMessage());
		}
	}
}
