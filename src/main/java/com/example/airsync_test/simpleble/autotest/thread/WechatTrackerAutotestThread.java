/*
 * Runs the automated checks for the tracker profile on a background thread. A constructor binds a
 * shared BLE manager for the given MAC to a callback that reports to the activity's handler. run()
 * lets the base class connect, then autoTest() runs five GATT steps in a fixed order. Each step
 * builds a request with one shared parser, sends it, adds a step row to the UI, and polls
 * WechatTrackerHandler flags until a result, a timeout, a stop or finish. The outcome then goes
 * back as a success or failure message.
 */
package com.example.airsync_test.simpleble.autotest.thread;

import android.util.Log;

import com.example.airsync_test.App;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity;
import com.example.airsync_test.simpleble.autotest.handler.WechatTrackerHandler;
import com.example.airsync_test.simpleble.blemanager.WechatTrackerManager;
import com.example.airsync_test.simpleble.profileParser.WechatTrackerProfileParser;
import com.example.airsync_test.simpleble.testcallback.WechatTrackerTestCallback;

// Auto-test thread for the wechat tracker profile
public class WechatTrackerAutotestThread extends BaseAutotestThread {
    /**
     * Each step calls getTestInfo with a fixed tipPosition from 0 to 4, so both resource arrays
     * need at least five entries in that order.
     */
    final String[] steps = resources.getStringArray(R.array.wechat_tracker_steps);
    final String[] tips = resources.getStringArray(R.array.wechat_tracker_tips);
    /**
     * One parser serves every step: each step sets its request and calls toByteArray right away,
     * so steps must run one at a time on this thread.
     */
    private WechatTrackerProfileParser mWechatTrackerParser = new WechatTrackerProfileParser();
    private WechatTrackerHandler autotestHandler;
    
    /**
     * The manager comes from getInstance with the MAC converted to a long, so it is shared rather
     * than owned by this thread.
     */
    public WechatTrackerAutotestThread(BaseAutotestActivity.BLETestHandler bleTestHandler, WechatTrackerHandler autotestHandler,String deviceRec, String deviceMac, BaseAutotestActivity activity) {
        super(autotestHandler);
        this.activity = activity;
        this.autotestHandler = autotestHandler;
        aBLETestCallback = new WechatTrackerTestCallback(bleTestHandler);
        mBLEController = WechatTrackerManager
                .getInstance(Util.macString2Long(deviceMac), App.getContext(), aBLETestCallback);
        mDeviceMac = deviceMac;
        mDeviceRec = deviceRec;
        this.bleTestHandler = bleTestHandler;
    }

    @Override
    protected void checkBleProfileType() {
        // Adds a failed row at position 1 and ends the run when the reported profile type is not
        // 64L, unless the run has already finished.
        if (!finish && profileType != 64L) {
            BaseAutotestActivity.TestInfo testConnectInfo = new BaseAutotestActivity.TestInfo();
            testConnectInfo.position = 1;
            testConnectInfo.state = false;
            testConnectInfo.items.add("Profile is not wechat light profile");
            updateTestStep(testConnectInfo);
            stopMe();
        }
    }

    @Override
    public void run() {
        // The base run comes first; autoTest only does work if finish is still false afterwards,
        // since every step returns early when it is set.
        super.run();
        autoTest();

        // RESULT
        if (enableThread && !finish) {
            sendSuccessMessage();
        }
        else
        {
            sendFailMessage();
        }
        // Sent after either outcome, so a retest is offered every time run ends.
        sendEnableRetestMessage();
    }

    /**
     * Execution order differs from the tipPosition order: link-loss write (2), immediate alert
     * write (0), battery (4), link-loss read (1), TX power (3).
     */
    protected void autoTest() {
        writeLinkLoss();
        writeImmediateAlert();
        readBattery();
        readLinkLoss();
        readTxPower();
    }

