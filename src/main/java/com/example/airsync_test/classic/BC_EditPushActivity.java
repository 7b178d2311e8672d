/*
 * Lets the user pick a push template and a device data type, edit the push body as plain text or
 * as hex, and preview the resulting packet as a hex dump with its byte length. Every listener
 * writes to the same shared fields: bytePushBody holds the current body bytes, pushPackSelected
 * holds the previewed packet, and the static deviceDataType and editByteErr carry the type code
 * and the last hex-parse result. Sending does not write directly: it posts message 31 carrying the
 * body and type to a main-looper handler, which builds the packet, logs it and writes it through
 * BCController. The connection state comes in through the launching intent, is updated by handler
 * message 0, and is handed back to the caller as a string when the activity finishes.
 */
package com.example.airsync_test.classic;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.example.airsync_test.classic.BC_AutoTestActivity.ConnectState;

import java.lang.ref.WeakReference;

public class BC_EditPushActivity extends Activity {

	private static final String TAG = "BC_EditPushActivity";

	private static final int VISIBLE = 0, INVISIBLE = 4, GONE = 8;

	private Spinner pushList, typeList;
	private Button sendDataPush, getBack;
	private EditText editBody;

	private String strPushBody, strPushBodyBuf;
	private byte[] bytePushBody, pushPackSelected;
	/**
	 * Type code passed to Packet.geRecvDataPush, set to 0, 1 or 10001 by the spinners. Because it
	 * is static, it outlives this activity instance and keeps its value when the activity is
	 * recreated.
	 */
	private static int deviceDataType = 0;

	private Resources res;
	private CheckBox checkedHex;

	private TextView packLength;
	private TextView packBinary;

	private static final byte defaultByte = (byte) 0x57;
	private static final String defaultPushStr = "WeChat";
	/**
	 * Six bytes encoded with the platform default charset. Templates 0 and 1 reset the body to
	 * this value.
	 */
	private static final byte[] defaultPushBody = defaultPushStr.getBytes();

	private ActionBar actionBar;
	private String mDeviceMac;
	private String mDeviceName;
	private ConnectState mConnectState = ConnectState.DISCONNECTED;
	private BCTestHandler mHandler;
	private BCController mBCController;

	/**
	 * True when the last hex parse succeeded or no hex error is pending, false after a hex string
	 * failed to parse. It is static, so a pending error survives recreation of the activity.
	 */
	private static boolean editByteErr = true;

