/*
 * Drives a Bluetooth Low Energy GATT client for one remote device, whose MAC address is packed
 * into a long, and reports every step to a shared BaseTestCallback. Public calls and GATT
 * callbacks are all posted to a HandlerThread, and HandlerImp runs the matching *Imp method there
 * one message at a time, so connection state and the queues are changed on one thread. A
 * connection moves from connectGatt through service discovery and the choice of a profile service,
 * then stores its characteristics and writes each client configuration descriptor in turn before
 * it reaches STATE_CONNECTED. Outgoing payloads wait in a FIFO queue and are sent in chunks, and
 * each chunk waits for onCharacteristicWrite or a timeout before the next one goes. Subclasses
 * supply the handling of received and read data and the write-source check, and several static
 * fields are shared by every instance.
 */
package com.example.airsync_test.simpleble.blemanager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.airsync_test.MsgObj;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.BLEDataSplitManager;
import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.profileParser.BaseProfileParser;
import com.example.airsync_test.simpleble.profileparsermanager.BaseProfileParserManager;
import com.example.airsync_test.simpleble.testcallback.BaseTestCallback;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

/**
 * The BluetoothGatt(Low Energy) drive <br>
 * 
 * <br>
 * 
 * 限制说明：<br>
 * 所有操作都将设计按顺序执行，前一个操作必须得到回复的情况下才能启动下一个操作。 <br>
 * 数据写操作和设备连接操作应该均为异步执行，参考如下： <br>
 * 连接状态改变消息 -> 服务发现消息 -> 配置Client特征值描述符写入消息 -> 上层注册通知回调 <br>
 * -> 写数据操作 -> 写特征值消息 -> 写数据操作 -> 写特征值消息...... <br>
 * 上述回调中，上层可进行新的数据写入操作，但是在没得到写返回消息之前，传输层不会进行第二个写入操作<br>
 */
public abstract class BLE_SimpleManager { 

	/**
	 * Milliseconds to wait for onCharacteristicWrite after each chunk write before
	 * mRunnableImpWriteData reports a timeout and moves on to the next queued payload.
	 */
	protected final static long SEND_TIMEOUT = 5000;

	public static String NewLineFlag = "###";
	protected static final String TAG = BLE_SimpleManager.class.getName();
	/**
	 * Static, so it is shared by all instances. onServicesDiscoveredImp clears it and sets it only
	 * when it finds a service with the WECHAT_SERVICE uuid, and releaseInstance sets it to true.
	 * The connect timeout reports failure only while it is true.
	 */
	public static boolean hasWeChatSvr = false;
	
	/**
	 * Profile type that the parser manager returns for the chosen service, where 0 means no
	 * profile was found. The constructor, reset and releaseInstance clear it.
	 */
	protected static long profileMode = 0L;

	/**
	 * Counts notifications and successful reads. Both GATT callbacks increment it, and
	 * onDescriptorWriteImp and releaseInstance reset it to 0. Its value when a payload arrives is
	 * posted as arg1.
	 */
	public static int dataReceivedSeq = 0;
	/**
	 * Reset to the unkown ordinal before each receive or read hook runs. The subclass hook may
	 * change it, and the value is then posted as arg2.
	 */
	public static int dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
	/**
	 * This class only reads it, as the source argument of every onSimpleProfileWrite report.
	 */
	public static int writeSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
	
	public BaseProfileParser getProfileParser() {
		return baseProfileParser;
	}
	
	public int getConnectState() {
		return mConnectState;
	}
	
	/**
	 * Posts any message code to the driver thread. Codes that are not in
	 * MessageWhatBLE_SimpleManager fall into the default branch of handleMessage and are ignored.
	 * A failed post, for example after closeImp has quit the looper, is only logged.
	 */
	public void sendMessage(final int what, final Object obj, final int arg1, final int arg2) {
		if (false == mHandler.sendMessage(Message.obtain(mHandler, what,
				arg1, arg2, obj))) {
			Log.e(TAG, "SendMessage Failed!!! MessageWhat = %d " + what);
		}
	}
	
	/**
	 * Subclass hook that runs on the handler thread after onDataReceiveImp has logged a non-empty
	 * notification payload. arg1 is the receive sequence number and arg2 the data source.
	 */
	protected abstract void onDataReceiveImpProcedure(final byte[] aData, final int arg1, final int arg2);
	/**
	 * Read counterpart of the hook above, called from onDataReadImp with the same arguments.
	 */
	protected abstract void onDataReadImpProcedure(final byte[] aData, final int arg1, final int arg2);
	
	/**
	 * Called through getWriteSrc, and only with non-empty data. Returning false makes
	 * writeDataAsync drop the payload without any report.
	 */
	protected abstract boolean getWriteSrcProc(final byte[] profileData);
	
