package com.example.airsync_test;

/**
 * The shared test log: HTML lines that the screens add and AirSyncTest_Log shows.
 */
public class LogProcess {

	private static LogProcess mInstance;
	private final StringBuilder mLog = new StringBuilder();

	public static synchronized LogProcess getInstance() {
		if (mInstance == null) {
			mInstance = new LogProcess();
		}
		return mInstance;
	}

	public synchronized void addLogStr(String str) {
		mLog.append(str);
	}

	public synchronized void clearLogStr() {
		mLog.setLength(0);
	}

	public synchronized String getLogStr() {
		return mLog.toString();
	}
}
