/*
 * Lets a user build a send-data-response packet by hand from three inputs: a body typed as text or
 * hex, a sequence number, and a data type picked from a spinner. It shows the encoded packet and
 * its length as the inputs change, and can send it. Every input listener rebuilds byteRespPack
 * with Packet.getSendDataResponse from the shared fields byteRespBody, Seq and deviceDataType. The
 * send button posts message 32 to BCTestHandler on the main looper, which rebuilds the packet,
 * logs it and writes it through BCController. Controller callbacks come back through the same
 * handler as messages 0, 1 and 6, which update the connection state and the shared log.
 */
package com.example.airsync_test.classic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.airsync_test.AirSyncTest_Log;
import com.example.airsync_test.LogProcess;
import com.example.airsync_test.MsgObj;
import com.example.airsync_test.Packet;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;

import java.lang.ref.WeakReference;

/**
 * Returns to the caller with setResult. The back button gives RESULT_OK and the hardware back key
 * gives RESULT_CANCELED; both carry the same "ConnectState" extra.
 */
public class BC_EditResponseActivity extends Activity {
    
    private static final String TAG = "BC_EditResponseActivity";
    /**
     * Body used until the user edits it. Initialize also writes it into editBody as text through
     * Util.byte2String.
     */
    private static final byte [] DEFAULT_BODY = {0x57,0x65,0x43,0x68,0x61,0x74};
    /**
     * Starting sequence number. It is also used when the seq field is empty or is exactly "0",
     * because the response's Seq may not be 0.
     */
    private static final int DEFAULT_SEQ = 0x01;
    
    private static final int VISIBLE = View.VISIBLE;
    private static final int INVISIBLE = View.INVISIBLE;
    private static final int GONE = View.GONE;
    
    /**
     * Overwritten in onCreate from the "BluetoothConnectState" extra, and later by message 0 in
     * BCTestHandler.
     */
    private BC_AutoTestActivity.ConnectState mConnectState = BC_AutoTestActivity.ConnectState.DISCONNECTED; //两台设备连接的初始状态
    private String mDeviceName;
    private String mDeviceMac;

    private ActionBar actionBar;
    
    private Spinner typeList;
    private EditText editBody;
    private EditText editSeq;
    private TextView packBinary;
    private TextView packLength;
    private CheckBox checkedHex;
    private Button sendDataResp;
    private Button getBack;
    
    private BCController mBCController;    
    private BCTestHandler mHandler;
    
    private Resources res;
    /**
     * Static, so the last spinner choice is shared by every instance of this screen and outlives
     * any single one.
     */
    private static int deviceDataType = 0x00;
    /**
     * True after the last hex parse succeeded and false after one failed. The checkbox listener
     * reads it to warn the user when they leave hex mode.
     */
    private static boolean editByteErr = true;
    /**
     * Preview packet shown in packBinary; it is rebuilt by each listener that changes an input.
     */
    private static byte[] byteRespPack;
    private static int Seq;
    
    /**
     * Raw body bytes. In hex mode they are replaced only when the text parses, so they keep the
     * last valid value.
     */
    private byte [] byteRespBody;
    private String strRespBody;
    
    private final AdapterView.OnItemSelectedListener aOnItemSelectedListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Positions map to type codes 0x00, 0x01 and 0x2711. The log prints the int in
            // decimal, so position 2 appears as "Device Data Type: 10001".
            switch (position){
            case 0:
                deviceDataType = 0x00;
                Log.d(TAG, "Device Data Type: " + deviceDataType);
                byteRespPack = Packet.getSendDataResponse(byteRespBody, Seq, deviceDataType);
                packBinary.setText("16进制：" + Util.byteArray2HexString(byteRespPack, byteRespPack.length));
                packLength.setText("包长度：" + Integer.toString(byteRespPack.length)+"字节");
                break;
            case 1:
                deviceDataType = 0x01;
                Log.d(TAG, "Device Data Type: " + deviceDataType);
                byteRespPack = Packet.getSendDataResponse(byteRespBody, Seq, deviceDataType);
                packBinary.setText("16进制：" + Util.byteArray2HexString(byteRespPack, byteRespPack.length));
                packLength.setText("包长度：" + Integer.toString(byteRespPack.length)+"字节");
                break;
            case 2:
                deviceDataType = 0x2711;
                Log.d(TAG, "Device Data Type: " + deviceDataType);
                byteRespPack = Packet.getSendDataResponse(byteRespBody, Seq, deviceDataType);
                packBinary.setText("16进制：" + Util.byteArray2HexString(byteRespPack, byteRespPack.length));
                packLength.setText("包长度：" + Integer.toString(byteRespPack.length)+"字节");
                break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };  
    