    @Override
    protected void testConnect() {
        // Skipped unless the handler reports the service test passed; otherwise no connect row is
        // added here.
        if(!finish&&autotestHandler.getWeChatSvrTestResult()) {

            // Polls every 50 ms until the handler reports a connection, or the thread is disabled
            // or finished.
            while (enableThread && !finish) {
                if (autotestHandler.getIsConnect()) {
                    BaseAutotestActivity.TestInfo testInfo = new BaseAutotestActivity.TestInfo();
                    testInfo.position = 1;
                    Log.d(TAG, "Connect result = " + autotestHandler.getWechatTrackerProfileConnectTestResult());
                    if (autotestHandler.getWechatTrackerProfileConnectTestResult()) {
                        testInfo.setSuccessState();
                        testInfo.items.add("Connect Device Success");
                    } else {
                        // A failed connect stops the thread, which sets up the fail message in
                        // run; the handler's warning flag marks the row as a warning rather than a
                        // plain failure.
                        stopMe();
                        if (autotestHandler.getWechatTrackerProfileConnectTestWarnning()) {
                            testInfo.warning = true;
                        }
                    }
                    testInfo.items.add(autotestHandler.getConnectTestMsg());
                    updateTestStep(testInfo);
                    return;
                }
                try {
                    Thread.sleep(READ_TIME);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop keeps polling.
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    protected void initIndicateStepUi() {
    }


    /**
     * Sends the write before adding the row, then waits for the handler's write flag before
     * reading the result flag and message.
     */
    private void writeImmediateAlert() {
        int tipPosition = 0;
        if (finish) {
            return;
        }
        final BaseAutotestActivity.TestInfo testInfo = getTestInfo(tipPosition);
        mWechatTrackerParser.setAlertWriteParams(WechatTrackerProfileParser.ALERT_LEVEL.MILD_ALERT);
        byte[] writeAlert = mWechatTrackerParser.toByteArray();
        mBLEController.writeData(writeAlert);
        testInfo.items.add("set alert level: mild alert");
        addTestStep(testInfo);
        // WriteTimer bounds the wait: once sleep returns false, the row is marked timed out and no
        // result is read.
        WriteTimer writeTimer = new WriteTimer();
        while (true) {
            // Stop and finish are checked before the connection and the timer on every pass, so a
            // stop returns with the row left as added.
            if (!enableThread || finish) {
                return;
            }
            checkConnect(testInfo);
            if (!writeTimer.sleep()) {
                timeOutTestStep(testInfo);
                return;
            }
            if (autotestHandler.getWechatTrackerImmediateAlertWrite()) {
                break;
            }
        }
        if (autotestHandler.getWechatTrackerImmediateAlertWriteResult()) {
            testInfo.setSuccessState();
        } else {
            testInfo.setFailState();
        }
        testInfo.items.add(autotestHandler.getWechatTrackerImmediateAlertWriteMsg());
        updateTestStep(testInfo);
        return;
    }

    /**
     * Both the group title and the tip come from the same index, so an index past either array
     * throws ArrayIndexOutOfBoundsException.
     */
    private BaseAutotestActivity.TestInfo getTestInfo(int position) {
        final BaseAutotestActivity.TestInfo testInfo = newTestStep();
        testInfo.group = steps[position];
        testInfo.tip = tips[position];
        return testInfo;
    }

    private void readLinkLoss() {
        if (finish) {
            return;
        }
        int tipPosition = 1;
        final BaseAutotestActivity.TestInfo testInfo = getTestInfo(tipPosition);
        // Unlike the other reads, this row is added before the read is sent.
        addTestStep(testInfo);
        mWechatTrackerParser.setReadLinkLoss();
        byte[] readLinkLoss = mWechatTrackerParser.toByteArray();
        mBLEController.readData(readLinkLoss);
        // Reads have no timer, so this loop ends only on a handler result, a disable or finish.
        while (enableThread && !finish) {
            checkConnect(testInfo);
            if (autotestHandler.getWechatTrackerLinkLossRead()) {
                if (autotestHandler.getWechatTrackerLinkLossReadResult()) {
                    testInfo.setSuccessState();
                } else {
                    testInfo.setFailState();
                }
                testInfo.items.add(autotestHandler.getWechatTrackerLinkLossReadMsg());
                updateTestStep(testInfo);
                return;
            }
            sleepReadTime();
        }
    }

    private void writeLinkLoss() {
        if (finish) {
            return;
        }
        int tipPosition = 2;
        final BaseAutotestActivity.TestInfo testInfo = getTestInfo(tipPosition);
        // Writes the link-loss level and waits the same way as the immediate alert write, under
        // its own WriteTimer.
        mWechatTrackerParser.setWriteLinkLoss(WechatTrackerProfileParser.ALERT_LEVEL.HIGH_ALERT);
        byte[] writeLinkLoss = mWechatTrackerParser.toByteArray();
        mBLEController.writeData(writeLinkLoss);
        testInfo.items.add("Set alert level: High alert");
        addTestStep(testInfo);
        WriteTimer writeTimer = new WriteTimer();
        while (true) {
            if (!enableThread || finish) {
                return;
            }
            checkConnect(testInfo);
            if (!writeTimer.sleep()) {
                timeOutTestStep(testInfo);
                return;
            }
            if (autotestHandler.getWechatTrackerLinkLossWrite()) {
                break;
            }
        }
        if (autotestHandler.getWechatTrackerLinkLossWriteResult()) {
            testInfo.setSuccessState();
        } else {
            testInfo.setFailState();
        }
        testInfo.items.add(autotestHandler.getWechatTrackerLinkLossWriteMsg());
        updateTestStep(testInfo);
        return;
    }

    private void readTxPower() {
        if (finish) {
            return;
        }
        int tipPosition = 3;
        final BaseAutotestActivity.TestInfo testInfo = getTestInfo(tipPosition);
        // The TX power read is sent before its row is added.
        mWechatTrackerParser.setReadTxPower();
        byte[] readTxPower = mWechatTrackerParser.toByteArray();
        mBLEController.readData(readTxPower);
        addTestStep(testInfo);
        while (enableThread && !finish) {
            checkConnect(testInfo);
            if (autotestHandler.getWechatTrackerTxPowerRead()) {
                if (autotestHandler.getWechatTrackerTxPowerReadResult()) {
                    testInfo.setSuccessState();
                } else {
                    testInfo.setFailState();
                }
                testInfo.items.add(autotestHandler.getWechatTrackerTxPowerReadMsg());
                updateTestStep(testInfo);
                return;
            }
            sleepReadTime();
        }
    }

    private void readBattery() {
        if (finish) {
            return;
        }
        int tipPosition = 4;
        final BaseAutotestActivity.TestInfo testInfo = getTestInfo(tipPosition);
        // Sends the battery read, then polls the handler's battery flags with the same read pause
        // as the other reads.
        mWechatTrackerParser.setReadBatteryLevel();
        byte[] readBattery = mWechatTrackerParser.toByteArray();
        mBLEController.readData(readBattery);
        addTestStep(testInfo);
        while (enableThread && !finish) {
            checkConnect(testInfo);
            if (autotestHandler.getWechatTrackerBatteryRead()) {
                if (autotestHandler.getWechatTrackerBatteryReadResult()) {
                    testInfo.setSuccessState();
                } else {
                    testInfo.setFailState();
                }
                testInfo.items.add(autotestHandler.getWechatTrackerBatteryReadMsg());
                updateTestStep(testInfo);
                return;
            }
            sleepReadTime();
        }
    }

}
