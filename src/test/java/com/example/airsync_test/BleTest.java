/*
 * Drives the BLE screens end to end under Robolectric. Each test starts from the main screen and
 * opens the auto-test screen. The device object records every packet the app writes, and the tests
 * inspect those packets by command id, sequence number and protobuf body. After setup the first
 * three recorded packets are the auto-test's answers, so later sends are looked up from index 3
 * on. Screens opened from the auto-test screen get the device's name, MAC and a ConnectState
 * through intent extras. The tests check the subtitle and the result intent that report the link
 * state.
 */
package com.example.airsync_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.airsync_test.ble.BLE_AutoTestActivity;
import com.example.airsync_test.ble.BLE_AutoTestActivity.ConnectState;
import com.example.airsync_test.ble.BLE_EditPushActivity;
import com.example.airsync_test.ble.BLE_EditResponseActivity;
import com.example.airsync_test.ble.BLE_ManualTestActivity;
import com.example.airsync_test.mmbp.protobuf.MmBp;
import com.example.airsync_test.standin.BleDeviceStandIn;
import com.example.airsync_test.standin.ClassicDeviceStandIn;
import com.example.airsync_test.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Records each whole packet the app sends over GATT, in order; the indexes used below count
     * from the first auto-test answer.
     */
    private BleDeviceStandIn device;
    private ActivityController<BLE_AutoTestActivity> autoTest;

    /**
     * Every test body runs after this, so three auto-test answers are already recorded when it
     * starts, as the first test asserts.
     */
    @Before
    public void connect() {
        DeviceStandIn standIn = new DeviceStandIn();
        device = new BleDeviceStandIn(standIn.bleDevice);
        Intent start = new Intent().putExtra("RemoteDeviceName", DeviceStandIn.BLE_NAME)
                .putExtra("RemoteDeviceMAC", DeviceStandIn.BLE_MAC).putExtra("RemoteDeviceRec", "");
        AirSyncMain_Activity main = Robolectric.buildActivity(AirSyncMain_Activity.class, start).setup().get();
        // The content root's first child is the main screen's layout. Its second child (index 1)
        // is the button expected to launch the BLE auto-test screen, as the next assertion checks.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        Intent autoIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(BLE_AutoTestActivity.class.getName(), autoIntent.getComponent().getClassName());
        autoTest = Robolectric.buildActivity(BLE_AutoTestActivity.class, autoIntent).setup();
        // Runs the messages the link posted to the main looper, so the answers and the Connected
        // subtitle are in place before a test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void disconnect() {
        // Destroys whichever auto-test controller the test ended with, including the one rebuilt
        // in the reopen test.
        autoTest.destroy();
    }

    @Test
    public void autoTestAnswersTheDevicesRequestsOverGatt() {
        assertEquals(3, device.received.size());
        // Pairs of command id and sequence: the answers go out as 20001 seq 1, then 20003 seq 2,
        // then 20002 seq 3, so the second and third arrive in the opposite order of their command
        // ids.
        int[][] expected = {{20001, 1}, {20003, 2}, {20002, 3}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], ClassicDeviceStandIn.cmdId(device.received.get(i)));
            assertEquals(expected[i][1], ClassicDeviceStandIn.seq(device.received.get(i)));
        }
        assertEquals("Connected", autoTest.get().getActionBar().getSubtitle());
        String log = LogProcess.getInstance().getLogStr();
        assertTrue(log, log.contains("Auth Request Packet") && log.contains("Send Data Request Packet"));
        // The subtitle changes only after the posted disconnect report runs, hence the idle before
        // the check.
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", autoTest.get().getActionBar().getSubtitle());
    }

    @Test
    public void autoTestOpenedAgainAnswersAllThreeRequestsAgain() {
        // Runs the full pause, stop and destroy path before building a new screen from the same
        // intent. The second screen sends another three answers, making six, and the last is again
        // 20002.
        autoTest.pause().stop().destroy();
        autoTest = Robolectric.buildActivity(BLE_AutoTestActivity.class, autoTest.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, device.received.size());
        assertEquals(20002, ClassicDeviceStandIn.cmdId(device.received.get(5)));
    }

    /**
     * Builds the intent that a screen launched from the auto-test screen receives: the device's
     * name and MAC plus the link state. A test can then open any screen directly, in either state.
     */
    private Intent fromAutoTest(Class<? extends Activity> screen, ConnectState state) {
        return new Intent(autoTest.get(), screen).putExtra("RemoteDeviceName", DeviceStandIn.BLE_NAME)
                .putExtra("RemoteDeviceMAC", DeviceStandIn.BLE_MAC).putExtra("BluetoothConnectState", state);
    }

    private <T extends Activity> T open(Class<T> screen, ConnectState state) {
        return Robolectric.buildActivity(screen, fromAutoTest(screen, state)).setup().get();
    }

    @Test
    public void manualScreenSendsTheNinePushesInChunks() throws Exception {
        ((Button) ((ViewGroup) ((ViewGroup) autoTest.get().findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0)).performClick();
        Intent manualIntent = shadowOf(autoTest.get()).getNextStartedActivity();
        assertEquals(ConnectState.CONNECTED, manualIntent.getSerializableExtra("BluetoothConnectState"));
        BLE_ManualTestActivity manual = Robolectric.buildActivity(BLE_ManualTestActivity.class, manualIntent).setup().get();
        ListView list = (ListView) manual.findViewById(R.id.push_listView);
        for (int i = 0; i < 9; i++) {
            shadowOf(list).performItemClick(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Three setup answers plus one packet per list item gives 3 + 9 = 12. Index 4 is the
        // second item's push, index 8 the sixth item's and index 11 the ninth item's.
        assertEquals(12, device.received.size());
        assertEquals(MmBp.EmDeviceDataType.EDDT_wxDeviceHtmlChatView,
                MmBp.RecvDataPush.parseFrom(ClassicDeviceStandIn.body(device.received.get(4))).getType());
        MmBp.SwitchViewPush exitHtml = MmBp.SwitchViewPush.parseFrom(ClassicDeviceStandIn.body(device.received.get(8)));
        assertEquals(MmBp.EmSwitchViewOp.ESVO_exit, exitHtml.getSwitchViewOp());
        assertEquals(MmBp.EmViewId.EVI_deviceChatHtmlView, exitHtml.getViewId());
        assertEquals(MmBp.EmSwitchBackgroundOp.ESBO_sleep, MmBp.SwitchBackgroudPush
                .parseFrom(ClassicDeviceStandIn.body(device.received.get(11))).getSwitchBackgroundOp());

        // A screen told that the link is down must show the disconnected toast instead of writing
        // to the device.
        BLE_ManualTestActivity offline = open(BLE_ManualTestActivity.class, ConnectState.DISCONNECTED);
        shadowOf((ListView) offline.findViewById(R.id.push_listView)).performItemClick(0);
        assertEquals("设备断开连接，发送失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualScreenGetsTheLinksReportsAgainAfterAnEditScreenCloses() {
        // The manual screen is paused, then an edit screen opens and closes, then the manual
        // screen resumes. Unless it takes the link's reports again on resume, the disconnect below
        // leaves its subtitle unchanged.
        ActivityController<BLE_ManualTestActivity> manual = Robolectric.buildActivity(BLE_ManualTestActivity.class,
                fromAutoTest(BLE_ManualTestActivity.class, ConnectState.CONNECTED)).setup().pause();
        open(BLE_EditResponseActivity.class, ConnectState.CONNECTED).findViewById(R.id.button_back2).performClick();
        manual.resume();
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // The subtitle text is trimmed before comparing, so padding around the state word does not
        // matter.
        assertEquals("Disconnected", manual.get().getActionBar().getSubtitle().toString().trim());
        // Back hands the last known state to the caller as the ConnectState string extra.
        manual.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Disconnected", shadowOf(manual.get()).getResultIntent().getStringExtra("ConnectState"));
    }

    @Test
    public void editPushSendsABodyLongerThanAChunkWhole() throws Exception {
        BLE_EditPushActivity edit = open(BLE_EditPushActivity.class, ConnectState.CONNECTED);
        ((Spinner) edit.findViewById(R.id.spinner_type)).setSelection(2);
        // Selection 2 of the type spinner is checked below as EDDT_wxDeviceHtmlChatView; idling
        // lets the spinner's selection callback run before the send.
        shadowOf(Looper.getMainLooper()).idle();
        // 48 characters, more than the twenty bytes this text names. The check at index 3 shows
        // that the device got the whole body back as one packet's data.
        String body = "a body that is longer than one twenty-byte chunk";
        ((EditText) edit.findViewById(R.id.editText_body1)).setText(body);
        edit.findViewById(R.id.button_send1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MmBp.RecvDataPush push = MmBp.RecvDataPush.parseFrom(ClassicDeviceStandIn.body(device.received.get(3)));
        assertEquals(body, push.getData().toStringUtf8());
        assertEquals(MmBp.EmDeviceDataType.EDDT_wxDeviceHtmlChatView, push.getType());
    }

    @Test
    public void editResponseSendsTheTypedBodySeqAndType() throws Exception {
        BLE_EditResponseActivity edit = open(BLE_EditResponseActivity.class, ConnectState.CONNECTED);
        ((Spinner) edit.findViewById(R.id.spinner2)).setSelection(1);
        // On this screen, selection 1 of spinner2 is the one checked as EDDT_wxWristBand, and the
        // typed seq 9 must become the packet's sequence number.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(R.id.editText_seq)).setText("9");
        ((EditText) edit.findViewById(R.id.editText_body2)).setText("ble pong");
        edit.findViewById(R.id.button_send2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        byte[] pack = device.received.get(3);
        assertEquals(20002, ClassicDeviceStandIn.cmdId(pack));
        assertEquals(9, ClassicDeviceStandIn.seq(pack));
        MmBp.SendDataResponse resp = MmBp.SendDataResponse.parseFrom(ClassicDeviceStandIn.body(pack));
        assertEquals("ble pong", resp.getData().toStringUtf8());
        assertEquals(MmBp.EmDeviceDataType.EDDT_wxWristBand, resp.getType());
        edit.findViewById(R.id.button_back2).performClick();
        // Back from a connected edit screen returns Connected in the result intent.
        assertEquals("Connected", shadowOf(edit).getResultIntent().getStringExtra("ConnectState"));
    }
}
