/*
 * Runs the tracker autotest screen: onCreate creates a WechatTrackerHandler, builds a
 * WechatTrackerAutotestThread around it and the inherited bleTestHandler, device record and MAC,
 * and starts it. Indicate messages are ignored.
 */
package com.example.airsync_test.simpleble.activity;

import android.os.Bundle;
import android.os.Message;

import com.example.airsync_test.simpleble.autotest.handler.WechatTrackerHandler;
import com.example.airsync_test.simpleble.autotest.thread.BaseAutotestThread;
import com.example.airsync_test.simpleble.autotest.thread.WechatTrackerAutotestThread;

public class WechatTrackerAutotestActivity extends BaseAutotestActivity {
  /**
   * Kept for the activity's lifetime and reused by each thread newAutotestThread creates.
   */
  protected WechatTrackerHandler autotestHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    autotestHandler = new WechatTrackerHandler();
    mAutotestThread = new WechatTrackerAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    mAutotestThread.start();
  }

  @Override
  protected BaseAutotestThread getAutotestThread() {
    return mAutotestThread;
  }

  /**
   * Stores a new thread on the same handler and returns it unstarted, so getAutotestThread then
   * yields this thread.
   */
  @Override
  protected BaseAutotestThread newAutotestThread() {
    mAutotestThread = new WechatTrackerAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    return mAutotestThread;
  }

  @Override // the tracker test has no indicate steps to show
  protected void handleIndicateMessage(Message msg) {
  }
}
