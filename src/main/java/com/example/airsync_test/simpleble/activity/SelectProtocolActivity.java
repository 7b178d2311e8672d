/*
 * Lets the user pick a protocol test for the device named in the incoming intent, then launches
 * the matching autotest activity with the same three extras passed through. The weight-scale and
 * light buttons are wired like the others but hidden at startup, so only the step and tracker
 * tests can be opened from this screen.
 */
package com.example.airsync_test.simpleble.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.example.airsync_test.R;

public class SelectProtocolActivity extends Activity{
    /**
     * Intent keys shared with BaseAutotestActivity, which reads the same three values back in its
     * onCreate.
     */
    public final class ExtraString{
    	public static final String EXTRAS_REMOTE_DEVICE_NAME = "RemoteDeviceName";
    	public static final String EXTRAS_REMOTE_DEVICE_MAC = "RemoteDeviceMAC";
    	public static final String EXTRAS_REMOTE_DEVICE_REC = "RemoteDeviceRec";
    }
    private String mDeviceName;
	private String mDeviceMac;
	private String mDeviceRec;
	private ActionBar actionBar;	
	/**
     * 协议选择按钮
     */
	private Button mWechatLightButton;
	private Button mWechatStepButton;
	private Button mWechatWeightScaleButton;
	private Button mWechatTrackerButton;
	
	/**
    * 禁用不启用按钮
    */
	private void initUnableProtocol() {
		mWechatWeightScaleButton.setVisibility(View.GONE);
		mWechatLightButton.setVisibility(View.GONE);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actitivty_select_protocol);
        mDeviceName = getIntent().getStringExtra(ExtraString.EXTRAS_REMOTE_DEVICE_NAME);
        mDeviceMac = getIntent().getStringExtra(ExtraString.EXTRAS_REMOTE_DEVICE_MAC);
        mDeviceRec = getIntent().getStringExtra(ExtraString.EXTRAS_REMOTE_DEVICE_REC);
        initButton();
    	actionBar = getActionBar();
    	actionBar.setTitle(mDeviceName);
    	actionBar.setSubtitle(R.string.select_simple_protocol);
    }
    /**
     * Each listener launches one activity class; hiding runs after all four are wired.
     */
    private void initButton(){
		
		mWechatLightButton = (Button) findViewById(R.id.wechat_light);
		mWechatLightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new StartAutoTest(WechatLightAutotestActivity.class);
			}
		});
		mWechatStepButton = (Button) findViewById(R.id.wechat_step);
		mWechatStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new StartAutoTest(StepAutotestActivity.class);
			}
		});
		mWechatWeightScaleButton = (Button) findViewById(R.id.wechat_weight_scale);
		mWechatWeightScaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new StartAutoTest(WechatWeightScaleAutotestActivity.class);
			}
		});
		mWechatTrackerButton = (Button) findViewById(R.id.wechat_tracker);
		mWechatTrackerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new StartAutoTest(WechatTrackerAutotestActivity.class);
			}
		});
	
		//禁用不启用按钮
		initUnableProtocol();
    }
    /**
     * Constructing this object does all the work; the instance itself is discarded. Extras are
     * forwarded as received, so a value missing from the incoming intent is passed on as null.
     */
    private  class StartAutoTest{
    	/**
    	 * 启动自动测试activity，并传入设备信息
    	 * @param aClass 启动的activity
    	 */
    	public StartAutoTest(Class<?> aClass){
			Intent intent = new Intent(SelectProtocolActivity.this, aClass);
			intent.putExtra(SelectProtocolActivity.ExtraString.EXTRAS_REMOTE_DEVICE_NAME, mDeviceName);
			intent.putExtra(SelectProtocolActivity.ExtraString.EXTRAS_REMOTE_DEVICE_MAC, mDeviceMac);
			intent.putExtra(SelectProtocolActivity.ExtraString.EXTRAS_REMOTE_DEVICE_REC, mDeviceRec);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
    				android.R.anim.slide_out_right);    				
		}
    }
}
