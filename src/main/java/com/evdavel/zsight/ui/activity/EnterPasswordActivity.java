/*
 * Collects the name, user and password for a device and sends an add-device POST. The device ID
 * comes from the "search_qr_id" extra or from a passed DeviceInfo. HandleHttpData reduces the
 * reply to its "result" field and posts it to a private handler. On success, AddSuc records the
 * device and returns to MainActivity. doOnChange and doOnReceive query the provider for an online
 * row with that ID to prefill the fields, and a broadcast resubmits the login when a submit is
 * pending and the device is found. The back key is blocked when "iscanback" is false.
 */
package com.evdavel.zsight.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.util.Map;

/**
 * 输入密码界面
 * 
 */
public class EnterPasswordActivity extends BaseActivity implements
		HttpClient.HttpResult {
	private DeviceInfo mDeviceInfo;

	/**
	 * Used both as the HTTP request code and as the handler's message code.
	 */
	private static final int REQ_ADD_DEVICE_ID = 1;

	private String mCurrentDeviceID = null;

	private TextView mId = null;
	private EditText mName = null;
	private EditText mUser = null;
	private EditText mPassword = null;
	private Button mSubmit = null;
	
	private ProgressBar mSubmitLoading;
	/**
	 * True when the device came from a DeviceInfo extra or an online provider row. onResume uses
	 * it to choose what to show, and onStop resets it.
	 */
	private boolean mExist=false;
	public boolean mIsCanBack=true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the user on this screen until the add succeeds.
		if(keyCode==KeyEvent.KEYCODE_BACK && !mIsCanBack)
		{
			return true;			
		}		
		return super.onKeyDown(keyCode, event);
	}
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.enter_password);
		super.onCreate(savedInstanceState);
		
		Intent nIntent = getIntent();
		if(nIntent !=null)
		{
			Bundle nBundle = nIntent.getExtras();
			if(nBundle !=null)
			{
				mIsCanBack = nBundle.getBoolean("iscanback", true);
			}
		}
		
		initView();
		Intent intent = this.getIntent();
		if (intent != null) {
			mCurrentDeviceID = intent.getStringExtra("search_qr_id");
			// Without a "search_qr_id" extra, the device ID is taken from the DeviceInfo passed as
			// "deviceinfo".
			if(TextUtils.isEmpty(mCurrentDeviceID))
			{
			    mExist=true;
				mDeviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceinfo");
				mCurrentDeviceID=mDeviceInfo.deviceID;
			}
		}
	}

	private void AddSuc(){
		//开始记录设备信息
		updateDeviceInfo(mDeviceInfo, true);
		Intent intent = new Intent(this, MainActivity.class);
		// Clears any activities above MainActivity and finishes this one so the form is not
		// returned to.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// After onStop clears mExist, resuming shows the ID alone, which also resets the user
		// field to "admin".
		if(!mExist){
		     setData(mCurrentDeviceID, null, null);
		}else {
		     setData(mDeviceInfo.deviceID, mDeviceInfo.alias,mDeviceInfo.user);
		}
	}
	
	private void startQuery() {
		
		Cursor cursor=null;
		if(!TextUtils.isEmpty(mCurrentDeviceID)){
			try {
				 cursor= this.getContentResolver().query(ProviderConstants.DeviceInfoDB.CONTENT_URI,ProviderConstants.DeviceInfoDB.sProjection,
						"deviceID=? AND isOnline=1", new String[]{mCurrentDeviceID}, null);
				if(cursor!=null&&!cursor.isClosed()&&cursor.moveToFirst())
				 {
					mExist=true;
					if(mDeviceInfo==null) mDeviceInfo=new DeviceInfo();
					mDeviceInfo.deviceID=mCurrentDeviceID;
					mDeviceInfo.user = cursor.getString(cursor
							.getColumnIndex("user"));
					mDeviceInfo.alias = cursor.getString(cursor
							.getColumnIndex("alias"));
					setData(mDeviceInfo.deviceID, mDeviceInfo.alias,mDeviceInfo.user);
					mSubmit.setText(R.string.submit);
					mSubmit.setClickable(true);
					mSubmitLoading.setVisibility(View.GONE);
					mSubmit.setVisibility(View.VISIBLE);
				 }
			}finally{
				// The cursor is closed on every path, including when the row fails to load.
				if(cursor!=null&&!cursor.isClosed())cursor.close();				
			}
		}

	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		mExist = false;
	}
	

	private void initView() {
		// The title's first control is hidden when back is disabled.
		if(!mIsCanBack)
			setTitleStatus(View.GONE, View.VISIBLE, View.GONE, View.GONE);
		else
		    setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		setTitleContent(R.string.add_device);
		mId = (TextView) findViewById(R.id.tv_id);
		mName = (EditText) findViewById(R.id.tv_device_name);
		mName.requestFocus();
		mUser = (EditText) findViewById(R.id.tv_user_name);
		mPassword = (EditText) findViewById(R.id.et_password);
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView mPasswordtextview, int actionId,
					KeyEvent event) {
				boolean flag=false;
				if(actionId==EditorInfo.IME_ACTION_DONE){
					onSubmit();
					closeKeyBoard(mPassword);
					flag=true;
				}
				return flag;
			}
		});
		mSubmit = (Button) findViewById(R.id.btn_submit);
		mSubmitLoading = (ProgressBar) findViewById(R.id.pb_submit);

		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		
		TextWatcher mTextWatcher=new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A single "_" inserted into the empty name field is cleared at once. The
				// resulting deletion has before=1, so it does not trigger again.
				if(start==0 && before==0 && s.toString().equals("_"))
					mName.setText("");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		};
		
		mName.addTextChangedListener(mTextWatcher);
	}

	private void onSubmit(){
		// Name and user must be non-empty. The password may be empty.
		if(checkEditext(mName) && checkEditext(mUser))
		{
			mSubmitLoading.setVisibility(View.VISIBLE);
			mSubmit.setVisibility(View.GONE);
			login();
		}
	}
	
	/**
	 * A missing field also counts as invalid, though no error is shown for it.
	 */
	private boolean checkEditext(EditText et){
		if(et !=null){
			String text = et.getText().toString();
			if(text.length()<=0){
				setError(et, R.string.not_null);
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * The device name argument is not used. An empty username falls back to "admin".
	 */
	private void setData(String id , String devicename ,String username){
		mId.setText(id);
		if(TextUtils.isEmpty(username)){
			mUser.setText("admin");
		}else {
			mUser.setText(username);
		}
	}
	private void login(){
		String password = mPassword.getEditableText().toString().trim();
		String userName = mUser.getEditableText().toString().trim();
		if(mDeviceInfo==null)
			mDeviceInfo = new DeviceInfo();
		// The typed values overwrite any DeviceInfo loaded earlier, so AddSuc records what the
		// user entered.
		mDeviceInfo.deviceID = mCurrentDeviceID;
		mDeviceInfo.user = userName;
		String alias = mName.getEditableText().toString().trim();
		mDeviceInfo.alias = alias;
		mDeviceInfo.password = password;
		mDeviceInfo.LanIP();
		AddDevice(mDeviceInfo.deviceID,alias);
	}
	
	
	public void AddDevice(String id,String devName) {
		String nParams = "tokenid=" + ZsightApp.mTokenID;
		nParams += "&physical_id=" + id;
		nParams += "&device_name=" + devName;
		nParams += "&device_scene=1";
		// Unlike the camera-ID screen, the description is the DeviceInfo's DeviceName rather than
		// its ID.
		nParams += "&device_description=" + mDeviceInfo.DeviceName;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.ADDDEVICEURL,
				nParams, REQ_ADD_DEVICE_ID);
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		if(aRequestCode == REQ_ADD_DEVICE_ID)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_ADD_DEVICE_ID;
			// Only the "result" field is forwarded. An empty string tells the handler the request
			// failed on the network.
			if(!TextUtils.isEmpty(aJsonStr))
			{
				Map<String, String> nResults = JsonParser.parseJson(aJsonStr,
						new String[] { "result" });
				String nResult = nResults.get("result");
				msg.obj = nResult;
			}
			else{
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		}
	}
	
	private Handler mHandler = new Handler() {
		// Overriding dispatchMessage handles the message here before the normal dispatch that
		// super then performs.
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case REQ_ADD_DEVICE_ID:
			{
				// The submit button is restored before the outcome is checked, so it is usable
				// again after both failures.
				mSubmitLoading.setVisibility(View.GONE);
				mSubmit.setVisibility(View.VISIBLE);
				String nResult = (String)msg.obj;
				if(TextUtils.isEmpty(nResult))
				{
					Toast.makeText(EnterPasswordActivity.this, getString(R.string.net_fail), Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean nIsOK = Utils.IsSuccess(nResult);
					if(nIsOK)
					{		
						AddSuc();
					}
					else
					{
						// 添加失败。
						Toast.makeText(EnterPasswordActivity.this, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			}
			super.dispatchMessage(msg);
		};
	};
	
	@Override
	public void doHandlerMessage(Message msg) {
		
	}
	
	@Override
	public void doOnChange(boolean selfChange) {
		startQuery();
	}
	@Override
	public void doOnReceive(Context context, Intent intent) {
		startQuery();
		// A visible spinner means a submit is pending. If the query found the device online, the
		// login is sent again.
		if(this.mSubmitLoading.isShown() && mExist){
			login();
		}
	}
}
