/*
 * Lists bonded Bluetooth devices and those a BLE scan finds, once the connect permission is
 * granted. Tapping a row opens the protocol selection screen with the device's name, MAC and last
 * scan record in hex. Two parallel lists keep each device and its record at the index of its row
 * in the adapter.
 */
package com.example.airsync_test;

import java.util.ArrayList;
import java.util.List;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the bonded devices and those a BLE scan finds, and opens
 * SelectBleProtocolActivity for the tapped one.
 */
public class DeviceListActivity extends ListActivity {

	/**
	 * All three are requested together, but only the first decides whether listing starts.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};

	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Same index as mDevices; bonded devices start with an empty record until a scan reports them.
	 */
	private final List<byte[]> mRecords = new ArrayList<byte[]>();
	private ArrayAdapter<String> mAdapter;
	private BluetoothAdapter mBluetoothAdapter;

	private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// Scan results are handed to the UI thread, where the lists and the adapter are
			// otherwise changed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device, scanRecord);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mAdapter);
		getActionBar().setTitle("AirSync Test");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (checkSelfPermission(PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
			listDevices();
		} else {
			requestPermissions(PERMISSIONS, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			listDevices();
		}
	}

	private void listDevices() {
		if (mBluetoothAdapter == null) {
			return;
		}
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			addDevice(device, new byte[0]);
		}
		mBluetoothAdapter.startLeScan(mScanCallback);
	}

	private void addDevice(BluetoothDevice device, byte[] scanRecord) {
		// BluetoothDevice equality compares addresses, so a device seen again only replaces its
		// record and adds no second row.
		int index = mDevices.indexOf(device);
		if (index >= 0) {
			mRecords.set(index, scanRecord);
			return;
		}
		mDevices.add(device);
		mRecords.add(scanRecord);
		mAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BluetoothDevice device = mDevices.get(position);
		Intent intent = new Intent(this, SelectBleProtocolActivity.class);
		intent.putExtra("RemoteDeviceName", device.getName());
		intent.putExtra("RemoteDeviceMAC", device.getAddress());
		// A device that was bonded but never scanned passes an empty hex string.
		intent.putExtra("RemoteDeviceRec", Util.byteArray2HexString(mRecords.get(position), mRecords.get(position).length));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBluetoothAdapter != null) {
			// Stops the scan so its callback no longer reaches this finished screen.
			mBluetoothAdapter.stopLeScan(mScanCallback);
		}
	}
}
