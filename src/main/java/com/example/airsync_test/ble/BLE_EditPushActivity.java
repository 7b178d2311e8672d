/*
 * Android screen for building a custom BLE push packet, previewing it and sending it to a
 * connected device. The push-preset spinner picks a preset packet, a default body and a data type.
 * The type spinner sets the device data type. The edit box holds the body as plain text or, with
 * the checkbox ticked, as hex; each change rebuilds the packet with Packet.geRecvDataPush and
 * shows its hex dump and length. Sending posts message 31 to BLETestHandler, which rebuilds the
 * packet and writes it through BLEController. The same handler receives messages 0, 1 and 6, which
 * update connection state and append log text.
 */
package com.example.airsync_test.ble;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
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

public class BLE_EditPushActivity extends Activity {

	private static final String TAG = "BLE_EditPushActivity";

	/**
	 * Same values as View.VISIBLE, View.INVISIBLE and View.GONE in the Android framework.
	 */
	private static final int VISIBLE = 0;
	private static final int INVISIBLE = 4;
	private static final int GONE = 8;

	private Resources res;

	private ActionBar actionBar;

	private String mDeviceName;
	private String mDeviceMac;

	private BLETestHandler mHandler;

	private BLEController mBLEController;

	private Spinner pushList;
	private Spinner typeList;

	private Button sendDataPush;
	private Button getBack;

	private EditText editBody;

	private TextView packLength;
	private TextView packBinary;

	private CheckBox checkedHex;

	/**
	 * Packet shown in the preview only; the send path rebuilds its own packet from bytePushBody
	 * and deviceDataType rather than reading this field.
	 */
	private byte[] pushPackSelected;

	/**
	 * Replaced in onCreate by the caller's intent extra, then updated by handler message 0; it is
	 * reported back to the caller as a string on exit.
	 */
	private ConnectState mConnectState = ConnectState.DISCONNECTED;

	private String strPushBody;
	private String strPushBodyBuf;
	private static final String defaultPushStr = "WeChat";
	private static final byte defaultByte = 'W';
	/**
	 * Assigned to bytePushBody by reference when a preset is chosen; the edit watcher later
	 * replaces bytePushBody with new arrays and does not write into this one.
	 */
	private static final byte[] defaultPushBody = { defaultByte, 'e', 'C', 'h', 'a', 't' };//default push string: WeChat
	
	//设置数据push包
	private byte[] bytePushBody;
	/**
	 * Holds 0, 1 or 10001, matching type spinner positions 0, 1 and 2; it is static, so every
	 * instance of this activity shares it.
	 */
	private static int deviceDataType = 0;// 设置设备Data Type参数, 默认0
	
	//对十六进制字符串编辑是否合法的标志, 如果编辑不合法, 点击"发送Push"要有提示
	private static boolean editByteErr = true;

	/**
	 * Push-preset spinner: each case clears the hex error flag, previews the preset packet, puts a
	 * default body in the edit box and moves the type spinner to the paired data type.
	 */
	private final OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				// manufacture push
				editByteErr = true;// 编辑无错标志位: true
				pushPackSelected = Packet.getManufacturePush();
				int packLen = pushPackSelected.length;
				packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				//默认推送字符串  WeChat
				bytePushBody = defaultPushBody;
				if(checkedHex.isChecked()) {
					strPushBody = Util.byteArray2HexString(bytePushBody, bytePushBody.length);
					// setText fires editWatcher at once, which rebuilds the preview from the body
					// with the old deviceDataType, so the preset packet shown just above is
					// replaced straight away.
					editBody.setText(strPushBody);
					Log.d(TAG, "defaultString: " + defaultPushStr.substring(0, 1));
				}
				else {
					strPushBody = Util.byte2String(bytePushBody);
					editBody.setText(strPushBody);
				}
				// Preset 0 pairs with type position 0, data type 0; if the type spinner's position
				// changes, its listener rebuilds the preview again.
				typeList.setSelection(0);
				deviceDataType=0;
				
				break;

			case 1:
				// html push
				editByteErr = true;// 编辑无错标志位: true
				pushPackSelected = Packet.getHtmlPush();
				packLen = pushPackSelected.length;
				packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				//默认推送字符串  WeChat
				bytePushBody = defaultPushBody;
				if(checkedHex.isChecked()) {
					strPushBody = Util.byteArray2HexString(bytePushBody, bytePushBody.length);
					editBody.setText(strPushBody);
				}
				else {
					strPushBody = Util.byte2String(bytePushBody);
					editBody.setText(strPushBody);
				}
				// HTML preset pairs with type position 2, so its data type is 10001.
				typeList.setSelection(2);
				deviceDataType=10001;
				
				break;

