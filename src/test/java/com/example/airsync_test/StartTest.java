/*
 * Walks the app's start path under Robolectric. DeviceListActivity lists the devices that a
 * DeviceStandIn advertises, and tapping a row opens SelectBleProtocolActivity with that device's
 * name, MAC and hex scan record. The protocol screen forwards those extras to the AirSync or
 * simple-protocol screen, but only when Bluetooth LE is reported as a system feature. A further
 * test fills LogProcess and checks that the log screen reached from an autotest's menu shows the
 * lines in the order they were added.
 */
package com.example.airsync_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.airsync_test.simpleble.activity.SelectProtocolActivity;
import com.example.airsync_test.simpleble.activity.StepAutotestActivity;
import com.example.airsync_test.standin.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private DeviceStandIn standIn;

    @Before
    public void setUp() {
        standIn = new DeviceStandIn();
    }

    /** Opens the launcher, lets the stand-in advertise, and taps the row naming the device. */
    private Intent tapDevice(String name) {
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        standIn.advertise();
        // Advertising results reach the list through the main looper, so the looper is idled
        // before the rows are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView view = list.getListView();
        assertEquals(2, view.getAdapter().getCount());
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Rows begin with the device name, so a prefix match picks the row without knowing the
            // rest of its text.
            if (((String) view.getAdapter().getItem(i)).startsWith(name)) {
                shadowOf(view).performItemClick(i);
            }
        }
        // Returns null if no row matched, because then nothing was started.
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Taps the named device and then builds the protocol screen from the intent that the tap
     * produced.
     */
    private SelectBleProtocolActivity protocolScreen(String name) {
        return Robolectric.buildActivity(SelectBleProtocolActivity.class, tapDevice(name)).setup().get();
    }

    @Test
    public void launcherOpensTheDevicesProtocolChoice() {
        // A classic device must get the AirSync button, the MAC as an extra and its name as the
        // title, and it must not get the simple-protocol button.
        Intent classic = tapDevice(DeviceStandIn.CLASSIC_NAME);
        assertEquals(SelectBleProtocolActivity.class.getName(), classic.getComponent().getClassName());
        assertEquals(DeviceStandIn.CLASSIC_MAC, classic.getStringExtra("RemoteDeviceMAC"));
        SelectBleProtocolActivity screen = Robolectric.buildActivity(SelectBleProtocolActivity.class, classic).setup().get();
        assertEquals(DeviceStandIn.CLASSIC_NAME, screen.getActionBar().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_air_sync_protocol).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button_simpleProto).getVisibility());

        SelectBleProtocolActivity ble = protocolScreen(DeviceStandIn.BLE_NAME);
        assertEquals(View.VISIBLE, ble.findViewById(R.id.button_simpleProto).getVisibility());
        assertEquals(Util.byteArray2HexString(standIn.bleScanRecord, standIn.bleScanRecord.length),
                ble.getIntent().getStringExtra("RemoteDeviceRec"));
    }

    @Test
    public void protocolButtonsOpenTheirScreensWithTheDevice() {
        // With Bluetooth LE reported present, the simple-protocol button must start the next
        // screen rather than refuse.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SelectBleProtocolActivity screen = protocolScreen(DeviceStandIn.BLE_NAME);
        screen.findViewById(R.id.button_air_sync_protocol).performClick();
        Intent airSync = shadowOf(screen).getNextStartedActivity();
        assertEquals(AirSyncMain_Activity.class.getName(), airSync.getComponent().getClassName());
        assertEquals(DeviceStandIn.BLE_NAME, airSync.getStringExtra("RemoteDeviceName"));

        screen.findViewById(R.id.button_simpleProto).performClick();
        Intent simple = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectProtocolActivity.class.getName(), simple.getComponent().getClassName());
        assertEquals(DeviceStandIn.BLE_MAC, simple.getStringExtra("RemoteDeviceMAC"));
        // The scan record the protocol screen was given must reach the simple screen unchanged.
        assertEquals(screen.getIntent().getStringExtra("RemoteDeviceRec"), simple.getStringExtra("RemoteDeviceRec"));
    }

    @Test
    public void simpleProtocolWithoutBluetoothLeStays() {
        // With Bluetooth LE reported absent, the tap must start nothing and show the toast with
        // the exact text checked below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        SelectBleProtocolActivity screen = protocolScreen(DeviceStandIn.BLE_NAME);
        screen.findViewById(R.id.button_simpleProto).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Bluetooth Low Energy Is Not Available On This Phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logScreenShowsTheCollectedLinesInOrder() {
        // An empty scan record is enough here, because this test only needs the autotest's menu
        // and not a device run.
        Intent start = new Intent().putExtra("RemoteDeviceName", DeviceStandIn.BLE_NAME)
                .putExtra("RemoteDeviceMAC", DeviceStandIn.BLE_MAC).putExtra("RemoteDeviceRec", "");
        ActivityController<StepAutotestActivity> autotest = Robolectric.buildActivity(StepAutotestActivity.class, start).setup();
        Activity tools = autotest.get();
        // The second line carries HTML markup; the check below only needs its plain words to
        // appear after the first line's words.
        LogProcess.getInstance().addLogStr("first line<br>");
        LogProcess.getInstance().addLogStr("<font color='#ff0000'>second line</font><br>");
        tools.onOptionsItemSelected(new RoboMenuItem(R.id.simple_log));
        Intent log = shadowOf(tools).getNextStartedActivity();
        assertEquals(AirSyncTest_Log.class.getName(), log.getComponent().getClassName());
        Activity logScreen = Robolectric.buildActivity(AirSyncTest_Log.class, log).setup().get();
        String shown = findText(logScreen.getWindow().getDecorView());
        // indexOf gives -1 for a missing line, so the order check alone could pass without the
        // text; the contains check after it rules that out.
        assertTrue(shown, shown.indexOf("first line") < shown.indexOf("second line"));
        assertTrue(shown, shown.contains("first line"));
        // The autotest is closed explicitly because nothing else in this test ends it.
        autotest.pause().stop().destroy();
    }

    /**
     * Joins the text of every TextView under the view, depth first and in child order; any other
     * leaf adds "". A TextView is returned at once, so its own children are never visited.
     */
    private static String findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(findText(group.getChildAt(i)));
            }
            return sb.toString();
        }
        return "";
    }
}
