package com.example.airsync_test.simpleble.autotest.thread;

import android.util.Log;

import com.example.airsync_test.App;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity.BLETestHandler;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity.TestInfo;
import com.example.airsync_test.simpleble.autotest.handler.WechatLightHandler;
import com.example.airsync_test.simpleble.blemanager.WechatLightManager;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser.LIGHT_TYPE;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser.OP_CODE;
import com.example.airsync_test.simpleble.testcallback.WechatLightTestCallback;

public class WechatLightAutotestThread extends BaseAutotestThread {
    public static class StepPosition {
        public static final int Check_Broadcast = 0;
        public static final int Connect = 1;
        public static final int READ_FEATURE = 6;
    }

    public static class IndicateStep {
        public static final int LightColor = 2;
        public static final int LightWorkState = 3;
        public static final int StateChanged = 4;
        public static final int ControlPoint = 5;
    }

    private WechatLightHandler autotestHandler;
    private WechatLightProfileParser lightParser = new WechatLightProfileParser();

    private byte flag;

    private TestInfo writeLightCtrlPointTestInfo;
    private TestInfo writeLightColorTestInfo;
    boolean writeCtrlPointHasError = false;
    boolean writeColorHasError = false;

    @Override
    protected void initIndicateStepUi() {
        if (!finish) {
            String[] groups = resources.getStringArray(R.array.wechat_light_indicate_step);
            String[] tips = resources.getStringArray(R.array.wechat_light_indicate_tips);

            for (int i = 0; i <= IndicateStep.ControlPoint - IndicateStep.LightColor; i++) {
                TestInfo step = new TestInfo();
                step.position = i + IndicateStep.LightColor;
                step.procState = true;
                step.group = groups[i];
                step.tip = tips[i];
                addTestStep(step);
            }
        }
    }

    public WechatLightAutotestThread(BLETestHandler mainHandler, WechatLightHandler autoTestHandler, String deviceRec, String deviceMac, BaseAutotestActivity activity) {
        super(autoTestHandler);
        this.activity = activity;
        this.autotestHandler = autoTestHandler;
        this.aBLETestCallback = new WechatLightTestCallback(mainHandler);
        this.mBLEController = WechatLightManager.getInstance(Util.macString2Long(deviceMac), App.getContext(), this.aBLETestCallback);
        this.mDeviceMac = deviceMac;
        this.mDeviceRec = deviceRec;

        this.bleTestHandler = mainHandler;
    }

    @Override
    protected void checkBleProfileType() {
        if(!finish && profileType != 16L) {
            TestInfo step = new TestInfo();
            step.position = StepPosition.Connect;
            step.state = false;
            step.items.add("Profile is not wechat light profile");

            updateTestStep(step);
            stopMe();
        }
    }

    @Override
    public void run() {
        super.run();
        autoTest();

        if (enableThread && !finish)
            sendSuccessMessage();
        else
            sendFailMessage();
        sendEnableRetestMessage();
    }

    protected void autoTest() {
        readFeature();

        readLightColor();
        writeLightColor();

        readWorkState();
        writeWorkState();

        writeControlPoint();
    }