	/**
	 * Builds the driver but does not connect; connect() must be called afterwards. Subclasses must
	 * assign mBluetoothProfileParserManager before services are discovered, because
	 * onServicesDiscoveredImp and parseService call it.
	 */
	@TargetApi(18)
	protected BLE_SimpleManager(long macAddr, final Context caller,
			final BaseTestCallback testCallback) {
		// profileMode is static, so it is cleared here so that a profile found by an earlier
		// instance does not carry over.
		profileMode = 0L;
		// handleSetNotificationList calls setCharacteristicIndication through this reference.
		mSelfSession = this;

		mContextCaller = caller;

		BluetoothManager mManager = (BluetoothManager) mContextCaller
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = mManager.getAdapter();

		mSessionId = macAddr;

		mConnectState = ConnectState.STATE_IDLE;
		// getRemoteDevice expects a textual MAC address and throws IllegalArgumentException if the
		// converted string is not a valid one.
		mDevice = mAdapter.getRemoteDevice(Util.long2MacString(macAddr));
		mCharacteristicMap = new HashMap<String, BluetoothGattCharacteristic>();
		mSetNotificationList = new ArrayList<BluetoothGattCharacteristic>();

		// Chunk size of 20 bytes for outgoing payloads. writeDataImp takes the first chunk and
		// onCharacteristicWriteImp takes each following one.
		mDataSplitManager = new BLEDataSplitManager(SEND_CHUNK_SIZE);
		
		// add receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		// Of the three actions, only ACL_DISCONNECTED leads to any action in mReceiver.
		caller.registerReceiver(mReceiver, filter);

		// create receiver thread and start it
		mThread = new HandlerThread("BLuetoothLE Drive");
		mThread.start();

		mHandler = new HandlerImp(mThread.getLooper(), this);

		mBLETestCallback = testCallback;

		// Fires SEND_TIMEOUT after a chunk write if no onCharacteristicWrite has arrived. It
		// reports the failure, and the queue advances here only when a test callback is set.
		mRunnableImpWriteData = new Runnable() {
			public void run() {
				Log.e(TAG, "Write data timeout");

				if (null != mBLETestCallback) {
					MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(
							false,
							"<font color='#ff0000'>Send data failed</font>: Write data timeout."
							+ "<br>可能发生于客户端发送数据时连接断开");
					mBLETestCallback.repostMsg(1, msgObj, 0, 0);
					mBLETestCallback.onSimpleProfileWrite(false, "<font color='#ff0000'>Send data failed</font>: Write data timeout."
							+ "<br>可能发生于客户端发送数据时连接断开", writeSrc );
					
					/* writing data to remote process has timed out, go on with the next one */
					writeDataImp();
				}
			}
		};
		
		// Posted for 5000 ms after each descriptor write that starts successfully, and removed
		// when onDescriptorWriteImp runs. It covers a descriptor write that never completes.
		mRunnableImpDescriptor = new Runnable() { 
			public void run() {
				Log.e(TAG, "Write descriptor timeout!!!");
				// junit Assert throws AssertionFailedError if the state is CONNECTED.
				// handleSetNotificationList removes this runnable when it reaches CONNECTED.
				Assert.assertTrue(ConnectState.STATE_CONNECTED != mConnectState);

				// time out, Bluetooth device is aready disconnet or close
				if (ConnectState.STATE_IDLE == mConnectState) {
					Log.w(TAG, "Bluetooth device is aready disconnet or close, just leave");
				} else {
					// The connect timer is removed so that the same failure is not reported a
					// second time as a connect timeout.
					mHandler.removeCallbacks(mRunnableImpConnect);
					mConnectState = ConnectState.STATE_DISCONNECTED;
					if (mBLETestCallback != null) {
						mBLETestCallback.onTestStartIndicating(false, "time out");
						mBLETestCallback.onConnected(false, "start indicating failed");
						// Because the state is now DISCONNECTED rather than IDLE, the queued
						// disconnectImp still closes the GATT client.
						disconnect();
					}
				}
			}
		};

		// Posted for 10000 ms by connectImp. It is removed when the first descriptor write
		// completes, when discovery fails, or when connecting ends, so it covers the span from
		// connect until the first descriptor write completes.
		mRunnableImpConnect = new Runnable() { 
			public void run() {
				Log.e(TAG, "Connected timeout!!!");
				Assert.assertTrue(ConnectState.STATE_CONNECTED != mConnectState);

				// time out, Bluetooth device is aready disconnet or close
				if (ConnectState.STATE_IDLE == mConnectState) {
					Log.w(TAG, "Bluetooth device is aready disconnet or close, just leave");
				} else {
					mHandler.removeCallbacks(mRunnableImpDescriptor);
					mConnectState = ConnectState.STATE_DISCONNECTED;

					if (mBLETestCallback != null) {
						// without the wechat service, the connect failure is not reported
						if (hasWeChatSvr){
							mBLETestCallback.onConnected(false, "timeout");
						}
						
						disconnect();
					}
				}
			}
		};
	}

	/**
	 * Clears the static singleton slot, the shared callback and the static counters. It does not
	 * disconnect or close any GATT client. It always returns null: a non-null instance is set to
	 * null first, and a null instance is returned as it is.
	 */
	public static BLE_SimpleManager releaseInstance() {
		if (null != instance) {
			 instance = null;
			 mBLETestCallback = null;
			 hasWeChatSvr = true;
			 dataReceivedSeq = 0;
			 
			 profileMode = 0L;
		}
		return instance;
	}

	/**
	 * Runs on the handler thread. Requests are ignored while the state is CONNECTED or CONNECTING.
	 * From DISCONNECTED or IDLE, it clears the write queue, then creates a GATT client or
	 * reconnects the one it has, sets CONNECTING and arms the 10-second connect timer. On failure
	 * it reports and disconnects, but only when a callback is set.
	 */
	protected void connectImp() {
		Log.i(TAG, "------connectImp------");

		if (ConnectState.STATE_CONNECTED == mConnectState) {
			Log.w(TAG, "Remote device is connected !!!");
		} else if (mConnectState == ConnectState.STATE_CONNECTING) {
			Log.w(TAG, "Remote device is connecting !!!");
		} else {
			initWriteData();
			if (mBluetoothGatt == null) {
				// With autoConnect false the platform makes one direct connection attempt. Events
				// arrive on mGattClientCallback and are forwarded to mHandler.
				mBluetoothGatt = mDevice.connectGatt(mContextCaller, false,
						mGattClientCallback);
				Log.d(TAG, "Greate BluetoothGatt");
				if (mBluetoothGatt == null) {
					Log.e(TAG, "mDevice.connectGatt Failed!!!");

					if (mBLETestCallback != null) {
						mBLETestCallback.onConnected(false, "mDevice.connectGatt Failed!!!");
						// mBluetoothGatt is still null here, so the disconnectImp that follows
						// only logs.
						disconnect();
					}
				} else {
					mConnectState = ConnectState.STATE_CONNECTING;
					// 10000 ms, the same value as CONNECT_TIMEOUT.
					mHandler.postDelayed(mRunnableImpConnect, 10000);
				}
			} else {
				// disconnectImp and closeImp set mBluetoothGatt to null, so this branch reuses a
				// client that is still open after a link loss left the state DISCONNECTED.
				if (false == mBluetoothGatt.connect()) {
					Log.e(TAG, "mBluetoothGatt.connect() Failed!!!");
					if (mBLETestCallback != null) {
						mBLETestCallback.onConnected(false, "mBluetoothGatt.connect() Failed!");
						disconnect();
					}
				} else {
					Log.d(TAG, "BluetoothGatt not null");
					mConnectState = ConnectState.STATE_CONNECTING;
					mHandler.postDelayed(mRunnableImpConnect, 10000);
				}
			}
		}
	}

	/**
	 * The return value only says whether the request was queued. The connection result comes later
	 * through the test callback.
	 */
	public boolean connect()
	{
		Log.i(TAG, "------connect------");

		return mHandler
				.sendMessage(Message.obtain(mHandler, MessageWhatBLE_SimpleManager.MESSAGE_WHAT_CONNECT));
	}

	/**
	 * Tears the link down on the handler thread. IDLE marks a finished teardown, so a second call
	 * only logs. The next connectImp has to create a new client through connectGatt.
	 */
	protected void disconnectImp() {
		Log.i(TAG, "------disconnectImp------");

		if (ConnectState.STATE_IDLE == mConnectState) {
			Log.w(TAG, "diconnect or close is called aready, just leave");
		} else {
			initWriteData();
			if (mBluetoothGatt == null) {
				Log.e(TAG, "disconnect:BluetoothGatt not found");
			} else {
				// IDLE is set before the GATT calls, so connection-state, discovery and descriptor
				// events already queued behind this message return early when they check for IDLE.
				mConnectState = ConnectState.STATE_IDLE;
				mHandler.removeCallbacks(mRunnableImpConnect);
				mHandler.removeCallbacks(mRunnableImpDescriptor);
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();

				mBluetoothGatt = null;
			}
		}
	}

	/**
	 * Can be called from any thread, including the GATT callbacks and the broadcast receiver. The
	 * work happens later in disconnectImp.
	 */
	public void disconnect()
	{
		Log.i(TAG, "------disconnect------");

		if (false == mHandler.sendMessage(Message.obtain(mHandler, MessageWhatBLE_SimpleManager.MESSAGE_WHAT_DISCONNECT))) {
			Log.e(TAG, "SendMessage Failed!!! MessageWhat = 1");
		}
	}