			case 2:
				// wristband push
				editByteErr = true;// 编辑无错标志位: true
				pushPackSelected = Packet.getwxWristBandPush();
				packLen = pushPackSelected.length;
				packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				// The wristband preset starts from an empty body, so both hex and text mode show
				// an empty edit box.
				strPushBodyBuf="";
				bytePushBody = strPushBodyBuf.getBytes();
				if(checkedHex.isChecked()) {					
					strPushBody = Util.byteArray2HexString(strPushBodyBuf.getBytes(), strPushBodyBuf.getBytes().length);
					editBody.setText(strPushBody);
				}
				else {
					strPushBody = strPushBodyBuf;
					editBody.setText(strPushBody);
				}
				// Wristband preset pairs with type position 1, data type 1.
				typeList.setSelection(1);
				deviceDataType=1;
				
				break;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Type spinner: maps position to data type (0→0, 1→1, 2→10001) and rebuilds the preview from
	 * the current body, so changing only the type still refreshes the packet.
	 */
	private final OnItemSelectedListener aOnItemSelectedListener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				deviceDataType=0;
				Log.d(TAG, "Device Data Type: " + deviceDataType);
				pushPackSelected = Packet.geRecvDataPush(bytePushBody,deviceDataType);
				int packLen = pushPackSelected.length;
				packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				break;

			case 1:
				deviceDataType=1;
				Log.d(TAG, "Device Data Type: " + deviceDataType);
				pushPackSelected = Packet.geRecvDataPush(bytePushBody, deviceDataType);
				packLen = pushPackSelected.length;
				packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				break;

			case 2:
				deviceDataType=10001;
				Log.d(TAG, "Device Data Type: " + deviceDataType);
				pushPackSelected = Packet.geRecvDataPush(bytePushBody, deviceDataType);
				packLen = pushPackSelected.length;
				packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				break;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private final OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
		
