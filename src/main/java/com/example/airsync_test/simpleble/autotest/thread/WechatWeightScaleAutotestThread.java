/*
 * Drives an automated BLE test of a weight scale over a control point, running feature,
 * configuration, battery, time, name, user and record steps in a fixed order and reporting each as
 * a TestInfo row. Each step builds a request with the local parser (a setter followed by
 * toByteArray), sends it through the controller, then polls the shared autotestHandler flags until
 * a result arrives. Replies are read from the controller's own profile parser, not from the
 * request parser. Results from earlier steps feed later ones: feature bytes decide which steps
 * run, and user and record IDs read here are reused to edit and delete entries.
 */
package com.example.airsync_test.simpleble.autotest.thread;

import android.util.Log;

import com.example.airsync_test.App;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity.BLETestHandler;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity.TestInfo;
import com.example.airsync_test.simpleble.autotest.handler.WechatWeightScaleHandler;
import com.example.airsync_test.simpleble.blemanager.WechatWeightScaleManager;
import com.example.airsync_test.simpleble.profileParser.WechatWeightScaleProfileParser;
import com.example.airsync_test.simpleble.testcallback.WechatWeightScaleTestCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WechatWeightScaleAutotestThread extends BaseAutotestThread {

    public static class IndicateStep {
        public static final int ScaleStateChanged = 2;
    }

    /**
     * Step titles indexed by the same position numbers passed to getTestInfo; index 7 is the
     * indicate step.
     */
    final String[] steps = resources.getStringArray(R.array.wechat_weight_scale_steps);

    final String[] tips = resources.getStringArray(R.array.wechat_weight_scale_tips);

    /**
     * Copied from the feature read reply. It stays {0, 0} if that read fails or never runs, and
     * then both bit tests below see a clear bit, so the name and battery steps only report a
     * warning.
     */
    byte[] scaleFeature = {0, 0};

    /**
     * Request builder only: each call resets it to one command, and toByteArray yields the bytes
     * to send. Replies are parsed by mBLEController.getProfileParser() instead.
     */
    private WechatWeightScaleProfileParser mWechatWeightScaleParser = new WechatWeightScaleProfileParser();

    private WechatWeightScaleHandler autotestHandler;
    /**
     * Wires the shared handler into the base thread and builds a test callback over
     * bleTestHandler. It then takes the manager instance keyed by the MAC address converted to a
     * long, so the controller and callback exist before run() starts.
     */
    public WechatWeightScaleAutotestThread(BLETestHandler bleTestHandler, WechatWeightScaleHandler autotestHandler,
                                           String deviceRec, String deviceMac, BaseAutotestActivity activity) {
        super(autotestHandler);

        this.activity = activity;

        this.autotestHandler = autotestHandler;

        this.aBLETestCallback = new WechatWeightScaleTestCallback(bleTestHandler);

        this.mBLEController = WechatWeightScaleManager.getInstance(Util.macString2Long(deviceMac),
                App.getContext(), this.aBLETestCallback);


        this.mDeviceMac = deviceMac;
        this.mDeviceRec = deviceRec;
        this.bleTestHandler = bleTestHandler;
    }

    @Override
    protected void checkBleProfileType() {
        // Reports a failed connect row at position 1 and ends the run when the profile type read by
        // the base class differs from the expected value. Nothing happens once the test has
        // finished.
        if (!this.finish && this.profileType != 32L) {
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
        // The base run comes first so the connection and setup steps finish before the scale steps
        // start. The final verdict is success only when the thread is still enabled and not marked
        // finished. The retest message is sent in either case.
        super.run();
        autoTest();

        if (this.enableThread && !this.finish) {
            sendSuccessMessage();
        } else {
            sendFailMessage();
        }

        sendEnableRetestMessage();
    }

    protected void autoTest() {
        // Order matters: the feature read fills scaleFeature, which readBattery and
        // writeAndReadScaleName test. The user step comes before the record step, which reads a
        // user ID of its own through readOneUserId.
        readScaleFeature();
        readScaleConfigure();
        readBattery();
        writeCurrentTime();
        writeAndReadScaleName();

        writeAndReadUser();
        writeAndReadRecord();
    }

    @Override
    protected void testConnect() {
        if (this.finish) {
            return;
        }

        // Skips the connect check entirely when the handler reports the server test did not pass.
        if (!this.autotestHandler.getWeChatSvrTestResult()) {
            return;
        }

        // Polls the handler's connect flag, sleeping one read interval between checks, and writes
        // a single success or failure row at position 1 as soon as a connection is seen.
        while (this.enableThread && !this.finish) {
            if (autotestHandler.getIsConnect()) {
                TestInfo testInfo = new TestInfo();
                testInfo.position = 1;
                Log.d(TAG, "Connect result = " + autotestHandler.getWechatWeightScaleProfileConnectTestResult());

                if (autotestHandler.getWechatWeightScaleProfileConnectTestResult()) {
                    testInfo.setSuccessState();
                    testInfo.items.add("Connect Device Success");
                } else {
                    testInfo.setFailState();
                    testInfo.items.add(autotestHandler.getConnectTestMsg());
                }

                updateTestStep(testInfo);
                return;
            } else {
                sleepReadTime();
            }
        }
    }

    @Override
    protected void initIndicateStepUi() {
        if(!this.finish) {
            TestInfo testInfo = new TestInfo();
            testInfo.group = this.steps[7];
            testInfo.tip = this.steps[7];
            addTestStep(testInfo);
        }
    }

    private boolean opCtrlPoint(byte[] params, TestInfo testInfo, String msg) {
        return opCtrlPoint(params, testInfo, msg, true);
    }

    /**
     * Sends one control point command and waits in two phases: first for the write
     * acknowledgement, bounded by WriteTimer, then for the indication reply. The return value
     * comes only from the handler's indicate result, so a failed or timed-out write can still
     * return true if an indication arrives. When addTestStep is false, the command's lines are
     * appended to a row that is already shown.
     */
    private boolean opCtrlPoint(byte[] params, TestInfo testInfo, String msg, boolean addTestStep) {
        if (this.finish) {
            return false;
        }

        if (null != msg) {
            testInfo.items.add(msg);
        }

        if (addTestStep) {
            addTestStep(testInfo);
        } else {
            testInfo.setProcState();
        }

        // The write must be issued before the timer starts, because the timer bounds only the wait
        // for the acknowledgement.
        this.mBLEController.writeData(params);

        WriteTimer writeTimer = new WriteTimer();

        // wait write result
        while (this.enableThread && !this.finish) {
            checkConnect(testInfo);
            // When the timer expires the step is marked as timed out, but the method still goes on
            // to wait for the indication.
            if (!writeTimer.sleep()) {
                timeOutTestStep(testInfo);
                break;
            }

            if (autotestHandler.getCtrlPointWrite()) {
                if (autotestHandler.getCtrlPointWriteResult()) {
                    testInfo.items.add("Write control point success");
                } else {
                    testInfo.items.add(autotestHandler.getScaleCtrlPointWriteMsg());
                    testInfo.items.add("Write control point fail");
                }

                // Flags and messages are cleared after each use so the next command does not read
                // a stale acknowledgement.
                autotestHandler.resetCtrlPointWrite();
                autotestHandler.resetScaleCtrlPointWriteMsg();

                updateTestStep(testInfo);
                break;
            }
        }

        testInfo.setProcState();
        testInfo.items.add("监听CtrlPoint Indicate:");
        updateTestStep(testInfo);

        // wait ctrl point response
        while (this.enableThread && !this.finish) {
            checkConnect(testInfo);
            if (autotestHandler.getCtrlPointIndicate()) {
                testInfo.items.add(autotestHandler.getScaleCtrlPointIndicateMsg());
                Log.d(TAG, "autotestHandler.getCtrlPointIndicateMsg() = " + autotestHandler.getScaleCtrlPointIndicateMsg());
                updateTestStep(testInfo);

                // The write message is cleared again here along with the indicate state, so the
                // next command starts from empty handler state.
                autotestHandler.resetCtrlPointIndicate();
                autotestHandler.resetScaleCtrlPointWriteMsg();
                autotestHandler.resetScaleCtrlPointIndicateMsg();
                break;
            }
        }

        if (autotestHandler.getCtrlPointIndicateResult()) {
            return true;
        } else {
            // A false indicate result stops the whole test run here, so callers that also call
            // stopMe repeat the stop.
            stopMe();
            return false;
        }
    }

    /**
     * Builds a new step row whose group and tip come from the resource arrays at the same index,
     * so positions must stay within both arrays.
     */
    private TestInfo getTestInfo(int position) {
        TestInfo testInfo = newTestStep();
        testInfo.group = this.steps[position];
        testInfo.tip = this.tips[position];

        return testInfo;
    }

    /**
     * Unlike the control point steps, the feature is fetched with a direct read, and its reply
     * arrives through the handler's feature flags.
     */
    private void readScaleFeature() {
        if (this.finish) {
            return;
        }

        TestInfo testInfo = getTestInfo(0);

        this.mWechatWeightScaleParser.setReadScaleFeature();
        byte[] readFeature = this.mWechatWeightScaleParser.toByteArray();
        this.mBLEController.readData(readFeature);

        // The row is added after the read is issued, so the reply can already be pending when
        // polling starts.
        addTestStep(testInfo);

        while (this.enableThread && !this.finish) {
            checkConnect(testInfo);

            if (autotestHandler.getScaleFeatureRead()) {
                if (autotestHandler.getScaleFeatureReadResult()) {
                    testInfo.setSuccessState();
                    WechatWeightScaleProfileParser scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
                    // Only the first two flag bytes of the reply are kept; later steps test
                    // individual bits in byte 0.
                    this.scaleFeature[0] = scaleProfileParser.mFlag[0];
                    this.scaleFeature[1] = scaleProfileParser.mFlag[1];
                    Log.i(TAG, "scaleFeature = " +  Util.byteArray2HexString(this.scaleFeature, 2 ));
                } else {
                    testInfo.setFailState();
                }

                testInfo.items.add(autotestHandler.getScaleFeatureReadMsg());
                updateTestStep(testInfo);
                return;
            } else {
                sleepReadTime();
            }
        }
    }
    private void readScaleConfigure() {
        if (this.finish) {
            return;
        }
        TestInfo testInfo = getTestInfo(1);

        // Configuration is read through the control point rather than a direct read, so success
        // means an indication came back.
        this.mWechatWeightScaleParser.readScaleConfig((byte) 1);
        byte[] readScaleConfig = this.mWechatWeightScaleParser.toByteArray();

        if (opCtrlPoint(readScaleConfig, testInfo, null)) {
            testInfo.setSuccessState();
        } else {
            stopMe();
            testInfo.setFailState();
        }

        updateTestStep(testInfo);
    }

    private void writeCurrentTime() {
        if (this.finish) {
            return;
        }
        TestInfo testInfo = getTestInfo(2);

        this.mWechatWeightScaleParser.setCurTime();
        byte[] setCurTime = this.mWechatWeightScaleParser.toByteArray();
        if (opCtrlPoint(setCurTime, testInfo, null)) {
            testInfo.setSuccessState();
        } else {
            stopMe();
            testInfo.setFailState();
        }

        updateTestStep(testInfo);
    }

    private void writeAndReadScaleName() {
        if (this.finish) {
            return;
        }
        TestInfo testInfo = getTestInfo(3);

        boolean ret = true;
        // Bit 0x01 of the first feature byte decides the path. For example, feature bytes 0x41
        // take the write/read path, while 0x40 only adds a warning row and sends nothing.
        if ((this.scaleFeature[0] & WechatWeightScaleProfileParser.SCALE_FEATURE.NAME) == 0x00) {
            testInfo.setWarningState();
            testInfo.items.add("设备无设置名字功能");
            addTestStep(testInfo);
        } else {
            // The name sent differs from the one shown in the row message.
            this.mWechatWeightScaleParser.writeScaleName("WechatScale_scale_scale_test_weight");
            byte[] setName = this.mWechatWeightScaleParser.toByteArray();
            if (!opCtrlPoint(setName, testInfo, "设置秤名: WechatScale")) {
                stopMe();
                ret = false;
            }

            // The row goes back to in-progress between the write and the read, so a success shown
            // after the write is not final.
            testInfo.setProcState();
            testInfo.addSplitLine();

            this.mWechatWeightScaleParser.readScaleName();
            byte[] readName = this.mWechatWeightScaleParser.toByteArray();
            // The read shares the row added by the write (addTestStep false). ret is false if
            // either command fails.
            if (!opCtrlPoint(readName, testInfo, "读取秤名:", false)) {
                stopMe();
                ret = false;
            }

            if (ret) {
                testInfo.setSuccessState();
            } else {
                testInfo.setFailState();
            }

            updateTestStep(testInfo);
        }
    }

    private void readBattery() {
        if (this.finish) {
            return;
        }
        TestInfo testInfo = getTestInfo(4);

        // Bit 0x40 of the first feature byte gates the battery read. With feature bytes {0x01,
        // 0x00}, for example, the bit is clear, so only a warning row is added.
        if ((this.scaleFeature[0] & WechatWeightScaleProfileParser.SCALE_FEATURE.BATTERY) == 0x00) {
            testInfo.items.add("设备无读取电量功能");
            testInfo.setWarningState();
            addTestStep(testInfo);
        } else {
            this.mWechatWeightScaleParser.readScaleBattery();
            byte[] readBattery = this.mWechatWeightScaleParser.toByteArray();
            if (opCtrlPoint(readBattery, testInfo, null)) {
                testInfo.setSuccessState();
            } else {
                stopMe();
                testInfo.setFailState();
            }
            updateTestStep(testInfo);
        }
    }

    /**
     * Asks for a single user ID and returns the first ID from the reply, or -1 when the command
     * fails or the list is empty. Its row is never added to the UI (position -1, addTestStep
     * false), so it only sends the request and waits for the reply.
     */
    private int readOneUserId() {
        this.mWechatWeightScaleParser.readUserIDs((byte)0x01, (byte)0x01);
        TestInfo testInfo = new TestInfo();
        testInfo.position = -1;

        byte[] readUserIds = this.mWechatWeightScaleParser.toByteArray();
        if (opCtrlPoint(readUserIds, testInfo, "", false)) {
            WechatWeightScaleProfileParser scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
            if (null != scaleProfileParser && scaleProfileParser.mUserIdCount > 0 && scaleProfileParser.mUserIdList.size() != 0) {
                return scaleProfileParser.mUserIdList.get(0);
            }
        }

        return -1;
    }

    /**
     * Runs the record commands in sequence on one row. It counts records, reads record IDs for all
     * users and for one user, reads one record, moves it to the user, then deletes by time range
     * and by ID list. Each block checks finish again, because any failing command stops the run.
     */
    private void writeAndReadRecord() {
        int userId = this.readOneUserId();

        if (this.finish) {
            return;
        }
        TestInfo testInfo = getTestInfo(5);

        boolean ret = true;
        // Both limits start at 1 and are capped at 5 from the counts read below. For example, a
        // count of 12 gives 5, 3 gives 3, and 0 gives 0, while a negative count keeps 1.
        int allRecordLimit = 1;
        int spUserRecordLimit = 1;
        int recordId = -1;
        ArrayList<Integer> delRecord = new ArrayList<Integer>();
        ArrayList<Integer> delSpRecord = new ArrayList<Integer>();

        WechatWeightScaleProfileParser.CharacteristicDateTime timeStart =
                new WechatWeightScaleProfileParser.CharacteristicDateTime();
        timeStart.mYear  = 2015;
        timeStart.mMonth = 1;
        timeStart.mDay   = 1;

        // User ID 0 is used here and below for queries that cover all users, starting from
        // timeStart with no end date.
        this.mWechatWeightScaleParser.readRecordNum(0, timeStart);
        byte[] readRecNum = this.mWechatWeightScaleParser.toByteArray();
        if (!opCtrlPoint(readRecNum, testInfo, "读取所有用户的用户在2015年后的记录数")) {
            stopMe();
            ret = false;
        } else {
            WechatWeightScaleProfileParser scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
            if (null != scaleProfileParser && scaleProfileParser.mRecordNum >= 0) {
                allRecordLimit = Math.min(scaleProfileParser.mRecordNum, 5);
            }
        }

        WechatWeightScaleProfileParser.CharacteristicDateTime timeEnd =
                new WechatWeightScaleProfileParser.CharacteristicDateTime();
        // timeEnd is today's date, and nowTimeString is the same day formatted only for the row
        // messages.
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        timeEnd.mYear = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based
        timeEnd.mMonth = calendar.get(Calendar.MONTH) + 1;
        timeEnd.mDay = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
        String nowTimeString = ft.format(date);

        if (!this.finish) {
            testInfo.addSplitLine();

            // A missing user ID marks the row failed, but the per-user count request is still sent
            // with that ID.
            if (userId <= 0) {
                testInfo.setFailState("没有读取到用户id，无法读取指定用户的测量记录数");
                updateTestStep(testInfo);
            }

            this.mWechatWeightScaleParser.readRecordNum(userId, timeStart, timeEnd);
            readRecNum = this.mWechatWeightScaleParser.toByteArray();
            if (!opCtrlPoint(readRecNum, testInfo, "读取UserId为[" + userId + "]的用户在[2015-01-01]到[" + nowTimeString + "的记录数", false)) {
                stopMe();
                ret = false;
            } else {
                WechatWeightScaleProfileParser scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
                if (null != scaleProfileParser && scaleProfileParser.mRecordNum >= 0) {
                    spUserRecordLimit = Math.min(scaleProfileParser.mRecordNum, 5);
                }
            }
        }

        if (!this.finish) {
            // 读取所有用户的记录
            this.mWechatWeightScaleParser.readRecordID(0, (byte)allRecordLimit, timeStart);
            byte[] readRecordIds = this.mWechatWeightScaleParser.toByteArray();
            if (!opCtrlPoint(readRecordIds, testInfo, "读取所有用户的用户在2015年后的记录数", false)) {
                stopMe();
                ret = false;
            } else {
                WechatWeightScaleProfileParser scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
                if (null != scaleProfileParser && scaleProfileParser.mRecordIdCount > 0 && scaleProfileParser.mRecordIdList.size() > 0) {
                    int recordIdListSize = scaleProfileParser.mRecordIdList.size();

                    // 随机获取一个recordid
                    recordId = scaleProfileParser.mRecordIdList.get(getRandomData(recordIdListSize - 1, 0));
                    // At most the first six IDs are kept for the later delete by ID list.
                    for (int i = 0; i < recordIdListSize && i <=5; i++) {
                        delRecord.add(scaleProfileParser.mRecordIdList.get(i));
                    }
                }
            }

            testInfo.addSplitLine();

            // 读取指定用户的记录
            if (userId <= 0) {
                testInfo.setFailState("没有读取到用户id，无法读取指定用户的测量记录");
                updateTestStep(testInfo);
            }

            this.mWechatWeightScaleParser.readRecordID(userId, (byte)spUserRecordLimit, timeStart, timeEnd);
            readRecordIds = this.mWechatWeightScaleParser.toByteArray();
            if (!opCtrlPoint(readRecordIds, testInfo, "读取用户Id为[" + userId + "]的用户在2015-01-01到" + nowTimeString + "的记录数", false)) {
                stopMe();
                ret = false;
            } else {
                WechatWeightScaleProfileParser scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
                if (null != scaleProfileParser && scaleProfileParser.mRecordIdCount > 0 && scaleProfileParser.mRecordIdList.size() > 0) {
                    int recordIdListSize = scaleProfileParser.mRecordIdList.size();

                    // 随机获取一个recordid
                    recordId = scaleProfileParser.mRecordIdList.get(getRandomData(recordIdListSize - 1, 0));
                    for (int i = 0; i < recordIdListSize && i <=5; i++) {
                        delSpRecord.add(scaleProfileParser.mRecordIdList.get(i));
                    }
                }
            }
        }

        // recordId stays -1 unless one of the two ID queries returned a non-empty list, and in
        // that case the record read is skipped.
        if (!this.finish) {
            testInfo.addSplitLine();
            if (recordId <= 0) {
                testInfo.setFailState("没有读取到具体的记录id，无法读取记录的数据");
                updateTestStep(testInfo);
            } else {
                this.mWechatWeightScaleParser.readRecord(recordId);
                byte[] readRecord = this.mWechatWeightScaleParser.toByteArray();
                if (!opCtrlPoint(readRecord, testInfo, "读取RecordId为[" + recordId + "]的记录的数据", false)) {
                    stopMe();
                    ret = false;
                }
            }
        }

        if (!this.finish) {
            testInfo.addSplitLine();
            if (userId <= 0) {
                testInfo.setFailState("没有读到具体的用户id, 不能将特定记录修改成特定用户");
                updateTestStep(testInfo);
            } else if (recordId <= 0) {
                testInfo.setFailState("没有读取到具体的记录id, 不能将特定记录修改成特定用户");
                updateTestStep(testInfo);
            } else {
                // Moves the chosen record to the user read by readOneUserId.
                this.mWechatWeightScaleParser.changeRecordToUser(recordId, userId);
                byte[] changeUser = this.mWechatWeightScaleParser.toByteArray();
                if (!opCtrlPoint(changeUser, testInfo, "修改RecordId为[" + recordId + "]的记录给UserId为[" + userId + "]的用户", false)) {
                    stopMe();
                    ret = false;
                }
            }
        }

        if (!this.finish) {
            testInfo.addSplitLine();
            // Deletes every user's records between timeStart and today before the delete by ID
            // list runs.
            this.mWechatWeightScaleParser.delRecord(0, timeStart, timeEnd);
            byte[] delUserRecord = this.mWechatWeightScaleParser.toByteArray();
            if (!opCtrlPoint(delUserRecord, testInfo, "删除记录：用户id[0] 时间2015-01-01到["+nowTimeString+"]的记录", false)) {
                stopMe();
                ret = false;
            }

            if (!this.finish) {
                testInfo.addSplitLine();
                // The all-users ID list is used when it is empty or no user ID was read; otherwise
                // the per-user list is deleted under that user. For example, userId 3 with
                // delRecord [4, 7] deletes delSpRecord under user 3.
                if (delRecord.size() == 0 || userId <= 0) {
                    this.mWechatWeightScaleParser.delRecord(0, (byte)delRecord.size(), delRecord);
                    String delTip = "删除记录: userId[0] RecordId[";
                    for (Integer I : delRecord) {
                        delTip += I + " ";
                    }
                    delTip += "]";
                    byte[] delRecordId = this.mWechatWeightScaleParser.toByteArray();
                    if (!opCtrlPoint(delRecordId, testInfo, delTip, false)) {
                        stopMe();
                        ret = false;
                    }
                } else {
                    this.mWechatWeightScaleParser.delRecord(userId, (byte) delSpRecord.size(), delSpRecord);
                    String delTip = "删除记录: userId[" + userId + "] RecordId[";
                    for (Integer I : delSpRecord) {
                        delTip += I + " ";
                    }
                    delTip += "]";
                    byte[] delRecordId = this.mWechatWeightScaleParser.toByteArray();
                    if (!opCtrlPoint(delRecordId, testInfo, delTip, false)) {
                        stopMe();
                        ret = false;
                    }
                }
            }
        }

        // One combined verdict: any failed command in this method marks the whole record row
        // failed.
        if (ret) {
            testInfo.setSuccessState();
        } else {
            testInfo.setFailState();
        }

        updateTestStep(testInfo);
    }

    /**
     * User ID picked from the listed users for the read, edit and delete steps. It stays -1 when
     * the list read fails, or is set to -1 when the reply lists no IDs.
     */
    private int editAndDeleteUserId = -1;
    /**
     * Reads the user count and a page of user IDs, adds a generated user, then reads, edits and
     * deletes one randomly chosen existing user, all on one row. The listed user is picked before
     * the new user is added, so the new user is not the one edited or deleted.
     */
    private void writeAndReadUser() {
        if (this.finish) {
            return;
        }
        boolean ret = true;
        TestInfo testInfo = getTestInfo(6);

        this.mWechatWeightScaleParser.readUserNum();
        byte[] readUserNum = this.mWechatWeightScaleParser.toByteArray();
        if (!opCtrlPoint(readUserNum, testInfo, "读取用户总数")) {
            stopMe();
            ret = false;
        }

        if (!this.finish) {
            testInfo.addSplitLine();
            WechatWeightScaleProfileParser scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
            // The page size comes from the previous reply. With no parser it is 1; with more than
            // 5 users it is 5; otherwise it is the user count, or 1 when that count is 0. For
            // example, mUserNum 8 gives 5.
            int limitCount = 1;
            if (null == scaleProfileParser) {
                limitCount = 1;
            } else if (scaleProfileParser.mUserNum > 5) {
                limitCount = 5;
            } else {
                if (scaleProfileParser.mUserNum != 0) {
                    limitCount = scaleProfileParser.mUserNum;
                }
            }

            this.mWechatWeightScaleParser.readUserIDs((byte)limitCount, (byte)0x01);
            byte[] readUserIds = this.mWechatWeightScaleParser.toByteArray();
            if (!opCtrlPoint(readUserIds, testInfo, "读取从1开始的limit["+limitCount+"]个用户", false)) {
                stopMe();
                ret = false;
            } else {
                // The parser is fetched again because the ID reply has replaced the state read for
                // the count.
                scaleProfileParser = (WechatWeightScaleProfileParser) this.mBLEController.getProfileParser();
                if (null != scaleProfileParser && scaleProfileParser.mUserIdCount > 0 && scaleProfileParser.mUserIdList.size() != 0) {
                    // 随机读取一个id
                    this.editAndDeleteUserId = scaleProfileParser.mUserIdList.get(getRandomData(scaleProfileParser.mUserIdList.size() - 1, 0));
                } else {
                    this.editAndDeleteUserId = -1;
                }
            }
        }

        if (!this.finish) {
            testInfo.addSplitLine();

            StringBuilder tip = new StringBuilder();
            WechatWeightScaleProfileParser.UserProfileData userProfileData = genUserProfileData("wechat_weight_scale_user", tip);

            this.mWechatWeightScaleParser.addUser(userProfileData);
            byte[] addUser = this.mWechatWeightScaleParser.toByteArray();
            if (!opCtrlPoint(addUser, testInfo, "添加用户：" + tip.toString(), false)) {
                stopMe();
                ret = false;
            }
        }

        if (!this.finish) {
            testInfo.addSplitLine();
            // The read requires a positive ID, while the edit and delete below only reject
            // negative IDs.
            if (this.editAndDeleteUserId <= 0) {
                testInfo.setFailState("没有读取到User id列表,无法进行读取用户资料");
                updateTestStep(testInfo);
            } else {
                this.mWechatWeightScaleParser.readUserProfileData(this.editAndDeleteUserId);
                byte[] readUserProfile = this.mWechatWeightScaleParser.toByteArray();
                if (!opCtrlPoint(readUserProfile, testInfo, "读取UserId[" + this.editAndDeleteUserId + "]的用户资料", false)) {
                    stopMe();
                    ret = false;
                }
            }
        }

        if (!this.finish) {
            testInfo.addSplitLine();
            if (this.editAndDeleteUserId < 0) {
                testInfo.setFailState("没有读取到User id列表,无法进行编辑用户资料");
                updateTestStep(testInfo);
            } else {
                StringBuilder editTip = new StringBuilder();
                WechatWeightScaleProfileParser.UserProfileData editUserProfileData =
                        genUserProfileData("wechat_weight_scale", editTip);
                // The generated profile keeps its random fields but takes the chosen user's ID, so
                // the edit targets that user.
                editUserProfileData.mUserId = this.editAndDeleteUserId;
                this.mWechatWeightScaleParser.editUser(editUserProfileData);
                byte[] editUser = this.mWechatWeightScaleParser.toByteArray();
                if (!opCtrlPoint(editUser, testInfo, "编辑UserId[" + this.editAndDeleteUserId + "]的用户资料" + editTip.toString(), false)) {
                    stopMe();
                    ret = false;
                }
            }
        }

        if (!this.finish) {
            testInfo.addSplitLine();
            if (this.editAndDeleteUserId < 0) {
                testInfo.setFailState("没有读取到User id列表,无法进行删除用户资料");
                updateTestStep(testInfo);
            } else {
                this.mWechatWeightScaleParser.delUser(this.editAndDeleteUserId);
                byte[] delUser = this.mWechatWeightScaleParser.toByteArray();
                if (!opCtrlPoint(delUser, testInfo, "删除UserId[" + this.editAndDeleteUserId + "]的用户", false)) {
                    stopMe();
                    ret = false;
                }
            }
        }

        if (ret) {
            testInfo.setSuccessState();
        } else {
            testInfo.setFailState();
        }

        updateTestStep(testInfo);
    }

    /**
     * Builds a user profile with the given name and random height, sex, age and birthday from
     * getRandomData, and appends a readable summary of those values to tipBuilder for the row
     * message. The name is stored as its default-charset bytes with the byte count as length; the
     * count is cast to a byte, so it must fit in one.
     */
    private WechatWeightScaleProfileParser.UserProfileData genUserProfileData(String userName, StringBuilder tipBuilder) {
        WechatWeightScaleProfileParser.UserProfileData userProfileData = new WechatWeightScaleProfileParser.UserProfileData();
        byte[] userNameBytes = userName.getBytes();

        userProfileData.mFlag = new byte[]{(byte)0x20, (byte)0x00};

        WechatWeightScaleProfileParser.WeightScaleString weightScaleString =
                new WechatWeightScaleProfileParser.WeightScaleString();
        weightScaleString.stringValue = userNameBytes;
        weightScaleString.stringLength = (byte) userNameBytes.length;
        userProfileData.mUserName = weightScaleString;

        userProfileData.mHeight = getRandomData(2100, 1600);
        userProfileData.mSex = (byte) getRandomData(2, 1);
        userProfileData.mAge = (byte) getRandomData(80, 10);

        WechatWeightScaleProfileParser.Birthday birthday = new WechatWeightScaleProfileParser.Birthday();
        birthday.mYear = getRandomData(2000, 1940);
        birthday.mMonth = getRandomData(12, 1);
        birthday.mDay = getRandomData(28, 1);
        userProfileData.mBirthday = birthday;

        String tip = "用户信息： 姓名[" + userName + "]";
        tip += " Height[" + userProfileData.mHeight + "]";
        // The sex label is one string for 0 and the other for any other value.
        tip += " Sex[" + (userProfileData.mSex == 0 ? "男" : "女") + "]";
        tip += " Age[" + userProfileData.mAge + "]";
        tip += " Birthday[" + birthday.mYear + "-" + birthday.mMonth + "-" + birthday.mDay + "]";

        tipBuilder.append(tip);

        return userProfileData;
    }
}
