/*
 * Manual test screen for a classic Bluetooth link. It lists push packet kinds from a string array,
 * and shows the connection state as the action bar subtitle. Tapping a row while connected posts a
 * message code to BCTestHandler on the main looper. The handler builds the matching packet with
 * Packet, logs its length and hex dump to LogProcess, and writes it through BCController. The same
 * handler takes the state changes, send results and log text that reach it through
 * BC_TestCallback, and updates mConnectState and the subtitle. The two buttons open edit screens;
 * their results can lower the state to disconnected, and the back key returns the state to the
 * caller as a string.
 */
package com.example.airsync_test.classic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.airsync_test.AirSyncTest_Log;
import com.example.airsync_test.LogProcess;
import com.example.airsync_test.MsgObj.MsgTestObj;
import com.example.airsync_test.Packet;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.classic.BC_AutoTestActivity.ConnectState;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

public class BC_ManualTestActivity extends Activity {

	/**
	 * Obtained in Initialize from BCController.getInstance with the device MAC and a callback
	 * bound to mHandler; the handler writes every outgoing packet through it.
	 */
	private BCController mBCController;
	
	private String mDeviceMac;
	private String mDeviceName;
	private ListView mListView;
	private ActionBar actionBar;
	/**
	 * Gates every send path; it is replaced in onCreate by the launching intent's extra, then by
	 * MSG_FROM_DEVICE messages and by onActivityResult.
	 */
	private ConnectState mConnectState = ConnectState.DISCONNECTED;
	private MyListAdapter myAdapter;
	private Resources res;
	private Button SendDataPush;
	private Button SendDataResponse;
	private static final String TAG = "BC_AutoTestActivity";
	
	/**
	 * Request codes for the two edit screens; onActivityResult matches them as the literals 0 and
	 * 1.
	 */
	private static final int EDIT_PUSH = 0;
	private static final int EDIT_RESPONSE = 1;
	
