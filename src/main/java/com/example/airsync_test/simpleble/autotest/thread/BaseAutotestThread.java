/*
 * Runs a BLE device conformance test on a worker thread: run checks the advertising record,
 * connects, reads the profile type, and then hands profile checks and indicate-step UI to
 * subclasses. Progress reaches the UI as TestInfo objects posted to bleTestHandler. Results come
 * back by polling baseHandler and activity flags between short sleeps. stopMe sets the shared
 * enableThread and finish flags, which most loops and steps check, so one failed step makes later
 * steps return early. Subclasses must assign mBLEController, bleTestHandler, aBLETestCallback,
 * mDeviceRec, mDeviceMac and activity before the thread starts.
 */
package com.example.airsync_test.simpleble.autotest.thread;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.airsync_test.App;
import com.example.airsync_test.MsgObj;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity;
import com.example.airsync_test.simpleble.autotest.handler.BaseHandler;
import com.example.airsync_test.simpleble.blemanager.BLE_SimpleManager;
import com.example.airsync_test.simpleble.testcallback.BaseTestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

public abstract class BaseAutotestThread extends Thread
{
	protected String TAG;
	protected BaseHandler baseHandler;
	protected BaseAutotestActivity activity;
	/**
	 * WriteTimer gives up once its slept total reaches this value; with WRITE_TIME at 1000 that
	 * allows six one-second sleeps.
	 */
	protected final int WRITE_TIME_TIMEOUT = 6000;
	protected final int WRITE_TIME = 1000;
	protected static final int READ_TIME = 50;
	protected boolean enableThread = true;
	protected volatile boolean finish = false;
	/**
	 * Static, so all test threads share it; initBleProfileType sets it and subclasses read it in
	 * checkBleProfileType.
	 */
	protected static long profileType;
	protected BLE_SimpleManager mBLEController;
	protected BaseTestCallback aBLETestCallback;
	protected Handler bleTestHandler;
	protected String mDeviceMac, mDeviceRec;
	protected HashMap<String, BluetoothGattCharacteristic> characteristicMap;  // map the uuids to characteristic
	Resources resources;

	/**
	 * Bounds a polling loop: each sleep call blocks WRITE_TIME and adds it to the total, and once
	 * the total reaches WRITE_TIME_TIMEOUT it returns false without sleeping. An interrupted sleep
	 * adds nothing but still returns true.
	 */
	protected class WriteTimer
	{
		private int time = 0;

		public boolean sleep()
		{
			if (time >= WRITE_TIME_TIMEOUT)
			{
				return false;
			}
			try
			{
				Thread.sleep(WRITE_TIME);
				time += WRITE_TIME;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return true;
		}

		public void reset()
		{
			time = 0;
		}
	}

	/**
	 * Works like WriteTimer but takes its limit and step from the constructor; for example,
	 * GenTimer(2000, 500) allows four 500 ms sleeps before returning false.
	 */
	protected class GenTimer
	{
		private int time = 0;
		private int end, step;

		public GenTimer(int count, int step)
		{
			this.end = count;
			this.step = step;
		}

		public boolean sleep()
		{
			if (time >= end)
			{
				return false;
			}
			try
			{
				Thread.sleep(step);
				time += step;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return true;
		}
	}

	public BaseAutotestThread(BaseHandler baseHandler)
	{
		this.baseHandler = baseHandler;
		resources = App.getContext().getResources();
		TAG = this.getName();
	}
	protected int min(int a,int b){
		return a < b? a: b;
	}

	protected void timeOutTestStep(BaseAutotestActivity.TestInfo testInfo)
	{
		timeOutTestStep(testInfo, "");
	}

	protected void timeOutTestStep(BaseAutotestActivity.TestInfo testInfo,String msg)
	{
		testInfo.setFailState();
		testInfo.items.add("<font color='#cc0000'>"+msg+"超时!</font>");
		updateTestStep(testInfo);
	}

