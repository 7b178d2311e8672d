/*
 * Runs the classic Bluetooth screens under Robolectric. Packets and link reports arrive
 * asynchronously, so tests block on await and repeatedly sleep and idle the main looper until the
 * posted reports have run. Setup opens the auto-test screen through the button labelled 自动测试 and
 * waits for its three answers, so later tests read sent packets from index 3 on. Packets are
 * checked by command id, sequence number and the MmBp message parsed from the body. Screens report
 * link state through the action bar subtitle and a ConnectState result extra.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.airsync_test.classic.BC_AutoTestActivity;
import com.example.airsync_test.classic.BC_AutoTestActivity.ConnectState;
import com.example.airsync_test.classic.BC_EditPushActivity;
import com.example.airsync_test.classic.BC_EditResponseActivity;
import com.example.airsync_test.classic.BC_ManualTestActivity;
import com.example.airsync_test.mmbp.protobuf.MmBp;
import com.example.airsync_test.standin.ClassicDeviceStandIn;
import com.example.airsync_test.standin.DeviceStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
    /**
     * Collects the packets the app sends. Tests call await(n) before reading n packets, then index
     * into the list it returns.
     */
    private ClassicDeviceStandIn device;
    private ActivityController<BC_AutoTestActivity> autoTest;

    @Before
    public void connect() throws Exception {
        DeviceStandIn standIn = new DeviceStandIn();
        device = new ClassicDeviceStandIn(standIn.classicDevice);
        Intent start = new Intent().putExtra("RemoteDeviceName", DeviceStandIn.CLASSIC_NAME)
                .putExtra("RemoteDeviceMAC", DeviceStandIn.CLASSIC_MAC).putExtra("RemoteDeviceRec", "");
        AirSyncMain_Activity main = Robolectric.buildActivity(AirSyncMain_Activity.class, start).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Finds the auto-test button by its label rather than its position, so reordering the main
        // layout does not break setup.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if ("自动测试".equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
            }
        }
        autoTest = Robolectric.buildActivity(BC_AutoTestActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Waits for the three answers before idling, so the subtitle and log updates they post are
        // ready to run.
        device.await(3);
        idle();
    }

    @After
    public void disconnect() {
        autoTest.destroy();
    }

    /**
     * The short sleep gives work off the main thread time to post its messages; the idle then runs
     * whatever has reached the main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoTestAnswersTheDevicesRequests() throws Exception {
        List<byte[]> answers = device.await(3);
        assertEquals(3, answers.size());
        // Same order as on BLE: 20001 seq 1, 20003 seq 2, 20002 seq 3.
        int[][] expected = {{20001, 1}, {20003, 2}, {20002, 3}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], ClassicDeviceStandIn.cmdId(answers.get(i)));
            assertEquals(expected[i][1], ClassicDeviceStandIn.seq(answers.get(i)));
        }
        BC_AutoTestActivity screen = autoTest.get();
        assertEquals("Connected", screen.getActionBar().getSubtitle());
        String log = LogProcess.getInstance().getLogStr();
        // Unlike the BLE log, this one must also contain an Init Request Packet.
        assertTrue(log, log.contains("Auth Request Packet") && log.contains("Init Request Packet")
                && log.contains("Send Data Request Packet"));

        // Drops the link from the device side; the screen learns of it only through a later
        // report.
        device.closeLink();
        // Polls up to 50 rounds of sleep and idle, about 2.5 seconds of sleeping in all, and stops
        // as soon as the subtitle reads Disconnected.
        for (int i = 0; i < 50 && !"Disconnected".equals(screen.getActionBar().getSubtitle()); i++) {
            idle();
        }
        assertEquals("Disconnected", screen.getActionBar().getSubtitle());
    }

    private Intent fromAutoTest(Class<? extends Activity> screen, ConnectState state) {
        return new Intent(autoTest.get(), screen).putExtra("RemoteDeviceName", DeviceStandIn.CLASSIC_NAME)
                .putExtra("RemoteDeviceMAC", DeviceStandIn.CLASSIC_MAC).putExtra("BluetoothConnectState", state);
    }

    private <T extends Activity> T openFromAutoTest(Class<T> screen, ConnectState state) {
        return Robolectric.buildActivity(screen, fromAutoTest(screen, state)).setup().get();
    }

    @Test
    public void manualScreenSendsTheNinePushes() throws Exception {
        ((Button) ((ViewGroup) ((ViewGroup) autoTest.get().findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0)).performClick();
        Intent manualIntent = shadowOf(autoTest.get()).getNextStartedActivity();
        assertEquals(ConnectState.CONNECTED, manualIntent.getSerializableExtra("BluetoothConnectState"));
        BC_ManualTestActivity manual = Robolectric.buildActivity(BC_ManualTestActivity.class, manualIntent).setup().get();
        ListView list = (ListView) manual.findViewById(R.id.push_listView);
        // The push list must hold exactly nine items. Each click below sends one push, so 3
        // answers + 9 pushes = 12 packets.
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            shadowOf(list).performItemClick(i);
            idle();
        }
        List<byte[]> got = device.await(12);
        assertEquals(12, got.size());
        // Index 3 is the first item's push, typed EDDT_manufatureSvr; index 4 is the second item's
        // push, the HTML chat view data.
        MmBp.RecvDataPush manufacture = MmBp.RecvDataPush.parseFrom(ClassicDeviceStandIn.body(got.get(3)));
        assertEquals(MmBp.EmDeviceDataType.EDDT_manufatureSvr, manufacture.getType());
        assertEquals(MmBp.EmDeviceDataType.EDDT_wxDeviceHtmlChatView,
                MmBp.RecvDataPush.parseFrom(ClassicDeviceStandIn.body(got.get(4))).getType());
        // Items three to six are switch-view pushes (command 30002). i % 2 alternates enter and
        // exit, and i / 2 picks the view. So i = 0 and 1 enter and then exit the chat view, and i
        // = 2 and 3 do the same for the HTML chat view.
        MmBp.EmSwitchViewOp[] ops = {MmBp.EmSwitchViewOp.ESVO_enter, MmBp.EmSwitchViewOp.ESVO_exit};
        MmBp.EmViewId[] views = {MmBp.EmViewId.EVI_deviceChatView, MmBp.EmViewId.EVI_deviceChatHtmlView};
        for (int i = 0; i < 4; i++) {
            byte[] pack = got.get(5 + i);
            assertEquals(30002, ClassicDeviceStandIn.cmdId(pack));
            MmBp.SwitchViewPush push = MmBp.SwitchViewPush.parseFrom(ClassicDeviceStandIn.body(pack));
            assertEquals(ops[i % 2], push.getSwitchViewOp());
            assertEquals(views[i / 2], push.getViewId());
        }
        // Items seven to nine are background pushes (command 30003), in this order: enter
        // background, enter foreground, sleep.
        MmBp.EmSwitchBackgroundOp[] bg = {MmBp.EmSwitchBackgroundOp.ESBO_enterBackground,
                MmBp.EmSwitchBackgroundOp.ESBO_enterForground, MmBp.EmSwitchBackgroundOp.ESBO_sleep};
        for (int i = 0; i < 3; i++) {
            byte[] pack = got.get(9 + i);
            assertEquals(30003, ClassicDeviceStandIn.cmdId(pack));
            assertEquals(bg[i], MmBp.SwitchBackgroudPush.parseFrom(ClassicDeviceStandIn.body(pack)).getSwitchBackgroundOp());
        }

        // With the link marked down, a click must show the disconnected toast instead of sending.
        BC_ManualTestActivity offline = openFromAutoTest(BC_ManualTestActivity.class, ConnectState.DISCONNECTED);
        shadowOf((ListView) offline.findViewById(R.id.push_listView)).performItemClick(0);
        assertEquals("设备断开连接，发送失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualScreenGetsTheLinksReportsAgainAfterAnEditScreenCloses() throws Exception {
        // The manual screen is paused, then an edit screen opens and closes by its back button,
        // then the manual screen resumes. The disconnect must still reach it, so the screen has to
        // take the link's reports again when it resumes.
        ActivityController<BC_ManualTestActivity> manual = Robolectric.buildActivity(BC_ManualTestActivity.class,
                fromAutoTest(BC_ManualTestActivity.class, ConnectState.CONNECTED)).setup().pause();
        BC_EditPushActivity edit = openFromAutoTest(BC_EditPushActivity.class, ConnectState.CONNECTED);
        edit.findViewById(R.id.button_back1).performClick();
        manual.resume();
        device.closeLink();
        // Compared as trimmed text, and polled the same way as in the auto-test case.
        for (int i = 0; i < 50 && !"Disconnected".equals(manual.get().getActionBar().getSubtitle().toString().trim()); i++) {
            idle();
        }
        assertEquals("Disconnected", manual.get().getActionBar().getSubtitle().toString().trim());
        // Back puts the last link state in the result intent, here Disconnected.
        manual.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Disconnected", shadowOf(manual.get()).getResultIntent().getStringExtra("ConnectState"));
    }

    @Test
    public void editPushSendsTheTypedBodyAndRefusesBadHex() throws Exception {
        BC_EditPushActivity edit = openFromAutoTest(BC_EditPushActivity.class, ConnectState.CONNECTED);
        ((Spinner) edit.findViewById(R.id.spinner_type)).setSelection(1);
        // Selection 1 of the type spinner is checked below as EDDT_wxWristBand; idling lets the
        // selection callback run.
        idle();
        ((EditText) edit.findViewById(R.id.editText_body1)).setText("hello device");
        edit.findViewById(R.id.button_send1).performClick();
        idle();
        // The fourth packet, after the three auto-test answers, is the push just sent.
        byte[] pack = device.await(4).get(3);
        MmBp.RecvDataPush push = MmBp.RecvDataPush.parseFrom(ClassicDeviceStandIn.body(pack));
        assertEquals("hello device", push.getData().toStringUtf8());
        assertEquals(MmBp.EmDeviceDataType.EDDT_wxWristBand, push.getType());

        ((CheckBox) edit.findViewById(R.id.checkBox_hex1)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editText_body1)).setText("0xZZ");
        // With hex mode on, 0xZZ is not valid hex, so the send is refused with the format-error
        // toast. The toast is checked right after the click, with no idle.
        edit.findViewById(R.id.button_send1).performClick();
        assertEquals("16进制编辑格式错误，发送自定义push包失败！", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.button_back1).performClick();
        // Back from a connected screen reports Connected.
        assertEquals("Connected", shadowOf(edit).getResultIntent().getStringExtra("ConnectState"));
    }

    @Test
    public void editResponseSendsTheTypedBodySeqAndType() throws Exception {
        BC_EditResponseActivity edit = openFromAutoTest(BC_EditResponseActivity.class, ConnectState.CONNECTED);
        ((Spinner) edit.findViewById(R.id.spinner2)).setSelection(2);
        // Selection 2 of spinner2 is checked below as EDDT_wxDeviceHtmlChatView.
        idle();
        EditText seq = edit.findViewById(R.id.editText_seq);
        // A value above the int range (2147483647) is typed first and then replaced. The screen
        // must survive it and send the later 42 as the packet's sequence.
        seq.setText("99999999999");
        seq.setText("42");
        ((EditText) edit.findViewById(R.id.editText_body2)).setText("pong");
        edit.findViewById(R.id.button_send2).performClick();
        idle();
        byte[] pack = device.await(4).get(3);
        // Typed responses go out as command 20002, like the auto-test's third answer.
        assertEquals(20002, ClassicDeviceStandIn.cmdId(pack));
        assertEquals(42, ClassicDeviceStandIn.seq(pack));
        MmBp.SendDataResponse resp = MmBp.SendDataResponse.parseFrom(ClassicDeviceStandIn.body(pack));
        assertEquals("pong", resp.getData().toStringUtf8());
        assertEquals(MmBp.EmDeviceDataType.EDDT_wxDeviceHtmlChatView, resp.getType());
    }
}
