/*
 * Runs the light autotest screen: onCreate creates a WechatLightHandler, gives it with the
 * inherited bleTestHandler, device record and MAC to a WechatLightAutotestThread and starts that
 * thread. Indicate codes 150 to 153 are shown as UI steps 2 to 5.
 */
package com.example.airsync_test.simpleble.activity;

import android.os.Bundle;
import android.os.Message;

import com.example.airsync_test.simpleble.autotest.handler.WechatLightHandler;
import com.example.airsync_test.simpleble.autotest.thread.BaseAutotestThread;
import com.example.airsync_test.simpleble.autotest.thread.WechatLightAutotestThread;

public class WechatLightAutotestActivity extends BaseAutotestActivity {
  /**
   * One instance per activity, shared by the first thread and every thread newAutotestThread
   * makes.
   */
  protected WechatLightHandler autotestHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    autotestHandler = new WechatLightHandler();
    mAutotestThread = new WechatLightAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    mAutotestThread.start();
  }

  @Override
  protected BaseAutotestThread getAutotestThread() {
    return mAutotestThread;
  }

  /**
   * Replaces the stored thread with a new one on the same handler and returns it without starting
   * it.
   */
  @Override
  protected BaseAutotestThread newAutotestThread() {
    mAutotestThread = new WechatLightAutotestThread(bleTestHandler, autotestHandler,
        mDeviceRec, mDeviceMac, this);
    return mAutotestThread;
  }

  @Override
  protected void handleIndicateMessage(Message msg) {
	    // The four codes map in order, so step equals what minus 148: what=152 gives 4. Any other
	    // code keeps -1 and skips the UI update.
	    int step = -1;

	    switch (msg.what) {
	     case 150:
	    	 step = 2;
	    	 break;
	     case 151:
	    	 step = 3;
	    	 break;
	     case 152:
	    	 step = 4;
	    	 break;
	     case 153:
	    	 step = 5;
	    	 break;
	    default:
	      break;
	    }

	    if (step != -1)
	      updateIndicateStepUi(msg.obj, step);
  }
}