	/**
	 * Posts a group-size query tagged with a random hash, then polls for up to about 2000 ms until
	 * the activity reports a reply carrying the same hash. The returned step takes its position
	 * from getGroupSize even if no matching reply arrived in time.
	 */
	protected BaseAutotestActivity.TestInfo newTestStep()
	{
		Random random = new Random();
		int hash = random.nextInt();
		this.activity.resetGetGroupSizeMsg();
		sendMsgToGetGroupSize(hash);
		BaseAutotestActivity.TestInfo testInfo = new BaseAutotestActivity.TestInfo();
		testInfo.procState = true;

		GenTimer timer = new GenTimer(2000, 500);
		while (!(this.activity.hasGroupSizeMsg && this.activity.groupSizeMsgHash == hash) && timer.sleep())
			;
		testInfo.position = this.activity.getGroupSize();

		return testInfo;

	}

	public void stopMe()
	{
		enableThread = false;
		finish = true;
	}

	/**
	 * String.split treats NewLineFlag as a regular expression and drops trailing empty strings;
	 * the result is copied into a new modifiable list.
	 */
	public static ArrayList<String> explodeLine(String src)
	{
		String[] array = src.split(BLE_SimpleManager.NewLineFlag);
		return new ArrayList<String>(Arrays.asList(array));
	}

	public BaseHandler getAutotestBaseHandler()
	{
		return baseHandler;
	}

	/**
	 * True only when the controller's connect state equals 1.
	 */
	public boolean isConnected()
	{
		return BLE_SimpleManager.ConnectState.STATE_CONNECTED == mBLEController.getConnectState();
	}

	public void close()
	{
		enableThread = false;
		mBLEController.close();
		BLE_SimpleManager.releaseInstance();
	}

	/*Main entrance */
	@Override
	public void run()
	{
		//1 check broadcast and connect
		checkBleBroadcastAndConnect();

		//2 show connect test ui
		initConnectTestUi();

		//3 get profile data from device
		initBleProfileType();

		//4 check if profile type is ok
		checkBleProfileType();

		//5 test connect
		testConnect();

		//6 init indicate step ui
		initIndicateStepUi();
	}

	abstract void checkBleProfileType();

	/**
	 * Walks advertising structures laid out as [length][type][data...], where length counts the
	 * type byte plus the data, so the next structure starts at i + fieldLength + 1. It returns the
	 * data of the first type-0xFF structure whose length is at least 9. For example, 0A FF
	 * followed by nine bytes gives fieldLength 10 and copies 9 bytes. It returns null if no such
	 * structure is found or the data would run past the end of the record.
	 */
	private byte[] getManufData(byte[] broadcastRec)
	{
		byte[] manufData = null;
		int i = 0;
		int nlength = broadcastRec.length;
		while (i + 1 < nlength)
		{
			int fieldLength = broadcastRec[i] & 0xFF;
			if (broadcastRec[i + 1] == (byte) 0xFF)
			{
				if (fieldLength >= 9)
				{
					int mLength = fieldLength - 1;
					// Stops instead of copying past the array end when the declared length is
					// longer than the bytes left.
					if (mLength > nlength - (i + 2))
						break;
					manufData = new byte[mLength];
					System.arraycopy(broadcastRec, i + 2, manufData, 0, mLength);
					break;
				}
			}
			// A zero length byte ends the meaningful part of the record, so the scan stops there.
			if (fieldLength == 0)
				break;
			i += fieldLength + 1;
		}
		return manufData;
	}

	protected abstract void testConnect();

	protected void initConnectTestUi()
	{
		if (!finish)
		{
			BaseAutotestActivity.TestInfo testInfo = new BaseAutotestActivity.TestInfo();
			testInfo.group = resources.getStringArray(R.array.base_steps)[1];
			testInfo.tip = resources.getStringArray(R.array.base_tips)[1];
			addTestStep(testInfo);
		}
	}

