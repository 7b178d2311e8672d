/*
 * Starts the app under Robolectric with the device stand-in, doing the host's part: the phone's
 * Bluetooth adapter knows the stand-in's devices. It launches the launcher Activity and prints what
 * the screen shows. Run it with: mvn -q test -Dtest=RunApp
 */
package com.example.airsync_test.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.example.airsync_test.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        DeviceStandIn standIn = new DeviceStandIn();
        DeviceListActivity screen = Robolectric.setupActivity(DeviceListActivity.class);
        standIn.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getActionBar().getTitle());
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i).toString().replace('\n', ' '));
        }
    }
}
