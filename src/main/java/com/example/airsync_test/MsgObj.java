package com.example.airsync_test;

/**
 * Payloads of the messages that controllers and test threads post to the screens' handlers.
 */
public class MsgObj {

	/** A result flag with its text. */
	public static class MsgTestObj {
		private final boolean mBool;
		private final String mInfo;

		public MsgTestObj(boolean bool, String info) {
			mBool = bool;
			mInfo = info;
		}

		public boolean getBool() {
			return mBool;
		}

		public String getInfo() {
			return mInfo;
		}
	}

	/** A result that the screen hands on whole to the autotest thread's handler. */
	public static class MsgObjOnSend extends MsgTestObj {
		public MsgObjOnSend(boolean bool, String info) {
			super(bool, info);
		}
	}
}
