/*
 * Runs the pedometer-profile test. After the base run sequence it reads step measurement data,
 * reads the step target, and writes a random step target. Each check is a new UI step whose
 * outcome comes from polling StepHandler flags. run ends with a success message only if no step
 * stopped the thread, otherwise a fail message, and in both cases then posts the retest-enable
 * message.
 */
package com.example.airsync_test.simpleble.autotest.thread;

import android.util.Log;

import com.example.airsync_test.App;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.activity.BaseAutotestActivity;
import com.example.airsync_test.simpleble.autotest.handler.StepHandler;
import com.example.airsync_test.simpleble.blemanager.StepManager;
import com.example.airsync_test.simpleble.profileParser.StepProfileParser;
import com.example.airsync_test.simpleble.testcallback.StepTestCallback;

public class StepAutotestThread extends BaseAutotestThread
{
	/**
	 * Indices into the steps and tips string arrays for the two indicate checks; target + 1 is
	 * used for the read-target step.
	 */
	public static class IndicateStep
	{
		public static final int pedometer_measurement = 2;
		public static final int target = 3;
	}

	/**
	 * Field initializers run after super() returns, so the resources assigned in the base
	 * constructor are already set here.
	 */
	final String[] steps = (resources.getStringArray(R.array.pedometer_step));
	final String[] tips = (resources.getStringArray(R.array.pedometer_tips));
	private StepHandler autotestHandler;
	private StepProfileParser mStepParser = new StepProfileParser();

	public StepAutotestThread(BaseAutotestActivity.BLETestHandler bleTestHandler, StepHandler autoBaseHandler, String deviceRec,
			String deviceMac, BaseAutotestActivity activity)
	{
		super(autoBaseHandler);
		this.activity = activity;
		this.autotestHandler = autoBaseHandler;
		aBLETestCallback = new StepTestCallback(bleTestHandler);
		// The BLE controller is looked up by the device MAC converted to a long, with the test
		// callback that posts to bleTestHandler.
		mBLEController = StepManager.getInstance(Util.macString2Long(deviceMac), App.getContext(), aBLETestCallback);
		mDeviceMac = deviceMac;
		mDeviceRec = deviceRec;
		this.bleTestHandler = bleTestHandler;

	}


	@Override
	protected void initIndicateStepUi()
	{
		if (finish)
			return;

		// Adds two placeholder rows from steps[5] and steps[6]; each uses the same string for its
		// group and its tip.
		for (int i = 0; i <= 1; i++)
		{
			BaseAutotestActivity.TestInfo testInfo = new BaseAutotestActivity.TestInfo();
			testInfo.group = steps[i + 5];
			testInfo.tip = steps[i + 5];
			addTestStep(testInfo);
		}
	}

	@Override
	protected void checkBleProfileType()
	{
		if(finish)
			return;
		// Profile type 1 is the only one accepted; any other value updates the row at position 1
		// with an error and ends the run.
		if (profileType != 1L)
		{
			BaseAutotestActivity.TestInfo testConnectInfo = new BaseAutotestActivity.TestInfo();
			testConnectInfo.position = 1;
			testConnectInfo.state = false;
			testConnectInfo.items.add("Profile is not wechat step profile");
			updateTestStep(testConnectInfo);
			stopMe();
			return;
		}
	}

	@Override
	public void run()
	{
		super.run();
		autotest();
		// Success is reported only if neither stopMe nor close ran during the base steps or
		// autotest.
		if (enableThread && !finish)
		{
			sendSuccessMessage();
		}
		else
		{
			sendFailMessage();
		}
		sendEnableRetestMessage();
	}

	@Override
	protected void testConnect()
	{
		if(finish)
			return;
		// Runs only when the service test in the base sequence succeeded; otherwise no connect
		// step is reported.
		boolean result = autotestHandler.getWeChatSvrTestResult();
		if (result)
		{
			while (enableThread)
			{
				if(finish)
					break;
				if (autotestHandler.getIsConnect())
				{
					BaseAutotestActivity.TestInfo testInfo = new BaseAutotestActivity.TestInfo();
					// pedometer_measurement - 1 gives position 1, the connect row.
					testInfo.position = IndicateStep.pedometer_measurement - 1;
					result = autotestHandler.getStepProfileConnectTestResult();

					if (result)
					{
						testInfo.setSuccessState();
						testInfo.items.add("Connect Device Success");
					}
					else
					{
						stopMe();
						testInfo.setFailState();
						testInfo.items.add(autotestHandler.getConnectTestMsg());
					}
					updateTestStep(testInfo);
					break;
				}
				else
				{
					sleepReadTime();
				}
			}
		}
	}


