/*
 * Decodes a protocol packet typed as hex text: a button click posts a message to a Handler, which
 * converts the text to bytes, passes them to DecodeProtoPack, polls every 20 ms until it reports
 * done, and shows its result as HTML. The action bar subtitle mirrors the AES128 encryption flag
 * on create and on each resume, and destroying the screen releases the AES128 singleton. The
 * options menu opens the settings activity.
 */
package com.example.airsync_test;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Activity_Tools extends Activity {

	private static final String TAG = "Activity_Tools";

	private EditText editProto;
	private ActionBar actionBar;
	
	private Button buttonDec;
	private TextView decMsg;	//解析信息，HTML
	/**
	 * Shared singleton; after onDestroy releases it, the next getInstance gives a new object with
	 * the mode flag reset.
	 */
	AES128 mAES128;
	
	DecodeProtoPack mDecProtoPack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);
		
		editProto = (EditText) findViewById(R.id.input_pack);
		buttonDec = (Button) findViewById(R.id.button_dec);
		decMsg = (TextView) findViewById(R.id.decode_result);
		
		mDecProtoPack = new DecodeProtoPack();
		buttonDec.setOnClickListener(mOnClickListener);
		
		actionBar = getActionBar();
		mAES128 = AES128.getInstance();
		
		actionBar.setTitle("解包工具");
		if (mAES128.getAesMode() == true) {
			actionBar.setSubtitle("加密模式");
		}
		else {
			actionBar.setSubtitle("非加密模式");
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Repeated on resume so the subtitle shows a mode changed while another activity, such as
		// settings, was in front.
		if (mAES128.getAesMode() == true) {
			actionBar.setSubtitle("加密模式");
		}
		else {
			actionBar.setSubtitle("非加密模式");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Release AES128 instance");
		// Resets the mode flag to false; keys and device fields stay in their static fields.
		AES128.releaseInstance();
		
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Message msg = new Message();
			// True is the only value sent; handleMessage unboxes it and would ignore false.
			msg.obj = true;
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Created while the activity is constructed, so it binds to that thread's looper and
	 * handleMessage runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean isStart = (Boolean) msg.obj;
			if (isStart) {
				String strTmp = editProto.getText().toString();
				if (strTmp.length() != 0) {
					// A null result from the conversion is treated as invalid hex and reported
					// with a toast.
					if (Util.hexString2Byte(strTmp) != null) {
						byte[] tmpBytes = Util.hexString2Byte(strTmp);
						mDecProtoPack.decProtoPack(tmpBytes, tmpBytes.length);
						// Blocks until getDecDone returns true, checking every 20 ms.
						do {
							try {
								Thread.sleep(20);	//每20ms读取一次解析结果
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while(mDecProtoPack.getDecDone() != true);	//获取解析结果
						// fromHtml turns the decoder's HTML markup into styled text.
						decMsg.setText(Html.fromHtml(mDecProtoPack.getDecInfo()));
					}
					else {
						Toast.makeText(Activity_Tools.this, "16进制编辑错误！",
								Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(Activity_Tools.this, "编辑错误，内容不能为空！",
									Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.air_sync_main_, menu); 			
		return true;	
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.setting) {
			Intent intent = new Intent(this, activity_setting.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);	//Activity进入进出动画
		}
		
		// Other items, and the settings item after starting the activity, fall through to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}
	
}
