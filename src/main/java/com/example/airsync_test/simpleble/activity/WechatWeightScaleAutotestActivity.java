/*
 * Runs the weight-scale autotest screen: onCreate creates a WechatWeightScaleHandler, passes it
 * with the inherited bleTestHandler, device record and MAC to a WechatWeightScaleAutotestThread
 * and starts it. Only indicate code 200 reaches the UI.
 */
package com.example.airsync_test.simpleble.activity;

import android.os.Bundle;
import android.os.Message;

import com.example.airsync_test.simpleble.autotest.handler.WechatWeightScaleHandler;
import com.example.airsync_test.simpleble.autotest.thread.BaseAutotestThread;
import com.example.airsync_test.simpleble.autotest.thread.WechatWeightScaleAutotestThread;

public class WechatWeightScaleAutotestActivity extends BaseAutotestActivity {
  /**
   * Built once in onCreate; every thread built by newAutotestThread reports to this same instance.
   */
  protected WechatWeightScaleHandler autotestHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    autotestHandler = new WechatWeightScaleHandler();
    mAutotestThread = new WechatWeightScaleAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    mAutotestThread.start();
  }

  @Override
  protected BaseAutotestThread getAutotestThread() {
    return mAutotestThread;
  }

  @Override
  protected BaseAutotestThread newAutotestThread() {
    // Overwrites mAutotestThread with a fresh, unstarted thread built from the same arguments.
    mAutotestThread = new WechatWeightScaleAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    return mAutotestThread;
  }

  @Override
  protected void handleIndicateMessage(Message msg) {
    // Only what=200 maps to a step (2); every other code leaves -1 and no UI update is made.
    int step = -1;

    switch (msg.what) {
    case 200:
      step = 2;
      break;
    default:
      break;
    }

    if (step != -1)
      updateIndicateStepUi(msg.obj, step);
  }
}
