/*
 * Lets the user choose which protocol screen to open for the remote Bluetooth device named in the
 * launching intent. onCreate reads the device name, MAC and record extras and hides the second
 * button unless the name contains "BLE". It then titles the action bar with the name and sizes the
 * views from the screen metrics. The shared click listener passes the same three extras on to the
 * activity chosen by the tapped button, and checks for Bluetooth LE support before taking the
 * second route.
 */
package com.example.airsync_test;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.airsync_test.simpleble.activity.SelectProtocolActivity;

public class SelectBleProtocolActivity extends Activity
{
	private static final String TAG = "SelectBleProtocol";
	// Device types
	private static final String BLE_DEVICE = "BLE";
	private static final String BC_DEVICE = "Classic";

	/**
	 * Filled from the launching intent's extras in onCreate and passed unchanged to whichever
	 * activity is opened next.
	 */
	private String mDeviceName;
	private String mDeviceMac;
	private String mDeviceRec;

	private ActionBar actionBar;
	private ImageView AirSyncLogo;
	private Button mButtonAirSync;
	private Button mButtonSimpleProto;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_ble_protocol);

		//Layout
		AirSyncLogo = (ImageView) findViewById(R.id.airsync_logo_select_ble);
		mButtonAirSync = (Button) findViewById(R.id.button_air_sync_protocol);
		mButtonAirSync.setOnClickListener(mClickListener);
		mButtonSimpleProto = (Button) findViewById(R.id.button_simpleProto);
		mButtonSimpleProto.setOnClickListener(mClickListener);

		//Receive remote device info
		Intent intent = getIntent();
		// The launcher must supply RemoteDeviceName, since it is used below with contains and as
		// the action bar title without a null check.
		mDeviceName = intent.getStringExtra("RemoteDeviceName");
		mDeviceMac = intent.getStringExtra("RemoteDeviceMAC");
		mDeviceRec = intent.getStringExtra("RemoteDeviceRec");

		//Verify device type and display Buttons
		if (!mDeviceName.contains(BLE_DEVICE)){
			mButtonSimpleProto.setClickable(false);
			mButtonSimpleProto.setVisibility(View.GONE);
		}

		//APP Action bar
		actionBar = getActionBar();
		actionBar.setTitle(mDeviceName);
		actionBar.setSubtitle("选择协议");
		
		// Runs after the findViewById calls, so the logo and both buttons are set before layOut
		// resizes them.
		layOut();
	}

	/**
	 * Instance field initializers run at construction, before onCreate, so this listener already
	 * exists when onCreate registers it on both buttons, even though it is declared below.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.d(TAG, "******onClick******");
			if (v == mButtonAirSync)
			{
				Intent mIntent = new Intent(SelectBleProtocolActivity.this, AirSyncMain_Activity.class);
				mIntent.putExtra("RemoteDeviceName", mDeviceName);
				mIntent.putExtra("RemoteDeviceMAC", mDeviceMac);
				mIntent.putExtra("RemoteDeviceRec", mDeviceRec);
				startActivity(mIntent);
				// Must follow startActivity to replace that launch's transition with the platform
				// slide animations.
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			else if (v == mButtonSimpleProto)
			{
				// Checked at click time; without the BLE feature the user stays on this screen and
				// sees a toast.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
					Intent mIntent = new Intent(SelectBleProtocolActivity.this, SelectProtocolActivity.class);
					mIntent.putExtra("RemoteDeviceName", mDeviceName);
					mIntent.putExtra("RemoteDeviceMAC", mDeviceMac);
					mIntent.putExtra("RemoteDeviceRec", mDeviceRec);
					startActivity(mIntent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
				else
				{
					Toast.makeText(SelectBleProtocolActivity.this, "Bluetooth Low Energy Is Not Available On This Phone", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	//Dimensions
	private void layOut()
	{
		// Sizes are fractions of the full display in pixels, with the int casts truncating. On a
		// 1080x1920 display the logo becomes 486x460 with a 192 top margin and a 259 left margin,
		// and each button becomes 192 tall.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		android.widget.RelativeLayout.LayoutParams AirSyncLogoParams = new RelativeLayout.LayoutParams((int) (metric.widthPixels * 0.45f),
				(int) (metric.heightPixels * 0.24f));
		AirSyncLogoParams.topMargin = (int) (metric.heightPixels * 0.1f);
		AirSyncLogoParams.leftMargin = (int) (metric.widthPixels * 0.24f);
		AirSyncLogo.setLayoutParams(AirSyncLogoParams);

		mButtonAirSync.setHeight((int) (metric.heightPixels * 0.1f));
		mButtonSimpleProto.setHeight((int) (metric.heightPixels * 0.1f));
	}
}
