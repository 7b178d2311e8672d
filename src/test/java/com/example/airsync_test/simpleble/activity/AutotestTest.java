package com.example.airsync_test.simpleble.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.airsync_test.AirSyncTest_Log;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.BLEDataSplitManager;
import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.blemanager.WechatWeightScaleManager;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser;
import com.example.airsync_test.simpleble.profileParser.WechatWeightScaleProfileParser;
import com.example.airsync_test.simpleble.profileparsermanager.WechatWeightScaleProfileParserManager;
import com.example.airsync_test.standin.DeviceStandIn;
import com.example.airsync_test.standin.SimpleBleDeviceStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutotestTest {
    private DeviceStandIn standIn;
    /**
     * The screen started by start; tearDown closes it, and a test that closes its screen itself
     * sets this to null so it is not closed twice.
     */
    private ActivityController<? extends BaseAutotestActivity> controller;

    @Before
    public void setUp() {
        standIn = new DeviceStandIn();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends BaseAutotestActivity> T start(Class<T> screen) {
        Intent intent = new Intent().putExtra("RemoteDeviceName", DeviceStandIn.BLE_NAME)
                .putExtra("RemoteDeviceMAC", DeviceStandIn.BLE_MAC)
                .putExtra("RemoteDeviceRec", Util.byteArray2HexString(standIn.bleScanRecord, standIn.bleScanRecord.length));
        ActivityController<T> built = Robolectric.buildActivity(screen, intent);
        // Stored before setup(), so tearDown still closes the screen if setup throws.
        controller = built;
        return built.setup().get();
    }

    /** Runs the main looper until the screen has at least the given rows, or shows its result. */
    private static void runUntil(BaseAutotestActivity screen, int rows) throws InterruptedException {
        // At most 600 passes with 50 ms sleeps, about 30 seconds. && binds tighter than ||, so
        // with rows 0 only a toast ends the wait, and with rows 4 four rows or a toast do. A toast
        // left from an earlier run also ends it at once, which is why a rerun resets the toast
        // first.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getTextOfLatestToast() != null || screen.getGroupSize() >= rows && rows > 0) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the autotest did not get on: " + screen.group_list);
    }

    private static void assertPassed(BaseAutotestActivity screen, int row) {
        // A row passes when its proc_state_list entry is false and its state_list entry true; the
        // failure message names the row, and for the state check it adds the row's shown text.
        assertFalse(screen.group_list.get(row), screen.proc_state_list.get(row));
        assertTrue(screen.group_list.get(row) + screen.item_list.get(row), screen.state_list.get(row));
    }

    /** What the row of the given name shows. */
    private static String shownUnder(BaseAutotestActivity screen, String group) {
        // indexOf yields -1 for a missing name, so get throws instead of returning another row's
        // text.
        return screen.item_list.get(screen.group_list.indexOf(group)).toString();
    }

    @Test
    public void stepAutotestPassesEachStep() throws InterruptedException {
        SimpleBleDeviceStandIn pedometer = SimpleBleDeviceStandIn.pedometer(standIn.bleDevice);
        StepAutotestActivity screen = start(StepAutotestActivity.class);
        runUntil(screen, 4);
        // A link loss for the classic device, not the one under test; the run must still end in
        // success.
        Intent otherLinkLost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, standIn.classicDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(otherLinkLost);
        // The step indication is sent only after four rows exist, and its arrival lets the run
        // finish.
        pedometer.indicate("fea1", SimpleBleDeviceStandIn.steps(1234));
        runUntil(screen, 0);
        assertEquals(screen.getString(R.string.success_test), ShadowToast.getTextOfLatestToast());
        for (int row = 0; row < screen.getGroupSize(); row++) {
            assertPassed(screen, row);
        }
        assertTrue(shownUnder(screen, "Write step target").contains("设置运动目标"));

        // Stopped but not destroyed. The controller is cleared so that tearDown does not close it
        // again.
        controller.pause().stop();
        controller = null;
        Intent linkLost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Polls up to 100 times at 50 ms each, so the disconnect receiver may be removed some time
        // after stop returns; it must be gone before the loop ends.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(linkLost); i++) {
            Thread.sleep(50);
        }
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(linkLost));
    }

    @Test
    public void stepAutotestShowsTheRejectedTarget() throws InterruptedException {
        SimpleBleDeviceStandIn pedometer = SimpleBleDeviceStandIn.pedometer(standIn.bleDevice);
        // Preloads the target characteristic with a four-byte value beginning 0x02. Row 4 must
        // still pass while row 5 shows the format-error text.
        pedometer.set("fea2", new byte[] {0x02, 1, 2, 3});
        StepAutotestActivity screen = start(StepAutotestActivity.class);
        runUntil(screen, 4);
        pedometer.indicate("fea1", SimpleBleDeviceStandIn.steps(5));
        runUntil(screen, 0);
        assertPassed(screen, 4);
        assertFalse(screen.state_list.get(5));
        assertTrue(screen.item_list.get(5).toString(), screen.item_list.get(5).toString().contains("数据格式不正确！"));
    }

    @Test
    public void stepAutotestRunAgainForgetsTheLastRunsErrors() throws InterruptedException {
        SimpleBleDeviceStandIn pedometer = SimpleBleDeviceStandIn.pedometer(standIn.bleDevice);
        StepAutotestActivity screen = start(StepAutotestActivity.class);
        runUntil(screen, 4);
        // A one-byte step value makes the first run end with the failure toast.
        pedometer.indicate("fea1", new byte[] {0x05});
        runUntil(screen, 0);
        assertEquals(screen.getString(R.string.fail_test), ShadowToast.getTextOfLatestToast());
        // Cleared so that the rerun's runUntil waits for a new result instead of returning on the
        // old toast.
        ShadowToast.reset();
        // Brings the same screen back through restart and resume, then starts a second run from
        // the menu; its success shows that errors from the first run are not kept.
        controller.pause().stop().restart().start().resume();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.simple_start));
        runUntil(screen, 4);
        pedometer.indicate("fea1", SimpleBleDeviceStandIn.steps(1234));
        runUntil(screen, 0);
        assertEquals(screen.getString(R.string.success_test), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackerAutotestPassesEachStepAndShowsTheLog() throws InterruptedException {
        // The tracker run needs no indication from the test, so it waits only for the result and
        // expects exactly seven rows.
        SimpleBleDeviceStandIn.tracker(standIn.bleDevice);
        WechatTrackerAutotestActivity screen = start(WechatTrackerAutotestActivity.class);
        runUntil(screen, 0);
        assertEquals(screen.getString(R.string.success_test), ShadowToast.getTextOfLatestToast());
        assertEquals(7, screen.getGroupSize());
        for (int row = 0; row < screen.getGroupSize(); row++) {
            assertPassed(screen, row);
        }
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.simple_log));
        Intent log = shadowOf(screen).getNextStartedActivity();
        Activity logScreen = Robolectric.buildActivity(AirSyncTest_Log.class, log).setup().get();
        // The log screen's content holds one ViewGroup whose first child is the TextView with the
        // log, so both casts depend on that layout.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) logScreen.findViewById(android.R.id.content)).getChildAt(0);
        String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("Battery level: 80%"));
        assertTrue(shown, shown.contains("Tx-power: -10dBm"));
    }

    @Test
    public void trackerAutotestShowsTheRejectedBatteryLevel() throws InterruptedException {
        // A battery level of 101 must fail row 4 with the over-100% message.
        SimpleBleDeviceStandIn.tracker(standIn.bleDevice).set("fe24", new byte[] {101});
        WechatTrackerAutotestActivity screen = start(WechatTrackerAutotestActivity.class);
        runUntil(screen, 0);
        assertFalse(screen.state_list.get(4));
        assertTrue(screen.item_list.get(4).toString(), screen.item_list.get(4).toString().contains("Battery level超过100%"));
    }

    private WechatLightAutotestActivity runLight(SimpleBleDeviceStandIn light) throws InterruptedException {
        WechatLightAutotestActivity screen = start(WechatLightAutotestActivity.class);
        // The light run waits for eight rows before the state-change indication. The 15 in that
        // indication must reappear as 15% in the state-changed row, which
        // lightAutotestShowsEachResultUnderItsName checks.
        runUntil(screen, 8);
        light.indicate("feb3", new byte[] {0x02, 0x00, 15});
        runUntil(screen, 0);
        assertEquals(screen.getString(R.string.success_test), ShadowToast.getTextOfLatestToast());
        for (int row = 0; row < screen.getGroupSize(); row++) {
            assertPassed(screen, row);
        }
        return screen;
    }

    @Test
    public void lightAutotestShowsEachResultUnderItsName() throws InterruptedException {
        SimpleBleDeviceStandIn light = SimpleBleDeviceStandIn.light(standIn.bleDevice, 0x07);
        // The (byte) cast is needed because 200 exceeds Java's signed byte range. The feature row
        // must still show R[200], so that byte has to be read as unsigned.
        light.set("feb5", new byte[] {0x07, 0x00, 0x01, 0x00, (byte) 200, 100, 50, 0x00, 0x05, 0x00, 0x00});
        WechatLightAutotestActivity screen = runLight(light);
        String feature = shownUnder(screen, "Read light feature");
        assertTrue(feature, feature.contains("具有以下功能") && feature.contains("R[200]"));
        assertTrue(shownUnder(screen, "Indicate light color").contains("Brightness:[80]"));
        assertTrue(shownUnder(screen, "Indicate work state").contains("状态："));
        assertTrue(shownUnder(screen, "Indicate state changed").contains("低电量：15%"));
        String battery = shownUnder(screen, "Indicate control point");
        assertTrue(battery, battery.contains("当前电量[80%]"));
    }

    @Test
    public void colourLightAutotestParsesEveryColourReply() throws InterruptedException {
        // A light built with 0x7F in place of 0x07; each of the four listed control-point replies
        // must be shown as successful.
        WechatLightAutotestActivity screen = runLight(SimpleBleDeviceStandIn.light(standIn.bleDevice, 0x7F));
        String colours = shownUnder(screen, "Indicate light color");
        assertTrue(colours, colours.contains("H:[4351]") && colours.contains("Tc:[4351]"));
        String replies = shownUnder(screen, "Indicate control point");
        for (String opCode : new String[] {"04", "33", "34", "36"}) {
            assertTrue(replies, replies.contains("opCode[" + opCode + "] 状态[成功]"));
        }
    }

    @Test
    public void colourFlowReplyKeepsEachSpan() {
        WechatLightProfileParser parser = new WechatLightProfileParser();
        // The frame's first byte, 0x16, is its total length of 22 bytes. Each span closes with
        // three big-endian time bytes and a setting byte: 00 00 19 then 01 gives span 25 with
        // setting 1, and 00 00 28 then 00 gives span 40 with setting 0.
        assertTrue(parser.parseFromRecvData(WechatLightProfileParser.LIGHT_CONTROL_POINT_CHARACTERISTIC,
                Util.hexString2Byte("16 00 00 32 02 01 80 02 0A 14 1E 00 00 19 01 28 32 3C 00 00 28 00")));
        WechatLightProfileParser.Span first = parser.mColorFlowData.mSpanList.get(0);
        WechatLightProfileParser.Span second = parser.mColorFlowData.mSpanList.get(1);
        assertEquals(25, Util.byte3ToInt(first.timeSpan));
        assertEquals(1, first.setting);
        assertEquals(40, Util.byte3ToInt(second.timeSpan));
        assertEquals(0, second.setting);
    }

    @Test
    public void repeatedListRepliesHoldOnlyTheLatestEntries() {
        WechatLightProfileParser parser = new WechatLightProfileParser();
        // Each reply is parsed twice, yet the counts stay at one alert and two spans, so a reply
        // must replace the earlier lists and not add to them.
        for (int i = 0; i < 2; i++) {
            assertTrue(parser.parseFromRecvData(WechatLightProfileParser.LIGHT_CONTROL_POINT_CHARACTERISTIC,
                    Util.hexString2Byte("06 00 00 21 01 03")));
            assertTrue(parser.parseFromRecvData(WechatLightProfileParser.LIGHT_CONTROL_POINT_CHARACTERISTIC,
                    Util.hexString2Byte("16 00 00 32 02 01 80 02 0A 14 1E 00 00 19 01 28 32 3C 00 00 28 00")));
        }
        assertEquals(1, parser.mAlertNumList.size());
        assertEquals(2, parser.mColorFlowData.mSpanList.size());
    }

    @Test
    public void controlPointCommandsCarryTheirParametersAndTheTime() {
        WechatLightProfileParser light = new WechatLightProfileParser();
        // The 7 passed in appears as the frame's last byte, and the lead byte 04 is the four-byte
        // length.
        light.readAlertData((byte) 7);
        assertEquals("04002207", Util.byte2HexString(light.createSendDeviceData()));
        light.setCurTime();
        long lightTime = sentTime(light.createSendDeviceData());
        WechatWeightScaleProfileParser scale = new WechatWeightScaleProfileParser();
        scale.setCurTime();
        long scaleTime = sentTime(scale.createSendDeviceData());
        // Unix time in seconds minus eight hours (8 * 60 * 60 = 28800 s). Both parsers must send a
        // time within a minute of that.
        long expected = System.currentTimeMillis() / 1000 - 8 * 60 * 60;
        assertTrue(lightTime + " " + expected, Math.abs(lightTime - expected) < 60);
        assertTrue(scaleTime + " " + expected, Math.abs(scaleTime - expected) < 60);

        // An empty name still gives a four-byte frame.
        assertTrue(scale.writeScaleName(""));
        assertEquals("04000200", Util.byte2HexString(scale.createSendDeviceData()));
        WechatWeightScaleProfileParser.UserProfileData user = new WechatWeightScaleProfileParser.UserProfileData();
        user.mUserId = 1;
        user.mFlag[0] = 0x01;
        assertTrue(scale.addUser(user));
        // The user with id 1 and flag 0x01 gives a ten-byte frame whose lead byte is 0A.
        assertEquals("0A003401000000010000", Util.byte2HexString(scale.createSendDeviceData()));
    }

    /** The seconds a time-sync frame carries, little-endian after its header, lead byte and date. */
    private static long sentTime(byte[] frame) {
        // Reads four bytes from offset 11, little-endian. The mask keeps values above 2^31 - 1
        // positive instead of negative. A frame shorter than 15 bytes throws.
        return ByteBuffer.wrap(frame, 11, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    @Test
    public void lightAutotestShowsTheRejectedWorkState() throws InterruptedException {
        SimpleBleDeviceStandIn light = SimpleBleDeviceStandIn.light(standIn.bleDevice, 0x07);
        // A work state of 2 must fail row 9 with the value-error text, while row 10 still passes.
        light.set("feb2", new byte[] {2});
        WechatLightAutotestActivity screen = start(WechatLightAutotestActivity.class);
        runUntil(screen, 8);
        light.indicate("feb3", new byte[] {0x02, 0x00, 80});
        runUntil(screen, 0);
        assertFalse(screen.state_list.get(9));
        assertTrue(screen.item_list.get(9).toString(), screen.item_list.get(9).toString().contains("Work state value error"));
        assertPassed(screen, 10);
    }

    @Test
    public void weightScaleAutotestPassesEachStep() throws InterruptedException {
        SimpleBleDeviceStandIn scale = SimpleBleDeviceStandIn.scale(standIn.bleDevice);
        WechatWeightScaleAutotestActivity screen = start(WechatWeightScaleAutotestActivity.class);
        runUntil(screen, 4);
        // The measurement is sent only after four rows exist; its arrival lets the run finish with
        // every row passed.
        scale.measure(1, 6500);
        runUntil(screen, 0);
        assertEquals(screen.getString(R.string.success_test), ShadowToast.getTextOfLatestToast());
        for (int row = 0; row < screen.getGroupSize(); row++) {
            assertPassed(screen, row);
        }
    }

    @Test
    public void scaleControlPointStartsOverAfterAnOverrunningFragment() {
        WechatWeightScaleManager manager = new WechatWeightScaleManager(Util.macString2Long(DeviceStandIn.BLE_MAC),
                RuntimeEnvironment.getApplication(), null);
        byte[] first = new byte[20];
        first[0] = 44;
        // The first fragment's lead byte declares 44 bytes, so 20 of them leaves the frame in
        // progress. Adding 30 more makes 50, which overruns 44 and must give NORMALIZE_ERROR. A
        // following four-byte frame that declares 4 must then finish on its own.
        assertEquals(WechatWeightScaleManager.NORMALIZING, manager.normalizeCtrlPointData(first, 20));
        assertEquals(WechatWeightScaleManager.NORMALIZE_ERROR, manager.normalizeCtrlPointData(new byte[30], 30));
        assertEquals(WechatWeightScaleManager.NORMALIZE_FINISH, manager.normalizeCtrlPointData(new byte[] {4, 0, 1, 2}, 4));
        manager.close();
    }

    @Test
    public void scaleProfileCheckWithoutCallbackRefusesAMissingCharacteristic() {
        WechatWeightScaleManager manager = new WechatWeightScaleManager(Util.macString2Long(DeviceStandIn.BLE_MAC),
                RuntimeEnvironment.getApplication(), null);
        // A WeChat service that holds only the weight-scale feature characteristic, checked by a
        // parser manager given null for its first argument; parseServiceOk must return false.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(WechatGattAttributes.WECHAT_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(WechatGattAttributes.WECHAT_WEIGHT_SCALE_FEATURE_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        assertFalse(new WechatWeightScaleProfileParserManager(null, manager).parseServiceOk(service));
        manager.close();
    }

    @Test
    public void payloadSplitCountsTheChunksItDelivers() {
        BLEDataSplitManager split = new BLEDataSplitManager(20);
        // With chunks of 20 bytes, 40 bytes gives two full chunks and then null. Empty data gives
        // a count of 0.
        split.setData(new byte[40]);
        assertEquals(2, split.getSplitCount());
        assertEquals(20, split.getDataChunk().length);
        assertEquals(20, split.getDataChunk().length);
        assertNull(split.getDataChunk());
        split.setData(new byte[0]);
        assertEquals(0, split.getSplitCount());
    }

    @Test
    public void weightScaleAutotestShowsTheRejectedFeature() throws InterruptedException {
        // A two-byte feature value must fail row 3 with the length-error text.
        SimpleBleDeviceStandIn.scale(standIn.bleDevice).set("fe11", new byte[] {0x41, 0x00});
        WechatWeightScaleAutotestActivity screen = start(WechatWeightScaleAutotestActivity.class);
        runUntil(screen, 0);
        assertFalse(screen.state_list.get(3));
        assertTrue(screen.item_list.get(3).toString(), screen.item_list.get(3).toString().contains("Scale feature length error"));
    }
}