	private static final int VISIBLE = 0x00000000;
	private static final int INVISIBLE = 0x00000004;
	private static final int GONE = 0x00000008;
	/**
	 * Created on the main looper, so list clicks and the callback's messages are all handled, and
	 * all packets written, on the UI thread in posting order.
	 */
	private BCTestHandler mHandler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_edit);
		SendDataPush = (Button)findViewById(R.id.edit_push);
		SendDataResponse = (Button)findViewById(R.id.edit_resp);
		// These three extra keys are the same ones this activity passes on to both edit screens.
		mDeviceName = getIntent().getStringExtra("RemoteDeviceName");
		mDeviceMac = getIntent().getStringExtra("RemoteDeviceMAC");
		// The launching intent must carry this extra: Initialize passes it straight to
		// setPromtConnectState, whose switch on a null enum would throw.
		mConnectState =(ConnectState) getIntent().getSerializableExtra("BluetoothConnectState");
		// Must be assigned before Initialize runs, because setPromtConnectState writes the
		// subtitle through it.
		actionBar = getActionBar();
		actionBar.setTitle(mDeviceName);
		Initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"******BLE_ManualTest_onResume******");
		// Takes the controller's reports back from an edit screen that has closed.
		mBCController = BCController.getInstance(this, mDeviceMac, new BC_TestCallback(mHandler));
	}
	@Override
	protected void onStop() {
		Log.d(TAG,"******BLE_ManualTest_onStop******");
		super.onStop();

		// Asks the framework to rebuild the options menu the next time it is shown.
		invalidateOptionsMenu();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"******BLE_ManualTest_onDestroy******");

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back hands the state to the caller as a string: only DISCONNECTED gives "Disconnected",
		// so CONNECTING also reports "Connected". The result code is 0. Every other key goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, BC_AutoTestActivity.class);
			intent.putExtra("ConnectState",
					mConnectState == ConnectState.DISCONNECTED ? "Disconnected" : "Connected");
			Log.d(TAG,"onActivityResult_: " +mConnectState);
			setResult(0, intent);
			finish();
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	
	/**
	 * Order matters: res must be set before MyListAdapter is built, since the adapter's field
	 * initializer reads it. The buttons must already have been found by onCreate.
	 */
	public void Initialize() {
		
		res = getResources();
		myAdapter = new MyListAdapter(this);
		mListView= (ListView) findViewById(R.id.push_listView);
		mListView.setAdapter(myAdapter);
		mListView.setOnItemClickListener(mOnClickListener);
		SendDataPush.setOnClickListener(mSendDataPushClickListener);
		SendDataResponse.setOnClickListener(mSendDataResponseClickListener);
		
		
		//show the connect state in the action bar
		setPromtConnectState(mConnectState);
		
		//Create handler
		mHandler = new BCTestHandler(Looper.getMainLooper(), this);

		// The callback gets the handler, not the activity, so device events reach the UI only
		// through messages.
		BC_TestCallback aBCTestCallback = new BC_TestCallback(mHandler);
		// getInstance takes the MAC from the intent; a null result fails the assertion with an
		// AssertionFailedError.
		mBCController = BCController.getInstance(this, mDeviceMac, aBCTestCallback);
		Assert.assertTrue(mBCController != null);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manual_test_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the log item starts an activity; any other item id still returns true and is
		// treated as consumed.
		switch (id) {
		case R.id.manual_test_log:

			Intent intent = new Intent(this, AirSyncTest_Log.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		}
		return true;
	}
	
	private final OnClickListener mSendDataPushClickListener = new OnClickListener() {

		
		@Override
		public void onClick(View v) {
			// When not connected the tap is silently ignored, unlike a list tap, which shows a
			// toast.
			if(mConnectState == ConnectState.CONNECTED){
				Intent intent = new Intent(BC_ManualTestActivity.this, BC_EditPushActivity.class);
				intent.putExtra("RemoteDeviceName",mDeviceName);
				intent.putExtra("RemoteDeviceMAC",mDeviceMac);
				intent.putExtra("BluetoothConnectState", mConnectState);
				// The result comes back to onActivityResult under request code 0, where its
				// ConnectState string is read.
				startActivityForResult(intent, EDIT_PUSH);
			}
		}
	};
	
	private final OnClickListener mSendDataResponseClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mConnectState == ConnectState.CONNECTED){
				Intent intent = new Intent(BC_ManualTestActivity.this, BC_EditResponseActivity.class);
				intent.putExtra("RemoteDeviceName",mDeviceName);
				intent.putExtra("RemoteDeviceMAC",mDeviceMac);
				intent.putExtra("BluetoothConnectState", mConnectState);
				// Result arrives under request code 1 and is handled the same way as the push
				// editor.
				startActivityForResult(intent, EDIT_RESPONSE);
			}
		}
	};
	
	private final OnItemClickListener mOnClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row positions map by index to handler codes, so this switch must follow the order of
			// push_pack_array. For example, position 2 posts code 14 and position 8 posts 18. No
			// row posts SEND_WXWRISTBAND_PUSH, and positions above 8 do nothing.
			if(mConnectState == ConnectState.CONNECTED){
				switch (position) {
				case 0: // ManufactureSvrPush
						Log.d(TAG, "ManufacturerSrv Send Data Push\r\n");
						// obj and args are unused for send codes; the handler builds the packet
						// itself when the message is handled.
						sendMessage(BCTestHandler.SEND_MANUFACTURE_PUSH,null,0,0);
						// The toast appears right away, before the queued message has built or
						// written the packet.
						Toast.makeText(getApplicationContext(), "发送ManufactureServicePush包", Toast.LENGTH_SHORT).show();
					break;
				case 1: // htmlServicePush
						Log.d(TAG, "Html Send Data Push\r\n");
						sendMessage(BCTestHandler.SEND_HTML_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送HtmlPush包", Toast.LENGTH_SHORT).show();
					break;
				case 2:	// enterChatViewPush
						Log.d(TAG, "Switch Enter Chat View Push\r\n");
						sendMessage(BCTestHandler.SEND_SWITCH_ENTER_CHATVIEW_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送EnterDeviceChatViewPush包", Toast.LENGTH_SHORT).show();
					break;
				case 3:	// exitChatViewPush
						Log.d(TAG, "Switch Exit Chat View Push\r\n");
						sendMessage(BCTestHandler.SEND_SWITCH_EXIT_CHATVIEW_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送ExitDeviceChatViewPush包", Toast.LENGTH_SHORT).show();
					break;
				case 4:	// enterHtmlChatViewPush
						Log.d(TAG, "Switch Enter Html Chat View Push\r\n");
						sendMessage(BCTestHandler.SEND_SWITCH_ENTER_HTMLCHATVIEW_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送EnterDeviceHtmlChatViewPush包", Toast.LENGTH_SHORT).show();
					break;
				case 5:	// exitHtmlChatViewPush
						Log.d(TAG, "Switch Exit Html Chat View Push\r\n");
						sendMessage(BCTestHandler.SEND_SWITCH_EXIT_HTMLCHATVIEW_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送ExitDeviceHtmlChatViewPush包", Toast.LENGTH_SHORT).show();
					break;
				case 6:	// enterBackGroundPush
						Log.d(TAG, "Switch Background Push\r\n");
						sendMessage(BCTestHandler.SEND_SWITCH_ENTER_BACKGROUND_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送EnterBackgroundPush包", Toast.LENGTH_SHORT).show();
					break;
				case 7:	// enterForgroundPush
						Log.d(TAG, "Switch Forground Push\r\n");
						sendMessage(BCTestHandler.SEND_SWITCH_ENTER_FORGROUND_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送EnterForgroundPush包", Toast.LENGTH_SHORT).show();
					break;
				case 8:	// enterSleepPush
						Log.d(TAG, "Switch Sleep Push\r\n");
						sendMessage(BCTestHandler.SEND_SWITCH_ENTER_SLEEP_PUSH, null, 0, 0);
						Toast.makeText(getApplicationContext(), "发送SleepPush包", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}else{
				// Any state other than CONNECTED, including CONNECTING, ends up here and nothing
				// is queued.
				Toast.makeText(getApplicationContext(), "设备断开连接，发送失败！", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Row count and row text come straight from the string array; the item id is just the
	 * position.
	 */
	class MyListAdapter extends BaseAdapter{


		/**
		 * Read once when the adapter is built; this depends on the outer res already being set.
		 */
		private final String[] pushPackage = res.getStringArray(R.array.push_pack_array);
		private LayoutInflater inflater;
		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return pushPackage.length;
		}
		@Override
		public Object getItem(int position) {
			return pushPackage[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupHolder groupHolder = null;
			// View holder reuse: a new row view is inflated once and tagged with its holder, and
			// recycled views read the holder back from the tag instead of calling findViewById
			// again.
			if (convertView == null) {
				getLayoutInflater();
				// Inflated with no parent, so the item layout's root layout parameters are not
				// applied against the ListView.
				convertView = inflater.inflate(R.layout.manual_edit_item, null);
				groupHolder = new GroupHolder();
				groupHolder.pushPack = (TextView) convertView.findViewById(R.id.push_pack);
				convertView.setTag(groupHolder);			
			}else{
				groupHolder = (GroupHolder)convertView.getTag();
			}
			groupHolder.pushPack.setText(pushPackage[position]);

			return convertView;
		}
	}
	class GroupHolder{
		public TextView pushPack;
	}
	
	/**
	 * Wraps Message.obtain so callers pass what, obj and the two args in one call.
	 * Handler.sendMessage returns false when the message cannot be queued, usually because the
	 * looper is exiting, and that case is only logged.
	 */
	private void sendMessage(int what, Object obj, int arg1, int arg2) {
		Log.d(TAG,"sendMessage what = " +what);
		if (!mHandler.sendMessage(Message.obtain(mHandler, what, arg1, arg2, obj))) {
			Log.e(TAG,"SendMessage Failed!!! MessageWhat = %d " + what);
		}
	}

	/**
	 * Static, and holds the activity only through a WeakReference, so pending messages don't keep
	 * a finished activity reachable.
	 */
	public static class BCTestHandler extends Handler {
		/**
		 * Codes 0, 1 and 6 expect a MsgTestObj in obj; codes 11 to 22 carry no payload and name
		 * the packet to build.
		 */
		static final int MSG_FROM_DEVICE = 0;
		static final int SEND_DATA_RESULT = 1;
		static final int LOG_INFORMATION = 6;
		static final int SEND_MANUFACTURE_PUSH = 11;
		static final int SEND_WXWRISTBAND_PUSH = 12;
		static final int SEND_HTML_PUSH = 13;
		static final int SEND_SWITCH_ENTER_CHATVIEW_PUSH = 14;
		static final int SEND_SWITCH_EXIT_CHATVIEW_PUSH = 15;
		static final int SEND_SWITCH_ENTER_BACKGROUND_PUSH = 16;
		static final int SEND_SWITCH_ENTER_FORGROUND_PUSH = 17;
		static final int SEND_SWITCH_ENTER_SLEEP_PUSH = 18;
		static final int SEND_SWITCH_ENTER_HTMLCHATVIEW_PUSH = 21;
		static final int SEND_SWITCH_EXIT_HTMLCHATVIEW_PUSH = 22;

		private final WeakReference<BC_ManualTestActivity> mWeakRef;
		
		public BCTestHandler(Looper aLooper, BC_ManualTestActivity bc_ManualTestActivity) {
			super(aLooper);
			mWeakRef = new WeakReference<BC_ManualTestActivity>(bc_ManualTestActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BC_ManualTestActivity bcActivity = mWeakRef.get();
			// If the activity has already been collected, the message is dropped and only an error
			// is logged.
			if(null == bcActivity) {
				Log.e(TAG, "null == BCMainTestActivity");
				return;
			}
			
			switch(msg.what) {
			case MSG_FROM_DEVICE:
				MsgTestObj fromDevice = (MsgTestObj)msg.obj;
				ConnectState aState;
				// getBool gives only two outcomes here, so this path never sets CONNECTING; a
				// false value also shows a disconnect toast.
				if(fromDevice.getBool()) {
					aState = ConnectState.CONNECTED;
					
				} else {
					aState = ConnectState.DISCONNECTED;
					Toast.makeText(bcActivity, "设备断开连接！", Toast.LENGTH_SHORT).show();
				}
				
				Log.d(TAG, "ManualTestStateChange: " + aState);
				bcActivity.mConnectState = aState;
				bcActivity.setPromtConnectState(aState);
				
				// getInfo is passed to setLogPromt, which casts it to String, so the sender must
				// supply a String or null.
				bcActivity.setLogPromt(fromDevice.getInfo());
				
				// trigger view to refresh and the menu will be re-create
				bcActivity.invalidateOptionsMenu();
				break;
			case SEND_DATA_RESULT:
				MsgTestObj sendDataResult = (MsgTestObj)msg.obj;
				// Starts as the success line and is replaced by a red HTML line plus the error
				// info when getBool is false.
				String logInfo = "**** send data success ****<br>";
				if(!sendDataResult.getBool()) {
					logInfo = "<font color='#ff0000'>**** send data failed ****</font><br>";
					logInfo += (sendDataResult.getInfo() + "<br>");
					Toast.makeText(bcActivity, "发送Push包失败!", Toast.LENGTH_SHORT).show();
				}
				bcActivity.setLogPromt(logInfo);
				break;
			case LOG_INFORMATION:
				MsgTestObj logMsgTestObj = (MsgTestObj)msg.obj;
				bcActivity.setLogPromt(logMsgTestObj.getInfo());
				break;
			// Each send case follows one pattern: build the bytes, log the length, and write only
			// if the array is non-empty. For example, a 5-byte packet logs "data len = 5" and its
			// hex dump, then goes to writeData, while an empty array is only logged.
			case SEND_MANUFACTURE_PUSH:{
				byte[] manufactureSvrPush = Packet.getManufacturePush();
				String logstr = "**** send ManufactureSvr Push ****<br>";
				logstr += "data len = " + manufactureSvrPush.length;
				if(manufactureSvrPush.length == 0) {
					logstr += "<br>get an empty " + "manufactureSvrPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					// The log entry is recorded before writeData, so it shows the attempt even if
					// the write later fails.
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(manufactureSvrPush, manufactureSvrPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(manufactureSvrPush);
				}
				break;
			}
			// Handled like the others, but no list row in this activity posts this code.
			case SEND_WXWRISTBAND_PUSH:{
				byte[] wxWristbandPush = Packet.getwxWristBandPush();
				String logstr = "**** send wxWristBand Push ****<br>";
				logstr += "data len = " + wxWristbandPush.length;
				if(wxWristbandPush.length == 0) {
					logstr += "<br>get an empty " + "wxWristBandPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(wxWristbandPush, wxWristbandPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(wxWristbandPush);
				}
				break;
			}
			// Same build, log and write pattern; only the packet source and the label change.
			case SEND_HTML_PUSH:{
				byte[] htmlPush = Packet.getHtmlPush();
				String logstr = "**** send Html Push ****<br>";
				logstr += "data len = " + htmlPush.length;
				if(htmlPush.length == 0) {
					logstr += "<br>get an empty " + "htmlPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(htmlPush, htmlPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(htmlPush);
				}
				break;
			}
			case SEND_SWITCH_ENTER_CHATVIEW_PUSH:{
				byte[] enterChatViewPush = Packet.getSwitchEnterChatViewPush();
				String logstr = "**** send Enter DeviceChatView Push ****<br>";
				logstr += "data len = " + enterChatViewPush.length;
				if(enterChatViewPush.length == 0) {
					logstr += "<br>get an empty " + "enterDeviceChatViewPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(enterChatViewPush, enterChatViewPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(enterChatViewPush);
				}
				break;
			}
			case SEND_SWITCH_EXIT_CHATVIEW_PUSH:{
				byte[] exitChatViewPush = Packet.getSwitchExitChatViewPush();
				String logstr = "**** send Exit DeviceChatView Push ****<br>";
				logstr += "data len = " + exitChatViewPush.length;
				if(exitChatViewPush.length == 0) {
					logstr += "<br>get an empty " + "exitChatViewPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(exitChatViewPush, exitChatViewPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(exitChatViewPush);
				}
				break;
			}
			// Packet.getSwitchBackgroudPush supplies the bytes; an empty result skips the write.
			case SEND_SWITCH_ENTER_BACKGROUND_PUSH:{
				byte[] enterBackgroundPush = Packet.getSwitchBackgroudPush();
				String logstr = "**** send enterBackground Push ****<br>";
				logstr += "data len = " + enterBackgroundPush.length;
				if(enterBackgroundPush.length == 0) {
					logstr += "<br>get an empty " + "enterBackgroundPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(enterBackgroundPush, enterBackgroundPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(enterBackgroundPush);
				}
				break;
			}
			case SEND_SWITCH_ENTER_FORGROUND_PUSH:{
				byte[] enterForgroundPush = Packet.getSwitchForgroudPush();
				String logstr = "**** send enterForground Push ****<br>";
				logstr += "data len = " + enterForgroundPush.length;
				if(enterForgroundPush.length == 0) {
					logstr += "<br>get an empty " + "enterForgroundPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(enterForgroundPush, enterForgroundPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(enterForgroundPush);
				}
				break;
			}
			case SEND_SWITCH_ENTER_SLEEP_PUSH:{
				byte[] enterSleepPush = Packet.getSwitchSleepPush();
				String logstr = "**** send enterSleep Push ****<br>";
				logstr += "data len = " + enterSleepPush.length;
				if(enterSleepPush.length == 0) {
					logstr += "<br>get an empty " + "enterSleepPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(enterSleepPush, enterSleepPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(enterSleepPush);
				}
				break;
			}
			// Codes 21 and 22 fall outside the 11 to 18 range, but they are dispatched the same
			// way.
			case SEND_SWITCH_ENTER_HTMLCHATVIEW_PUSH:{
				byte[] enterHtmlChatViewPush = Packet.getSwitchEnterChatHtmlViewPush();
				String logstr = "**** send Enter HtmlChatView Push ****<br>";
				logstr += "data len = " + enterHtmlChatViewPush.length;
				if(enterHtmlChatViewPush.length == 0) {
					logstr += "<br>get an empty " + "enterHtmlChatViewPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(enterHtmlChatViewPush, enterHtmlChatViewPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(enterHtmlChatViewPush);
				}
				
				break;
			}
			case SEND_SWITCH_EXIT_HTMLCHATVIEW_PUSH:{
				byte[] exitHtmlChatViewPush = Packet.getSwitchExitChatHtmlViewPush();
				String logstr = "**** send Exit HtmlChatView Push ****<br>";
				logstr += "data len = " + exitHtmlChatViewPush.length;
				if(exitHtmlChatViewPush.length == 0) {
					logstr += "<br>get an empty " + "exitHtmlChatViewPush pack.";
					bcActivity.setLogPromt(logstr);
				} else {
					logstr += ( "<br>data dump = " + Util.byteArray2HexString(exitHtmlChatViewPush, exitHtmlChatViewPush.length) + "<br>");
					bcActivity.setLogPromt(logstr);
					//sent the packet
					bcActivity.mBCController.writeData(exitHtmlChatViewPush);
				}
			
				break;
			}
		}
		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cases 0 and 1 are EDIT_PUSH and EDIT_RESPONSE and behave the same. A "Disconnected"
		// string lowers the state, and any other string leaves it as it was, so a child screen can
		// never raise it to CONNECTED. data and its ConnectState extra must be present.
		switch (requestCode) {
		case 0:
			Bundle mBundle = data.getExtras();
			Log.d(TAG,"onActivityResult: " +mBundle.getString("ConnectState"));
			if (mBundle.getString("ConnectState").equals("Disconnected")) {
				mConnectState = ConnectState.DISCONNECTED;
			}
			// The subtitle is refreshed even when the state did not change.
			setPromtConnectState(mConnectState);
			break;
		case 1:
			Bundle mBundle1 = data.getExtras();
			Log.d(TAG,"onActivityResult: " +mBundle1.getString("ConnectState"));
			if (mBundle1.getString("ConnectState").equals("Disconnected")) {
				mConnectState = ConnectState.DISCONNECTED;
			}
			setPromtConnectState(mConnectState);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The argument must be a String or null, or the cast throws ClassCastException. "<br>" is
	 * appended so each entry ends its own line in the HTML log; for example, "abc" is stored as
	 * "abc<br>".
	 */
	public void setLogPromt(Object objTxt) {
		String strTxt = (String)objTxt;
		LogProcess.getInstance().addLogStr(strTxt+"<br>");
	}
	/**
	 * Turns the state into subtitle text ending in a carriage return; any value outside the three
	 * listed states gives a single space.
	 */
	private void setPromtConnectState(ConnectState aState) {
		StringBuilder remoteDeviceMsg = new StringBuilder();
		switch (aState) {
			case DISCONNECTED: 
				remoteDeviceMsg.append("Disconnected\r");
				break;
			case CONNECTED: 
				remoteDeviceMsg.append("Connected\r");
				break;
			case CONNECTING:
				remoteDeviceMsg.append("Connecting\r");
				break;
			default:
				remoteDeviceMsg.append(" ");
				break;
		}

		Log.d(TAG,"ManualTestStateChange: " + remoteDeviceMsg);
		actionBar.setSubtitle(remoteDeviceMsg);
	}
}