	/**
	 * Like disconnectImp, but it also quits the handler thread and unregisters the link receiver,
	 * in every state, so an instance that was disconnected before is released too.
	 */
	protected void closeImp() {
		Log.i(TAG, "------closeImp------");

		if (ConnectState.STATE_IDLE == mConnectState) {
			Log.w(TAG, "Close aready, Just leave");
		} else {
			initWriteData();
			if (mBluetoothGatt == null) {
				Log.w(TAG, "close:BluetoothGatt not found");
			} else {
				// Reset session to IDLE
				mConnectState = ConnectState.STATE_IDLE;
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();

				mBluetoothGatt = null;
			}
		}
		mContextCaller.unregisterReceiver(mReceiver);
		// After quit, messages and timeout runnables still pending are dropped, and every later
		// sendMessage returns false, so the public calls only log.
		mThread.quit();
	}

	public void close()
	{
		Log.i(TAG, "------close------");

		if (false == mHandler.sendMessage(Message.obtain(mHandler, MessageWhatBLE_SimpleManager.MESSAGE_WHAT_CLOSE))) {
			Log.e(TAG, "SendMessage Failed!!! MessageWhat = 2");
		}
	}

	/**
	 * data.length is read before posting, so a null payload throws here on the caller's thread.
	 * The return value only tells whether the payload was queued.
	 */
	public boolean writeData(byte[] data)
	{
		Log.i(TAG, "------writeData------" + "length = " + data.length);

		return mHandler.sendMessage(Message.obtain(mHandler,
				MessageWhatBLE_SimpleManager.MESSAGE_WHAT_WRITE, data));

	}

	/**
	 * writeDataAsync 异步WRITE。提供流控开关
	 */
	protected void writeDataAsync(byte[] data)
	{
		Log.i(TAG, "------writeDataAsync------" + " length = " + data.length);
		
		if (!getWriteSrc(data)) {
			return;
		}
		
		
		if (ConnectState.STATE_CONNECTED != mConnectState) {
			String info = "Not ready for write data, connectstate = " + mConnectState;
			Log.e(TAG, info);

			if (null != mBLETestCallback) {
				MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(false, info);
				
				mBLETestCallback.repostMsg(1, msgObj, 0, 0);
				mBLETestCallback.onSimpleProfileWrite(false, info, writeSrc);
			}
		} else {
			// In CONNECTED the client exists, because both teardown paths set IDLE when they set
			// mBluetoothGatt to null.
			Assert.assertTrue(mBluetoothGatt != null);
	
			mListDataToSending.add(data);
		
			// Starts a send only when no payload is in flight. Otherwise the payload waits until
			// onCharacteristicWriteImp or the timeout calls writeDataImp.
			notifyWriteData();
		}
	}

	/**
	 * initWriteData Flow control (流控) initialle
	 */
	protected void initWriteData() {
		mIsDataSending = false;
		mListDataToSending.clear();
	}

	/**
	 * notifyWriteData Flow control (流控)
	 */
	protected void notifyWriteData() {
		if (mIsDataSending) {
			return;
		}

		Assert.assertTrue(1 == mListDataToSending.size());

		writeDataImp();
	}

