/*
 * Connects on creation through the link that bindController gives, then shows each report posted
 * to the handler as a step, both on screen and in the shared log. The connection state is kept in
 * the action bar subtitle. The BLE subclass overrides bindController and manualTestIntent to run
 * the same steps over its own link. The manual test screen is opened for a result whose state text
 * sets the subtitle again.
 */
package com.example.airsync_test.classic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.airsync_test.AirSyncTest_Log;
import com.example.airsync_test.LogProcess;
import com.example.airsync_test.MsgObj.MsgTestObj;
import com.example.airsync_test.R;
import com.example.airsync_test.classic.BC_ManualTestActivity.BCTestHandler;

/**
 * Connects to a classic device (its BLE twin overrides the link), lets the controller answer its requests and shows each step with
 * the connection state; opens BC_ManualTestActivity for a result that brings the state back.
 */
public class BC_AutoTestActivity extends Activity {
	public enum ConnectState {
		DISCONNECTED, CONNECTED, CONNECTING
	}

	private static final int MANUAL_TEST = 0;

	private String mDeviceName;
	protected String mDeviceMac;
	/**
	 * Starts as connecting; changed by the controller's connect reports and by the manual test's
	 * result.
	 */
	protected ConnectState mConnectState = ConnectState.CONNECTING;
	private TextView mSteps;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			MsgTestObj obj = (MsgTestObj) msg.obj;
			// Only messages of this code change the state, from their flag; every message still
			// adds a step.
			if (msg.what == BCTestHandler.MSG_FROM_DEVICE) {
				setConnectState(obj.getBool() ? ConnectState.CONNECTED : ConnectState.DISCONNECTED);
			}
			// A successful send shows a fixed line instead of its empty info text.
			if (msg.what == BCTestHandler.SEND_DATA_RESULT && obj.getBool()) {
				addStep("**** send data success ****");
			} else {
				addStep(obj.getInfo());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceName = getIntent().getStringExtra("RemoteDeviceName");
		mDeviceMac = getIntent().getStringExtra("RemoteDeviceMAC");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button manual = new Button(this);
		manual.setText("手动测试");
		manual.setOnClickListener(v -> {
			Intent intent = manualTestIntent();
			intent.putExtra("RemoteDeviceName", mDeviceName);
			intent.putExtra("RemoteDeviceMAC", mDeviceMac);
			startActivityForResult(intent, MANUAL_TEST);
		});
		layout.addView(manual);
		mSteps = new TextView(this);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(mSteps);
		layout.addView(scroll);
		setContentView(layout);
		getActionBar().setTitle(mDeviceName);

		// Clearing the log first leaves it with this session's steps only.
		LogProcess.getInstance().clearLogStr();
		setConnectState(ConnectState.CONNECTING);
		// Connecting last means mSteps exists before any report can arrive.
		bindController(mHandler).connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each getInstance call replaces the controller's callback, so this puts reports back on
		// this handler after another screen bound its own.
		bindController(mHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the shared link; the new callback only serves to reach the controller.
		bindController(mHandler).close();
	}

	/** The device's link, given this screen's callback; the BLE twin's runs over GATT. */
	public interface Link {
		void connect();

		void close();
	}

	protected Link bindController(Handler handler) {
		// Each call builds a new callback around the handler, which then replaces the controller's
		// earlier one.
		return BCController.getInstance(this, mDeviceMac, new BC_TestCallback(handler));
	}

	/** Opens the manual test screen with the connection state. */
	protected Intent manualTestIntent() {
		return new Intent(this, BC_ManualTestActivity.class).putExtra("BluetoothConnectState", mConnectState);
	}

	private void setConnectState(ConnectState state) {
		mConnectState = state;
		getActionBar().setSubtitle(state == ConnectState.CONNECTED ? "Connected"
				: state == ConnectState.CONNECTING ? "Connecting" : "Disconnected");
	}

	private void addStep(String step) {
		LogProcess.getInstance().addLogStr(step + "<br>");
		mSteps.append(Html.fromHtml(step + "<br>"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MANUAL_TEST && data != null) {
			// Any text other than "Connected", or none, counts as disconnected.
			setConnectState("Connected".equals(data.getStringExtra("ConnectState"))
					? ConnectState.CONNECTED : ConnectState.DISCONNECTED);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manual_test_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.manual_test_log) {
			startActivity(new Intent(this, AirSyncTest_Log.class));
		}
		return true;
	}
}
