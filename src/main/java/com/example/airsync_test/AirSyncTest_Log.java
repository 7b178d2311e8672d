/*
 * Shows the shared test log as formatted HTML in a scroll view.
 */
package com.example.airsync_test;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the HTML test log that LogProcess collected.
 */
public class AirSyncTest_Log extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView logText = new TextView(this);
		// The log is read once here, so lines added later appear only when the screen is opened
		// again.
		logText.setText(Html.fromHtml(LogProcess.getInstance().getLogStr()));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(logText);
		setContentView(scroll);
		getActionBar().setTitle("Log");
	}
}