	/**
	 * Runs only if the service test succeeded: it waits in 100 ms steps for the handler to report
	 * a connection, then copies the profile type and characteristic map from the controller.
	 * Otherwise it disconnects and posts a what-0 message with a failed MsgTestObj.
	 */
	protected void initBleProfileType()
	{
		if (!finish)
		{
			if(baseHandler.getWeChatSvrTestResult()){
				while (enableThread)
				{
					if(finish)
						break;
					if (baseHandler.getIsConnect())
					{
						profileType = mBLEController.getProfileType();
						characteristicMap = mBLEController.getCharacteristicsMap();
						break;
					}
					else
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}else{
				mBLEController.disconnect();
				Log.d(TAG,"Disconnect if disable");
				MsgObj.MsgTestObj obj = new MsgObj.MsgTestObj(false, " ");
				bleTestHandler.sendMessage(Message.obtain(bleTestHandler, 0, 0, 0, obj));
			}
		}

	}

	protected abstract void initIndicateStepUi();

	/**
	 * Adds step 0 to the UI and checks that the advertising record contains the service UUID. It
	 * then checks that the manufacturer data ends with the device MAC, connects, and waits for the
	 * handler's service-test outcome. That single outcome updates step 0 once before the method
	 * returns.
	 */
	protected void checkBleBroadcastAndConnect()
	{
		BaseAutotestActivity.TestInfo testInfo = new BaseAutotestActivity.TestInfo();
		testInfo.group = resources.getStringArray(R.array.base_steps)[0];
		testInfo.tip = resources.getStringArray(R.array.base_tips)[0];
		testInfo.position = 0;
		addTestStep(testInfo);

		// Check device broadcast record
		byte[] byteDevRec = Util.hexString2Byte(mDeviceRec);
		Log.d(TAG, "DeviceRec: " + mDeviceRec);
		boolean isManufatureDataSuc = false;
		String ManufatureDataInfo = null;
		BaseAutotestActivity.TestInfo testBroadcastInfo = testInfo.clone();
		testBroadcastInfo.position = 0;
		if (mBLEController.parseBroadcastServiceUuid(byteDevRec))// currently careless about device name
		{
			aBLETestCallback.onTestHasBroadcastRec(true);
			aBLETestCallback.showLog("广播包：" + mDeviceRec + "<br>");

			// Check manufacture specific data include mac address

			byte[] manufData = getManufData(byteDevRec);
			// fieldLength of at least 9 guarantees at least 8 data bytes, so the last six are
			// always present and are taken as the MAC.
			if (manufData != null)
			{
				byte[] mac = new byte[6];
				int len = manufData.length;
				for (int j = 0; j < 6; j++)
					mac[j] = manufData[len + j - 6];
				Log.d(TAG, "MAC addr: " + Util.byteArray2HexString(mac, mac.length));

				String macStr = Util.byteArray2HexString(mac, mac.length);
				// Both MACs are compared as long values, so the hex formatting of the string form
				// does not affect the result.
				long macLong = Util.hexString2Long(macStr);
				long macAddr = Util.macString2Long(mDeviceMac);
				Log.d(TAG, "macAddr: " + macAddr + "; macLong: " + macLong);
				if (macLong == macAddr)
				{
					isManufatureDataSuc = true;
					ManufatureDataInfo = "广播包中 manufacture specific data 字段中MAC地址校验成功.";
				}
				else
				{
					isManufatureDataSuc = false;
					ManufatureDataInfo = "<font color='#ff0000'>Warnning: 广播包中 manufacture specific data 字段中MAC地址填充有误，或不以MAC地址结尾!</font>";
				}
			}
			else
			{
				isManufatureDataSuc = false;
				ManufatureDataInfo = "<font color='#ff0000'>Warnning: 广播包中没有 manufacture specific data 字段，或不以MAC地址结尾!</font>";
			}

			aBLETestCallback.onTestManufatureData(isManufatureDataSuc, ManufatureDataInfo);

			// Connect to device
			mBLEController.connect();

			// Process connect callback
			while (enableThread)
			{
				if(finish)
					break;
				baseHandler.getWeChatRadio();
				if (baseHandler.getIsWeChatSvrTest())
				{
					BaseAutotestActivity.TestInfo testConnInfo = testInfo.clone();
					testConnInfo.procState = false;
					if (baseHandler.getWeChatSvrTestResult())
					{
						testConnInfo.setSuccessState();
						testConnInfo.items.add("WeChat Service Test Success: Discovered WeChat Service");

						// A MAC mismatch does not fail the step; it only marks it with a warning.
						if (isManufatureDataSuc)
							testConnInfo.warning = false;
						else
							testConnInfo.warning = true;

						testConnInfo.items.add(ManufatureDataInfo);
					}
					else
					{
						testConnInfo.setFailState();
						// An empty handler message is reported as a physical connection failure.
						if(baseHandler.getWeChatSvrTestMsg().length() == 0)
						{
							testConnInfo.items.add("<font color='#ff0000'>Error: 无法进行物理连接，设备可能距离太远 </font>");
						}
						else
						{
							testConnInfo.items.add(baseHandler.getWeChatSvrTestMsg());
						}
						stopMe();
					}
					updateTestStep(testConnInfo);
					Log.d(TAG, "step1 errMsg: " + testConnInfo.items.get(0).toString());
					return;
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			testBroadcastInfo.procState = false;
			testBroadcastInfo.warning = false;
			testBroadcastInfo.state = false;
			testBroadcastInfo.items.add("<font color='#ff0000'>Error: Has no WeChat service(0xFEE7) in broadcast record! </font>");
			updateTestStep(testBroadcastInfo);
			stopMe();
			return;
		}

	}

	/**
	 * Returns start when the bounds are equal and -1 when end < start; otherwise it returns
	 * nextInt(end) % (end - start + 1) + start. For example, (40000, 10000) gives 0..39999 mod
	 * 30001 plus 10000, which lies in 10000..40000. nextInt needs end greater than zero.
	 */
	protected int getRandomData(int end, int start)
	{
		if (end == start)
			return start;
		if (end < start)
			return -1;
		Random random = new Random();
		return random.nextInt(end) % (end - start + 1) + start;
	}

	protected void sleepReadTime()
	{
		try
		{
			Thread.sleep(READ_TIME);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	protected void sendMessage(Message msg)
	{
		bleTestHandler.sendMessage(msg);
	}

	protected void addTestStep(BaseAutotestActivity.TestInfo testInfo)
	{
		// Message code 50 adds a new step row; updateTestStep uses 51 to replace an existing one.
		sendMessage(Message.obtain(bleTestHandler, 50, testInfo));
	}

	protected  void sendMsgToGetGroupSize(int hash)
	{
		// The hash goes into both arg1 and arg2 so the activity can echo it back for newTestStep
		// to match.
		sendMessage(Message.obtain(bleTestHandler, 53, hash, hash));
	}

	protected void updateTestStep(BaseAutotestActivity.TestInfo testInfo)
	{
		sendMessage(Message.obtain(bleTestHandler, 51, testInfo));
	}

	/**
	 * Blocks in 50 ms steps until the activity reports that all steps are done, without checking
	 * the stop flags, then posts code 54.
	 */
	protected void sendSuccessMessage()
	{
		// wait until the activity reports that every test step is done
		while(true)
		{
			if(this.activity.checkDoneAllTest())
				break;
			try
			{
				Thread.sleep(READ_TIME);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		bleTestHandler.sendMessage(bleTestHandler.obtainMessage(54));
	}

	protected void sendFailMessage()
	{
		waitToFail();
		bleTestHandler.sendMessage(bleTestHandler.obtainMessage(55));
	}

	/**
	 * Empty hook that subclasses can override to delay before sendFailMessage posts code 55.
	 */
	protected void waitToFail(){

	}

	protected void sendEnableRetestMessage()
	{
		bleTestHandler.sendMessage(bleTestHandler.obtainMessage(52));
	}

	protected boolean checkConnectState()
	{
		// False only when the controller's connect state equals 2.
		return mBLEController.getConnectState() != BLE_SimpleManager.ConnectState.STATE_DISCONNECTED;
	}

	/**
	 * When the connection is down it marks the step failed, reports it and calls stopMe, so the
	 * caller's loop and later steps exit.
	 */
	protected boolean checkConnect(BaseAutotestActivity.TestInfo testInfo)
	{
		if (!checkConnectState())
		{
			testInfo.setFailState();
			testInfo.items.add("无法和设备建立连接");
			updateTestStep(testInfo);
			stopMe();
			return false;
		}
		return true;
	}
}
