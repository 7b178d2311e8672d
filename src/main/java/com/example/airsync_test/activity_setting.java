/*
 * Edits the settings held by the shared AES128 instance: the AES enable flag, the AES key, the
 * session key, the device id and the device type. intialize copies the current values into the
 * form, showing both keys as hex and the id and type as text, and wires the listeners. The
 * checkbox listener keeps the two key fields editable only while AES mode is checked. OK validates
 * the form and writes the accepted values back to AES128, and Back closes the screen without
 * writing anything.
 */
package com.example.airsync_test;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class activity_setting extends Activity {
	private static final String TAG = activity_setting.class.getSimpleName();

	/**
	 * Snapshot of the AES128 values taken in intialize and used only to fill the form.
	 */
	private byte[] defaultAesKey;
	private byte[] defaultSessionKey;
	private String defaultDeviceId;
	private String defaultDeviceType;

	private CheckBox checkAesMode;
	private EditText editAesKey;
	private EditText editDeviceType;
	private EditText editDeviceId;
	private EditText editSessionKey;
	/**
	 * Obtained from AES128.getInstance() in onCreate; every read and write on this screen goes
	 * through this object.
	 */
	AES128 mAES128;
	private Button settingOK;
	private Button settingBack;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_setting);
        
        mAES128 = AES128.getInstance();

        checkAesMode=(CheckBox) findViewById(R.id.checkBox_AES);
        editAesKey = (EditText) findViewById(R.id.editText_key);
        editDeviceType = (EditText) findViewById(R.id.editText_deviceType);
        editDeviceId = (EditText) findViewById(R.id.editText_deviceId);
        editSessionKey = (EditText)findViewById(R.id.editText_sessionKey);
        settingOK = (Button)findViewById(R.id.setting_ok);
        settingBack = (Button)findViewById(R.id.setting_back);
        // Called last, once every view field has been found, because it fills those views and
        // attaches their listeners.
        intialize();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //Check boxes
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener=
    		new CompoundButton.OnCheckedChangeListener() {
    	
    	 @Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
    		if (checkAesMode.isChecked()) {
    			editAesKey.setEnabled(true);
    			editSessionKey.setEnabled(true);
    		} else {
    			editAesKey.setEnabled(false);
    			editSessionKey.setEnabled(false);
    		}
		}
    };
    //Activity initialize
    public void intialize() {
    	defaultAesKey = mAES128.getAesKey();
    	defaultSessionKey = mAES128.getSessionKey();
    	defaultDeviceId = Util.byte2String(mAES128.getDeviceId());
    	defaultDeviceType = Util.byte2String(mAES128.getDeviceType());
    	
    	editAesKey.setText(Util.byteArray2HexString(defaultAesKey,
    			defaultAesKey.length));
    	editSessionKey.setText(Util.byteArray2HexString(defaultSessionKey,
    			defaultSessionKey.length));
    	editDeviceId.setText(defaultDeviceId);
    	editDeviceType.setText(defaultDeviceType);
    	
    	// The listener is attached before setChecked so that a state change fires it. The explicit
    	// setEnabled calls after it cover the case where setChecked leaves the state unchanged and
    	// no callback fires.
    	checkAesMode.setOnCheckedChangeListener(mOnCheckedChangeListener);
    	checkAesMode.setChecked(mAES128.getAesMode());
    	editAesKey.setEnabled(mAES128.getAesMode());
    	editSessionKey.setEnabled(mAES128.getAesMode());
    	
    	settingOK.setOnClickListener(mOnClickListenerOk);
    	settingBack.setOnClickListener(mOnClickListenerBack);
	}

    
    private final View.OnClickListener mOnClickListenerOk =
    		new View.OnClickListener() {
    	
    	@Override
		public void onClick(View v) {
    		if (checkAesMode.isChecked()) {
    			String strAesKey = editAesKey.getText().toString();
    			String strDeviceId = editDeviceId.getText().toString();
    			String strDeviceType = editDeviceType.getText().toString();
    			String strSessionKey = editSessionKey.getText().toString();
    			// In AES mode all four fields are required; any empty one shows a toast and keeps
    			// the screen open.
    			if (strAesKey.length() == 0 ||
    					strDeviceId.length() == 0 ||
    					strSessionKey.length() == 0 ||
    					strDeviceType.length() == 0) {
    				Toast.makeText(activity_setting.this, "编辑错误，内容不能为空！",
    						Toast.LENGTH_SHORT).show();
    				return;
    			} else {
    				Log.d(TAG, "AES Key: " + Util.hexString2Byte(strAesKey) + 
    						", Session Key: " + Util.hexString2Byte(strSessionKey));
    				// A null result from hexString2Byte is treated as invalid hex for either key.
    				if (Util.hexString2Byte(strAesKey) == null ||
    						Util.hexString2Byte(strSessionKey) == null) {
    					Toast.makeText(activity_setting.this, "16进制编辑错误！",
        						Toast.LENGTH_SHORT).show();
    					return;
    				}
    			}

    			byte[] aesKey = Util.hexString2Byte(strAesKey);
    			byte[] sessionKey = Util.hexString2Byte(strSessionKey);
    			// Id and type are stored as the string's bytes in the platform default charset,
    			// not hex-decoded like the keys.
    			byte[] deviceId = strDeviceId.getBytes();
    			byte[] deviceType = strDeviceType.getBytes();

    			// Both decoded keys must be exactly 16 bytes, the AES-128 key size; otherwise
    			// nothing is saved and the screen stays open.
    			if (aesKey.length != 16 || sessionKey.length != 16) {
    				Toast.makeText(activity_setting.this, "AES key及SessionKey的长度应为16字节！",
    						Toast.LENGTH_SHORT).show();
    				return;
    			}
    			// Values are written only after every check has passed, so a rejected form leaves
    			// AES128 unchanged.
    			mAES128.setEnableAesMode(true);
    			mAES128.setAesKey(aesKey);
    			mAES128.setDeviceId(deviceId);
    			mAES128.setSessionKey(sessionKey);
    			mAES128.setDeviceType(deviceType);

    			finish();
    		} else {
    			// With AES unchecked, only the id and type are read, and the keys already stored
    			// in AES128 are left as they were.
    			mAES128.setEnableAesMode(false);
    			
    			String strDeviceId = editDeviceId.getText().toString();
    			String strDeviceType = editDeviceType.getText().toString();
    			if (strDeviceId.length() == 0 ||
    					strDeviceType.length() == 0) {
    				Toast.makeText(activity_setting.this, "编辑错误，内容不能为空！",
    						Toast.LENGTH_SHORT).show();
    			} else {
    				byte[] deviceId = strDeviceId.getBytes();
    				byte[] deviceType = strDeviceType.getBytes();
    				mAES128.setDeviceId(deviceId);
    				mAES128.setDeviceType(deviceType);
    			}

    			finish();
    		}
		}
    };
    
    private final View.OnClickListener mOnClickListenerBack =
    		new View.OnClickListener() {
    	
    	@Override
		public void onClick(View v) {
    		finish();
		}
    };
}
