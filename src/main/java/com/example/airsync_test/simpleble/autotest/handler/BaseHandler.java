/*
 * Collects autotest results as messages: handleMessage reads what as the test item and arg1 as its
 * outcome, sets a pass flag per item and appends msg.obj text, ending in a break tag, to one of
 * two error strings. Callers then poll the getters to see whether the service-discovery and
 * connect stages have finished and passed. All state except mObj and the runnable is static, so
 * every handler instance shares it; building a new handler or calling reset clears it for a new
 * run.
 */
package com.example.airsync_test.simpleble.autotest.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BaseHandler extends Handler {
  /**
   * Static, so each constructor overwrites it with its own runtime class name and the last handler
   * built names the log lines of all.
   */
  protected static String TAG;

  /*progress step1*/
  protected static boolean WeChatSvr_isTest;
  /*progress step2*/
  protected static boolean startIndicate;
  /*progress step3*/
  protected static boolean Connect_isTest;
  /*progress step select*/
  protected static boolean getWeChatSvrRadio;
  /*if the delayed runnable has been posted*/
  protected static boolean isPostThreadRun;
  /**
   * Public, and cleared only by the constructor and reset.
   */
  public static boolean warnning_AuthTest;
  /*when get msg errState_1(yes)+errState_2(yes)
   * WeChatSvr_done = true*/
  protected static boolean WeChatSvr_done;
  /*when get msg errState_1(yes)+errState_2(yes)
  + errState_3(yes)+errState_4(yes)+errState_5(yes)
  + errState_6(yes)+errState_7(yes)+errState_8(yes)
  Connect_done = true*/
  protected static boolean Connect_done;

  /*WeChat_Service message*/
  protected static StringBuilder errStr_WeChatSvr;
  protected static boolean errState_WeChatService;
  protected static boolean errState_DiscoverService;
  /*Connect  message*/
  protected static StringBuilder errStr_Connect;
  protected static boolean errState_StartIndicate;
  protected static boolean errState_Connect;
  protected static boolean errState_ReadCharacteristic;
  protected static boolean errState_ReadCharacteristicProperty;

  /**
   * Holds the obj of the latest handled message, whose text is appended on failure.
   */
  protected Object mObj;

  /**
   * Fallback that marks the service stage as tested once its 6000 ms delay runs out.
   */
  protected Runnable mRunnable = new Runnable() {
    public void run() {
      WeChatSvr_isTest = true;
    }
  };

  /**
   * Also resets the shared static state, so creating any handler wipes results held by earlier
   * ones.
   */
  public BaseHandler() {
    TAG = this.getClass().getName();

    errStr_WeChatSvr = new StringBuilder();
    errStr_Connect = new StringBuilder();

    WeChatSvr_isTest = false;
    startIndicate = false;
    Connect_isTest = false;

    getWeChatSvrRadio = false;
    isPostThreadRun = false;
    warnning_AuthTest = false;
    mObj = new Object();

    WeChatSvr_done = false;
    Connect_done = false;

    errState_WeChatService = false;
    errState_DiscoverService = false;

    errState_StartIndicate = false;
    errState_Connect = false;
    errState_ReadCharacteristic = false;
    errState_ReadCharacteristicProperty = false;

  }

  /**
   * Empties the error strings in place rather than replacing them, so callers holding the same
   * builders see them cleared.
   */
  public void reset() {
    removeCallbacks(mRunnable);
    WeChatSvr_isTest = false;
    startIndicate = false;
    Connect_isTest = false;
    isPostThreadRun = false;
    getWeChatSvrRadio = false;
    warnning_AuthTest = false;

    if (errStr_WeChatSvr != null && errStr_WeChatSvr.length() != 0) {
      errStr_WeChatSvr.delete(0, errStr_WeChatSvr.length());
    }
    if (errStr_Connect != null && errStr_Connect.length() != 0) {
      errStr_Connect.delete(0, errStr_Connect.length());
    }

    WeChatSvr_done = false;
    Connect_done = false;

    errState_WeChatService = false;
    errState_DiscoverService = false;

    errState_StartIndicate = false;
    errState_Connect = false;
    errState_ReadCharacteristic = false;
    errState_ReadCharacteristicProperty = false;
  }

  /**
   * msg.obj must be non-null whenever arg1 signals failure, since its toString is appended;
   * unknown what codes change only mObj.
   */
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    int missionState = msg.what;
    int errState = msg.arg1;
    mObj = msg.obj;
    Log.i(TAG, "missionState:" + missionState);
    switch (missionState) {
    case 0:
    {
      Log.d(TAG, "AUTOTEST_WeChatService = " + errState);
      synchronized (this) {
        // Here any nonzero arg1 is a failure, while the other cases fail only on exactly 1.
        if (errState != 0) {
          errStr_WeChatSvr.append(mObj.toString() + "<br>");
          errState_WeChatService = false;
        } else {
          errState_WeChatService = true;
        }
        /*get radio*/
        getWeChatSvrRadio = true;
        Log.d(TAG, "errState_WeChatService = " + errState_WeChatService);
      }
      break;
    }
    case 1:
    {
      Log.d(TAG, "AUTOTEST_DiscoverService = " + errState);
      synchronized (this) {
        if (errState == 1) {
          errStr_WeChatSvr.append(mObj.toString() + "<br>");
          errState_DiscoverService = false;
        } else {
          errState_DiscoverService = true;
        }
        Log.d(TAG, "errState_DiscoverService = " + errState_DiscoverService);
      }
      break;
    }
    case 102:
      if (errState == 1) {
        errStr_Connect.append(mObj.toString() + "<br>");
        errState_ReadCharacteristic = false;
      } else {
        errState_ReadCharacteristic = true;
      }
      break;

    case 104:
      if (errState == 1) {
        errStr_Connect.append(mObj.toString() + "<br>");
        errState_ReadCharacteristicProperty = false;
      } else {
        errState_ReadCharacteristicProperty = true;
      }
      break;

    case 106:
    {
      // Set whatever the outcome, so it records that the indicate test ran, not that it passed.
      startIndicate = true;
      if (errState == 1) {
        errStr_Connect.append(mObj.toString() + "<br>");
        errState_StartIndicate = false;
      } else {
        errState_StartIndicate = true;
      }
      break;
    }

    case 117:
    {
      // Marks the connect test as run for getIsConnect, independent of errState_Connect.
      Connect_isTest = true;
      if (errState == 1) {
        errState_Connect = false;
        errStr_Connect.append(mObj.toString() + "<br>");
      } else {
        errState_Connect = true;
      }
      break;
    }

    default:
      break;
    }
  }

  /**
   * The service stage counts as tested after a case-0 message plus getWeChatRadio, or after 6000
   * ms. The first call that finds no passing result posts the timeout once; isPostThreadRun stops
   * later calls from posting again until reset. Example: polled at 0 s with nothing yet, a post is
   * made; polls at 2 s and 4 s return false; after 6 s the runnable sets the flag and the next
   * poll returns true.
   */
  public boolean getIsWeChatSvrTest() {
    if (getWeChatSvrTestResult()) {
      WeChatSvr_isTest = true;
    } else {
      if (!isPostThreadRun) {
        isPostThreadRun = true;
        postDelayed(mRunnable, 6000);
      }
    }
    return WeChatSvr_isTest;
  }

  /**
   * Cancels the pending timeout and ends the wait once a case-0 message has been handled.
   */
  public void getWeChatRadio() {
    if (getWeChatSvrRadio == true) {
      removeCallbacks(mRunnable);
      WeChatSvr_isTest = true;
    }
  }

  /**
   * Passes only when the stage is marked tested and both the service and discovery flags are true;
   * anything else clears WeChatSvr_done.
   */
  public boolean getWeChatSvrTestResult() {
    if (WeChatSvr_isTest) {
      Log.d(TAG, "errState_WeChatService=" + errState_WeChatService
          + ",errState_DiscoverService=" + errState_DiscoverService);
      if (errState_WeChatService && errState_DiscoverService) {
        WeChatSvr_done = true;
      } else {
        WeChatSvr_done = false;
      }
    } else {
      WeChatSvr_done = false;
    }
    return WeChatSvr_done;
  }

  public String getWeChatSvrTestMsg() {
    Log.d(TAG, "getWeChatSvrTestMsg:" + errStr_WeChatSvr.toString());
    return errStr_WeChatSvr.toString();
  }

  public String getConnectTestMsg() {
    Log.d(TAG, "***getConnectTestMsg***" + errStr_Connect.toString());
    return errStr_Connect.toString();
  }

  public boolean getIsConnect() {
    return Connect_isTest;
  }

  /**
   * obtainMessage packs arg1, arg2 and obj onto the given what, so this handler later reads arg1
   * as the result; a failed enqueue is only logged.
   */
  public void sendMessage(int msgWhat, Object msgTestObj, int arg1, int arg2) {
    Log.d(TAG, "sendMessage what = " + msgWhat);
    if (!sendMessage(obtainMessage(msgWhat, arg1, arg2, msgTestObj))) {
      Log.e(TAG, "SendMessage Failed!!! MessageWhat = %d " + msgWhat);
    }
  }
}
