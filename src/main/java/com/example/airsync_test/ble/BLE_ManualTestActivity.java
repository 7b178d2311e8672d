/*
 * Runs a manual test screen for one BLE device. It shows a list of ready-made push packets, and
 * tapping one while connected builds that packet and writes it to the device. Two buttons open
 * editor screens for custom push and response packets. The device name, MAC and connection state
 * come from the launching intent, and Initialize wires the list, the buttons and a BLEController
 * obtained for that MAC. Each tap posts a message code to BLETestHandler on the main looper, which
 * builds the packet with Packet, logs it through LogProcess and calls writeData. The same handler
 * receives state changes, send results and info text through the callback given to the controller,
 * and mConnectState, shared by all these paths, gates each send.
 */
package com.example.airsync_test.ble;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.airsync_test.AirSyncTest_Log;
import com.example.airsync_test.LogProcess;
import com.example.airsync_test.MsgObj;
import com.example.airsync_test.Packet;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.ble.BLE_AutoTestActivity.ConnectState;

import java.lang.ref.WeakReference;

public class BLE_ManualTestActivity extends Activity {
	private static final String TAG = "BLE_AutoTestActivity";
	
	private static final int GONE = View.GONE;
	private static final int VISIBLE = View.VISIBLE;
	private static final int INVISIBLE = View.INVISIBLE;

	private BLEController mBLEController;
	private BLETestHandler mHandler;
	
	/**
	 * Overwritten in onCreate by the BluetoothConnectState extra. Afterwards it changes only
	 * through handler message 0 or an editor result reporting "Disconnected".
	 */
	private ConnectState mConnectState = ConnectState.DISCONNECTED;
	private String mDeviceName;
	private String mDeviceMac;
	
	private ActionBar actionBar;
	private Resources res;
	private MyListAdapter myAdapter;
	private ListView mListView;
	
