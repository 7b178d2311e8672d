/*
 * Keeps one controller per device MAC, reused across screens, each of which installs its own
 * callback. connect opens a GATT link; after service discovery it enables indications and counts
 * as connected only once that descriptor write succeeds. Outgoing packs are written one chunk per
 * write confirmation. Incoming chunks are joined until the header's length is reached, then shown
 * and answered through BCController.answer, with the answer written back.
 */
package com.example.airsync_test.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.example.airsync_test.DecodeProtoPack;
import com.example.airsync_test.Util;
import com.example.airsync_test.classic.BCController;
import com.example.airsync_test.classic.BC_AutoTestActivity;
import com.example.airsync_test.simpleble.BLEDataSplitManager;
import com.example.airsync_test.simpleble.WechatGattAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One controller per BLE device, shared by the BLE screens: it connects over GATT to the device's
 * AirSync service, writes packs in chunks, joins the chunks that the device indicates into packs,
 * answers the device's requests as BCController does, and reports through the callback.
 */
public class BLEController implements BC_AutoTestActivity.Link {
	private static final UUID WRITE_CHARACTERISTIC = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
	private static final UUID INDICATE_CHARACTERISTIC = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
	private static final int CHUNK_SIZE = 20;
	/**
	 * Keyed by the MAC as a number; entries are never removed.
	 */
	private static final Map<Long, BLEController> sControllers = new HashMap<Long, BLEController>();

	private final long mMac;
	private final Context mContext;
	private volatile BLE_TestCallback mCallback;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mWrite;
	private boolean mConnected;
	private final BLEDataSplitManager mSplitManager = new BLEDataSplitManager(CHUNK_SIZE);
	/**
	 * Bytes of the incoming pack received so far.
	 */
	private byte[] mRecv = new byte[0];

	private BLEController(long mac, Context context) {
		mMac = mac;
		mContext = context;
	}

	/**
	 * The latest caller's callback replaces the earlier one, so reports go to the screen that
	 * bound last. The application context is kept so the shared controller holds no screen.
	 */
	public static synchronized BLEController getInstance(long mac, Context context, BLE_TestCallback callback, int mode) {
		BLEController controller = sControllers.get(mac);
		if (controller == null) {
			controller = new BLEController(mac, context.getApplicationContext());
			sControllers.put(mac, controller);
		}
		controller.mCallback = callback;
		return controller;
	}

	@Override
	public void connect() {
		// A second call while a link exists does nothing; close clears mGatt so a later call
		// reconnects.
		if (mGatt == null) {
			mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Util.long2MacString(mMac))
					.connectGatt(mContext, false, mGattCallback);
		}
	}

	@Override
	public void close() {
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		mConnected = false;
	}

	/**
	 * The reason is wrapped in red HTML for the screens' step log.
	 */
	private void lost(String reason) {
		close();
		mCallback.onConnectStateChanged(false, "<font color='#ff0000'>Disconnected: " + reason + "</font>");
	}

	/** Writes the pack in chunks, each after the device took the one before. */
	public void writeData(byte[] data) {
		if (!mConnected) {
			mCallback.onSendDataResult(false, "not connected");
			return;
		}
		// Only the first chunk is written here; each later one follows the device's write
		// confirmation.
		mSplitManager.setData(data);
		writeChunk();
	}

	private void writeChunk() {
		byte[] chunk = mSplitManager.getDataChunk();
		// No chunk left means the whole pack went out, and success is reported once.
		if (chunk == null) {
			mCallback.onSendDataResult(true, "");
			return;
		}
		mWrite.setValue(chunk);
		if (!mGatt.writeCharacteristic(mWrite)) {
			// The chain stops here; no further chunk is written for this pack.
			mCallback.onSendDataResult(false, "write chunk " + mSplitManager.getCurrentSplitNum() + " failed");
		}
	}

	/** Joins indicated chunks; a pack is whole when it holds the length its header marks. */
	private void onChunk(byte[] chunk) {
		byte[] joined = new byte[mRecv.length + chunk.length];
		System.arraycopy(mRecv, 0, joined, 0, mRecv.length);
		System.arraycopy(chunk, 0, joined, mRecv.length, chunk.length);
		mRecv = joined;
		// Until the header is in, the length in bytes 2 and 3 cannot be read. Example: 00 1A marks
		// 26 bytes; after a 20-byte chunk the buffer waits, and a following 6-byte chunk completes
		// the pack.
		if (mRecv.length < DecodeProtoPack.HEAD_LEN
				|| mRecv.length < (((mRecv[2] & 0xff) << 8) | (mRecv[3] & 0xff))) {
			return;
		}
		byte[] pack = mRecv;
		// The buffer is emptied before answering so the next indicated chunk starts a new pack.
		mRecv = new byte[0];
		byte[] answer = BCController.answer(pack, mCallback);
		if (answer != null) {
			writeData(answer);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else {
				// Any state other than connected closes the link and reports it lost with the
				// status.
				lost("status " + status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID.fromString(WechatGattAttributes.WECHAT_SERVICE));
			BluetoothGattCharacteristic indicate = service == null ? null : service.getCharacteristic(INDICATE_CHARACTERISTIC);
			mWrite = service == null ? null : service.getCharacteristic(WRITE_CHARACTERISTIC);
			// Either characteristic missing ends the link, since packs could then be neither
			// written nor received.
			if (mWrite == null || indicate == null) {
				lost("no AirSync service");
				return;
			}
			gatt.setCharacteristicNotification(indicate, true);
			BluetoothGattDescriptor config = indicate.getDescriptor(
					UUID.fromString(WechatGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			// The connection is reported only when this write completes in onDescriptorWrite.
			gatt.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				lost("indication refused");
				return;
			}
			mConnected = true;
			// Drops any bytes left from an earlier link.
			mRecv = new byte[0];
			mCallback.onConnectStateChanged(true, "Connected to " + Util.long2MacString(mMac));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				writeChunk();
			} else {
				mCallback.onSendDataResult(false, "write status " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onChunk(characteristic.getValue());
		}
	};
}