	/**
	 * Handles the template spinner. Each case previews the template packet, loads a default body,
	 * and selects the matching type entry: template 0 uses type position 0 and code 0, template 1
	 * uses position 2 and code 10001, template 2 uses position 1 and code 1. editBody.setText
	 * fires editWatcher, which rebuilds the preview from the new body. typeList.setSelection fires
	 * the type listener when the position changes. So the template preview set first is usually
	 * replaced by a geRecvDataPush packet.
	 */
	private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			int packLen;
			switch (position) {
			case 0:
				editByteErr = true;
				pushPackSelected = Packet.getManufacturePush();
				packLen = pushPackSelected.length;
				packBinary.setText("16进制："
						+ Util.byteArray2HexString(pushPackSelected,
								pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");

				bytePushBody = defaultPushBody;

				if (checkedHex.isChecked()) {
					strPushBody = Util.byteArray2HexString(bytePushBody,
							bytePushBody.length);
					editBody.setText(strPushBody);
					Log.d("BC_EditPushActivity",
							"defaultString: " + defaultPushStr.substring(0, 1));
				} else {
					strPushBody = Util.byte2String(bytePushBody);
					editBody.setText(strPushBody);
				}
				typeList.setSelection(0);
				deviceDataType = 0;
				break;
			case 1:
				editByteErr = true;
				pushPackSelected = Packet.getHtmlPush();
				packLen = pushPackSelected.length;
				packBinary.setText("16进制："
						+ Util.byteArray2HexString(pushPackSelected,
								pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");

				bytePushBody = defaultPushBody;

				if (checkedHex.isChecked()) {
					strPushBody = Util.byteArray2HexString(bytePushBody,
							bytePushBody.length);
					editBody.setText(strPushBody);
				} else {
					strPushBody = Util.byte2String(bytePushBody);
					editBody.setText(strPushBody);
				}
				typeList.setSelection(2);
				deviceDataType = 10001;
				break;
			case 2:
				editByteErr = true;
				pushPackSelected = Packet.getwxWristBandPush();
				packLen = pushPackSelected.length;
				packBinary.setText("16进制："
						+ Util.byteArray2HexString(pushPackSelected,
								pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");

				// Template 2 starts with an empty body, so both hex mode and text mode show an
				// empty editor.
				strPushBodyBuf = "";
				bytePushBody = strPushBodyBuf.getBytes();
				if (checkedHex.isChecked()) {
					strPushBody = Util.byteArray2HexString(
							strPushBodyBuf.getBytes(),
							strPushBodyBuf.getBytes().length);
					editBody.setText(strPushBody);
				} else {
					strPushBody = strPushBodyBuf;
					editBody.setText(strPushBody);
				}
				typeList.setSelection(1);
				deviceDataType = 1;
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	};

	/**
	 * Changing the type rebuilds the preview from the current bytePushBody and the new code. It
	 * does not touch the editor text.
	 */
	private final AdapterView.OnItemSelectedListener typeOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			int packLen;
			switch (position) {
			case 0:
				deviceDataType = 0;
				Log.d("BC_EditPushActivity", "Device Data Type: "
						+ deviceDataType);
				pushPackSelected = Packet.geRecvDataPush(bytePushBody,
						deviceDataType);
				packLen = pushPackSelected.length;
				packBinary.setText("16进制："
						+ Util.byteArray2HexString(pushPackSelected,
								pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				break;
			case 1:
				deviceDataType = 1;
				Log.d("BC_EditPushActivity", "Device Data Type: "
						+ deviceDataType);
				pushPackSelected = Packet.geRecvDataPush(bytePushBody,
						deviceDataType);
				packLen = pushPackSelected.length;
				packBinary.setText("16进制："
						+ Util.byteArray2HexString(pushPackSelected,
								pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				break;
			case 2:
				deviceDataType = 10001;
				Log.d("BC_EditPushActivity", "Device Data Type: "
						+ deviceDataType);
				pushPackSelected = Packet.geRecvDataPush(bytePushBody,
						deviceDataType);
				packLen = pushPackSelected.length;
				packBinary.setText("16进制："
						+ Util.byteArray2HexString(pushPackSelected,
								pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	};

	/**
	 * When hex is switched on, the bytes from the last good edit are shown as hex. An empty or
	 * null body leaves the editor text as it is. When hex is switched off, the text is rebuilt
	 * from bytePushBody, so an unparsable hex edit is discarded. In that case the user is warned
	 * first, and the flag is then cleared.
	 */
	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (checkedHex.isChecked()) {
				if (bytePushBody != null && bytePushBody.length != 0) {
					strPushBody = Util.byteArray2HexString(bytePushBody,
							bytePushBody.length);
					editBody.setText(strPushBody);
				}
			} else {
				if (!editByteErr) {
					Toast.makeText(getApplicationContext(), "16进制编辑错误！",
							Toast.LENGTH_SHORT).show();
				}
				// setText fires editWatcher in text mode, so bytePushBody is re-read from the
				// decoded text.
				strPushBody = Util.byte2String(bytePushBody);
				editBody.setText(strPushBody);
				editByteErr = true;
			}
		}
	};

	/**
	 * Re-parses the whole editor text on every change, not only the changed range. Invalid hex
	 * leaves bytePushBody and the preview unchanged and only sets editByteErr to false.
	 */
	private final TextWatcher editWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int packLen;
			Log.d("BC_EditPushActivity", "TextWatcher:onEditText");
			if (checkedHex.isChecked()) {
				String strEditHex = editBody.getText().toString();
				Log.d("TAG",
						"ASCII: "
								+ Util.byteArray2HexString(strEditHex.getBytes(),
										strEditHex.getBytes().length));
				// An empty hex field is skipped, so the previous body bytes and preview stay in
				// place.
				if (strEditHex != null && !strEditHex.isEmpty()) {
					// A null result means the text is not valid hex. The conversion then runs
					// again to take its value.
					if (Util.hexString2Byte(strEditHex) != null) {
						bytePushBody = Util.hexString2Byte(strEditHex);
						editByteErr = true;
						Log.d("TAG",
								"EditHex: "
										+ Util.byteArray2HexString(bytePushBody,
												bytePushBody.length));
						pushPackSelected = Packet.geRecvDataPush(bytePushBody,
								deviceDataType);
						packLen = pushPackSelected.length;
						packBinary.setText("16进制："
								+ Util.byteArray2HexString(pushPackSelected,
										pushPackSelected.length));
						packLength.setText("包长度：" + Integer.toString(packLen)
								+ "字节");
					} else {
						editByteErr = false;
						Log.d("TAG", "EditHex: Edit Error");
					}
				}
			} else {
				// Text mode takes the raw characters in the platform default charset. For example,
				// "ab" gives 2 body bytes.
				bytePushBody = editBody.getText().toString().getBytes();
				pushPackSelected = Packet.geRecvDataPush(bytePushBody,
						deviceDataType);
				packLen = pushPackSelected.length;
				packBinary.setText("16进制："
						+ Util.byteArray2HexString(pushPackSelected,
								pushPackSelected.length));
				packLength.setText("包长度：" + Integer.toString(packLen) + "字节");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("BC_EditPushActivity", "TextWatcher:beforeEditText");
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d("BC_EditPushActivity", "TextWatcher:afterEditText");
		}
	};

	/**
	 * Re-reads the editor at click time rather than trusting bytePushBody, so a stale value from
	 * an earlier failed parse cannot be sent. The packet itself is built later, inside the
	 * handler.
	 */
	private final View.OnClickListener sendDataPushClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (checkedHex.isChecked()) {
				String strEditHex = editBody.getText().toString();
				if (Util.hexString2Byte(strEditHex) != null) {
					bytePushBody = Util.hexString2Byte(strEditHex);
					editByteErr = true;
					// 31: send custom push
					sendMessage(31, bytePushBody, deviceDataType, 0);
					Toast.makeText(getApplicationContext(), "发送自定义push包",
							Toast.LENGTH_SHORT).show();
					Log.d("TAG",
							"EditHex: "
									+ Util.byteArray2HexString(bytePushBody,
											bytePushBody.length));
				} else {
					editByteErr = false;
					Toast.makeText(getApplicationContext(),
							"16进制编辑格式错误，发送自定义push包失败！", Toast.LENGTH_SHORT)
							.show();
					Log.d("TAG", "EditHex: Edit Error");
				}
			} else {
				bytePushBody = editBody.getText().toString().getBytes();
				editByteErr = true;
				sendMessage(31, bytePushBody, deviceDataType, 0);
				Toast.makeText(getApplicationContext(), "发送自定义push包",
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * Finishes with RESULT_OK and a "ConnectState" string. Any state other than DISCONNECTED,
	 * including CONNECTING, is reported as "Connected".
	 */
	private final View.OnClickListener getBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BC_EditPushActivity.this,
					BC_ManualTestActivity.class);
			String connectState = null;
			if (mConnectState == ConnectState.DISCONNECTED) {
				connectState = new String("Disconnected");
			} else {
				connectState = new String("Connected");
			}
			intent.putExtra("ConnectState", connectState);
			Log.d("BC_EditPushActivity",
					"onActivityResult_: " + String.valueOf(mConnectState));
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * The views must be bound and the device MAC read before Initialize runs, because Initialize
	 * attaches listeners to those views and passes mDeviceMac to BCController.getInstance.
	 */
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

		mDeviceName = getIntent().getStringExtra("RemoteDeviceName");
		mDeviceMac = getIntent().getStringExtra("RemoteDeviceMAC");
		mConnectState = (ConnectState) getIntent().getSerializableExtra(
				"BluetoothConnectState");

		// actionBar must be set before Initialize, because setPromtConnectState writes its
		// subtitle.
		actionBar = getActionBar();
		actionBar.setTitle(mDeviceName);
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
		invalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "******BLE_Autotest_onDestroy******");
		super.onDestroy();
	}

	/**
	 * The back key returns the same "ConnectState" extra as the back button, but with
	 * RESULT_CANCELED. For back it returns false even though the activity has finished. Other keys
	 * go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rel = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, BC_ManualTestActivity.class);
			String connectState = null;
			if (mConnectState == ConnectState.DISCONNECTED) {
				connectState = new String("Disconnected");
			} else {
				connectState = new String("Connected");
			}
			intent.putExtra("ConnectState", connectState);
			Log.d(TAG, "onActivityResult_: " + String.valueOf(mConnectState));
			setResult(RESULT_CANCELED, intent);
			finish();
		} else {
			rel = super.onKeyDown(keyCode, event);
		}
		return rel;
	}

	/**
	 * Setting an adapter makes the spinners report their first item, which triggers template 0 and
	 * loads the default body and preview. The handler is bound to the main looper, so BCController
	 * callbacks routed through BC_TestCallback run their UI work on the main thread.
	 */
	public void Initialize() {
		res = getResources();

		String[] pushItem = res.getStringArray(R.array.push_common);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, R.id.spinner_item_info, pushItem);
		pushList.setAdapter(mAdapter);
		pushList.setOnItemSelectedListener(mOnItemSelectedListener);

		String[] typeItem = res.getStringArray(R.array.type_array);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, R.id.spinner_item_info, typeItem);
		typeList.setAdapter(typeAdapter);
		typeList.setOnItemSelectedListener(typeOnItemSelectedListener);

		checkedHex.setOnCheckedChangeListener(mOnCheckedChangeListener);

		editBody.addTextChangedListener(editWatcher);

		sendDataPush.setOnClickListener(sendDataPushClickListener);
		getBack.setOnClickListener(getBackClickListener);

		mHandler = new BCTestHandler(Looper.getMainLooper(), this);
		BC_TestCallback bcTestCallback = new BC_TestCallback(mHandler);
		mBCController = BCController.getInstance(this, mDeviceMac,
				bcTestCallback);
		setPromtConnectState(mConnectState);
	}

	/**
	 * Shares the options menu used by the manual test screen. Its log item opens AirSyncTest_Log.
	 */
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
	 * Message.obtain reuses a pooled Message. Handler.sendMessage returns false when the message
	 * cannot be queued, for example when the looper is exiting. That failure is only logged.
	 */
	private void sendMessage(int what, Object obj, int arg1, int arg2) {
		Log.d(TAG, "sendMessage what = " + what);
		if (!mHandler.sendMessage(Message.obtain(mHandler, what, arg1, arg2, obj))) {
			Log.e(TAG, "SendMessage Failed!!! MessageWhat = %d " + what);
		}
	}

	/**
	 * The object must be a String, or the cast throws. A "<br>" is added so each entry forms its
	 * own line in the HTML log kept by LogProcess.
	 */
	public void setLogPromt(Object objTxt) {
		String strTxt = (String) objTxt;
		LogProcess.getInstance().addLogStr(strTxt + "<br>");
	}

	/**
	 * Shows the state as the action bar subtitle. Any enum value not listed is shown as a single
	 * space.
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
	 * Message handler for the edit push activity.
	 * 
	 */
	public static class BCTestHandler extends Handler {

		/**
		 * Holding the activity through a weak reference keeps queued messages from keeping it
		 * alive. Messages that arrive after it is collected are dropped.
		 */
		private final WeakReference<BC_EditPushActivity> mWeakRef;

		public BCTestHandler(Looper aLooper,
				BC_EditPushActivity aEditPushActivity) {
			super(aLooper);
			mWeakRef = new WeakReference<BC_EditPushActivity>(aEditPushActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			BC_EditPushActivity bcActivity = mWeakRef.get();
			if (bcActivity == null) {
				Log.e(TAG, "null == BLEMainTestActivity");
				return;
			}
			switch (msg.what) {
			// connection state changed
			case 0:
				// The boolean of message 0 decides the state: true means CONNECTED and false means
				// DISCONNECTED, with a toast. The activity's state, subtitle, log and menu are all
				// updated from it.
				MsgObj.MsgTestObj msgStateChange = (MsgObj.MsgTestObj) msg.obj;
				ConnectState aState = ConnectState.DISCONNECTED;
				if (msgStateChange.getBool()) {
					aState = ConnectState.CONNECTED;
				} else {
					aState = ConnectState.DISCONNECTED;
					Toast.makeText(bcActivity, "设备断开连接！", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "ManualTestStateChange: " + aState);
				bcActivity.mConnectState = aState;
				bcActivity.setPromtConnectState(aState);
				bcActivity.setLogPromt(msgStateChange.getInfo());
				bcActivity.invalidateOptionsMenu();
				break;

			// send result
			case 1:
				// Reports the outcome of a write. A failure adds the object's info text to the log
				// in red and shows a toast.
				MsgObj.MsgTestObj msgSendData = (MsgObj.MsgTestObj) msg.obj;
				String strSendData;
				if (msgSendData.getBool()) {
					strSendData = "**** send data success ****<br>";
				} else {
					strSendData = "<font color='#ff0000'>**** send data failed ****</font><br>"
							+ msgSendData.getInfo() + "<br>";
					Toast.makeText(bcActivity, "发送Push包失败!", Toast.LENGTH_SHORT)
							.show();
				}
				bcActivity.setLogPromt(strSendData);
				break;

			// log
			case 6:
				MsgObj.MsgTestObj msgNotify = (MsgObj.MsgTestObj) msg.obj;
				bcActivity.setLogPromt(msgNotify.getInfo());
				break;

			// send custom push
			case 31:
				// Builds the packet from the body and the type code in arg1. For example, a body
				// of "WeChat" with code 0 is written as whatever geRecvDataPush returns. A
				// zero-length packet is only logged and never written.
				byte[] coustomPushBody = (byte[]) msg.obj;
				int customDeviceDataType = msg.arg1;
				byte sendCustomPush[] = Packet.geRecvDataPush(coustomPushBody,
						customDeviceDataType);
				String coustomPush = "<font color='#A020F0'>**** send Custom Push ****</font><br>"
						+ "data len = " + sendCustomPush.length;
				if (sendCustomPush.length == 0) {
					coustomPush += "<br>get an empty pack.";
					bcActivity.setLogPromt(coustomPush);
				} else {
					coustomPush += "<br>data dump = "
							+ Util.byteArray2HexString(sendCustomPush,
									sendCustomPush.length) + "<br>";
					bcActivity.setLogPromt(coustomPush);
					bcActivity.mBCController.writeData(sendCustomPush);
				}
				break;

			default:
				break;
			}
		}
	}
}