	private Button SendDataPush;
	private Button SendDataResponse;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell which editor
	 * returned.
	 */
	private static final int EDIT_PUSH = 0;
	private static final int EDIT_RESPONSE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_manual_edit);
		SendDataPush = (Button) findViewById(R.id.edit_push);
		SendDataResponse = (Button) findViewById(R.id.edit_resp);
		// These three extra keys are the same ones forwarded to both editor activities, so the
		// editors receive what this screen received.
		mDeviceName = getIntent().getStringExtra("RemoteDeviceName");
		mDeviceMac = getIntent().getStringExtra("RemoteDeviceMAC");
		mConnectState= (ConnectState) getIntent().getSerializableExtra("BluetoothConnectState");
		actionBar = getActionBar();
		actionBar.setTitle(mDeviceName);
		
		// Must run after actionBar is assigned, because Initialize calls setPromtConnectState,
		// which writes the action bar subtitle.
		Initialize();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "******BLE_ManualTest_onResume******");
		// Takes the controller's reports back from an edit screen that has closed.
		mBLEController = BLEController.getInstance(Util.macString2Long(mDeviceMac), getApplicationContext(), new BLE_TestCallback(mHandler), 0);
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "******BLE_ManualTest_onStop******");
		super.onStop();
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "******BLE_ManualTest_onDestroy******");
	}
	
	/**
	 * Back reports the current state to the caller as a string extra and finishes, returning
	 * false. Other keys go to the default handling. CONNECTING is not DISCONNECTED, so it is
	 * reported as "Connected".
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent resultIntent =  new Intent(this, BLE_AutoTestActivity.class);
			String currentConnState = null;
			if(mConnectState == ConnectState.DISCONNECTED) {
				currentConnState = "Disconnected";
			} else {
				currentConnState = "Connected";
			}
			resultIntent.putExtra("ConnectState",currentConnState);
			Log.d(TAG,"onActivityResult_: " + mConnectState);
			// Result code 0 is the value of Activity.RESULT_CANCELED. The state is carried only in
			// the ConnectState extra, not in the code.
			setResult(0, resultIntent);
			this.finish();
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		
		return status;
	}

	/**
	 * Order matters here. res must be set before MyListAdapter is built, because the adapter's
	 * field initializer reads it. The handler must exist before the callback that wraps it, and
	 * the callback before the controller is fetched. The MAC string is converted to a long key for
	 * BLEController.getInstance.
	 */
	public void Initialize() {
		res = getResources();
		myAdapter = new MyListAdapter(this);
		mListView = (ListView) findViewById(R.id.push_listView);
		mListView.setAdapter(myAdapter);
		mListView.setOnItemClickListener(mOnClickListener);
		SendDataPush.setOnClickListener(mSendDataPushClickListener);
		SendDataResponse.setOnClickListener(mSendDataResponseClickListener);
		
		setPromtConnectState(mConnectState);
		
		// Binding to the main looper makes every toast, subtitle and menu change in handleMessage
		// run on the UI thread, whichever thread posts the message.
		mHandler = new BLETestHandler(Looper.getMainLooper(), this);
		BLE_TestCallback aBLETestCallback = new BLE_TestCallback(mHandler);
		mBLEController = BLEController.getInstance(Util.macString2Long(mDeviceMac), getApplicationContext(), aBLETestCallback, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manual_test_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.manual_test_log:
			Intent intent = new Intent(this, AirSyncTest_Log.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Rows come from the push_pack_array string resource. The row position is the index that
	 * mOnClickListener switches on, so the array order must match cases 0 to 8 there. For example,
	 * row 1 posts code 13 (Html push).
	 */
	class MyListAdapter extends BaseAdapter {

		/**
		 * Evaluated when the adapter is constructed, which is why res has to be assigned first.
		 */
		private final String[] pushPackage = res
				.getStringArray(R.array.push_pack_array);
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

		/**
		 * Reuses recycled row views. A new row is inflated only when convertView is null, and its
		 * TextView is cached in a GroupHolder tag so later binds skip findViewById.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			if (convertView == null) {
				getLayoutInflater();
				convertView = inflater.inflate(R.layout.manual_edit_item, null);
				groupHolder = new GroupHolder();
				groupHolder.pushPack = (TextView) convertView.findViewById(R.id.push_pack);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			groupHolder.pushPack.setText(pushPackage[position]);
			return convertView;
		}
	};

	/**
	 * Holds the row's TextView so a recycled view can be rebound without looking it up again.
	 */
	class GroupHolder {
		public TextView pushPack;
	};

	/**
	 * Maps a row position to a handler message code. While not CONNECTED, nothing is sent and a
	 * toast is shown instead. A position outside 0 to 8 matches no case and does nothing.
	 */
	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mConnectState == ConnectState.CONNECTED) {
				switch (position) {
				case 0:
					Log.d(TAG,
							"ManufacturerSrv Send Data Push\r\n");
					sendMessage(11, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送ManufactureServicePush包", Toast.LENGTH_SHORT).show();
					break;

				case 1:
					Log.d(TAG, "Html Send Data Push\r\n");
					sendMessage(13, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送HtmlPush包", Toast.LENGTH_SHORT).show();
					break;

				case 2:
					Log.d(TAG,
							"Switch Enter Chat View Push\r\n");
					sendMessage(14, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送EnterDeviceChatViewPush包", Toast.LENGTH_SHORT).show();
					break;

				case 3:
					Log.d(TAG,
							"Switch Exit Chat View Push\r\n");
					sendMessage(15, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送ExitDeviceChatViewPush包", Toast.LENGTH_SHORT).show();
					break;

				case 4:
					Log.d(TAG,
							"Switch Enter Html Chat View Push\r\n");
					sendMessage(21, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送EnterDeviceHtmlChatViewPush包", Toast.LENGTH_SHORT).show();
					break;

				case 5:
					Log.d(TAG,
							"Switch Exit Html Chat View Push\r\n");
					sendMessage(22, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送ExitDeviceHtmlChatViewPush包", Toast.LENGTH_SHORT).show();
					break;

				case 6:
					Log.d(TAG,
							"Switch Background Push\r\n");
					sendMessage(16, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送EnterBackgroundPush包", Toast.LENGTH_SHORT).show();
					break;

				case 7:
					Log.d(TAG,
							"Switch Forground Push\r\n");
					sendMessage(17, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送EnterForgroundPush包", Toast.LENGTH_SHORT).show();
					break;

				case 8:
					Log.d(TAG,
							"Switch Sleep Push\r\n");
					sendMessage(18, null, 0, 0);
					Toast.makeText(getApplicationContext(), "发送SleepPush包", Toast.LENGTH_SHORT).show();
					break;
				}
			} else {
				Toast.makeText(BLE_ManualTestActivity.this, "设备断开连接，发送失败！", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Opens the push editor only when connected. Otherwise the click is ignored with no feedback.
	 * The editor's result comes back under EDIT_PUSH.
	 */
	private final View.OnClickListener mSendDataPushClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mConnectState == ConnectState.CONNECTED) {
				Intent intent = new Intent(BLE_ManualTestActivity.this, BLE_EditPushActivity.class);
				intent.putExtra("RemoteDeviceName", mDeviceName);
				intent.putExtra("RemoteDeviceMAC", mDeviceMac);
				intent.putExtra("BluetoothConnectState", mConnectState);
				startActivityForResult(intent, EDIT_PUSH);
			}
		}
	};
	
	/**
	 * Same as the push button, but opens the response editor and expects the result under
	 * EDIT_RESPONSE.
	 */
	private final View.OnClickListener mSendDataResponseClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mConnectState == ConnectState.CONNECTED) {
				Intent intent = new Intent(BLE_ManualTestActivity.this, BLE_EditResponseActivity.class);
				intent.putExtra("RemoteDeviceName", mDeviceName);
				intent.putExtra("RemoteDeviceMAC", mDeviceMac);
				intent.putExtra("BluetoothConnectState", mConnectState);
				startActivityForResult(intent, EDIT_RESPONSE);
			}
		}
	};
	
	/**
	 * Posts a pooled Message to mHandler instead of calling the handler directly, so packet
	 * building and writing run after the click callback returns. A false return from sendMessage
	 * is only logged; nothing is retried.
	 */
	private void sendMessage(int what, Object obj, int arg1, int arg2) {
		Log.d(TAG, "sendMessage what = " + what);
		if(!mHandler.sendMessage(Message.obtain(mHandler, what, arg1, arg2, obj))) {
			Log.e(TAG, "SendMessage Failed!!! MessageWhat = %d " + what);
		}
	};
	
	/**
	 * Both branches only ever lower the state. "Disconnected" sets DISCONNECTED, while any other
	 * string leaves mConnectState as it was, so an editor cannot mark the device connected. The
	 * subtitle is refreshed either way. resultCode is not examined.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle mBundle = null;
		String currentConnState = null;
		switch (requestCode) {
		case EDIT_PUSH:
			mBundle = data.getExtras();
			Log.d(TAG,"onActivityResult: " + mBundle.getString("ConnectState"));
			currentConnState = mBundle.getString("ConnectState");
			if(currentConnState.equals("Disconnected")) {
				mConnectState = ConnectState.DISCONNECTED;
			} 
			setPromtConnectState(mConnectState);
			break;
			
		case EDIT_RESPONSE:
			mBundle = data.getExtras();
			Log.d(TAG,"onActivityResult: " + mBundle.getString("ConnectState"));
			currentConnState = mBundle.getString("ConnectState");
			if(currentConnState.equals("Disconnected")) {
				mConnectState = ConnectState.DISCONNECTED;
			} 
			setPromtConnectState(mConnectState);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Casts to String and appends an HTML line break, so each entry becomes its own line in the
	 * shared LogProcess log. A non-String argument throws ClassCastException, and a null becomes
	 * "null<br>".
	 */
	public void setLogPromt(Object objTxt) {
		String strTxt = (String)objTxt;
		LogProcess.getInstance().addLogStr(strTxt + "<br>");
	}
	
	/**
	 * Converts the state to subtitle text with a trailing carriage return. Any state outside the
	 * three listed cases shows a single space.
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
	
	/**
	 * Static and holding only a weak reference, so messages still queued do not keep a finished
	 * activity alive. Once the activity is collected, incoming messages are dropped with an error
	 * log.
	 */
	public static class BLETestHandler extends Handler {
		private final WeakReference<BLE_ManualTestActivity> mWeakRef;
		public BLETestHandler(Looper aLooper, BLE_ManualTestActivity ble_ManualTestActivity) {
			super(aLooper);
			mWeakRef = new WeakReference<BLE_ManualTestActivity>(ble_ManualTestActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BLE_ManualTestActivity bleActivity = mWeakRef.get();
			if (bleActivity == null) {
				Log.e(TAG, "null == BLEMainTestActivity");
				return;
			}
			String info ;
			MsgObj.MsgTestObj msgTestObj;
			byte[] pushPack;
			
			switch (msg.what) {
			// Connection change. getBool true means connected, false means disconnected and shows
			// a toast. The new state is stored first, because the list and buttons read
			// mConnectState on their next click. Then the subtitle, the log and the options menu
			// are updated.
			case 0:
				msgTestObj = (MsgObj.MsgTestObj) msg.obj;
				ConnectState aState = null;
				if (msgTestObj.getBool()) {
					aState = ConnectState.CONNECTED;
				} else {
					aState = ConnectState.DISCONNECTED;
					Toast.makeText(bleActivity, "设备断开连接！", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "ManualTestStateChange: " + aState);
				bleActivity.mConnectState = aState;
				bleActivity.setPromtConnectState(aState);
				bleActivity.setLogPromt(msgTestObj.getInfo());
				bleActivity.invalidateOptionsMenu();
				break;
				
			// Result of a write. A failure is logged as a red HTML line followed by the info text
			// from the message, and a toast is shown. A success logs a fixed line.
			case 1:
				msgTestObj = (MsgObj.MsgTestObj) msg.obj;
				if(msgTestObj.getBool()) {
					info = "**** send data success ****<br>";
				} else {
					info = "<font color='#ff0000'>**** send data failed ****</font><br>" + msgTestObj.getInfo() + "<br>";
					Toast.makeText(bleActivity, "发送Push包失败!", Toast.LENGTH_SHORT).show();
				}
				bleActivity.setLogPromt(info);
				break;
				
			// Every push branch follows this pattern: fetch the packet, log its length, then
			// either log that it is empty and skip the write, or log a hex dump and write it. For
			// a 5-byte packet, the log reads "data len = 5" followed by the dump, then writeData
			// is called.
			case 11:
				pushPack = Packet.getManufacturePush();
				info = "**** send ManufactureSvr Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty manufactureSvrPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length) +"<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			// Same pattern, using Packet.getwxWristBandPush for message code 12.
			case 12:
				pushPack = Packet.getwxWristBandPush();
				info = "**** send wxWristBand Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty wxWristBandPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			case 13:
				pushPack = Packet.getHtmlPush();
				info = "**** send Html Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty htmlPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			case 14:
				pushPack = Packet.getSwitchEnterChatViewPush();
				info = "**** send EnterDeviceChatView Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty enterDeviceChatViewPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			case 15:
				pushPack = Packet.getSwitchExitChatViewPush();
				info = "**** send Exit ChatView Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty exitChatViewPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			case 16:
				pushPack = Packet.getSwitchBackgroudPush();
				info = "**** send enterBackground Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty enterBackgroundPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			case 17:
				pushPack = Packet.getSwitchForgroudPush();
				info = "**** send enterForground Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty enterForgroundPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			case 18:
				pushPack = Packet.getSwitchSleepPush();
				info = "**** send enterSleep Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br> get an empty enterSleepPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			// Codes 21 and 22 are the HTML chat view enter and exit pushes, posted by rows 4 and
			// 5.
			case 21:
				pushPack = Packet.getSwitchEnterChatHtmlViewPush();
				info = "**** send Enter HtmlChatView Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty enterHtmlChatViewPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			case 22:
				pushPack = Packet.getSwitchExitChatHtmlViewPush();
				info = "**** send Exit HtmlChatView Push ****<br>data len = " + pushPack.length;
				if (pushPack.length == 0) {
					bleActivity.setLogPromt(info + "<br>get an empty exitHtmlChatViewPush pack.");
				} else {
					info += ("<br>data dump = " + Util.byteArray2HexString(pushPack,pushPack.length)+ "<br>");
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(pushPack);
				}
				break;
				
			// Plain info text from the callback, appended to the log unchanged apart from the line
			// break that setLogPromt adds.
			case 6:
				msgTestObj = (MsgObj.MsgTestObj) msg.obj;
				bleActivity.setLogPromt(msgTestObj.getInfo());
				break;
			}
		}
	}
}
