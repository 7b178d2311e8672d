/*
 * Every UUID here is an eight-digit lower-case hex prefix joined to one shared suffix, so the
 * constants differ only in their first eight digits. The nested enum lists data sources, and it is
 * each source's ordinal, not its name, that gets stored.
 */
package com.example.airsync_test.simpleble;

/**
 * GATT UUIDs of the services and characteristics that the simple BLE profiles use, in the
 * lower-case form that BLE_SimpleManager compares scan records and services with, and the sources
 * of profile data that the managers record by ordinal.
 */
public class WechatGattAttributes {
    /**
     * Tail of the Bluetooth base UUID. A 16-bit UUID such as 0x180d gets its 128-bit form from the
     * prefix 0000180d plus this tail. Keep new prefixes in lower-case hex so that every joined
     * string stays in one case.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";

    /**
     * Descriptor that a client writes to turn notifications or indications of a characteristic on
     * or off.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902" + BASE;

    public static final String WECHAT_SERVICE = "0000fee7" + BASE;
    public static final String WECHAT_READ_CHARACTERISTIC = "0000fec9" + BASE;

    public static final String WECHAT_PEDOMETER_MEASURE_CHARACTERISTIC = "0000fea1" + BASE;
    public static final String WECHAT_PEDOMETER_TARGET_CHARACTERISTIC = "0000fea2" + BASE;

    public static final String WECHAT_LIGHT_COLOR_CHARACTERISTIC = "0000feb1" + BASE;
    public static final String WECHAT_LIGHT_WORK_STATE_CHARACTERISTIC = "0000feb2" + BASE;
    public static final String WECHAT_LIGHT_CONTROL_POINT_CHARACTERISTIC = "0000feb4" + BASE;
    public static final String WECHAT_LIGHT_FEATURE_CHARACTERISTIC = "0000feb5" + BASE;
    public static final String WECHAT_LIGHT_STATE_CHANGED_CHARACTERISTIC = "0000feb3" + BASE;

    public static final String WECHAT_TRACKER_IMMEDIATE_ALERT_CHARACTERISTIC = "0000fe21" + BASE;
    public static final String WECHAT_TRACKER_LINK_LOSS_CHARACTERISTIC = "0000fe22" + BASE;
    public static final String WECHAT_TRACKER_TX_POWER_CHARACTERISTIC = "0000fe23" + BASE;
    public static final String WECHAT_TRACKER_BATTERY_LEVEL_CHARACTERISTIC = "0000fe24" + BASE;

    public static final String WECHAT_WEIGHT_SCALE_FEATURE_CHARACTERISTIC = "0000fe11" + BASE;
    public static final String WECHAT_WEIGHT_SCALE_CONTROL_POINT_CHARACTERISTIC = "0000fe13" + BASE;
    public static final String WECHAT_WEIGHT_SCALE_STATE_CHANGED_CHARACTERISTIC = "0000fe12" + BASE;

    /**
     * The standard Bluetooth services for weight scale, heart rate and blood pressure follow, each
     * grouped with its characteristics.
     */
    public static final String WEIGHT_SCALE_SERVICE = "0000181d" + BASE;
    public static final String WEIGHT_MEASUREMENT_CHARACTERISTIC = "00002a9d" + BASE;
    public static final String WEIGHT_SCALE_FEATURE_CHARACTERISTIC = "00002a9e" + BASE;

    public static final String HEART_RATE_SERVICE = "0000180d" + BASE;
    public static final String HEART_RATE_MEASUREMENT_CHARACTERISTIC = "00002a37" + BASE;
    public static final String HEART_RATE_BODY_SENSOR_LOCATION_CHARACTERISTIC = "00002a38" + BASE;
    public static final String HEART_RATE_CONTROL_POINT_CHARACTERISTIC = "00002a39" + BASE;

    public static final String BLOOD_PRESSURE_SERVICE = "00001810" + BASE;
    public static final String BLOOD_PRESSURE_MEASUREMENT_CHARACTERISTIC = "00002a35" + BASE;
    public static final String BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC = "00002a36" + BASE;
    public static final String BLOOD_PRESSURE_FEATURE_CHARACTERISTIC = "00002a49" + BASE;

    /**
     * Sources are recorded by ordinal, so inserting or reordering constants shifts every later
     * value; add new ones at the end. The first constant has ordinal 0, StepMeasureRead has 1, and
     * the last, WeightMeasureIndicate, has 25.
     */
    public enum ProfileDataSrc {
        unkown,
        StepMeasureRead, StepMeasureIndicate, StepTargetRead, StepTargetWrite, StepTargetIdicate,
        LightColorRead, LightColorWrite, LightColorIndicate,
        LightWorkStateRead, LightWorkStateWrite, LightWorkStateIndicate,
        LightCtrlPointWrite, LightCtrlPointIndicate, LightFeatureRead, LightStateChangeIndicate,
        WechatTrackerBatteryLevelRead, WechatTrackerImmediateAlertWrite, WechatTrackerLinkLossRead,
        WechatTrackerLinkLossWrite, WechatTrackerTxPowerRead,
        WechatWeightScaleControlPointIndicate, WechatWeightScaleControlPointWrite,
        WechatWeightScaleFeatureRead, WechatWeightScaleStateChangedIndicate, WeightMeasureIndicate
    }
}
