/*
 * Turns traffic from a smart-light BLE profile into readable test messages. The GATT read and
 * change callbacks map a characteristic UUID to a ProfileDataSrc ordinal in the inherited dataSrc
 * field, and getWriteSrcProc does the same for outgoing data in writeSrc. Received or read bytes
 * go through procLightData, which picks the parser branch from that ordinal. The single shared
 * lightParser is filled by parseFromRecvData, and the explain methods then read its fields. Each
 * result goes to mBLETestCallback.onSimpleProfileRead with a success flag, text and the source
 * ordinal, and most texts carry the raw bytes in hex.
 */
package com.example.airsync_test.simpleble.blemanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.WechatGattAttributes;
import com.example.airsync_test.simpleble.WechatGattAttributes.ProfileDataSrc;
import com.example.airsync_test.simpleble.profileParser.BaseProfileParser;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser.ERROR_CODE;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser.LIGHT_TYPE;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser.OP_CODE;
import com.example.airsync_test.simpleble.profileParser.WechatLightProfileParser.STATE_CHANGED;
import com.example.airsync_test.simpleble.profileparsermanager.WechatLightProfileParserManager;
import com.example.airsync_test.simpleble.testcallback.BaseTestCallback;
import com.example.airsync_test.simpleble.testcallback.WechatLightTestCallback;

import java.util.UUID;

/**
 * Supplies the light-specific hooks of BLE_SimpleManager: UUID-to-source mapping, write-source
 * lookup and decoding of the received payloads.
 */
public class WechatLightManager extends BLE_SimpleManager {
    /*- 定义微信灯模块相关的成员变量 -*/
    private WechatLightProfileParser lightParser = new WechatLightProfileParser();
    /**
     * Set only by lightFeatureExp to the parser's own mFlag array, not a copy. It stays null until
     * a feature read has been explained.
     */
    public byte[] flag;

    @Override
    protected void onDataReceiveImpProcedure(byte[] value, int dataReceivedSeq, int dataSrc) {
        // value.length is read before anything else, so a null payload throws here.
        procLightData(value, value.length, dataSrc);
    }

    /**
     * 当读特征后，各模块单独处理接收到的数据
     */
    @Override
    protected void onDataReadImpProcedure(byte[] value, int dataReceivedSeq,final int dataSrc) {
        procLightData(value, value.length, dataSrc);
    }