	/**
	 * writeDataImp        writing the first queued data to remote device. <br>
	 */
	protected void writeDataImp() {

		// fetch the first member in the list
		if (mListDataToSending.isEmpty()) {
			mIsDataSending = false;
			return;
		} 
		
        
		byte[] data = mListDataToSending.pop();
				
		boolean ret = false;		

		// The queued bytes encode a request. Its mUuid selects the characteristic, its mProperty
		// selects the operation, and createSendDeviceData gives the bytes to transmit.
		BaseProfileParser mBaseProfileSender = (BaseProfileParser) BaseProfileParser.parseFrom(data);
		byte [] rawData = mBaseProfileSender.createSendDeviceData();
		String characteristicUuid = mBaseProfileSender.mUuid;
		int property = mBaseProfileSender.mProperty;
		BluetoothGattCharacteristic bluetoothGattCharacteristic = mCharacteristicMap.get(characteristicUuid);
		
		
		// The comparison is an exact equality, so a property value that combines WRITE with other
		// bits does not match.
		if (null != bluetoothGattCharacteristic
				&& property == BluetoothGattCharacteristic.PROPERTY_WRITE) {
			mDataSplitManager.setBluetoothGattCharacteristic(bluetoothGattCharacteristic);				
			mDataSplitManager.setData(rawData);
			// Only the first chunk is set here. Each later chunk is fetched after the previous
			// write is confirmed.
			bluetoothGattCharacteristic.setValue(mDataSplitManager.getDataChunk());
			
			// Armed for every chunk, and removed first thing in onCharacteristicWriteImp.
			mHandler.postDelayed(mRunnableImpWriteData,	BLE_SimpleManager.SEND_TIMEOUT);
			// writeCharacteristic returns false if another GATT operation is still pending.
			// That is only logged here; the armed timeout then reports the failure after 5
			// seconds and moves the queue on.
			ret = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);

			Log.i(TAG, "Write data result = " + ret);

			if (false == ret) {
				Log.e(TAG, "mBluetoothGatt.writeCharacteristic Failed!!!");
			}

			mIsDataSending = true;

		} else {
			// Nothing is written and no timeout armed for this payload, so it is reported and the
			// next queued one goes on.
			if (null != mBLETestCallback) {
				mBLETestCallback.onSimpleProfileWrite(false, "<font color='#ff0000'>Send data failed</font>: "
						+ "no write characteristic " + characteristicUuid, writeSrc);
			}
			writeDataImp();
		}
	}

	/**
	 * Runs on the caller's thread. It parses the request, looks up the characteristic and, for an
	 * exact PROPERTY_READ request, posts the read to the handler thread. It returns false in every
	 * case; the data comes back through onCharacteristicRead and then onDataReadImp.
	 */
	public boolean readData(byte[] data)
	{
		boolean ret = false;
		BaseProfileParser mBaseProfileSender = (BaseProfileParser) BaseProfileParser.parseFrom(data);
		String characteristicUuid = mBaseProfileSender.mUuid;
		int property = mBaseProfileSender.mProperty;

		BluetoothGattCharacteristic bluetoothGattCharacteristic = mCharacteristicMap
				.get(characteristicUuid);
		
		if (null == bluetoothGattCharacteristic) {
			ret = false;
		} else if (property == BluetoothGattCharacteristic.PROPERTY_READ) {
			if (!mHandler.sendMessage(Message.obtain(mHandler,
					MessageWhatBLE_SimpleManager.MESSAGE_WHAT_READ, bluetoothGattCharacteristic))) {
				Log.e(TAG, "Send Message Failed!");
			}
		}

		return ret;
	}

	/**
	 * Its return value is ignored by HandlerImp. A false result from readCharacteristic, for
	 * example while a chunk write is awaiting its callback, is only logged.
	 */
	protected boolean readDataImp(
			BluetoothGattCharacteristic bluetoothGattCharacteristic)
	{
		boolean result = false;
		if (null == bluetoothGattCharacteristic || null == mBluetoothGatt) {
			Log.e(TAG, "characteristic not found");
		} else {
			boolean ret = mBluetoothGatt
					.readCharacteristic(bluetoothGattCharacteristic); // try read
														// immediately
			if (!ret) {
				Log.e(TAG, "mBluetoothGatt.readCharacteristic Failed!!!");
			} else {
				result = true;
			}
		}

		return result;
	}

	/*
	 * get current session id(mac address). <br>
	 */
	public long getSessionId() 
	{

		return mSessionId;
	}
	
    protected BaseProfileParser baseProfileParser;
    
    /**
     * Checks whether the advertised service uuids contain a wechat,
     * weight scale, heart rate or blood pressure service.
     */
    public  boolean parseBroadcastServiceUuid(byte [] scanRecord) 
    {
    	if (null == scanRecord)
    	{
    		Log.e(TAG, "parseBroadcastServiceUuid error. broadcast data is null or nil");
    			
    		return false;
    	}
            
    	int offset = 0;
        while (offset >= 0 && offset < scanRecord.length) 
        {
        	/* packet start with a length flag */
            int adLenth = scanRecord[offset++];                        
            // offset now points at the type byte, so offset + adLenth is one past the end of the
            // structure, and equality with the length is allowed.
            if (offset + adLenth > scanRecord.length) {
            	return false;
            }
            
            // A zero length ends the parse, and the rest of the record is treated as padding.
            if (adLenth <= 0) 
            {
            	return false;
            }

            // After the type byte is consumed, adLenth counts only the payload bytes.
            int type = scanRecord[offset++];
            --adLenth;
            switch (type) 
            {
                case 0x02:  // Partial list of 16-bit UUIDs
                case 0x03:  // Complete list of 16-bit UUIDs                                    
                    while (2 <= adLenth) 
                    {
                        // The 16-bit uuid is stored little-endian. For the bytes 0A 18 the value
                        // is 0x0A | 0x18 << 8 = 0x180A.
                        int uuid16 = scanRecord[offset++] & 0xFF;
                        uuid16 |= (scanRecord[offset++] & 0xFF) << 8;
                        adLenth -= 2; 
                        
                        // %08x zero-pads the value into the Bluetooth base UUID, giving for
                        // example 0000180a-0000-1000-8000-00805f9b34fb. The comparisons below are
                        // case-sensitive.
                        String temp16BitUuid = String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16);
                        if (temp16BitUuid.equals(WechatGattAttributes.WECHAT_SERVICE) ||
                        	temp16BitUuid.equals(WechatGattAttributes.WEIGHT_SCALE_SERVICE) ||
                        	temp16BitUuid.equals(WechatGattAttributes.HEART_RATE_SERVICE) ||
                        	temp16BitUuid.equals(WechatGattAttributes.BLOOD_PRESSURE_SERVICE)
                        	)
                        {
                        	return true;
                        } 
                    }
                    // Skips an odd leftover byte that cannot form a 16-bit uuid.
                    offset += adLenth;
                    
                    break;
                case 0x06:  // Partial list of 128-bit UUIDs
                case 0x07:  // Complete list of 128-bit UUIDs
                    while (16 <= adLenth) 
                    {
                        try {                        	
                            // Both longs are read little-endian. The second long holds the high 64
                            // bits of the uuid, so it is passed as the first, most significant,
                            // UUID constructor argument.
                            ByteBuffer b = ByteBuffer.wrap(scanRecord, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSigBits = b.getLong(); 
                            long leastSigBits = b.getLong();
                            UUID uuid = new UUID(leastSigBits,
                                            mostSigBits);
                            
                            String temp128BitUuid = uuid.toString();
                            		
                            if (temp128BitUuid.equals(WechatGattAttributes.WECHAT_SERVICE) ||
                            	temp128BitUuid.equals(WechatGattAttributes.WEIGHT_SCALE_SERVICE) ||
                            	temp128BitUuid.equals(WechatGattAttributes.HEART_RATE_SERVICE) ||
                            	temp128BitUuid.equals(WechatGattAttributes.BLOOD_PRESSURE_SERVICE)
                            	)
                            {           
                            	return true;
                            }

                            offset += 16;
                            adLenth -= 16;
                        } 
                        catch (IndexOutOfBoundsException e) 
                        {                            
                            // The length check above keeps the 16 bytes inside the array; if wrap
                            // still throws, the entry is skipped.
                            Log.e("BlueToothDeviceFilter.parseUUID", e.toString());
                            
                            offset += 16;
                            adLenth -= 16;
                        } 
                    } //while
                    offset += adLenth;
                    break;               
                default:
                	// Any other AD type is skipped whole.
                	offset += adLenth;
                    break;
            }
        }//while
     

        return false;
    }
    
    //check if UUID in the service is what we want, and then find the profile data from the service
    protected boolean parseService(BluetoothGattService aService) {
    	boolean ret = false;
    	
    	if(null == aService) {
    		Log.e(TAG, "service is null");
    		
    		return ret;
    	}
    	
		/*
		 * 1. Making sure this Characteristic exist in profile.
		 */
		if (!mBluetoothProfileParserManager.parseServiceOk(aService)) {
			Log.e(TAG, "Parse service error!");

			mConnectState = ConnectState.STATE_DISCONNECTED;
			mHandler.removeCallbacks(mRunnableImpConnect);

			return ret;
		}
		
		/*
		 * 2. remember every characteristic of the service by uuid and queue
		 * it for enabling indication/notification.
		 */
		int property = 0;
		String uuid = null;
		BluetoothGattCharacteristic tmp = null;
		List<BluetoothGattCharacteristic> characteristics = aService
				.getCharacteristics();
		for (int i = 0; i < characteristics.size(); i++) {
			tmp = characteristics.get(i);
			uuid = tmp.getUuid().toString();
			property = tmp.getProperties();

			Log.d(TAG, "found characteristic = " + uuid
					+ " , properties = " + property);

			// UUID.toString gives lowercase text, so the mUuid values used for lookups in
			// writeDataImp and readData must be lowercase too. A repeated uuid replaces the
			// earlier entry.
			mCharacteristicMap.put(uuid == null ? "null" : uuid, tmp);

			// Just looping and save, then start a synchronous loop seq.
			mSetNotificationList.add(tmp);
		}        
        
        ret = true;
    	
    	return ret;
    }
    
	/* ************************************************************ 
	 * all callback will be called in this place <br>
	 * 
	 * Note: be careful deadlock!!! we use this queue messages by ourself to
	 * avoid that. use lock is not a good choice.
	 *  ************************************************************ 
	 */
	protected static class HandlerImp extends Handler 
	{
		protected static final String TAG = BLE_SimpleManager.class
				.getSimpleName();
		protected final WeakReference<BLE_SimpleManager> mWeakRef;

		public HandlerImp(Looper aLooper, BLE_SimpleManager context) {
			super(aLooper);
			mWeakRef = new WeakReference<BLE_SimpleManager>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			BLE_SimpleManager manager = mWeakRef.get();
			if (null == manager) {
				Log.e(TAG, "null == BluetoothLESession");
				return;
			} 		

			switch (msg.what) {

			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_CONNECT: {
				Log.d(TAG, "Connect device");
				manager.connectImp();
				break;
			}

			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_DISCONNECT: {
				manager.disconnectImp();
				break;
			}

			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_CLOSE: {
				manager.closeImp();
				break;
			}

			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_WRITE: {
				manager.writeDataAsync((byte[])msg.obj );
				break;
			}
			
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_READ: {
				manager.readDataImp((BluetoothGattCharacteristic) msg.obj);
				break;
			}

			// arg1 carries the newState of the GATT callback; the status is not forwarded.
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_CONNECT_STATE_CHANGE: {
				manager.onConnectionStateChangeImp(msg.arg1);
				break;
			}
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_SERVICE_DISCOVER: {
				manager.onServicesDiscoveredImp((BluetoothGatt)msg.obj, msg.arg1);
				break;
			}
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_DESCRIPTOR_WRITE: {
				manager.onDescriptorWriteImp((BluetoothGatt)msg.obj, msg.arg1);
				break;
			}
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_CHARACTERISTIC_WRITE: {
				manager.onCharacteristicWriteImp(msg.arg1);
				break;
			}
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_RECEIVE: {
				manager.onDataReceiveImp((byte[]) msg.obj, msg.arg1, msg.arg2);
				break;
			}
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_READ: {
				manager.onDataReadImp((byte[]) msg.obj, msg.arg1, msg.arg2);
				break;
			}

			// Posted once after parseService succeeds and again after each successful descriptor
			// write, so characteristics are enabled one at a time.
			case MessageWhatBLE_SimpleManager.MESSAGE_WHAT_WRITE_NEXT_DESCRIPTOR: {
				manager.handleSetNotificationList();
				
				break;
			}

			default:
				break;
			}
		}

	}

	/**
	 * Ignores null or empty payloads, and any payload once releaseInstance has cleared the test
	 * callback. It shows a hex dump through the test callback, then calls the subclass hook. The
	 * parameters hide the static fields of the same names and carry the values captured when the
	 * event arrived.
	 */
	protected void onDataReceiveImp(byte[] aData, final int dataReceivedSeq, final int dataSrc) 
	{
		if (null == aData || aData.length == 0 || null == mBLETestCallback) {
			return;
		}
		String aMsg = null;

		aMsg = "<font color='#EB8E55'>------onDataReceived------</font><br>";
		aMsg += "data length = " + aData.length + "<br>";
		aMsg += "data dump = "
				+ Util.byteArray2HexString(aData, aData.length) + "<br>";
		aMsg += "data receive seq = " + dataReceivedSeq + "<br>";
		Log.d(TAG, aMsg);
		mBLETestCallback.showLog(aMsg);
		
		onDataReceiveImpProcedure(aData, dataReceivedSeq, dataSrc);
        
        return;
	}
	
	
	/**
	 * Read counterpart of onDataReceiveImp. Its log has no sequence line, but the sequence number
	 * is still passed to the hook.
	 */
	protected void onDataReadImp(byte[] aData, final int dataReceivedSeq, final int dataSrc) 
	{
		if (null == aData || aData.length == 0 || null == mBLETestCallback) {
			return;
		}
		String aMsg = null;

		aMsg = "<font color='#EB8E55'>------onDataRead------</font><br>";
		aMsg += "data length = " + aData.length + "<br>";
		aMsg += "data dump = "
				+ Util.byteArray2HexString(aData, aData.length) + "<br>";
		Log.d(TAG, aMsg);
		mBLETestCallback.showLog(aMsg);
		
		onDataReadImpProcedure(aData, dataReceivedSeq, dataSrc);
        
        return;
	}

	/**
	 * Runs on the GATT binder thread inside the synchronized block, before the payload is posted.
	 * It may set dataSrc, which is read right after it as arg2.
	 */
	protected abstract void gattCallbackOnCharacteristicChanged(
			BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	
	protected abstract void gattCallbackOnCharacteristicRead(
			BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	
	/**
	 * Null or empty data returns false without calling the subclass check.
	 */
	protected boolean getWriteSrc(final byte[] profileData) {
		return (profileData == null || profileData.length == 0) ? false : getWriteSrcProc(profileData);
	}
	 
	/**
	 * A connected event while the state is CONNECTING or DISCONNECTED starts service discovery,
	 * and the connect timer keeps running. A connected event while the state is IDLE or CONNECTED
	 * only cancels the timer. A disconnected event sets DISCONNECTED from any state and clears the
	 * discovery results. Other states of BluetoothProfile are ignored.
	 */
	protected void onConnectionStateChangeImp(int aState) {
		Log.i(TAG, "------onConnectionStateChangeImp------" + " aState = "
				+ (aState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));

		if (aState == BluetoothProfile.STATE_CONNECTED) {

			Log.i(TAG, "PHY Connected is OK, mConnectState = " + mConnectState);

			if (ConnectState.STATE_IDLE == mConnectState) {
				Log.w(TAG,"Close or disconnect is Called, Leave without discover Services");
				mHandler.removeCallbacks(mRunnableImpConnect);
			} else if (ConnectState.STATE_CONNECTED == mConnectState) {
				Log.w(TAG, "Connected is done, Leave without discover Services");
				mHandler.removeCallbacks(mRunnableImpConnect);
			} else if (false == mBluetoothGatt.discoverServices()) {
				Log.e(TAG, "discover Services start failed!!!");

				mConnectState = ConnectState.STATE_DISCONNECTED;
				mHandler.removeCallbacks(mRunnableImpConnect);

				if (mBLETestCallback != null) {
					mBLETestCallback.onDiscoverService(false,
							"Discover Services start failed!!!");					
					disconnect();
				}
			} else {								
				Log.i(TAG, "start discoverServices...");
			}
		} else if (aState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.w(TAG, "Disconnected from GATT server.");

			// The client stays open, so a later connectImp reuses it through connect().
			mConnectState = ConnectState.STATE_DISCONNECTED;
			mHandler.removeCallbacks(mRunnableImpConnect);

			// Clears the stored characteristics and the notification list so the next discovery
			// rebuilds them.
			reset();
		}
	}
	
	/**
	 * Builds an HTML list of the discovered services. On success it scans for the WeChat service
	 * and for the first service whose parser-manager profile type is non-zero. Without a WeChat
	 * service or a profile, it reports code 2 and disconnects. Otherwise it reports success,
	 * stores the chosen service's characteristics and starts the descriptor chain.
	 */
	protected void onServicesDiscoveredImp(BluetoothGatt gatt, int status) {
		Log.i(TAG, "onServicesDiscoveredImp, status = " + status);
		
        String info = "<br>";
        BluetoothGattService gattService = null;
        // Cleared before the scan, so it only reflects the current discovery.
        hasWeChatSvr = false;

		if (ConnectState.STATE_IDLE == mConnectState) {
			Log.w(TAG, "Close or disconnect is Called, Just Leave");
			mHandler.removeCallbacks(mRunnableImpConnect);
		} else if (ConnectState.STATE_CONNECTED == mConnectState) {
			Log.w(TAG, "Connected is done, Just Leave");
			mHandler.removeCallbacks(mRunnableImpConnect);
		} else {
			
			if (gatt.getServices() != null) {
				List<BluetoothGattService> result = gatt.getServices();

				if (result.size() != 0) {
					info += "Discovered Services<br>";

					for (int i = 0; i < result.size(); i++) {
						BluetoothGattService tmp = result.get(i);

						UUID uuid = tmp.getUuid();
						info += "ServiceUUID: " + uuid.toString() + "<br>";
						Log.d(TAG, "Service UUID: " + uuid.toString());
					}
				}
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
		      	String allServiceUUid = "<br>uuid on wechat services: <br>";
	            List<BluetoothGattService> serviceList = gatt.getServices();
	            for (int i = 0; i < serviceList.size(); i++) {
	                BluetoothGattService tmpService = serviceList.get(i);
	                if (WechatGattAttributes.WECHAT_SERVICE.equalsIgnoreCase(tmpService.getUuid().toString()))
	                {
	                	//discover wechat service success
	                	
	                	hasWeChatSvr = true; //set it false if process failed
	                	
	                	List<BluetoothGattCharacteristic> characteristics = tmpService.getCharacteristics();
	                	for (int j = 0; j < characteristics.size(); j++) {
	                		BluetoothGattCharacteristic tmp = characteristics.get(j);
	                		allServiceUUid += tmp.getUuid().toString() + "<br>";
	                	}
	                }
                	
                	/* check wechat profile is available on the service  */
                	profileMode = mBluetoothProfileParserManager.getProfileTypeByCharacteristic(tmpService);					
                	if (0L != profileMode)
                	{
                		gattService = tmpService;
                		break;
                	}

	            }
	
	            // Code 2 is the failure code passed to onTestHasWeChatService; code 0 below marks
	            // success.
	            if (false == hasWeChatSvr)
	            {
			        mConnectState = ConnectState.STATE_DISCONNECTED;
			        mHandler.removeCallbacks(mRunnableImpConnect);

			        if (mBLETestCallback != null) {
			        	mBLETestCallback.onTestHasWeChatService(2, info + "Can not find wechat remote device service, disconnect BluetoothGatt");
			        }
			        
			        disconnect();
					return;
	            }
	            
	            if (0L == profileMode)
	            {
	            	Log.e(TAG, "Can't not find profile on wechat service");
			        mConnectState = ConnectState.STATE_DISCONNECTED;
			        mHandler.removeCallbacks(mRunnableImpConnect);

			        if (mBLETestCallback != null) {
			        	mBLETestCallback.onTestHasWeChatService(2, allServiceUUid + "Can not find profile uuid on wechat service, disconnect BluetoothGatt");
			        }
			        
			        hasWeChatSvr = false;
			        disconnect();
			        return;
	            }
				 
				Log.d(TAG, "Discover service success");
					
				if (mBLETestCallback != null) {
					mBLETestCallback.onDiscoverService(true, info);
					mBLETestCallback.onTestHasWeChatService(0, null);
				}
					
				if (null != gattService)
				{
					// On rejection parseService has already set DISCONNECTED and cancelled the
					// connect timer.
					if (!parseService(gattService)) 
					{
						Log.e(TAG, "parseService error. service uuid = " + gattService.getUuid().toString());
						return;
					} else {
						// start enabling indication/notification of the characteristics
				      	if (false == mHandler.sendMessage(mHandler.obtainMessage(MessageWhatBLE_SimpleManager.MESSAGE_WHAT_WRITE_NEXT_DESCRIPTOR))) 
				      	{
							Log.e(TAG,"SendMessage Failed!!! MessageWhat = " + MessageWhatBLE_SimpleManager.MESSAGE_WHAT_WRITE_NEXT_DESCRIPTOR);
							return;
						}
					}  	       
				}				
			} else {
				Log.e(TAG, "Discover services error");

				mConnectState = ConnectState.STATE_DISCONNECTED;
				mHandler.removeCallbacks(mRunnableImpConnect);

				if (mBLETestCallback != null) {
					mBLETestCallback.onDiscoverService(
							false,
							info
							+ "Discover services error, connected BluetoothGATT failed");
					hasWeChatSvr = false;
				}
			}
		}
	}
	
	/**
	 * Each descriptor completion cancels both timers and resets the receive sequence. A failed
	 * status ends the connection, and a success asks for the next descriptor.
	 * setCharacteristicIndication re-arms the descriptor timer for each new write.
	 */
	protected void onDescriptorWriteImp(BluetoothGatt gatt, int status) {
		Log.i(TAG, "------onDescriptorWriteImp------" + " status = " + status);
		
		dataReceivedSeq = 0;

		mHandler.removeCallbacks(mRunnableImpDescriptor);
		mHandler.removeCallbacks(mRunnableImpConnect);

		if (ConnectState.STATE_IDLE == mConnectState) {
			Log.w(TAG, "Close or disconnect is Called, Just Leave");
		} else if (ConnectState.STATE_CONNECTED == mConnectState) {
			Log.w(TAG, "Connected is done, Just Leave");
		} else if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.e(TAG, "Write configure descriptor error");

			mConnectState = ConnectState.STATE_DISCONNECTED;
			if (mBLETestCallback != null) {
				mBLETestCallback.onTestStartIndicating(false, "Write configure descriptor error");
				mBLETestCallback.onConnected(false, "onTestStartIndicating failed");
				disconnect();
			}
		} else {
			if (false == mHandler.sendMessage(mHandler
					.obtainMessage(MessageWhatBLE_SimpleManager.MESSAGE_WHAT_WRITE_NEXT_DESCRIPTOR))) {
				Log.e(TAG,
						"SendMessage Failed!!! MessageWhat = "
								+ MessageWhatBLE_SimpleManager.MESSAGE_WHAT_WRITE_NEXT_DESCRIPTOR);
				return;
			}
		}
	}
	
	/**
	 * Cancels the chunk timeout first. On an error status it reports the failing chunk with the
	 * splitter's totals and moves to the next payload. On success it fetches the next chunk: null
	 * means the payload is fully sent, so success is reported and the next payload starts;
	 * otherwise the chunk is written and the timeout re-armed.
	 */
	protected void onCharacteristicWriteImp(int status) {
		Log.i(TAG, "------onDataWriteCallbackImp------"
				+ " status = "
				+ status);
		
		mHandler.removeCallbacks(mRunnableImpWriteData);
		
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.e(TAG, "write data error: " + status);
			
			if (null != mBLETestCallback) {	    
	   			String info = "write data error: " + status;
	   			
	   			info += "<br>数据包一共[" + mDataSplitManager.getData().length + "]字节" 
	   					+ " 一共分成[" + mDataSplitManager.getSplitCount() + "]数据包"
	   			    	+ " 每个数据包大小为[" + mDataSplitManager.getSplitChunkSize() + "]字节"
	   			    	+ " 发送第[" + mDataSplitManager.getCurrentSplitNum() + "]数据包失败";	   			

	   			mBLETestCallback.onSimpleProfileWrite(false, info, writeSrc); 
	   			
				info += "<br>dump date " + Util.byte2HexString(mDataSplitManager.getData());
				info += "<br>dump date length " + mDataSplitManager.getData().length;
				MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(false, info);
				mBLETestCallback.repostMsg(1, msgObj, 0, 0);
	   		}
			
			// go on with the next queued data
			writeDataImp();
			
		} else {
			
			// A null chunk is the splitter's signal that every chunk of the current payload has
			// been sent.
			byte [] data = mDataSplitManager.getDataChunk();
			if (data == null) 
			{
				String info = "数据包一共[" + mDataSplitManager.getData().length + "]字节" 
		    			+ " 一共分成[" + mDataSplitManager.getSplitCount() + "]数据包"
		    	    	+ " 每个数据大小为[" + mDataSplitManager.getSplitChunkSize();
		    	info += "]字节 全部数据包发送成功";
		    		    	
		    	if (mBLETestCallback != null) {
		    		mBLETestCallback.onSimpleProfileWrite(true, info, writeSrc);
		    	}
				writeDataImp();			
			} 
			else 
			{
				Log.i(TAG, "write next chunk...");
				
				mDataSplitManager.getBluetoothGattCharacteristic().setValue(data);
				
				// The return value is not checked. If the write does not start, the timeout posted
				// next reports it after SEND_TIMEOUT.
				mBluetoothGatt.writeCharacteristic(mDataSplitManager
						.getBluetoothGattCharacteristic());
				
				mHandler.postDelayed(mRunnableImpWriteData,
						BLE_SimpleManager.SEND_TIMEOUT);
			}
	
		}
	}

    /**
     * Clears the per-connection discovery results. profileMode is static, so getProfileType
     * returns 0 from then on for every instance.
     */
    protected void reset() {
		mCharacteristicMap.clear();
		mSetNotificationList.clear();
		
		profileMode = 0L;
	}
	
	/**
	 * 0 until discovery finds a service with a profile, and again after reset or releaseInstance.
	 */
	public long getProfileType() {
		return profileMode;
	}
	
	
	/**
	 * Returns the live map, not a copy, so changes made by a caller affect writeDataImp and
	 * readData lookups.
	 */
	public HashMap<String, BluetoothGattCharacteristic> getCharacteristicsMap() {
		return mCharacteristicMap;
	}

	// enables one queued characteristic at a time; the next one follows its descriptor write
	protected void handleSetNotificationList() {
		while (mSetNotificationList.size() > 0) {
			BluetoothGattCharacteristic tmp = mSetNotificationList.remove(0);
			if (mSelfSession.setCharacteristicIndication(tmp, tmp.getProperties())) {
				return;
			}
			Log.e(TAG, "mSelfSession.setCharacteristicNotification Failed!");
		}

		if (mBLETestCallback != null) {
			mConnectState = ConnectState.STATE_CONNECTED;
			mBLETestCallback.onTestStartIndicating(true, null);
			mBLETestCallback.onConnected(true, "");
			mHandler.removeCallbacks(mRunnableImpConnect);
			mHandler.removeCallbacks(mRunnableImpDescriptor);
		}
	}

	/**
	 * Returns true only when the configuration descriptor write has started and its 5-second timer
	 * is armed. Without the indicate or notify property it returns false without reporting. The
	 * other failures report through onTestStartIndicating.
	 */
	@TargetApi(18)
	protected boolean setCharacteristicIndication(
			BluetoothGattCharacteristic bluetoothGattCharacteristic,
			int proprty) {
		boolean result = false;
		if ((proprty & (BluetoothGattCharacteristic.PROPERTY_INDICATE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY)) == 0) {
			Log.e(TAG, "no indicate and notify");
		} else if (false == mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true)) {
			Log.e(TAG, "Unable to set indicator for read characteristic");
			Log.w(TAG, "Can't not set notification");
			if (mBLETestCallback != null) {
				mBLETestCallback.onTestStartIndicating(false, "Unable to set indicator for characteristic!");
			}
		} else {
			BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic
					.getDescriptor(UUID.fromString(WechatGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (null == descriptor) {
				Log.e(TAG, "Can not get configure descriptor");
				if (mBLETestCallback != null) {
					mBLETestCallback.onTestStartIndicating(false, "Can not get configure descriptor");
				}
			} else {
				Log.i(TAG, "Configure descriptor permissions: " + descriptor.getPermissions());

				// enable indication and/or notification, as the characteristic supports them
				byte[] value = {0, 0};
				if ((proprty & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
					Log.i(TAG, "set indication");
					value[0] |= BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0];
					value[1] |= BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[1];
				}
				if ((proprty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					Log.i(TAG, "set notification");
					value[0] |= BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0];
					value[1] |= BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1];
				}

				if (!descriptor.setValue(value)) {
					Log.e(TAG, "Can not set configure descriptor value");
					if (mBLETestCallback != null) {
						mBLETestCallback.onTestStartIndicating(false, "Can not set configure descriptor value");
					}
				} else if (!mBluetoothGatt.writeDescriptor(descriptor)) {
					Log.e(TAG, "Can not write configure descriptor value");
					if (mBLETestCallback != null) {
						mBLETestCallback.onTestStartIndicating(false, "Can not write configure descriptor value");
					}
				} else {
					mHandler.postDelayed(mRunnableImpDescriptor, 5000);
					Log.i(TAG, "indicate successed");
					result = true;
				}
			}
		}
		return result;
	}

    /**
     * Shared singleton slot. It is volatile so that a cleared value is seen by other threads, and
     * releaseInstance sets it to null.
     */
    protected static volatile BLE_SimpleManager instance = null;

	/**
	 * Static, so all instances report through the same callback. Many failure paths skip both the
	 * report and the disconnect when it is null.
	 */
	protected static BaseTestCallback mBLETestCallback = null;

	protected Runnable mRunnableImpWriteData;
	protected Runnable mRunnableImpDescriptor;
	protected Runnable mRunnableImpConnect;

	// list of data that will be wrote to BTLE (FIFO)
	protected final LinkedList<byte[]> mListDataToSending = new LinkedList<byte[]>();
	/**
	 * True from the first chunk write of a payload until writeDataImp finds the queue empty, or
	 * until initWriteData clears it.
	 */
	protected volatile boolean mIsDataSending = false;

	/**
	 * GATT client callback; every event is handed over to mHandler.
	 */
	protected final BluetoothGattCallback mGattClientCallback = new BluetoothGattCallback()
	{

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState)
		{
			String aLog = "------onConnectionStateChange------"
					+ " connect newState = " + newState 
					+ " op status = " + status
					+ " mConnectState = " + mConnectState;

			Log.i(TAG, aLog);

			// newState goes in arg1, and the status is only logged.
			if (false == mHandler.sendMessage(Message.obtain(mHandler,
					MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_CONNECT_STATE_CHANGE, newState, 0))) {
				Log.e(TAG, "SendMessage Failed!!! MessageWhat = "
						+ MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_CONNECT_STATE_CHANGE);
				return;
			}
		}

		@Override		
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Log.i(TAG, "------onServicesDiscovered------"
					+ " status = "
					+ status);        
	        List<BluetoothGattService> result = gatt.getServices();
	        for (int i = 0; i < result.size(); i++)
	        {
	            BluetoothGattService tmp = result.get(i);
	            UUID uuid = tmp.getUuid();
	            Log.d(TAG, "Service UUID: " + uuid.toString());
	        }
			
			if (false == mHandler.sendMessage(Message.obtain(mHandler,
					MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_SERVICE_DISCOVER, status, 0, gatt)))
			{
				Log.e(TAG, "SendMessage Failed!!! MessageWhat = "+ MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_SERVICE_DISCOVER);
				return;
			}
		}

		@Override		
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status)
		{
			Log.i(TAG, "------onDescriptorWrite------"
					+ " status = "
					+ status);
			
			if (false == mHandler.sendMessage(Message.obtain(mHandler,
					MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_DESCRIPTOR_WRITE, status, 0, gatt)))
			{
				Log.e(TAG, "SendMessage Failed!!! MessageWhat = "+ MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_DESCRIPTOR_WRITE);
				return;
			}
		}

		/* characteristic chanage callback  */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic)
		{
			Log.i(TAG, "------onDataReceive------");

			// The receive and read callbacks lock the same callback object, so the sequence
			// increment, the hook and the post happen atomically with respect to each other.
			synchronized (this) {
				dataReceivedSeq++;
				Log.i(TAG, "DataReceiveSeq = " + dataReceivedSeq);

				dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
				
				gattCallbackOnCharacteristicChanged(gatt, characteristic);

				if (false == mHandler.sendMessage(Message.obtain(mHandler,
						MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_RECEIVE, dataReceivedSeq, dataSrc, characteristic.getValue()))) {
					Log.e(TAG, "SendMessage Failed!!! MessageWhat = " + MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_RECEIVE);
					return;
				}
			}
		}

		/* characteristic read callback  */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			Log.i(TAG, "------onCharacteristicRead------"
					+ " status = "
					+ status);

			// Reads that do not succeed post nothing and report nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (this) {
					dataReceivedSeq++;
					Log.i(TAG, "DataReceiveSeq = " + dataReceivedSeq);

					dataSrc = WechatGattAttributes.ProfileDataSrc.unkown.ordinal();
					
					gattCallbackOnCharacteristicRead(gatt, characteristic, status);
					
					if (false == mHandler.sendMessage(Message.obtain(mHandler,
							MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_READ, dataReceivedSeq, dataSrc,
							characteristic.getValue()))) {
						Log.e(TAG, "SendMessage Failed!!! MessageWhat = "
								+ MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_RECEIVE);
						return;
					}
				}
			}
		}
		
		/**
		 * onCharacteristicWrite
		 * <br>
		 * GATT finish sending data
		 */
		@Override
		public void onCharacteristicWrite(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			Log.i(TAG, "------onDataWriteCallback------"
				+ " status = "
				+ status);        
			
			// Only the status is forwarded; the splitter already holds the characteristic that
			// receives the next chunk.
			if (false == mHandler.sendMessage(Message.obtain(mHandler,
					MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_CHARACTERISTIC_WRITE, status, 0))) {
				Log.e(TAG,
						"SendMessage Failed!!! MessageWhat = "
								+ MessageWhatBLE_SimpleManager.MESSAGE_WHAT_ON_CHARACTERISTIC_WRITE);
				return;
			}
		}
	
	};// End of BluetoothGattCallback    

	// watches the ACL link state of the remote device
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}

			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.d(TAG, "ACL_state: connected");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				Log.d(TAG, "ACL_state: disconnect_req");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
					&& mDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
				Log.d(TAG, "ACL_state: disconnected");
				disconnect();

				if (mBLETestCallback != null) {
					MsgObj.MsgTestObj msgObj = new MsgObj.MsgTestObj(false, " ");
					mBLETestCallback.sendMessage(0, msgObj, 0, 0);
				}
			}
		}
	};

	/**
	 * IDLE means torn down by disconnectImp or closeImp. DISCONNECTED means a failure or link loss
	 * where the GATT client may still exist and connectImp may reuse it.
	 */
	public static final class ConnectState
	{
		/**
		 * 设备连接状态(Connect) <br>
		 */
		public static final int STATE_CONNECTING = 0;
		public static final int STATE_CONNECTED = 1;
		public static final int STATE_DISCONNECTED = 2;
		public static final int STATE_IDLE = 3;
	}

	/**
	 * Message codes that HandlerImp dispatches. Each must be unique because it selects the switch
	 * branch.
	 */
	protected static final class MessageWhatBLE_SimpleManager
	{
		public static final int MESSAGE_WHAT_CONNECT = 0;
		public static final int MESSAGE_WHAT_DISCONNECT = 1;
		public static final int MESSAGE_WHAT_CLOSE = 2;
		public static final int MESSAGE_WHAT_WRITE = 3;
		public static final int MESSAGE_WHAT_ON_CONNECT_STATE_CHANGE = 4;
		public static final int MESSAGE_WHAT_ON_SERVICE_DISCOVER = 5;
		
		public static final int MESSAGE_WHAT_ON_DESCRIPTOR_WRITE = 6;
		
		public static final int MESSAGE_WHAT_ON_CHARACTERISTIC_WRITE = 7;
		public static final int MESSAGE_WHAT_ON_RECEIVE = 8;		
		public static final int MESSAGE_WHAT_ON_READ = 9;
		
		public static final int MESSAGE_WHAT_WRITE_NEXT_DESCRIPTOR = 10; //write next descriptor
		public static final int MESSAGE_WHAT_READ = 11;
	}// End of MessageWhatBLE_SimpleManager

	/**
	 * 20 bytes, the payload that fits in one write under the default ATT MTU of 23 once the 3-byte
	 * ATT header is removed.
	 */
	protected final static int SEND_CHUNK_SIZE = 20;

	protected final static long CONNECT_TIMEOUT = 10000;
	
	protected BluetoothDevice mDevice;	
	/**
	 * session ID used for identify different device connected<br>
	 */
	protected long mSessionId;

	protected int mConnectState; //0-connecting, 1-connected, 2-disconnected, 3-idle

	protected Context mContextCaller;
	protected HandlerThread mThread;
	protected Handler mHandler;

	// characteristics of the parsed service, keyed by uuid
	protected HashMap<String, BluetoothGattCharacteristic> mCharacteristicMap;
	/**
	 * Characteristics awaiting descriptor setup, in the order parseService found them.
	 * handleSetNotificationList consumes it, and reset clears it.
	 */
	protected ArrayList<BluetoothGattCharacteristic> mSetNotificationList;

	
	// BTLE
	protected BluetoothGatt mBluetoothGatt;
	
	protected BLE_SimpleManager mSelfSession;
	protected BluetoothAdapter mAdapter;

	/**
	 * Validates the discovered services and picks the profile type. The subclass must set it,
	 * because nothing in this class assigns it.
	 */
	protected BaseProfileParserManager mBluetoothProfileParserManager;
	
	/**
	 * Holds the payload being sent, its target characteristic and the chunk position. It is used
	 * by both writeDataImp and onCharacteristicWriteImp.
	 */
	protected BLEDataSplitManager mDataSplitManager;
}