	/**
	 * Adds a new step, sends the read command built by the parser, and then polls every 50 ms with
	 * no time limit until the handler reports that the read has finished.
	 */
	private void readStepMeasurementData()
	{
		if(finish)
			return;
		BaseAutotestActivity.TestInfo testInfo = newTestStep();
		testInfo.group = steps[IndicateStep.pedometer_measurement];
		testInfo.tip = tips[IndicateStep.pedometer_measurement];
		addTestStep(testInfo);

		if (checkConnect(testInfo))
		{
			mStepParser.setReadStepParams();
			byte[] measure = mStepParser.toByteArray();
			mBLEController.readData(measure);

			while (enableThread)
			{
				if(finish)
					break;
				if (autotestHandler.getStepMeasureRead())
				{
					if (autotestHandler.getStepMeasureReadResult())
						testInfo.setSuccessState();
					else
					{
						testInfo.setFailState();
					}
					testInfo.items.add(autotestHandler.getStepMeasureReadMsg());
					updateTestStep(testInfo);
					break;
				}
				else
				{
					try
					{
						Thread.sleep(READ_TIME);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes a random target in 10000..40000 and waits for the handler's write result for up to
	 * six one-second WriteTimer sleeps. The target value is added to the row before it is posted.
	 */
	protected void writeStepTarget()
	{
		if(finish)
			return;
		BaseAutotestActivity.TestInfo testInfo = newTestStep();
		testInfo.group = steps[IndicateStep.target];
		testInfo.tip = tips[IndicateStep.target];

		int randomData = getRandomData(40000, 10000);
		Log.i(TAG, "set random target: " + randomData);
		String randomDataStr = " 设置运动目标" + randomData;
		testInfo.items.add(randomDataStr);

		addTestStep(testInfo);
		if (checkConnect(testInfo))
		{
			mStepParser.setSendTargetParams(randomData, -1, -1);
			byte[] targetData = mStepParser.toByteArray();
			mBLEController.writeData(targetData);

			WriteTimer timer = new WriteTimer();
			while (enableThread)
			{
				if(finish)
					break;
				// A dropped connection marks the step failed and calls stopMe; the next pass then
				// breaks on finish.
				checkConnect(testInfo);
				// After six one-second sleeps with no result the step is reported as timed out.
				if (!timer.sleep())
				{
					timeOutTestStep(testInfo);
					return;
				}
				if (autotestHandler.getStepTargetWrite())
				{
					if (autotestHandler.getStepTargetWriteResult())
						testInfo.setSuccessState();
					else
						testInfo.setFailState();
					testInfo.items.add(autotestHandler.getStepTargetWriteMsg());
					updateTestStep(testInfo);
					break;
				}
			}
		}
	}

	private void readStepTarget()
	{
		if(finish)
			return;
		BaseAutotestActivity.TestInfo testInfo = newTestStep();
		testInfo.group = steps[IndicateStep.target + 1];
		testInfo.tip = tips[IndicateStep.target + 1];
		addTestStep(testInfo);

		if (checkConnect(testInfo))
		{
			mStepParser.setReadTargetParams();
			byte[] targetRead = mStepParser.toByteArray();
			mBLEController.readData(targetRead);

			while (enableThread)
			{
				if(finish)
					break;
				if (autotestHandler.getStepTargetRead())
				{
					if (autotestHandler.getStepTargetReadResult())
						testInfo.setSuccessState();
					else
						testInfo.setFailState();
					testInfo.items.add(autotestHandler.getStepTargetReadMsg());

					updateTestStep(testInfo);
					break;
				}
				else
				{
					try
					{
						Thread.sleep(READ_TIME);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The three checks run in this order, and each returns at once if an earlier step has set
	 * finish.
	 */
	protected void autotest()
	{
		// 1 Read step measurement data
		readStepMeasurementData();

		// 2 Read step target
		readStepTarget();

		// 3 Write step target
		writeStepTarget();

	}

}