    @Override
    protected void testConnect() {
        if(!finish) {
            if(autotestHandler.getWeChatSvrTestResult()) {
                while (enableThread && !finish) {
                    if (autotestHandler.getIsConnect()) {
                        TestInfo testInfo = new TestInfo();
                        testInfo.position = StepPosition.Connect;

                        Log.d(TAG, "Connect result = " + autotestHandler.getLightProfileConnectTestResult());
                        Log.d(TAG, "Connect warnning result = " + autotestHandler.getLightProfileConnectWarnning());
                        if (autotestHandler.getLightProfileConnectTestResult()) {
                            testInfo.setSuccessState();
                            testInfo.items.add("Connect Device Success");
                        } else {
                            stopMe();
                            testInfo.setFailState();
                            testInfo.items.add(autotestHandler.getConnectTestMsg());

                            if(autotestHandler.getLightProfileConnectWarnning()) {
                                testInfo.warning = true;
                            }
                        }
                        updateTestStep(testInfo);
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }
            } else {
                stopMe();
            }
        }
    }

    private void readFeature() {
        if (!finish) {
            lightParser.setReadLightFeature();
            byte[] out = lightParser.toByteArray();
            mBLEController.readData(out);

            TestInfo testInfo = new TestInfo();
            testInfo.group = resources.getStringArray(R.array.wechat_light_read_feature)[0];
            testInfo.tip = resources.getStringArray(R.array.wechat_light_read_feature)[1];
            testInfo.position = StepPosition.READ_FEATURE;
            testInfo.procState = true;
            addTestStep(testInfo);

            while (enableThread && !finish && checkConnect(testInfo)) {
                if (autotestHandler.getLightFeatureRead()) {
                    if (autotestHandler.getLightFeatureReadResult())
                        testInfo.setSuccessState();
                    else
                        testInfo.setFailState();
                    testInfo.items = explodeLine(autotestHandler.getLightFeatureReadMsg());
                    updateTestStep(testInfo);
                    break;
                } else {
                    try {
                        Thread.sleep(READ_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
        }
    }

    private boolean checkFlag(int flagBit) {
        return (flag & flagBit) == flagBit;
    }

    private boolean checkFlagIsNull(TestInfo testInfo) {
        boolean ret = true;
        if(((WechatLightManager)mBLEController).flag == null) {
            testInfo.items.add("flag is null");
            testInfo.setFailState();
            updateTestStep(testInfo);
            ret = false;
        }
        return ret;
    }

    protected void writeLightColor() {
        if (!finish) {
            addTestStep(getWriteLightColorTestInfo());

            if(checkFlagIsNull(getWriteLightColorTestInfo())) {
                flag = ((WechatLightManager) mBLEController).flag[0];

                if (this.checkFlag(LIGHT_TYPE.COLOR)) {
                    writeLightColor0x01();
                    writeLightColor0x03();
                }

                if (this.checkFlag(LIGHT_TYPE.BRIGHTNESS)) {
                    writeLightColor0x05();
                }

                if (this.checkFlag(LIGHT_TYPE.COLOR) && this.checkFlag(LIGHT_TYPE.BRIGHTNESS)) {
                    writeLightColor0x02();
                }

                if(this.checkFlag(LIGHT_TYPE.COLOR_TEMPERATURE)) {
                    writeLightColor0x04();
                }

                if(this.checkFlag(LIGHT_TYPE.COLOR_TEMPERATURE) && this.checkFlag(LIGHT_TYPE.BRIGHTNESS)) {
                    writeLightColor0x06();
                }
            }
        }
    }

    private void writeLightColor0x01() {
        writeLightColorBase(new byte[]{0x01, 10, 10, 10}, "", "");
    }

    private void writeLightColor0x02() {
        writeLightColorBase(new byte[]{0x02, 10, 10, 10, 50}, "set R" + "[" + 10 + "]" + " G" + "[" + 10 + "]" + " B" + "[" + 10 + "]" + " Brightness" + "[" + 50 + "]", "");
    }

    private void writeLightColor0x03() {
        writeLightColorBase(new byte[]{0x03, 0x10, (byte) 0xFF, 100, 10}, "set HSB" + " H" + "[" + 4351 + "]" + " S" + "[" + 100 + "]" + " Brightness" + "[" + 10 + "]", "");
    }

    private void writeLightColor0x04() {
        writeLightColorBase(new byte[]{0x04, 0x10, (byte) 0xFF}, "set 色温Tc [" + 4351 + "]", "");
    }

    private void writeLightColor0x05() {
        writeLightColorBase(new byte[]{0x05, 80}, "set " + "Brightness" + "[" + 80 + "]", "");
    }

    private void writeLightColor0x06() {
        writeLightColorBase(new byte[]{0x06, 0x10, (byte) 0xFF, 80}, "set 色温Tc [" + 4351 + "]" + " " + "Brightness" + "[" + 80 + "]", "");
    }

    private TestInfo getWriteLightColorTestInfo() {
        if(writeLightColorTestInfo == null) {
            writeLightColorTestInfo = newTestStep();
            writeLightColorTestInfo.group = "";
            writeLightColorTestInfo.tip = "";
        }
        return writeLightColorTestInfo;
    }

    private TestInfo getWriteLightCtrlPointTestInfo() {
        if(writeLightCtrlPointTestInfo == null) {
            writeLightCtrlPointTestInfo = newTestStep();
            writeLightCtrlPointTestInfo.group = "写灯ControlPoint";
            writeLightCtrlPointTestInfo.tip = "写灯ControlPoint";
        }
        return writeLightCtrlPointTestInfo;
    }

    private void writeLightColorBase(byte[] colorData, String color, String group) {
        if (!finish) {
            lightParser.setWriteCurLightColor(colorData);
            byte[] out = lightParser.toByteArray();
            mBLEController.writeData(out);

            TestInfo testInfo = getWriteLightColorTestInfo();
            testInfo.procState = true;

            while (enableThread && !finish && checkConnect(testInfo)) {
                if (autotestHandler.getLightColorWrite()) {
                    testInfo.items.add(group);
                    testInfo.items.add(color);
                    testInfo.items.add(autotestHandler.getLightColorWriteMsg());
                    if (autotestHandler.getLightColorWriteResult())
                        testInfo.items.add("<font color='#2E8B57'>写入成功</font>");
                    else {
                        writeColorHasError = true;
                        testInfo.items.add("<font color='#cc0000'>写入失败</font>");
                    }

                    if (writeColorHasError)
                        testInfo.setFailState();
                    else
                        testInfo.setSuccessState();

                    testInfo.items.add("");
                    updateTestStep(testInfo);
                    autotestHandler.reset();
                    break;
                } else {
                    try {
                        Thread.sleep(WRITE_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
        }
    }

    private void readLightColor() {
        if (!finish) {
            lightParser.setReadCurLightColor();
            byte[] out = lightParser.toByteArray();
            mBLEController.readData(out);

            TestInfo testInfo = newTestStep();
            testInfo.group = resources.getStringArray(R.array.wechat_light_read_cur_light_color)[0];
            testInfo.tip = resources.getStringArray(R.array.wechat_light_read_cur_light_color)[1];
            addTestStep(testInfo);

            while (enableThread && !finish && checkConnect(testInfo)) {
                if (autotestHandler.getLightColorRead()) {
                    TestInfo testInfo1 = testInfo.clone();
                    if (autotestHandler.getLightColorReadResult())
                        testInfo1.setSuccessState();
                    else
                        testInfo1.setFailState();
                    testInfo1.items = explodeLine(autotestHandler.getLightColorReadMsg());
                    updateTestStep(testInfo1);
                    break;
                } else {
                    try {
                        Thread.sleep(READ_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
        }
    }

    private void readWorkState() {
        if (!finish) {
            lightParser.setReadCurLightWorkState();
            byte[] out = lightParser.toByteArray();
            mBLEController.readData(out);

            TestInfo testInfo = newTestStep();
            testInfo.group = "读取灯的状态";
            testInfo.tip = "读取灯的状态";
            addTestStep(testInfo);

            while (enableThread && !finish && checkConnect(testInfo)) {
                if (autotestHandler.getLightWorkStateRead()) {
                    TestInfo testInfo1 = testInfo.clone();
                    if (autotestHandler.getLightWorkStateReadResult())
                        testInfo1.setSuccessState();
                    else
                        testInfo1.setFailState();
                    testInfo1.items = explodeLine(autotestHandler.getLightWorkStateReadMsg());
                    updateTestStep(testInfo1);
                    break;
                } else {
                    try {
                        Thread.sleep(READ_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
        }
    }

    private void writeWorkState() {
        if (!finish) {
            byte curLightWorkState = 1;
            if(autotestHandler.getLightWorkStateReadMsg().indexOf("") != -1)
                curLightWorkState = 0;

            lightParser.setWriteCurLightWorkState(curLightWorkState);
            byte[] out = lightParser.toByteArray();
            mBLEController.writeData(out);

            TestInfo testInfo = newTestStep();
            testInfo.group = "写取灯的状态";
            testInfo.tip = "写取灯的状态";
            addTestStep(testInfo);

            while (enableThread && !finish && checkConnect(testInfo)) {
                if (autotestHandler.getLightWorkStateWrite()) {
                    TestInfo testInfo1 = testInfo.clone();
                    if(curLightWorkState == 0)
                        testInfo1.items.add("");
                    else
                        testInfo1.items.add("");

                    if (autotestHandler.getLightWorkStateWriteResult())
                        testInfo1.setSuccessState();
                    else
                        testInfo1.setFailState();

                    testInfo1.items.addAll(explodeLine(autotestHandler.getLightWorkStateWriteMsg()));
                    updateTestStep(testInfo1);
                    break;
                } else {
                    try {
                        Thread.sleep(READ_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
        }
    }

    protected void writeControlPoint() {
        if (!finish) {
            addTestStep(getWriteLightCtrlPointTestInfo());
            writeControlPoint0x01();
            if (checkFlagIsNull(getWriteLightCtrlPointTestInfo())) {
                flag = ((WechatLightManager) mBLEController).flag[0];
                if (this.checkFlag(LIGHT_TYPE.NAME)) {
                    writeControlPoint0x02();
                    writeControlPoint0x03();
                }

                writeControlPoint0x04();
                writeControlPoint0x05();


                if (this.checkFlag(LIGHT_TYPE.ALERT)) {
                    writeControlPoint0x21();
                    writeControlPoint0x22();
                    writeControlPoint0x23();
                    writeControlPoint0x24();
                    writeControlPoint0x25();
                    writeControlPoint0x26();
                }

                if (this.checkFlag(LIGHT_TYPE.COLOR_FLOW)) {
                    writeControlPoint0x31();
                    writeControlPoint0x32();
                    writeControlPoint0x33();
                    writeControlPoint0x34();
                    writeControlPoint0x35();
                    writeControlPoint0x36();
                    writeControlPoint0x37();
                }
            }
        }
    }

    private void writeControlPoint0x01() {
        writeControlPointBase(4, OP_CODE.READ_LIGHT_CONFIG, new  byte[]{0x01}, "opCode[0x01] Params[0x01]", "");
    }

    private void writeControlPoint0x02() {
        String lightName = "wechatLight High level manager used to obtain an ";
        byte[] tmpByte = lightName.getBytes();
        byte[] params = new byte[lightName.length() + 1];
        params[0] = (byte) tmpByte.length;
        System.arraycopy(tmpByte, 0, params, 1, tmpByte.length);
        writeControlPointBase(params.length + 3, OP_CODE.WRITE_LIGHT_NAME, params, "", "");
    }

    private void writeControlPoint0x03() {
        writeControlPointBase(3, OP_CODE.READ_LIGHT_NAME, new byte[]{}, "opCode[0x03] Params[]", "");
    }

    private void writeControlPoint0x04() {
        byte[] params = {};
        writeControlPointBase(params.length + 3, OP_CODE.SYNC_TIME, params, "设置时间：时区[5:30] 时间[2015-7-23 16:38:00]UnixTime[1437640904] week[4]", "");
    }

    private void writeControlPoint0x05() {
        writeControlPointBase(3, OP_CODE.READ_POWER, new byte[]{}, "", "");
    }

    private void writeControlPoint0x21() {
        writeControlPointBase(3, OP_CODE.READ_ALERT_NUM, new byte[]{}, "读取所有已经设置的闹钟编号", "");
    }

    private void writeControlPoint0x22() {
        writeControlPointBase(4, OP_CODE.READ_ALERT_DATA, new byte[]{0x01}, "读取编号为1的闹钟", "");
    }

    private void writeControlPoint0x23() {
        byte[] params = {};
        writeControlPointBase(params.length + 3, OP_CODE.ADD_ALERT, params, "添加闹钟：编号[1] 设置[开灯] 时间[7:00 周一到周七响一次，周一到周七重复] 彩带编号[1] ", "");
    }

    private void writeControlPoint0x24() {
        writeControlPointBase(4, OP_CODE.DEL_ALERT, new byte[]{0x01}, "删除编号为1的闹钟", "");
    }

    private void writeControlPoint0x25() {
        byte[] params = {};
        writeControlPointBase(params.length + 3, OP_CODE.EDIT_ALERT, params, "修改闹钟：编号[1] 设置[开灯] 时间[7:00 周一到周七响一次，周一到周七重复] 彩带编号[1] ", "");
    }

    private void writeControlPoint0x26() {
        writeControlPointBase(3, OP_CODE.STOP_CUR_ALERT, new byte[]{}, "停止当前闹钟", "");
    }

    private void writeControlPoint0x31() {
        writeControlPointBase(3, OP_CODE.READ_COLOR_FLOW_NUM, new byte[]{}, "读取所有已经设置的彩带编号", "");
    }

    private void writeControlPoint0x32() {
        writeControlPointBase(4, OP_CODE.READ_COLOR_FLOW_DATA, new byte[]{0x01}, "读取彩带编号为1的彩带", "");
    }

    private void writeControlPoint0x33() {
        byte[] params = {};
        writeControlPointBase(params.length + 3, OP_CODE.ADD_COLOR_FLOW, params, "", "");
    }

    private void writeControlPoint0x34() {
        writeControlPointBase(4, OP_CODE.DEL_COLOR_FLOW, new byte[]{0x01}, "删除编号为1的彩带", "");
    }

    private void writeControlPoint0x35() {
        byte[] params = {};
        writeControlPointBase(params.length + 3, OP_CODE.EDIT_COLOR_FLOW, params, "", "");
    }

    private void writeControlPoint0x36() {
        writeControlPointBase(4, OP_CODE.START_COLOR_FLOW, new byte[]{0x01}, "开始编号为1的彩带", "");
    }

    private void writeControlPoint0x37() {
        writeControlPointBase(3, OP_CODE.STOP_CUR_COLOR_FLOW, new byte[]{}, "停止当前彩带", "");
    }

    private void writeControlPointBase(int length, byte opCode, byte[] params, String controlPoint, String tip) {
        if (!finish) {
            lightParser.setWriteCtrlPoint(length, opCode, params);
            byte[] out = lightParser.toByteArray();
            mBLEController.writeData(out);

            TestInfo testInfo = getWriteLightCtrlPointTestInfo();
            testInfo.procState = true;

            while (enableThread && !finish && checkConnect(testInfo)) {
                if (autotestHandler.getLightCtrlPointWrite()) {
                    testInfo.items.add(tip);
                    testInfo.items.add(controlPoint);
                    testInfo.items.add(autotestHandler.getCtrlPointWriteMsg());
                    if (autotestHandler.getLightCtrlPointWriteResult())
                        testInfo.items.add("<font color='#2E8B57'>写入成功</font>");
                    else {
                        writeCtrlPointHasError = true;
                        testInfo.items.add("<font color='#cc0000'>写入失败</font>");
                    }

                    if (writeCtrlPointHasError)
                        testInfo.setFailState();
                    else
                        testInfo.setSuccessState();

                    testInfo.items.add("");
                    updateTestStep(testInfo);
                    autotestHandler.reset();
                    break;
                } else {
                    try {
                        Thread.sleep(WRITE_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
        }
    }
}