    /**
     * Only records which characteristic changed; the bytes are handled later through
     * procLightData. The feature characteristic has no branch here, so changes from it get the
     * unkown source, which procLightData ignores.
     */
    @Override
    protected void gattCallbackOnCharacteristicChanged(BluetoothGatt gatt,
                                                       BluetoothGattCharacteristic characteristic) {
        if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_COLOR_CHARACTERISTIC))){
            dataSrc = ProfileDataSrc.LightColorIndicate.ordinal();


        }else if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC))){
            dataSrc = ProfileDataSrc.LightWorkStateIndicate.ordinal();


        }else if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_STATE_CHANGED_CHARACTERISTIC))){
            dataSrc = ProfileDataSrc.LightStateChangeIndicate.ordinal();

        }else if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_CONTROL_POINT_CHARACTERISTIC))){
            dataSrc = ProfileDataSrc.LightCtrlPointIndicate.ordinal();

        } else {
            dataSrc = ProfileDataSrc.unkown.ordinal();
        }
    }

    @Override
    protected boolean getWriteSrcProc(byte[] data) {
        // The outgoing frame itself carries the target characteristic's UUID. This parses it back
        // out to find the characteristic in mCharacteristicMap.
        BaseProfileParser parser = (BaseProfileParser) BaseProfileParser.parseFrom(data);
        String uuid = parser.mUuid;
        BluetoothGattCharacteristic characteristic = mCharacteristicMap.get(uuid);
        if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_COLOR_CHARACTERISTIC))){
            writeSrc = ProfileDataSrc.LightColorWrite.ordinal();

        }else if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC))){
            writeSrc = ProfileDataSrc.LightWorkStateWrite.ordinal();

        }else if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_CONTROL_POINT_CHARACTERISTIC))){
            writeSrc = ProfileDataSrc.LightCtrlPointWrite.ordinal();

        } else {
            writeSrc = ProfileDataSrc.unkown.ordinal();
        }
        // The result is true on every path, including the unkown case.
        return true;
    }

    @Override
    protected void gattCallbackOnCharacteristicRead(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic,
                                                    int status) {
        // Read results map to the *Read sources. Only color, work state and feature are readable
        // here; any other UUID becomes unkown.
        if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_COLOR_CHARACTERISTIC))){
            dataSrc = ProfileDataSrc.LightColorRead.ordinal();


        }else if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC))){
            dataSrc = ProfileDataSrc.LightWorkStateRead.ordinal();

        }else if(characteristic.getUuid().equals( UUID.fromString(WechatGattAttributes.WECHAT_LIGHT_FEATURE_CHARACTERISTIC))){
            dataSrc = ProfileDataSrc.LightFeatureRead.ordinal();

        }  else {
            dataSrc = ProfileDataSrc.unkown.ordinal();
        }
    }


    /**
     * @param macAddr - 设备MAC地址
     * @param caller - 测试activity
     * @param ble_testCallback - 回调处理
     */
    public WechatLightManager(long macAddr, Context caller, BaseTestCallback ble_testCallback) {
        super(macAddr, caller, ble_testCallback);
        // The callback is cast to WechatLightTestCallback, so passing any other BaseTestCallback
        // type throws ClassCastException.
        mBluetoothProfileParserManager = new WechatLightProfileParserManager((WechatLightTestCallback) ble_testCallback,this);
    }

    /**
     * 单例模式
     * @param macAddr - 设备MAC地址
     * @param caller - 测试activity
     * @param aBLETestCallback - 回调处理
     * @return 返回单例模式唯一的一个BLESimpleManager对象
     */
    public static WechatLightManager getInstance(long macAddr,
                                            Context caller,
                                            BaseTestCallback aBLETestCallback){
        Log.d(TAG, "Get BLE_SimpleManager instance");
        // Once the shared static instance exists, later calls skip creation entirely, and their
        // macAddr and caller are not used.
        if(instance == null){
            // Locks on the base class, so all managers sharing this instance field serialize
            // creation on the same monitor.
            synchronized (BLE_SimpleManager.class){
                if(instance == null){
                    Log.d(TAG, "Greate BLE_SimpleManager instance");
                    instance = new WechatLightManager(macAddr, caller, aBLETestCallback);
                }
            }
        }
        // The callback is replaced with aBLETestCallback only when one is already set. If
        // mBLETestCallback is null it stays null.
        if(mBLETestCallback != null) {
            mBLETestCallback = null;
            mBLETestCallback = aBLETestCallback;
        }
        // If instance was created as another BLE_SimpleManager subclass, this cast throws
        // ClassCastException.
        return (WechatLightManager)instance;
    }

    private boolean checkByteAnd(byte src, int pattern) {
        // True only when every bit of pattern is set in src. For example, src 0x0D with pattern
        // 0x4 gives 0x4, so true; with pattern 0x2 it gives 0, so false.
        return (src & pattern) == pattern;
    }

    /**
     * 文字说明设备的配置
     * @param bytes - 数据原文
     * @return - result
     */
    private String lightFeatureExp(byte[] bytes) {
        flag = lightParser.mFlag;
        String express = "具有以下功能：\t";
        // Each set bit of the first flag byte adds one feature name. For example, 0x05 yields the
        // switch and brightness entries.
        byte functionFlag = lightParser.mFlag[0];
        if (checkByteAnd(functionFlag, LIGHT_TYPE.ON_OFF)) {
            express += "开关功能\t";
        }
        if (checkByteAnd(functionFlag, LIGHT_TYPE.NAME)) {
            express += "设置和读取名字功能\t";
        }
        if (checkByteAnd(functionFlag, LIGHT_TYPE.BRIGHTNESS)) {
            express += "调节亮度功能\t";
        }
        if (checkByteAnd(functionFlag, LIGHT_TYPE.COLOR)) {
            express += "彩灯功能\t";
        }
        if (checkByteAnd(functionFlag, LIGHT_TYPE.COLOR_TEMPERATURE)) {
            express += "色温灯功能\t";
        }
        if (checkByteAnd(functionFlag, LIGHT_TYPE.ALERT)) {
            express += "定时闹钟功能\t";
        }
        if (checkByteAnd(functionFlag, LIGHT_TYPE.COLOR_FLOW)) {
            express += "彩带功能\t";
        }

        express += NewLineFlag;

        // The default RGB color is shown only when the third flag byte equals exactly 1.
        if(lightParser.mFlag[2] == 1) {
            express += "默认颜色：\t" + "R[" + (lightParser.mDefaultColor[0] & 0xff) + "]\t G[" + (lightParser.mDefaultColor[1] & 0xff) +
                    "]\t B[" + (lightParser.mDefaultColor[2] & 0xff) + "]\t";
            express += NewLineFlag;
        }
        // Each color-format block is printed only when its info byte is nonzero, so absent formats
        // are simply left out.
        if(lightParser.mOpenLightColorInfo != 0){
            express += "只支持开关类型的灯的颜色格式：\n" + Util.byte2HexString(lightParser.mOpenLightColorInfo) + NewLineFlag;
        }
        if(lightParser.mBrightnessLightColorInfo != 0){
            express += "只支持调节亮度的灯的颜色格式：\n" + Util.byte2HexString(lightParser.mBrightnessLightColorInfo) + NewLineFlag;
        }
        if(lightParser.mColorLightColorInfo != 0){
            express += "可调节色彩灯的颜色格式：\n" + Util.byte2HexString(lightParser.mColorLightColorInfo) + NewLineFlag;
        }
        if(lightParser.mTemperatureLightColorInfo != 0){
            express += "可调色温灯的颜色格式：\n" + Util.byte2HexString(lightParser.mTemperatureLightColorInfo) + NewLineFlag;
        }

        return addDeviceData(express, bytes);
    }





    /**
     * 文字说明灯的颜色数据
     * @param bytes - 数据原文
     * @return result
     */
    private String lightColorExp(byte[] bytes) {
        String result = "";
        // The color format byte chooses the layout, 1 through 6. Any other value prints "Data
        // error!" but still appends the raw bytes.
        switch (lightParser.mColorData.mColorFormat) {
            case 1:// RGB
                // The & 0xff turns signed bytes into 0..255, so a stored byte of -56 prints as
                // 200.
                result += "RGB:R[" + (lightParser.mColorData.mRGB.mRed & 0xff) + "]\t G[" + (lightParser.mColorData.mRGB.mGreen & 0xff)
                        + "]\t B[" + (lightParser.mColorData.mRGB.mBlue & 0xff) + "]\t";
                break;
            case 2:// RGB + brightness
                result += "RGB:R[" + (lightParser.mColorData.mRGB.mRed & 0xff) + "]\t G[" + (lightParser.mColorData.mRGB.mGreen & 0xff)
                        + "]\t B[" + (lightParser.mColorData.mRGB.mBlue & 0xff) + "]\t Brightness:[" + (lightParser.mColorData.mBrightness.byteValue() & 0xff) + "]\t";
                break;
            case 3:// HSB
                // Hue and color temperature are two-byte fields and are converted with
                // Util.byte2ToInt rather than masked.
                result += "H:[" + Util.byte2ToInt(lightParser.mColorData.mHSB.mHue) + "]\t S[" + (lightParser.mColorData.mHSB.mSaturation & 0xff)
                        + "]\t B[" + (lightParser.mColorData.mHSB.mBrightness & 0xff);
                break;
            case 4:// 色温
                result += "Tc:[" + Util.byte2ToInt(lightParser.mColorData.mColorTemperature.mColorTemperature) + "]";
                break;
            case 5:// 只有亮度
                result += "Brightness:[" + (lightParser.mColorData.mBrightness.byteValue() & 0xff) + "]";
                break;
            case 6:// 色温 + 亮度
                result += "Tc:[" + Util.byte2ToInt(lightParser.mColorData.mColorTemperature.mColorTemperature) + "]";
                result += "\tBrightness:[" + (lightParser.mColorData.mBrightness.byteValue() & 0xff) + "]";
                break;
            default:
                result += "Data error!";
                break;
        }
        return addDeviceData(result, bytes);
    }

    /**
     * 文字说明灯的状态标识
     * @param bytes - 数据原文
     * @return result
     */
    private String lightStateExp(byte[] bytes) {
        String result = "";
        // The first change-key byte selects the event: 1 is a name change, 2 is low battery, 33
        // (0x21) is an alarm and 34 (0x22) is a color flow.
        switch (lightParser.mChangeKey[0]) {
            case STATE_CHANGED.LIGHT_NAME_CHANGE:
                result = "名字变化";
                break;
            case STATE_CHANGED.ALERT_CHANGE:
                result = "闹钟变化： ";
                result += "闹钟编号[" + lightParser.mAlertIndex + "]" + " state[" + lightParser.mAlertState;
                // An alarm state outside 1..8 adds no text, but the bracket is still closed after
                // the switch.
                switch (lightParser.mAlertState) {
                    case 1:
                        result += " 闹钟启动";
                        break;
                    case 2:
                        result += "闹钟结束";
                        break;
                    case 3:
                        result += "闹钟被停止";
                        break;
                    case 4:
                        result += "增加了闹钟";
                        break;
                    case 5:
                        result += "删除了闹钟";
                        break;
                    case 6:
                        result += "修改了闹钟";
                        break;
                    case 7:
                        result += "闹钟被关闭";
                        break;
                    case 8:
                        result += "闹钟被打开";
                        break;
                }
                result += "]";
                break;
            case STATE_CHANGED.LOW_POWER:
                result = "低电量：" + lightParser.mBattery + "%";
                break;
            case STATE_CHANGED.COLOR_FLOW_CHANGE:
                result = "彩带变化： ";
                result += "彩带编号[" + lightParser.mColorFlowIndex + "]" + " state[" + lightParser.mColorFlowState;
                // Same for color-flow states: values outside 1..6 add nothing before the closing
                // bracket.
                switch (lightParser.mColorFlowState) {
                    case 1:
                        result += " 彩带开始";
                        break;
                    case 2:
                        result += "彩带结束";
                        break;
                    case 3:
                        result += "废弃";
                        break;
                    case 4:
                        result += "增加了彩带";
                        break;
                    case 5:
                        result += "删除了彩带";
                        break;
                    case 6:
                        result += "修改了彩带";
                        break;
                }
                result += "]";
                break;
            default:
                result += "Data error!";
                break;
        }
        return addDeviceData(result, bytes);
    }

    /**
     * 文字说明控制点返回的错误信息,所有是错误值状态码都有
     * @return error
     */
    private String getCtrlPointErrorState() {
        String state = "状态[";
        // Codes 0 to 4 are named. Any other code leaves the brackets empty, giving "状态[]".
        switch (lightParser.mErrorCode) {
            case ERROR_CODE.SUCCESS:
                state += "成功";
                break;
            case ERROR_CODE.COMMON_ERROR:
                state += "通用错误";
                break;
            case ERROR_CODE.BUSY:
                state += "系统忙，正在处理上一个操作";
                break;
            case ERROR_CODE.UNKOWN_OP:
                state += "不支持的操作";
                break;
            case ERROR_CODE.UPPER_LIMIT:
                state += "数量达到上限(彩带或者闹钟)";
                break;
        }
        state += "]";
        return state;
    }



    /**
     * 文字说明控制点返回的结果
     * @param bytes - 数据原文
     * @return result
     */
    private String lightCtrlPointExp(byte[] bytes) {
        String ret = "";
        // Every reply starts with the opcode in hex and the decoded status.
        ret = "opCode[" + Util.byte2HexString(lightParser.mOpCode) + "] "
                + getCtrlPointErrorState();

        // A failed operation stops here with the raw bytes appended. On success the decoded text
        // is returned without the raw bytes.
        if (lightParser.mErrorCode != ERROR_CODE.SUCCESS) {
            ret = addDeviceData(ret, bytes);
            return ret;
        }

        // Known opcodes are 1, 3, 5, 33 (0x21), 34 (0x22), 49 (0x31) and 50 (0x32). Any other
        // opcode returns only the header and status.
        switch (lightParser.mOpCode) {
            case OP_CODE.READ_LIGHT_CONFIG:
                ret += " 读取设备配置信息： 设备名最长字节[" + lightParser.mMaxNameLength + "] 最大支持的闹钟数["
                        + lightParser.mAlertMaxCount + "] 最大支持的彩带数["
                        + lightParser.mColorFlowMaxCount + "] ";
                break;
            case OP_CODE.READ_LIGHT_NAME:
                ret += " 读取灯的名字： 灯的名字[" + new String(lightParser.mLightName.stringValue) + "]";
                break;
            case OP_CODE.READ_POWER:
                ret += " 读取电池电量： 当前电量[" + lightParser.mBattery + "%]";
                break;
            case OP_CODE.READ_ALERT_NUM:
                ret += " 读取闹钟数量： 闹钟数量[" + lightParser.mAlertCount + "] 编号：";
                for (int i = 0; i < lightParser.mAlertNumList.size(); i++) {
                    ret += "[" + String.valueOf(lightParser.mAlertNumList.get(i)) + "]";
                }
                break;
            case OP_CODE.READ_ALERT_DATA:
                ret += " 读取闹钟信息：编号[" + lightParser.mAlertData.mAlertNum + "] 闹钟设置[";

                // once_flag bits: bit 0 means light on and bit 1 light off. Bit 2 picks enabled or
                // user-disabled, and bit 3 picks with or without a color-flow number. For example,
                // 0x05 yields "开灯 闹钟开着 不带彩带编号 ".
                if ((lightParser.mAlertData.mOnceFlag & 1) != 0) {
                    ret += "开灯 ";
                }
                if ((lightParser.mAlertData.mOnceFlag & 2) != 0) {
                    ret += "关灯";
                }
                if ((lightParser.mAlertData.mOnceFlag & 4) != 0) {
                    ret += "闹钟开着 ";
                }
                if ((lightParser.mAlertData.mOnceFlag & 4) == 0) {
                    ret += "用户关掉(但是没有删除) ";
                }
                if ((lightParser.mAlertData.mOnceFlag & 8) != 0) {
                    ret += "带彩带编号";
                }
                if ((lightParser.mAlertData.mOnceFlag & 8) == 0) {
                    ret += "不带彩带编号 ";
                }

                // The alarm time is a three-byte value. The flags are masked to 0..255 and
                // zero-padded to 8 binary digits, so 5 prints as "00000101".
                ret += "]时间: time[" + Util.byte3ToInt(lightParser.mAlertData.mAlertTime)
                        + "] once_flag[" + String.format("%8s", Integer.toBinaryString(lightParser.mAlertData.mOnceFlag & 0xFF)).replace(' ', '0')
                        + "]repeate_flag[" + String.format("%8s", Integer.toBinaryString(lightParser.mAlertData.mRepeateFlag & 0xFF)).replace(' ', '0') + "]";

                // A color-flow number of 0 is treated as none and not printed.
                if (lightParser.mAlertData.mAlertColorFlowNum != 0) {
                    ret += " 彩带编号[" + lightParser.mAlertData.mAlertColorFlowNum + "]";
                }
                break;
            case OP_CODE.READ_COLOR_FLOW_NUM:
                ret += " 读取彩带数量： 彩带数量[" + lightParser.mColorFlowCount + "] 编号：";
                for (int i = 0; i < lightParser.mColorFlowNumList.size(); i++) {
                    ret += "[" + String.valueOf(lightParser.mColorFlowNumList.get(i)) + "]";
                }
                break;
            case OP_CODE.READ_COLOR_FLOW_DATA:
                ret += " 读取彩带信息： 彩带编号[" + lightParser.mColorFlowData.mColorFlowNum + "]] 颜色格式[" + Util.byte2HexString(lightParser.mColorFlowData.mColorFormat) + "]" +
                        " 彩带设置[" + lightParser.mColorFlowData.mSetting + "]";

                // The node and span counts come from the list sizes. The per-span detail is then
                // appended by getColorFlowDataNode.
                ret += "颜色节点数[" + lightParser.mColorFlowData.mColorNodeList.size() + "] ";
                ret += "过渡节点数[" + lightParser.mColorFlowData.mSpanList.size() + "] ";
                ret = getColorFlowDataNode(ret);
                break;
        }
        return ret;
    }



    /**
     * 获取彩带数据的节点信息
     * @param ret - result
     * @return ret string
     */
    private String getColorFlowDataNode(String ret) {
        // Appends one bracket per transition span from the color-flow data of the last parse.
        WechatLightProfileParser.ColorFlowData colorFlowData = lightParser.mColorFlowData;
        for(int i = 0; i< colorFlowData.mSpanList.size(); i++){
            ret += "[";
            // The span time is a three-byte value divided by 10 with integer division, so 25
            // prints as "2s".
            ret += "过渡时间-" + Util.byte3ToInt(colorFlowData.mSpanList.get(i).timeSpan)/10 + "s ";
            // A setting of 1 means no gradient; any other value is shown as linear fading.
            if (colorFlowData.mSpanList.get(i).setting == 1) {
                ret += "不渐变";
            } else {
                ret += "线性渐变";
            }
            ret += "] ";
        }
        return ret;
    }


    /**
     * 在结果后面加上设备传递的原始数据
     * @param result - push
     * @param bytes - device data
     * @return result
     */
    private String addDeviceData(String result, byte[] bytes) {
        // Puts the raw payload on a new line as hex, so the decoded text can be checked against
        // the bytes.
        result += NewLineFlag;
        result += "Data:\t" + Util.byte2HexString(bytes);
        return result;
    }

    /**
     * @param value - 接收到的数据
     * @param len - 数据长度
     * @param dataSrc - 数据源
     */
    protected void procLightData(byte[] value, int len, int dataSrc) {

        // Maps the ordinal back to the enum. A value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        ProfileDataSrc profile = ProfileDataSrc.values()[dataSrc];
        String msg = null;
        boolean is_error = true;

        // Each branch parses with the UUID of its characteristic and reports true with the decoded
        // text on success. On failure it reports false with the parser's errMsg and the hex
        // payload. Write and unkown sources fall to default and produce no callback.
        switch (profile) {
            case LightColorRead:
            case LightColorIndicate:
                if (lightParser.parseFromRecvData(WechatGattAttributes.WECHAT_LIGHT_COLOR_CHARACTERISTIC, value)) {
                    msg = lightColorExp(value);
                    is_error = false;
                    mBLETestCallback.onSimpleProfileRead(!is_error, msg, dataSrc);
                } else {
                    mBLETestCallback.onSimpleProfileRead(!is_error,
                            lightParser.errMsg + NewLineFlag + Util.byte2HexString(value),
                            dataSrc);
                }
                break;
            case LightFeatureRead:
                // 读取设备配置
                if (lightParser.parseFromRecvData(WechatGattAttributes.WECHAT_LIGHT_FEATURE_CHARACTERISTIC, value)) {
                    msg = lightFeatureExp(value);
                    is_error = false;
                    mBLETestCallback.onSimpleProfileRead(!is_error, msg, dataSrc);
                } else {
                    mBLETestCallback.onSimpleProfileRead(!is_error,
                            lightParser.errMsg + NewLineFlag + Util.byte2HexString(value),
                            dataSrc);
                }
                break;
            case LightWorkStateRead:
            case LightWorkStateIndicate:
                if (lightParser.parseFromRecvData(WechatGattAttributes.WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC, value)) {
                    is_error = false;
                    // Only work states 1 (on) and 0 (off) are recognized.
                    if (lightParser.mWorkState == 1) {
                        mBLETestCallback.onSimpleProfileRead(!is_error, "状态：亮", dataSrc);
                    } else if (lightParser.mWorkState == 0) {
                        mBLETestCallback.onSimpleProfileRead(!is_error, "状态：灭", dataSrc);
                    } else {
                        // is_error was already cleared above, so an unrecognized work state is
                        // reported with success false.
                        mBLETestCallback.onSimpleProfileRead(is_error, "未知状态", dataSrc);
                    }
                } else {
                    mBLETestCallback.onSimpleProfileRead(!is_error,
                            lightParser.errMsg + NewLineFlag + Util.byte2HexString(value),
                            dataSrc);
                }
                break;
            case LightStateChangeIndicate:
                // 灯状态变化
                if (lightParser.parseFromRecvData(WechatGattAttributes.WECHAT_LIGHT_STATE_CHANGED_CHARACTERISTIC, value)) {
                    msg = lightStateExp(value);
                    is_error = false;
                    mBLETestCallback.onSimpleProfileRead(!is_error, msg, dataSrc);
                } else {
                    mBLETestCallback.onSimpleProfileRead(!is_error,
                            lightParser.errMsg + NewLineFlag + Util.byte2HexString(value),
                            dataSrc);
                }
                break;
            case LightCtrlPointIndicate:
                // 控制点
                if (lightParser.parseFromRecvData(WechatGattAttributes.WECHAT_LIGHT_CONTROL_POINT_CHARACTERISTIC, value)) {
                    msg = lightCtrlPointExp(value);
                    is_error = false;
                    mBLETestCallback.onSimpleProfileRead(!is_error, msg, dataSrc);
                } else {
                    mBLETestCallback.onSimpleProfileRead(!is_error,
                            lightParser.errMsg + NewLineFlag + Util.byte2HexString(value),
                            dataSrc);
                }
                break;
            // No callback is made for these sources, so the test UI gets nothing for them.
            default:
                break;
        }
    }
}
