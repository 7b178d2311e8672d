/*
 * Runs the step-profile autotest screen: onCreate builds a StepHandler and hands it, with the
 * inherited bleTestHandler, device record and MAC, to a StepAutotestThread that it starts at once.
 * Indicate messages are turned into UI step numbers.
 */
package com.example.airsync_test.simpleble.activity;

import android.os.Bundle;
import android.os.Message;

import com.example.airsync_test.simpleble.autotest.handler.StepHandler;
import com.example.airsync_test.simpleble.autotest.thread.BaseAutotestThread;
import com.example.airsync_test.simpleble.autotest.thread.StepAutotestThread;

public class StepAutotestActivity extends BaseAutotestActivity {
  /**
   * Created once in onCreate and passed to every thread newAutotestThread builds, so a replacement
   * thread keeps reporting into the same handler.
   */
  protected StepHandler autotestHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    autotestHandler = new StepHandler();
    mAutotestThread = new StepAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    mAutotestThread.start();
  }

  @Override
  protected BaseAutotestThread getAutotestThread() {
    return mAutotestThread;
  }

  /**
   * Swaps mAutotestThread for a fresh thread built with the same arguments and returns it
   * unstarted, so getAutotestThread afterwards returns the new one.
   */
  @Override
  protected BaseAutotestThread newAutotestThread() {
    mAutotestThread = new StepAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    return mAutotestThread;
  }

  @Override
  protected void handleIndicateMessage(Message msg) {
    // -1 means the code has no step, e.g. what=104 gives step 3, while what=105 keeps -1 and the
    // UI is left alone.
    int step = -1;

    switch (msg.what) {
    case 103:
      step = 2;
      break;
    case 104:
      step = 3;
      break;
    default:
      break;
    }

    if (step != -1)
      updateIndicateStepUi(msg.obj, step);
  }
}