    /**
     * Converts the shown body between forms when hex mode is toggled. The resulting setText fires
     * editWatcher, which reads the text again under the new mode.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if ( checkedHex.isChecked() == true ){    
                // If the body is null or empty, the field is left as it is when switching to hex,
                // and no text-change event follows.
                if ((null != byteRespBody) && (byteRespBody.length != 0)){
                    strRespBody = Util.byteArray2HexString(byteRespBody, byteRespBody.length);
                    editBody.setText(strRespBody);
                }                
            }else{
                // A failed hex edit is dropped when leaving hex mode: the user is warned, then the
                // field is refilled as text from the last valid byteRespBody, and the error flag
                // is cleared.
                if (editByteErr == false){
                    Toast.makeText(getApplicationContext(), "16进制编辑错误！", Toast.LENGTH_SHORT).show();
                }
                strRespBody = Util.byte2String(byteRespBody);
                editBody.setText(strRespBody);
                editByteErr = true;
            }	    
        }        
    };
    
    /**
     * Only onTextChanged does work. It reads the whole field rather than the changed slice s.
     */
    private final TextWatcher editWatcher = new TextWatcher(){
        
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                            int count) {  
            Log.d(TAG, "TextWatcher:onEditText");
            
            if ( checkedHex.isChecked() == true ){
                String respBody = editBody.getText().toString();
                Log.d("TAG", "ASCII: " + Util.byteArray2HexString(respBody.getBytes(), respBody.getBytes().length));
                // Empty hex text changes nothing, so body and preview keep their previous values.
                if ((null != respBody) && (!respBody.isEmpty())){
                    // Parsed once to test for failure (null) and again to store. On failure the
                    // body and preview keep their earlier values; only the flag drops to false.
                    if (Util.hexString2Byte(respBody) != null){
                        byteRespBody = Util.hexString2Byte(respBody);
                        editByteErr = true;
                        Log.d("TAG", "EditHex: " + Util.byteArray2HexString(byteRespBody, byteRespBody.length));
                        
                        byteRespPack = Packet.getSendDataResponse(byteRespBody, Seq, deviceDataType);
                        packBinary.setText("16进制：" + Util.byteArray2HexString(byteRespPack, byteRespPack.length));
                        packLength.setText("包长度：" + Integer.toString(byteRespPack.length)+"字节");
                    }else{
                        editByteErr = false;
                        Log.d("TAG", "EditHex: Edit Error");
                    }
                }
            }else{
                // Text mode takes the field's bytes in the platform default charset. An empty
                // field gives a zero-length body, and the preview is still rebuilt.
                byteRespBody = editBody.getText().toString().getBytes();
                                
                byteRespPack = Packet.getSendDataResponse(byteRespBody, Seq, deviceDataType);
                packBinary.setText("16进制：" + Util.byteArray2HexString(byteRespPack, byteRespPack.length));
                packLength.setText("包长度：" + Integer.toString(byteRespPack.length)+"字节");
            }
        }  
        
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                            int after) {  
            Log.d(TAG, "TextWatcher:beforeEditText");
        }  
        
        @Override  
        public void afterTextChanged(Editable s) {  
            Log.d(TAG, "TextWatcher:afterEditText"); 
        }
    };
    
    /**
     * Keeps Seq in step with the seq field and refreshes the preview on every edit.
     */
    private final TextWatcher editSeqWatcher = new TextWatcher(){
        
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                            int count) {  

            // An empty field falls back to DEFAULT_SEQ but is left blank on screen.
            if ( editSeq.getText().toString().length() == 0 ){
                Seq = DEFAULT_SEQ;
            }else{
                if ( editSeq.getText().toString().matches("0+") ){
                    Toast.makeText(BC_EditResponseActivity.this, "SendDataResponse的Seq不可为0", Toast.LENGTH_SHORT).show();
                    Seq = DEFAULT_SEQ;
                    // Writing "1" back runs this watcher again with that text, so Seq is parsed as
                    // 1 and the preview is rebuilt a second time.
                    editSeq.setText(Integer.toString(Seq));
                }else{
                    // Parsed as decimal, e.g. "12" gives Seq 12; text that is no int, such as a
                    // number too large, falls back to DEFAULT_SEQ like an empty field.
                    try {
                        Seq = Integer.parseInt(editSeq.getText().toString());
                    } catch (NumberFormatException e) {
                        Seq = DEFAULT_SEQ;
                    }
                }                
            }
            
            Log.d(TAG, "editSeq: " + Seq);
                                
            byteRespPack = Packet.getSendDataResponse(byteRespBody, Seq, deviceDataType);
            packBinary.setText("16进制：" + Util.byteArray2HexString(byteRespPack, byteRespPack.length));
            packLength.setText("包长度：" + Integer.toString(byteRespPack.length)+"字节");           
        }
        
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                            int after) {  
        }  
        
        @Override  
        public void afterTextChanged(Editable s) {  
        }
    };
    
    /**
     * Reads the body again from the field instead of using byteRespBody. It then posts message 32
     * with the body as obj, the data type as arg1 and Seq as arg2.
     */
    private final View.OnClickListener sendDataPushClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (checkedHex.isChecked() == true){
                String respBody = editBody.getText().toString();
                if (Util.hexString2Byte(respBody) != null){
                    byteRespBody = Util.hexString2Byte(respBody);
                    editByteErr = true;
                    // Posting to a handler on the main looper defers the send until after this
                    // click returns. It runs on the same thread.
                    sendMessage(32, byteRespBody, deviceDataType, Seq);// 发送自定义数据响应包
                    Toast.makeText(getApplicationContext(), "发送自定义Send Data Response包", Toast.LENGTH_SHORT).show();
                    
                    Log.d("TAG", "EditHex: " + Util.byteArray2HexString(byteRespBody, byteRespBody.length));
                }else{
                    // Nothing is sent. The flag stays false, so a later hex uncheck shows the
                    // edit-error toast.
                    editByteErr = false;
                    Toast.makeText(getApplicationContext(), "16进制编辑格式错误，发送自定义Send Data Response包失败！", Toast.LENGTH_SHORT).show();
                    Log.d("TAG", "EditHex: Edit Error");
            }
            }else{
                // Text mode always sends, even with an empty body.
                byteRespBody = editBody.getText().toString().getBytes();
                editByteErr = true;
                                
                sendMessage(32, byteRespBody, deviceDataType, Seq);// 发送自定义数据响应包
                
                Toast.makeText(getApplicationContext(), "发送自定义Send Data Response包", Toast.LENGTH_SHORT).show();
            }
                          
        }        
    };
    
    private final View.OnClickListener getBackClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(BC_EditResponseActivity.this, BC_ManualTestActivity.class);            
            String connectState;
            // Any state other than DISCONNECTED, including CONNECTING, is reported as "Connected".
            if (mConnectState == BC_AutoTestActivity.ConnectState.DISCONNECTED){
                connectState = "Disconnected";
            }else {
                connectState = "Connected";
            }
            intent.putExtra("ConnectState", connectState);                    
            Log.d(TAG, "onActivityResult_: " + mConnectState);                    
            setResult(RESULT_OK, intent);
            finish();
        }        
    };

    /**
     * Order matters here. The views must be found, the MAC read and the actionBar set before
     * Initialize. Seq and byteRespBody are defaulted first because the setText calls in Initialize
     * fire watchers that read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_edit_resp);
        
        sendDataResp = (Button) findViewById(R.id.button_send2);
        getBack = (Button) findViewById(R.id.button_back2);
        typeList = (Spinner) findViewById(R.id.spinner2);
        editBody = (EditText) findViewById(R.id.editText_body2);
        editSeq = (EditText) findViewById(R.id.editText_seq);
        packLength = (TextView) findViewById(R.id.pack_length2);
        packBinary = (TextView) findViewById(R.id.binary2);
        checkedHex = (CheckBox) findViewById(R.id.checkBox_hex2);
        
        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra("RemoteDeviceName");
        mDeviceMac = intent.getStringExtra("RemoteDeviceMAC");
        mConnectState = (BC_AutoTestActivity.ConnectState)intent.getSerializableExtra("BluetoothConnectState");
        actionBar = getActionBar();
        actionBar.setTitle(mDeviceName);
        
        Seq = DEFAULT_SEQ;
        byteRespBody = DEFAULT_BODY;
        
        Initialize();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "******BLE_ManualTest_onResume******");

    }
    
    /**
     * The menu is invalidated after super.onStop so it is rebuilt on return.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "******BLE_ManualTest_onStop******");
        super.onStop();
        invalidateOptionsMenu();
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.d(TAG, "******BLE_Autotest_onDestroy******");
    }
         
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here and still returns false; every other key goes to the
        // default handling.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:   //点击返回建，返回手动测试页面                
                Intent intent = new Intent(BC_EditResponseActivity.this, BC_ManualTestActivity.class);            
                String connectState;
                if (mConnectState == BC_AutoTestActivity.ConnectState.DISCONNECTED){
                    connectState = "Disconnected";
                }else {
                    connectState = "Connected";
                }
                intent.putExtra("ConnectState", connectState);                    
                Log.d(TAG, "onActivityResult_: " + mConnectState);                    
                // Same extra as the back button, but with RESULT_CANCELED instead of RESULT_OK.
                setResult(RESULT_CANCELED, intent);
                finish();
            break;
          default:
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * Listeners are attached before the two setText calls, so those calls fire the watchers. The
     * seq field sets Seq to 1, and the body field recomputes byteRespBody from the default text
     * (in text mode when the box is unchecked), building the first preview.
     */
    public void Initialize(){
        res = getResources();             
        String[] string_array1 = res.getStringArray(R.array.type_array);
        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(BC_EditResponseActivity.this,
                R.layout.spinner_item,
                R.id.spinner_item_info,
                string_array1);
        typeList.setAdapter(aAdapter);
        typeList.setOnItemSelectedListener(aOnItemSelectedListener);
        checkedHex.setOnCheckedChangeListener(mOnCheckedChangeListener);
        editBody.addTextChangedListener(editWatcher);
        editSeq.addTextChangedListener(editSeqWatcher);
        editSeq.setText(Integer.toString(DEFAULT_SEQ));
        editBody.setText(Util.byte2String(DEFAULT_BODY));
        sendDataResp.setOnClickListener(sendDataPushClickListener);
        getBack.setOnClickListener(getBackClickListener);
        
        // BCController 的结果经 BC_TestCallback 通过 mHandler 以消息反馈给 Activity
        mHandler = new BCTestHandler(Looper.getMainLooper(),this);
        // BCController results reach this screen only as messages through mHandler, via this
        // callback.
        BC_TestCallback aBCTestCallback = new BC_TestCallback(mHandler);
        // The controller is obtained through getInstance with this activity, the remote MAC and
        // the callback.
        bindController(mHandler, aBCTestCallback);
        setPromtConnectState(mConnectState);
    }

    /** Gets the device's controller; the BLE twin gets its own with a callback on the handler. */
    protected void bindController(Handler handler, BC_TestCallback callback) {
        mBCController = BCController.getInstance(this, mDeviceMac, callback);
    }

    protected void writeData(byte[] data) {
        mBCController.writeData(data);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manual_test_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.manual_test_log:
            Intent intent = new Intent(BC_EditResponseActivity.this, AirSyncTest_Log.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left,  android.R.anim.slide_out_right);
            break;
        default:
            break;
        }
        return true;
    }
    
    /**
     * Message.obtain packs what, arg1, arg2 and obj into one message. A false return from
     * sendMessage, which Handler gives when its looper is quitting, is only logged.
     */
    private void sendMessage(int what, Object obj, int arg1, int arg2) {
        Log.d(TAG,"sendMessage what = " +what);
        if (!mHandler.sendMessage(Message.obtain(mHandler, what, arg1, arg2, obj))) {
            Log.e(TAG,"SendMessage Failed!!! MessageWhat = %d " + what);  
        }
    }
    
    /**
     * Casts the object to String and appends it, with an HTML line break, to the log shared
     * through LogProcess.
     */
    public void setLogPromt(Object objTxt) {
        String strTxt = (String) objTxt;
        LogProcess.getInstance().addLogStr(strTxt + "<br>");
    }
    
    /**
     * Shows the state as the action bar subtitle; an unlisted state shows a single space.
     */
    private void setPromtConnectState(BC_AutoTestActivity.ConnectState aState) {
        StringBuilder remoteDeviceMsg = new StringBuilder();
        switch (aState) {
        case DISCONNECTED:
            remoteDeviceMsg.append("Disconnected\r");
            break;
        case CONNECTED:
            remoteDeviceMsg.append("Connected\r");
            break;
        case CONNECTING:
            remoteDeviceMsg.append("Connecting\r");
            break;
        default:
            remoteDeviceMsg.append(" ");
        }
        
        Log.d(TAG, "ManualTestStateChange: " + remoteDeviceMsg);
        actionBar.setSubtitle(remoteDeviceMsg);
    }
        
    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * in memory. Messages that arrive after the activity is collected are dropped.
     */
    public static class BCTestHandler extends Handler {
        private final WeakReference<BC_EditResponseActivity> mWeakRef;
        
        public BCTestHandler(Looper aLooper, BC_EditResponseActivity activity) {
            super(aLooper);
            mWeakRef = new WeakReference<BC_EditResponseActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            BC_EditResponseActivity bcActivity = mWeakRef.get();
            if (null == bcActivity) {
                Log.e(TAG, "null == BLEMainTestActivity");
                return;
            }
            
            switch (msg.what) {
            // Connection change. The flag chooses CONNECTED or DISCONNECTED, and a toast is shown
            // on disconnect. The state, subtitle, log and menu are all updated.
            case 0: {
                MsgObj.MsgTestObj msgTestObj = (MsgObj.MsgTestObj)msg.obj;
                BC_AutoTestActivity.ConnectState aState;
                
                if (msgTestObj.getBool()) {
                    aState = BC_AutoTestActivity.ConnectState.CONNECTED;
                } else {
                    aState = BC_AutoTestActivity.ConnectState.DISCONNECTED;
                    Toast.makeText(bcActivity, "设备断开连接！", Toast.LENGTH_SHORT).show();                    
                }     
                Log.d(TAG, "ManualTestStateChange: " + aState);
                bcActivity.mConnectState = aState;
                bcActivity.setPromtConnectState(aState);
                bcActivity.setLogPromt(msgTestObj.getInfo());
                bcActivity.invalidateOptionsMenu();    //更新Menu内容                
                break;
            }            
            // Result of a write. A failure is logged in red HTML followed by the controller's info
            // text, and a toast is shown.
            case 1: {
                String info;
                MsgObj.MsgTestObj msgTestObj = (MsgObj.MsgTestObj)msg.obj;
                if (msgTestObj.getBool()) {
                    info = "**** send data success ****<br>";
                } else {
                    info = "<font color='#ff0000'>**** send data failed ****</font><br>"
                            + msgTestObj.getInfo() + "<br>";
                    Toast.makeText(bcActivity, "发送Send Data Response包失败!", Toast.LENGTH_SHORT).show();
                }
                bcActivity.setLogPromt(info);
                break;           
            }
            // Passes the controller's info text straight to the log.
            case 6: {
                MsgObj.MsgTestObj msgTestObj = (MsgObj.MsgTestObj)msg.obj;
                bcActivity.setLogPromt(msgTestObj.getInfo());
                break;
            }
            // Rebuilds the packet from the values captured at click time, not from the preview
            // byteRespPack. What is sent therefore matches the body, type and seq at the moment
            // the button was pressed.
            case 32 :{                                
                Object obj = msg.obj;
                byte[] coustomRespBody = (byte []) obj;
                int customDeviceDataType = msg.arg1;
                int customSeq = msg.arg2;
                
                byte[] sendCustomResp = Packet.getSendDataResponse(coustomRespBody, customSeq, customDeviceDataType);
               
                String info = "<font color='#A020F0'>**** send Custom Send Data Response ****</font><br>data len = " +
                        sendCustomResp.length;
                // An empty encoded packet is only logged and is not written to the controller.
                if (sendCustomResp.length == 0){                     
                     bcActivity.setLogPromt(info + "<br>get an empty pack.");
                }else {
                    info += "<br>data dump = " + Util.byteArray2HexString(sendCustomResp, sendCustomResp.length) + "<br>";
                    bcActivity.setLogPromt(info);

                    // Only non-empty packets reach writeData; its outcome comes back later as
                    // message 1.
                    bcActivity.writeData(sendCustomResp);
                }

                break;
        }
            default:
                break;
            }
        }
        
        
    }   
}