		// Switching to hex shows the current body bytes as hex; if there are no bytes yet, or none
		// at all, the edit box is left as it is.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
			if(checkedHex.isChecked())
			{
				if(bytePushBody!=null&&bytePushBody.length!=0)
				{
					strPushBody = Util.byteArray2HexString(bytePushBody, bytePushBody.length);
					editBody.setText(strPushBody);
				}				
			}
			else
			{
				// editByteErr is false only after an invalid hex edit; the user is warned that the
				// invalid hex is dropped.
				if(!editByteErr)
				{
					Toast.makeText(getApplicationContext(), "16进制编辑错误！", Toast.LENGTH_SHORT).show();
				}
				// The text shown is decoded from the last valid bytePushBody. The flag is reset
				// because the invalid hex no longer appears in the box.
				strPushBody = Util.byte2String(bytePushBody);
				editBody.setText(strPushBody);
				editByteErr = true;//编辑合法标志位: true
			}			
		}
	};

	// edit push body string
	private final TextWatcher editWatcher = new TextWatcher() {
		// Runs on every edit, including setText calls made by the listeners above. In hex mode the
		// text must parse; text mode takes the string's bytes in the platform default charset.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d(TAG, "TextWatcher:onEditText");
			if(checkedHex.isChecked())
			{
				String strPushBody=editBody.getText().toString();
				// An empty box in hex mode leaves bytePushBody and the preview unchanged. In text
				// mode an empty box gives an empty body.
				if(strPushBody!=null&&!strPushBody.isEmpty())
				{
					Log.d("TAG", "ASCII: " + Util.byteArray2HexString(strPushBody.getBytes(), strPushBody.getBytes().length));
					// hexString2Byte returns null on input it cannot parse. That marks the edit
					// invalid and keeps the last valid bytes, so the preview still shows the
					// previous packet.
					if(Util.hexString2Byte(strPushBody)!=null)
					{
						bytePushBody=Util.hexString2Byte(strPushBody);
						editByteErr = true;//编辑合法标志位: true
						Log.d("TAG", "EditHex: " + Util.byteArray2HexString(bytePushBody, bytePushBody.length));
						pushPackSelected = Packet.geRecvDataPush(bytePushBody,deviceDataType);
						int packLen = pushPackSelected.length;
						packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
						packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
					}
					else
					{
						editByteErr = false;//编辑非法标志位: false
						Log.d("TAG", "EditHex: Edit Error");
					}
				}				
			}
			else
			{
				bytePushBody=editBody.getText().toString().getBytes();
				pushPackSelected = Packet.geRecvDataPush(bytePushBody, deviceDataType);
				int packLen = pushPackSelected.length;
				packBinary.setText("16进制：" + Util.byteArray2HexString(pushPackSelected, pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.d(TAG, "TextWatcher:beforeEditText");
		}

		public void afterTextChanged(Editable s) {
			Log.d(TAG, "TextWatcher:afterEditText");
		}
	}; 
	private final OnClickListener sendDataPushClickListener = new OnClickListener() {
		// Send reads the edit box again rather than trusting bytePushBody, so the bytes sent match
		// what is currently shown.
		public void onClick(View v) {
			if(checkedHex.isChecked())
			{
				String strPushBody=editBody.getText().toString();
				if(Util.hexString2Byte(strPushBody)!=null)
				{
					bytePushBody=Util.hexString2Byte(strPushBody);
					editByteErr = true;//编辑合法标志位: true
					// send push
					sendMessage(31, bytePushBody, deviceDataType, 0);
					Toast.makeText(getApplicationContext(), "发送自定义push包", Toast.LENGTH_SHORT).show();
					Log.d("TAG", "EditHex: " + Util.byteArray2HexString(bytePushBody, bytePushBody.length));
				}
				else
				{
					editByteErr = false;//编辑非法标志位: false
					// Invalid hex posts no message, so nothing is sent.
					Toast.makeText(getApplicationContext(), "16进制编辑格式错误，发送自定义push包失败！", Toast.LENGTH_SHORT).show();
					Log.d("TAG", "EditHex: Edit Error");
				}
			}
			else
			{
				bytePushBody=editBody.getText().toString().getBytes();
				editByteErr = true;//编辑合法标志位: true
				// send push
				sendMessage(31, bytePushBody, deviceDataType, 0);				
				Toast.makeText(getApplicationContext(), "发送自定义push包", Toast.LENGTH_SHORT).show();
			}	
		}
	};

	// 返回manual test界面
	private final OnClickListener getBackClickListener = new OnClickListener() {
		// Returns RESULT_OK with a state string. Only DISCONNECTED gives "Disconnected"; CONNECTED
		// and CONNECTING both give "Connected".
		public void onClick(View v) {
			Intent intent = new Intent(BLE_EditPushActivity.this, BLE_ManualTestActivity.class);
			intent.putExtra("ConnectState",mConnectState==ConnectState.DISCONNECTED?"Disconnected":"Connected");
			Log.d(TAG,"onActivityResult_: "+mConnectState);
			setResult(Activity.RESULT_OK,intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_edit_push);

		sendDataPush = (Button) findViewById(R.id.button_send1);
		getBack = (Button) findViewById(R.id.button_back1);
		pushList = (Spinner) findViewById(R.id.spinner1);
		typeList = (Spinner) findViewById(R.id.spinner_type);
		editBody = (EditText) findViewById(R.id.editText_body1);
		packLength = (TextView) findViewById(R.id.pack_length1);
		packBinary = (TextView) findViewById(R.id.binary1);
		checkedHex = (CheckBox) findViewById(R.id.checkBox_hex1);

		Intent intent = getIntent();

		mDeviceName = intent.getStringExtra("RemoteDeviceName");
		mDeviceMac = intent.getStringExtra("RemoteDeviceMAC");
		// The caller must supply a ConnectState here, because setPromtConnectState switches on it
		// during Initialize.
		mConnectState = (ConnectState) intent.getSerializableExtra("BluetoothConnectState");

		actionBar = getActionBar();
		actionBar.setTitle(mDeviceName);

		// Runs after every view is bound, because the listeners and the handler setup it installs
		// use those fields.
		Initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "******BLE_ManualTest_onResume******");
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "******BLE_ManualTest_onStop******");
		super.onStop();

		this.invalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "******BLE_Autotest_onDestroy******");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(BLE_EditPushActivity.this, BLE_ManualTestActivity.class);
			intent.putExtra("ConnectState",mConnectState==ConnectState.DISCONNECTED?"Disconnected":"Connected");
			Log.d(TAG,"onActivityResult_: "+mConnectState);
			setResult(Activity.RESULT_CANCELED,intent);
			finish();
			result = false;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Wires the adapters and listeners, then builds the handler, the callback and the controller
	 * in that order, because the callback wraps the handler and the controller receives the
	 * callback.
	 */
	public void Initialize() {
		res = getResources();

		String[] pushItem = res.getStringArray(R.array.push_common);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_item_info, pushItem);
		pushList.setAdapter(mAdapter);
		pushList.setOnItemSelectedListener(mOnItemSelectedListener);

		String[] typeItem = res.getStringArray(R.array.type_array);
		ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_item_info, typeItem);
		typeList.setAdapter(aAdapter);
		typeList.setOnItemSelectedListener(aOnItemSelectedListener);

		checkedHex.setOnCheckedChangeListener(mOnCheckedChangeListener);

		editBody.addTextChangedListener(editWatcher);

		sendDataPush.setOnClickListener(sendDataPushClickListener);
		getBack.setOnClickListener(getBackClickListener);

		// The handler is bound to the main looper, so handleMessage can show toasts and change
		// views directly.
		mHandler = new BLETestHandler(Looper.getMainLooper(), this);
		BLE_TestCallback aBLETestCallback = new BLE_TestCallback(mHandler);
		// The controller is looked up by the device MAC, turned from its string form into a long.
		mBLEController = BLEController.getInstance(Util.macString2Long(mDeviceMac), getApplicationContext(), aBLETestCallback, 0);

		setPromtConnectState(mConnectState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manual_test_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.manual_test_log:
			Intent intent = new Intent(this, AirSyncTest_Log.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
		default:
			break;
		}
		return true;
	}

	/**
	 * Packs what, arg1, arg2 and obj into a pooled Message for this activity's handler.
	 * Handler.sendMessage returns false when the looper is exiting, and that failure is only
	 * logged.
	 */
	private void sendMessage(int what, Object obj, int arg1, int arg2) {
		Log.d(TAG, "sendMessage what = " + what);
		if (!mHandler.sendMessage(Message.obtain(mHandler, what, arg1, arg2, obj))) {
			Log.e(TAG, "SendMessage Failed!!! MessageWhat = %d " + what);
		}
	}

	/**
	 * objTxt must be a String, or the cast throws. Each entry is appended to the shared LogProcess
	 * log with an HTML line break.
	 */
	public void setLogPromt(Object objTxt) {
		String strTxt = (String) objTxt;
		LogProcess.getInstance().addLogStr(strTxt + "<br>");
	}

	/**
	 * Shows the connection state as the action bar subtitle; any state without its own case shows
	 * a single space.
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
		Log.d(TAG, "ManualTestStateChange: " + remoteDeviceMsg);
		actionBar.setSubtitle(remoteDeviceMsg);
	}
	
	/**
	 * Static handler that holds the activity through a WeakReference.
	 */

	public static class BLETestHandler extends Handler {
		/**
		 * A weak reference, so pending messages do not keep a finished activity alive; once it is
		 * collected, handleMessage drops every message.
		 */
		private final WeakReference<BLE_EditPushActivity> mWeakRef;

		public BLETestHandler(Looper aLooper, BLE_EditPushActivity ble_EditPushActivity) {
			super(aLooper);
			this.mWeakRef = new WeakReference<BLE_EditPushActivity>(ble_EditPushActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			BLE_EditPushActivity bleActivity = mWeakRef.get();
			if (null == bleActivity) {
				Log.e(TAG, "null == BLEMainTestActivity");
				return;
			}

			switch (msg.what) {
			// Connection change: getBool true means connected. On disconnect the user also gets a
			// toast. Then the field, the subtitle and the log are updated.
			case 0: {
				MsgObj.MsgTestObj msgTestObj = (MsgObj.MsgTestObj) msg.obj;

				ConnectState aState;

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

				// Rebuilds the options menu so it matches the new connection state.
				bleActivity.invalidateOptionsMenu();
				break;
			}
			// Send result: success logs a fixed line; failure logs red text with the callback's
			// detail and shows a toast.
			case 1: {
				MsgObj.MsgTestObj msgTestObj = (MsgObj.MsgTestObj) msg.obj;
				String info;
				if (msgTestObj.getBool()) {
					info = "**** send data success ****<br>";
				} else {
					info = "<font color='#ff0000'>**** send data failed ****</font><br>" + msgTestObj.getInfo() + "<br>";
					Toast.makeText(bleActivity, "发送Push包失败!", Toast.LENGTH_SHORT).show();
				}

				bleActivity.setLogPromt(info);
				break;
			}
			// Message 6 only appends the callback's info text to the log.
			case 6: {
				MsgObj.MsgTestObj msgTestObj = (MsgObj.MsgTestObj) msg.obj;
				bleActivity.setLogPromt(msgTestObj.getInfo());
				break;
			}
			// Custom push from sendMessage(31, ...): rebuilds the packet from the body bytes and
			// arg1. For example, the HTML preset sends with data type 10001.
			case 31: {
				byte[] coustomPushBody = (byte[]) msg.obj;
				int customDeviceDataType = msg.arg1;
				byte[] sendCustomPush = Packet.geRecvDataPush(coustomPushBody, customDeviceDataType);
				String info = "<font color='#A020F0'>**** send Custom Push ****</font><br>data len = " + sendCustomPush.length;
				// An empty packet is only logged and never written to the device.
				if (sendCustomPush.length == 0) {
					bleActivity.setLogPromt(info + "<br>" + "get an empty pack.");
				} else {
					info += "<br>data dump = " + Util.byteArray2HexString(sendCustomPush, sendCustomPush.length) + "<br>";
					bleActivity.setLogPromt(info);
					bleActivity.mBLEController.writeData(sendCustomPush);
				}
				break;
			}
			default: {
				break;
			}
			}
		}
	}
}
