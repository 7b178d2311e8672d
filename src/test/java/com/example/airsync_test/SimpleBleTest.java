/*
 * Checks under Robolectric that the simple-protocol choice screen, started with a BLE device's
 * name, MAC and scan record, hides the light and weight-scale buttons and shows the step and
 * tracker buttons. It also checks that each of those two buttons opens its own autotest screen
 * with all three extras passed on unchanged.
 */
package com.example.airsync_test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.example.airsync_test.simpleble.activity.SelectProtocolActivity;
import com.example.airsync_test.simpleble.activity.StepAutotestActivity;
import com.example.airsync_test.simpleble.activity.WechatTrackerAutotestActivity;
import com.example.airsync_test.standin.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleBleTest {
    /**
     * Hex scan record handed to the choice screen; the visibility checks below are made with this
     * value, and every opened screen must carry it back unchanged.
     */
    private static final String REC = "0303E7FE";

    @Test
    public void profileChoiceShowsStepAndTrackerAndOpensThem() {
        Intent start = new Intent().putExtra("RemoteDeviceName", DeviceStandIn.BLE_NAME)
                .putExtra("RemoteDeviceMAC", DeviceStandIn.BLE_MAC).putExtra("RemoteDeviceRec", REC);
        // setup() runs create, start and resume, so the layout exists before its buttons are
        // looked up.
        SelectProtocolActivity screen = Robolectric.buildActivity(SelectProtocolActivity.class, start).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.wechat_light).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.wechat_weight_scale).getVisibility());
        // buttons[i] pairs with screens[i]: the step button must open StepAutotestActivity and the
        // tracker button WechatTrackerAutotestActivity.
        int[] buttons = {R.id.wechat_step, R.id.wechat_tracker};
        Class<?>[] screens = {StepAutotestActivity.class, WechatTrackerAutotestActivity.class};
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, screen.findViewById(buttons[i]).getVisibility());
            screen.findViewById(buttons[i]).performClick();
            // Takes the next intent off Robolectric's record of started activities, so the second
            // pass reads the tracker click's intent and not the step click's again.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(DeviceStandIn.BLE_NAME, opened.getStringExtra("RemoteDeviceName"));
            assertEquals(DeviceStandIn.BLE_MAC, opened.getStringExtra("RemoteDeviceMAC"));
            assertEquals(REC, opened.getStringExtra("RemoteDeviceRec"));
        }
    }
}
