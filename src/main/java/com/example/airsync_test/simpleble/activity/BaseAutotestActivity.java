/*
 * Runs an automated BLE test screen whose rows live in six parallel lists, one entry per test
 * group, which an expandable list adapter renders as a spinner or status icon, a tip dialog and
 * HTML detail lines. Messages posted to a main-looper handler append or update those rows, log
 * connection and send results to the shared log buffer, or forward data to the subclass's worker
 * thread. The options menu starts a fresh worker thread after clearing the rows. The start item is
 * shown only while the worker is not connected. Subclasses supply the thread and handle every
 * message code not matched here.
 */
package com.example.airsync_test.simpleble.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.airsync_test.AirSyncTest_Log;
import com.example.airsync_test.LogProcess;
import com.example.airsync_test.MsgObj;
import com.example.airsync_test.R;
import com.example.airsync_test.Util;
import com.example.airsync_test.simpleble.autotest.thread.BaseAutotestThread;
import com.example.airsync_test.simpleble.blemanager.BLE_SimpleManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseAutotestActivity extends Activity{
	/**
	 * One test step as sent to the handler: code 50 appends it as a new row, and code 51
	 * overwrites the row at position, so position -1 means it can only be appended. Among the
	 * flags, procState keeps the spinner, state picks the success icon, warning overrides state,
	 * and isExpand asks code 51 to open the group.
	 */
	public static class TestInfo implements Cloneable{
		
		public static String SplitLine = "<font color='#2E8B57'>************************************<font>";
		
		 @Override
		public TestInfo clone() {
			 TestInfo o = null;
			  try {
			   o = (TestInfo) super.clone();
			  } catch (CloneNotSupportedException e) {
			   e.printStackTrace();
			  }
			  return o;
		}
		public void setSuccessState(){
			 procState = false;
			 state = true;
			 isExpand = false;
		}
		public void setFailState(){
			state = false;
			procState = false;
			isExpand = true;
		}
		/**
		 * The message becomes a red HTML line, rendered later through Html.fromHtml in
		 * getChildView.
		 */
		public void setFailState(String msg){
			state = false;
			procState = false;
			isExpand = true;
			items.add("<font color='red'>" + msg + "</font>");
		}
		/**
		 * Leaves state and warning as they were, so a later success or fail setter decides the
		 * final icon.
		 */
		public void setProcState(){
			procState = true;
			isExpand = false;
		}
		public void addSplitLine(){
			items.add(SplitLine);
		}
		
		/**
		 * Only init resets warning, so once set on an object it keeps the warning icon even after
		 * setSuccessState.
		 */
		public void setWarningState(){
			state = false;
			procState = false;
			warning = true;
			isExpand = true;
		}
		
		/**
		 * Position -1 makes handler code 51 reject this object until a real position is set.
		 */
		public TestInfo(){
			position = -1;
			init();
		}
		
		private void init(){
			procState = true;
			warning = false;
			state = false;
			tip = "";
			group = "";
			items = new ArrayList<String>();
			isExpand = false;
		}
		
		public TestInfo(int position){
			init();
			this.position = position;
		}
		public int position;
		public boolean procState;
		public boolean state;
		public boolean warning;
		public boolean isExpand;
		public String tip;
		public String group;
		public ArrayList<String> items;
	}
	
	public int getGroupSize(){
		return group_list.size();
	}
	
	/**
	 * Clears the flag that message 53 sets, so a caller can wait for the next group-size message
	 * rather than an old one.
	 */
	public void resetGetGroupSizeMsg(){
		hasGroupSizeMsg = false;
	}

	/**
	 * These six lists are index-aligned: group position n reads entry n of every list, so every
	 * add, set and clear must touch all of them together.
	 */
	protected ArrayList<String> group_list;
	protected ArrayList<List<String>> item_list;
	protected ArrayList<Boolean> proc_state_list;
	protected ArrayList<String> tips_list;
	protected ArrayList<Boolean> state_list;
	protected ArrayList<Boolean> warning_list;
	
	protected BaseAutotestThread mAutotestThread = null;
	protected ExpandableListView expandableListView;
	protected ExpandableListViewAdapter expandableListViewAdapter;
	protected String TAG;
	
	/**
	 * Set by message 53 from arg1 and public so code outside the activity can poll for it.
	 */
	public boolean hasGroupSizeMsg = false;
	public int groupSizeMsgHash = 0;
	
	protected  ConnectState mConnectState = ConnectState.DISCONNECTED;
	protected String mDeviceName;
	protected String mDeviceMac;
	protected String mDeviceRec;
	protected ActionBar actionBar;
	/**
	 * Bytes parsed from the hex string passed in the REC extra.
	 */
	protected byte[] byteDevRec;
	protected BLETestHandler bleTestHandler;
	/**
	 * Captured in onCreateOptionsMenu and null before that, which enableRetest checks.
	 */
	protected Menu menu ;
	
	/**
	 * 通过弱引用持有activity的Handler
	 */
	public class BLETestHandler extends Handler
	{
		/**
		 * Held weakly; handleMessage logs and drops the message once the activity has been
		 * collected.
		 */
		private final WeakReference<BaseAutotestActivity> mWeakRef;
			
		public BLETestHandler(Looper aLooper, BaseAutotestActivity activity)
		{ 
			super(aLooper);
			mWeakRef = new WeakReference<BaseAutotestActivity> (activity); 
		} 

		@Override 
		public void handleMessage(Message msg) 
		{ 
			BaseAutotestActivity bleActivity= mWeakRef.get();
			if(bleActivity == null) 
			{         
				Log.e(TAG, "null == BLEMainTestActivity");
			} 
			else 
			{                              
				switch (msg.what) 
				{

				case 0:
				{
					MsgObj.MsgTestObj msgObj = (MsgObj.MsgTestObj)msg.obj;
					// A true flag maps to CONNECTED and false to DISCONNECTED; this path never
					// sets CONNECTING. The menu is then invalidated so onCreateOptionsMenu
					// recomputes whether the start item shows.
					ConnectState aState = msgObj.getBool() ?ConnectState.CONNECTED : ConnectState.DISCONNECTED;
					
					bleActivity.mConnectState = aState;
					bleActivity.setPromtConnectState(aState);
					bleActivity.setLogPromt(msgObj.getInfo());
					
					bleActivity.invalidateOptionsMenu();
				}
					break;
				case 1:
				{
					String info = "";
					MsgObj.MsgTestObj msgObj = 	(MsgObj.MsgTestObj)msg.obj;
					// A successful send logs a fixed line, and a failure logs a red line followed
					// by the detail text.
					if(msgObj.getBool())
					{
						info = "**** send data success ****<br>";
					}
					else
					{
						info = "<font color='#ff0000'>**** send data failed ****</font><br>"
								+ msgObj.getInfo() + "<br>";
					}
					
					bleActivity.setLogPromt(info);
				}
					break;
				case 6: 
				{
					// send data process
					MsgObj.MsgTestObj msgObj = 	(MsgObj.MsgTestObj)msg.obj;
					// The log is joined with HTML breaks, so the manager's newline marker is
					// swapped for br tags.
					bleActivity.setLogPromt(msgObj.getInfo().replaceAll(BLE_SimpleManager.NewLineFlag, "<br>"));
				}

					break;
					
				//通过接收数据，正常测试流程的处理
				case 27:
				{
					// Forwards to the worker thread's handler: arg1 becomes the message code, arg2
					// the error state, and only the info string travels as payload.
					MsgObj.MsgTestObj msgObjOnSend = (MsgObj.MsgTestObj)msg.obj;
					int MsgWhat    = msg.arg1;
					int ErrState = msg.arg2;
					bleActivity.getAutotestThread().getAutotestBaseHandler().sendMessage(
							MsgWhat,msgObjOnSend.getInfo(), ErrState, 0);
				}
					break;
				//通过接收数据，正常测试流程的处理
				case 34:
				{
					// Same forwarding as the case above, except the whole send object is passed
					// instead of its info string.
					MsgObj.MsgObjOnSend msgObjOnSend = (MsgObj.MsgObjOnSend)msg.obj;
					int MsgWhat    = msg.arg1;
					int ErrState = msg.arg2;
					bleActivity.getAutotestThread().getAutotestBaseHandler().sendMessage(
							MsgWhat,msgObjOnSend, ErrState, 0);					
				}
					break;
				case 50:
				{
					// Appends one entry to all six lists so they stay aligned; the items list is
					// added by reference, so later changes to this TestInfo's items appear on the
					// next refresh.
					TestInfo testInfo = (TestInfo)msg.obj;
					proc_state_list.add(testInfo.procState);
					group_list.add(testInfo.group);
					tips_list.add(testInfo.tip);
					state_list.add(testInfo.state);
					warning_list.add(testInfo.warning);
					item_list.add(testInfo.items);
					expandableListViewAdapter.notifyDataSetChanged();
				}
					break;
				case 51:
				{
					TestInfo testInfo = (TestInfo)msg.obj;
					// Rejects unplaced or out-of-range positions; with 3 rows, position 3 fails
					// because 3 <= 3. The break leaves the switch, so no refresh happens.
					if(testInfo.position == -1 || proc_state_list.size() <= testInfo.position)
					{
						Log.e(TAG, "TestInfo position error, position:" + testInfo.position);
						break;
					}
					// An empty tip keeps the previous one, and the group name is never changed by
					// an update.
					if(testInfo.tip.length() > 0)
						tips_list.set(testInfo.position, testInfo.tip);
					
					proc_state_list.set(testInfo.position, testInfo.procState);
					state_list.set(testInfo.position, testInfo.state);
					warning_list.set(testInfo.position, testInfo.warning);
					item_list.set(testInfo.position, testInfo.items);
					// Only expands; a row that is already open stays open when isExpand is false.
					if(testInfo.isExpand)
					{
						expandableListView.expandGroup(testInfo.position);
					}
					expandableListViewAdapter.notifyDataSetChanged();
				}
					break;
				case 52:
					enableRetest();
					break;
				case 53:
					hasGroupSizeMsg = true;
					groupSizeMsgHash = msg.arg1;
					break;
				// The success toast turns into the failure text if any indicate step recorded an
				// error in indicateHasError.
				case 54:
					Log.d(TAG, "toast success");
					int resId = R.string.success_test;
					
					boolean hasIndicateError = false;
					for(Boolean i: indicateHasError.values())
					{
						if(i)
							hasIndicateError = true;
					}
					if(hasIndicateError)
					{
						resId = R.string.fail_test;
					}
					Toast.makeText(bleActivity, resId, Toast.LENGTH_SHORT).show();
					break;
				case 55:
						Toast.makeText(bleActivity, R.string.fail_test, Toast.LENGTH_SHORT).show();
					break;
				// Every code not matched above goes to the subclass.
				default:
					bleActivity.handleIndicateMessage(msg);
					break;
				}
			}
		}
	}
	
	protected abstract void handleIndicateMessage(Message msg);

	protected abstract BaseAutotestThread newAutotestThread();
	
	/**
	 * Acts only when more than 3 rows exist, and step must index an existing row. Errors stick: if
	 * step 2 first fails, the map holds 2→true, so a later success for step 2 still sets state
	 * false, until a new run from the menu clears the map. The info text is split into lines by
	 * explodeLine and followed by a separator.
	 */
	protected void updateIndicateStepUi(Object object,int step)
	{
		MsgObj.MsgTestObj msgObjOnSend = (MsgObj.MsgTestObj)object;
		if(proc_state_list.size() > 3)
		{
			proc_state_list.set(step, false);
			if(!msgObjOnSend.getBool())
			{
				indicateHasError.put(step, true);
			}
			if(indicateHasError.get(step) == null)
				state_list.set(step, true);
			else
				state_list.set(step, false);
			List<String> items = item_list.get(step);
			items.addAll(BaseAutotestThread.explodeLine(msgObjOnSend.getInfo()));
			items.add(TestInfo.SplitLine);
			item_list.set(step, items);
			expandableListViewAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Keys are step indices and only true is ever stored, so a missing key means no error seen.
	 */
	private HashMap<Integer, Boolean> indicateHasError = new HashMap<Integer, Boolean>();
	
	/**
	 * True when no row still shows a spinner, including when there are no rows at all.
	 */
	public boolean checkDoneAllTest()
	{
		for(boolean state: proc_state_list)
		{
			if(state)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The argument must be a String or the cast throws; each entry gets its own trailing line
	 * break.
	 */
	public void setLogPromt(Object objTxt)
	{
		String strTxt = (String)objTxt;	
		LogProcess.getInstance().addLogStr(strTxt + "<br>");

	}

	private void setPromtConnectState(ConnectState aState)
	{
    	StringBuilder remoteDeviceMsg =  new StringBuilder();
    	switch(aState)
    	{
    	case DISCONNECTED:
    		remoteDeviceMsg.append("Disconnected\r");
    		break;
    	case CONNECTED:
    		remoteDeviceMsg.append("Connected\r");
    		break;
    	case CONNECTING:
    		remoteDeviceMsg.append("Connecting\r");
    		break;
    	}
    	actionBar.setSubtitle(remoteDeviceMsg);
	}

	/**
	 * setContentView must run before init because init looks up the list view. The log buffer is
	 * reset and headed with the device name before the handler exists to receive messages.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_test); 
        TAG = this.getClass().getName();
        init();
        mDeviceName = getIntent().getStringExtra(SelectProtocolActivity.ExtraString.EXTRAS_REMOTE_DEVICE_NAME);
        mDeviceMac = getIntent().getStringExtra(SelectProtocolActivity.ExtraString.EXTRAS_REMOTE_DEVICE_MAC);
        mDeviceRec = getIntent().getStringExtra(SelectProtocolActivity.ExtraString.EXTRAS_REMOTE_DEVICE_REC);
    	actionBar = getActionBar();
    	actionBar.setTitle(mDeviceName);
    	byteDevRec = Util.hexString2Byte(mDeviceRec);
    	LogProcess.getInstance().clearLogStr();
    	LogProcess.getInstance().addLogStr("*****************" + mDeviceName + "******************<br><br>");
    	//create handler
    	bleTestHandler = new BLETestHandler(Looper.getMainLooper(),this);
    	
    }
    /**
     * Closes and stops the worker whenever the screen leaves view, then refreshes the menu so the
     * start item can reappear.
     */
    @Override
    protected void onStop() {
    	Log.d(TAG, "******BLE_Autotest_onStop******");
    	super.onStop();
    	mAutotestThread.close();
    	mAutotestThread.stopMe();
    	invalidateOptionsMenu();
    }
    /**
     * Closes and stops the worker again on destroy, the same calls as onStop.
     */
    @Override    
    protected void onDestroy() {
    	super.onDestroy();
		mAutotestThread.close();
		mAutotestThread.stopMe();
    }
    
	/**
	 * Builds empty row lists and binds the adapter; requires the content view to be set first.
	 */
	protected void init()
	{
		group_list = new ArrayList<String>();
		item_list = new ArrayList<List<String>>();
		state_list = new ArrayList<Boolean>();
		warning_list = new ArrayList<Boolean>();
		proc_state_list = new ArrayList<Boolean>();
		tips_list = new ArrayList<String>();
		expandableListView = (ExpandableListView) findViewById(R.id.autotest_expandableListView);
		expandableListViewAdapter = new ExpandableListViewAdapter(this);
		expandableListView.setAdapter(expandableListViewAdapter);
	}

    /**
     * Does nothing while the menu, its start item or the worker is missing; otherwise it shows the
     * start item only when the worker is not connected.
     */
    protected void enableRetest(){
    	if(menu == null || menu.findItem(R.id.simple_start) == null || mAutotestThread == null){
    		Log.d(TAG, "enableRetest");
    		return;
    	}
    	if(!mAutotestThread.isConnected())
    		menu.findItem(R.id.simple_start).setVisible(true);
    	else
    		menu.findItem(R.id.simple_start).setVisible(false);
    }
    /**
     * The start item is shown only when the worker is neither running nor connected.
     */
    @Override	
  	public boolean onCreateOptionsMenu(Menu menu) {
  		getMenuInflater().inflate(R.menu.activity_simple, menu);
  		this.menu = menu;
  		if(!mAutotestThread.isAlive() && !mAutotestThread.isConnected())
  		 menu.findItem(R.id.simple_start).setVisible(true);
  		else
  		 menu.findItem(R.id.simple_start).setVisible(false);
  		return true;
  	}
    
	/**
	 * Each start builds a new thread, since a finished Java Thread cannot be started again. Rows
	 * are cleared and the handler reset before start so nothing from the new run is wiped.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.simple_start:
			//启动线程
			mAutotestThread = newAutotestThread();
			//ui widget reset
			clearListView();
			indicateHasError.clear();
			mAutotestThread.getAutotestBaseHandler().reset();
			mAutotestThread.start();
			
			invalidateOptionsMenu();
			enableRetest();
			break;
		case R.id.simple_log:
			Intent intent = new Intent(this,AirSyncTest_Log.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
	   				android.R.anim.slide_out_right);
			break;
		}
		return true;
	}
	
	/**
	 * Empties all six row lists together, keeping them aligned, then refreshes the view.
	 */
	protected void clearListView(){
		if(!group_list.isEmpty())
			group_list.clear();
		if(!item_list.isEmpty())
			item_list.clear();
		if(!state_list.isEmpty())
			state_list.clear();
		if(!proc_state_list.isEmpty())
			proc_state_list.clear();
		if(!tips_list.isEmpty())
			tips_list.clear();
		if(!warning_list.isEmpty())
			warning_list.clear();
		expandableListViewAdapter.notifyDataSetChanged();
	}
	protected abstract BaseAutotestThread getAutotestThread();

	
	class GroupHolder 
    {  
        public ImageView state;  
        public TextView step;  
        public ProgressBar proc;
        
        public ImageView tips;  
    } 
	class ItemHolder{
		public TextView info_tips;
	}
	/**
	 * Reads the outer activity's lists directly, with one group per row and the row's items as its
	 * children.
	 */
	protected class ExpandableListViewAdapter extends BaseExpandableListAdapter
	{
		private Context mContext;
		
		public ExpandableListViewAdapter(Context context)
		{
			mContext = context;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return item_list.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPositon, int childPosition) {
			return childPosition;
		}

		/**
		 * Returns 0 for a group that has no items entry yet instead of indexing past the list.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			Log.d(TAG,  "getChildrenCount groupPosition: " + groupPosition);
			
			if(item_list.size() - 1 < groupPosition)
			{
				return 0;
			}
			else
			{
				return item_list.get(groupPosition).size();//groupPosition : start from 0
			}
		}
	

		
		@Override
		public Object getGroup(int groupPosition) {
			return group_list.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			Log.d(TAG, "GroupSize: " + group_list.size());
			return group_list.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Ids are plain positions, matching getGroupId and getChildId.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@SuppressLint("InflateParams")
		@Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			Log.d(TAG, "***onGroupView***");
			//ViewHolder用于显示组视图
            GroupHolder groupHolder;
            
            if (convertView == null) {  
        		getLayoutInflater();
        		convertView = LayoutInflater.from(this.mContext).inflate(R.layout.auto_test_item, null);  
        		groupHolder = new GroupHolder();  
        		groupHolder.step = (TextView) convertView.findViewById(R.id.test_step);
                groupHolder.tips = (ImageView) convertView.findViewById(R.id.tips);
                groupHolder.state = (ImageView) convertView.findViewById(R.id.state_image); 
                groupHolder.proc = (ProgressBar) convertView.findViewById(R.id.progressBar);
                convertView.setTag(groupHolder);  
            } else {  
            	groupHolder = (GroupHolder) convertView.getTag();  
            }
            //显示组视图
            groupHolder.step.setText(this.getGroup(groupPosition).toString());  
            Log.d(TAG, "GroupMsg: " + this.getGroup(groupPosition).toString());
            groupHolder.tips.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog =new AlertDialog.Builder(mContext);
					dialog.setTitle("AutoTest Tips");
				    dialog.setMessage( tips_list.get(groupPosition));
				    dialog.setPositiveButton("返回", new DialogInterface.OnClickListener(){
				                public void onClick(DialogInterface dialog, int which) {
				                }
				            });
				    dialog.show();
				}
			});
            // A spinner shows while in progress; otherwise warning wins over state in choosing the
            // icon.
            if (proc_state_list.get(groupPosition)) {  
                groupHolder.proc.setVisibility(View.VISIBLE);  
                groupHolder.state.setVisibility(View.GONE);  
            } else {  
                groupHolder.proc.setVisibility(View.GONE);  
                groupHolder.state.setVisibility(View.VISIBLE);  
                if (warning_list.get(groupPosition)) {  
                	groupHolder.state.setBackgroundResource(R.drawable.warning1);            
                } else {  
                    if (state_list.get(groupPosition)) {  
                        groupHolder.state.setBackgroundResource(R.drawable.ticket2);             
                     } else {  
                         groupHolder.state.setBackgroundResource(R.drawable.warnning);                  
                  }  
              }  
         }  
		
  
            return convertView;
        }

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			Log.d(TAG,  "***onGetChildView***");
			//ViewHolder用于显示子视图
            ItemHolder itemHolder;//ItemHolder用于显示子视图
            
            if (convertView == null) {  
                getLayoutInflater();
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.auto_test_item_info, null);  
                itemHolder = new ItemHolder();  
                itemHolder.info_tips = (TextView) convertView.findViewById(R.id.auto_test_info);
                convertView.setTag(itemHolder);  
            } else {  
            	itemHolder = (ItemHolder) convertView.getTag();  
            }

            itemHolder.info_tips.setBackgroundColor(0xFFFCE6C9);
            itemHolder.info_tips.setText(Html.fromHtml(this.getChild(groupPosition, childPosition).toString()));
            Log.d(TAG, "childMsg" + this.getChild(groupPosition, childPosition).toString());
            
            return convertView;
		}
	}
	
	
	public enum ConnectState{
		DISCONNECTED,
		CONNECTING,
		CONNECTED
	};
}
