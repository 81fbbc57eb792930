/*
 * Runs the splash screen. It restores the last saved user from profile storage, sends a LAN
 * device-search broadcast twice, and copies native libraries from assets on a background thread.
 * After at least two seconds it either signs in automatically, when a password was restored, or
 * shows the register, login and test-account controls. Login posts to the shared HttpClient, and
 * HandleHttpData stores the session fields in ZsightApp's static fields and saves them. It then
 * posts the result to mHandler, which either opens MainActivity or shows the controls again.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.view.LoadingBtnView;
import com.evdavel.zsight.utils.CPUInfoUtils;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.Utils;

import java.util.Map;

public class Logo extends Activity implements HttpClient.HttpResult{
	/**
	 * Set once in onCreate from the restored password; it chooses auto-login or the controls in
	 * message 0 and onActivityResult.
	 */
	public boolean nIsHavePwd=false;
	/**
	 * Used both as the HTTP request code and as the handler's message code, distinct from messages
	 * 0 and 1.
	 */
	public static final int REQ_LOGIN_CODE =4;
	private Handler mHandler;
	private static final long TIME = 2000;
	public LoadingBtnView mRegesiterBt,mLoginBt;
	public TextView testAccount;
	public ProgressBar mLoginBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Constants.init();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		// Must run before the next line, since it fills ZsightApp.mPwd.
		LoadCurrUser();
		nIsHavePwd=!TextUtils.isEmpty(ZsightApp.mPwd);
		mLoginBar=(ProgressBar) findViewById(R.id.login_pbar);
		mLoginBar.setVisibility(View.VISIBLE);
		//注册按钮
		mRegesiterBt=(LoadingBtnView) findViewById(R.id.btn_regesiter);
		// Hidden until message 0 decides which controls to show.
		mRegesiterBt.setVisibility(View.GONE);
		mRegesiterBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoRegisterActivity();
				
			}
		});
		//登录按钮
		mLoginBt=(LoadingBtnView) findViewById(R.id.btn_login);
		mLoginBt.setVisibility(View.GONE);
		mLoginBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoLoginActivity();
				
			}
		});
		// Only warns; startup continues without a network.
		boolean nIsNet=Utils.isNetWorkOk(this);
		if(!nIsNet)
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
		testAccount = (TextView)findViewById(R.id.test_account);
		testAccount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		testAccount.setVisibility(View.GONE);
		testAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signs in with the fixed test credentials, hiding the controls while the request
				// runs.
				ZsightApp.mUserName = ZsightApp.testUserName;
				ZsightApp.mEmail = ZsightApp.testUserName;
				ZsightApp.mPwd = "TEST_ACCOUNT_PASSWORD";
				mRegesiterBt.setVisibility(View.GONE);
				mLoginBt.setVisibility(View.GONE);
				testAccount.setVisibility(View.GONE);
				mLoginBar.setVisibility(View.VISIBLE);
				Login();
			}
		});
		// Created without a Looper argument in onCreate, so messages run on the main thread: 1
		// repeats the LAN broadcast, 0 ends the splash, and REQ_LOGIN_CODE carries the result
		// string in obj.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1){
					Intent intent = new Intent("com.evdavel.zsight.device_search_lan_receiver");
					sendBroadcast(intent);
				}else if(msg.what==0){
					mRegesiterBt.setVisibility(nIsHavePwd?View.GONE:View.VISIBLE);
					mLoginBar.setVisibility(nIsHavePwd?View.VISIBLE:View.GONE);
					mLoginBt.setVisibility(nIsHavePwd?View.GONE:View.VISIBLE);
					testAccount.setVisibility(nIsHavePwd?View.GONE:View.VISIBLE);
					// Skips the automatic sign-in if back was pressed during the splash.
					if(nIsHavePwd && !isFinishing())
						Login();
				}else if(msg.what==REQ_LOGIN_CODE){
					String nResult=(String) msg.obj;
					// HandleHttpData sets an empty result when the reply body was empty.
					if(TextUtils.isEmpty(nResult)){
						if(!ZsightApp.isTestCount()){
							Toast.makeText(Logo.this, getString(R.string.net_fail), Toast.LENGTH_LONG).show();
						}
						mRegesiterBt.setVisibility(View.VISIBLE);
						mLoginBt.setVisibility(View.VISIBLE);
						testAccount.setVisibility(View.VISIBLE);
						mLoginBar.setVisibility(View.GONE);
					}else{
						boolean nIsOK=Utils.IsSuccess(nResult);
						if(nIsOK){
							if(!ZsightApp.isTestCount()){
								Toast.makeText(Logo.this, getString(R.string.login_success), Toast.LENGTH_LONG).show();
							}
							// P2P set-up is started before MainActivity opens.
							P2PManager.getInstance(Logo.this).InitZsip();
							gotoMainActivity();
						}else{
							mRegesiterBt.setVisibility(View.VISIBLE);
							mLoginBt.setVisibility(View.VISIBLE);
							testAccount.setVisibility(View.VISIBLE);
							mLoginBar.setVisibility(View.GONE);
							Toast.makeText(Logo.this, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
		// Must follow the handler's creation, because it posts message 1 to mHandler.
		sendLanSearchBroadcast();
		CopyNeonLib(System.currentTimeMillis());
	}
	
	public void Login(){
		// Form body: username is the email, password is the MD5 of the stored password, plus fixed
		// usrtype=1 and clienttype=0.
		String nParams="username="+ZsightApp.mEmail;
		String nPwd= MD5Utils.MD5(ZsightApp.mPwd);
		nParams+="&password="+nPwd;
		nParams+="&usrtype=1";
		nParams+="&clienttype=0";
		// Registers for HandleHttpData; onDestroy removes it.
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.LOGINURL, nParams, REQ_LOGIN_CODE);
	}
	
	public void LoadCurrUser(){
		try{
			// "curruser" holds the id; "USER_<id>" holds fields joined by "&#=" in SaveData's
			// order: id, name, password, email, SIP server, port, token.
			String nUseID=ZsightApp.mProfileUtils.ReadStrValue("curruser", "");
			if(TextUtils.isEmpty(nUseID))
				return;
			String nUseInfo=ZsightApp.mProfileUtils.ReadStrValue("USER_"+nUseID, "");
			if(TextUtils.isEmpty(nUseInfo))
				return;
			String[] nInfos=nUseInfo.split("&#=");
			// Fewer than six fields leaves ZsightApp unchanged; the seventh field, the token, is
			// not read back.
			if(nInfos!=null&&nInfos.length>=6){
				ZsightApp.mUserName=nInfos[1];
				ZsightApp.mPwd=nInfos[2];
				ZsightApp.mId=nInfos[0];
				ZsightApp.mEmail=nInfos[3];
				// For the test account the credentials are cleared, so nIsHavePwd stays false and
				// no auto-login happens.
				if(ZsightApp.isTestCount()){
					ZsightApp.mUserName = "";
					ZsightApp.mPwd = "";
					ZsightApp.mEmail = "";
				}
				ZsightApp.mSipServer=nInfos[4];
				try{
					// An unparsable port keeps the previous mPort.
					ZsightApp.mPort=Integer.valueOf(nInfos[5]);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void sendLanSearchBroadcast() {
		Intent intent = new Intent("com.evdavel.zsight.device_search_lan_receiver");
		sendBroadcast(intent);
		mHandler.sendEmptyMessageDelayed(1, 1200);
	}
	private void CopyNeonLib(final long current) {
		new Thread("Copy Neon Lib"){
			@Override
			public void run(){
				try{
					String nDestPath="";
					nDestPath = getApplicationInfo().dataDir+"/";
					// libffmpeg and libdecoder need NEON and API 11 or higher; libecho needs only
					// NEON. All go to the app's data directory.
					if(CPUInfoUtils.IsHaveNeonFeature() && android.os.Build.VERSION.SDK_INT >= 11){
						FileUtils.copyAssetFile(Logo.this, "/","libffmpeg.so", nDestPath,null); 
						FileUtils.copyAssetFile(Logo.this, "/","libdecoder.so", nDestPath,null); 
					}
					if(CPUInfoUtils.IsHaveNeonFeature()){
						FileUtils.copyAssetFile(Logo.this, "/","libecho.so", nDestPath,null); 
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// keep the splash screen up for at least TIME ms
					long delay = 0;
					// The finally block always posts message 0, even if copying throws. For
					// example, if the copy took 500 ms, delay is 1500; if it took 2500 ms, delay
					// is 0.
					long time = System.currentTimeMillis() - current;
					if (time < TIME) {
						delay = TIME - time;
					}
					LogUtils.e("delay time = " + delay);
					mHandler.sendEmptyMessageDelayed(0, delay);
				}
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A sign-in still pending when the splash is left goes no further.
		mHandler.removeCallbacksAndMessages(null);
		// Stops HandleHttpData from posting to this finished activity.
		HttpClient.getInstance().removeListener(this);
		System.gc();
	}
	
	private void gotoLoginActivity() {
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing removes the splash from the back stack.
		finish();
	}
	private void gotoRegisterActivity() {
		Intent nIntent=new Intent(this, RegisterActivity.class);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(nIntent, 1);
	}
	
	private void gotoMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down finishes the splash directly; onBackPressed is left empty, so the
		// default handling does nothing more.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}else
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Writes the record that LoadCurrUser reads, with the token appended as the seventh field.
	 */
	public void SaveData(){
		ZsightApp.mProfileUtils.AddStrItem("curruser",ZsightApp.mId);
		String nUserInfo=ZsightApp.mId+"&#="+ZsightApp.mUserName+"&#="
		+ZsightApp.mPwd+"&#="+ZsightApp.mEmail+"&#="+ZsightApp.mSipServer
		+"&#="+ZsightApp.mPort+"&#="+ZsightApp.mTokenID;
		ZsightApp.mProfileUtils.AddStrItem("USER_"+ZsightApp.mId,nUserInfo);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only if registration left a user name, and uses nIsHavePwd as computed in onCreate.
		if(requestCode==1&&!TextUtils.isEmpty(ZsightApp.mUserName)){
			mRegesiterBt.setVisibility(nIsHavePwd?View.GONE:View.VISIBLE);
			mLoginBar.setVisibility(nIsHavePwd?View.VISIBLE:View.GONE);
			mLoginBt.setVisibility(nIsHavePwd?View.GONE:View.VISIBLE);
			if(nIsHavePwd)
				Login();
		}
	}
	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode,int aError) {
		if(aRequestCode==REQ_LOGIN_CODE){
			Message msg=mHandler.obtainMessage();
			msg.what=REQ_LOGIN_CODE;
			if(!TextUtils.isEmpty(aJsonStr)){
				// "data" is a nested JSON object, parsed below for username, id and email.
				Map<String, String> map=JsonParser.parseJson(aJsonStr, new String[]{"result","data","addition","port","sip_address","timezone_version"});
				String nResult=map.get("result");
				msg.obj=nResult;
				if(Utils.IsSuccess(nResult)){
					ZsightApp.mTokenID=map.get("addition");
					ZsightApp.mTimeZoneVersion = map.get("timezone_version");
					LogUtils.e("=== ZsightApp.mTokenID received");
					ZsightApp.mUserName=JsonParser.ParseJson(map.get("data"), "username");
					ZsightApp.mId=JsonParser.ParseJson(map.get("data"), "id");
					ZsightApp.mEmail=JsonParser.ParseJson(map.get("data"), "email");
					ZsightApp.mSipServer=map.get("sip_address");
					try{
						// If the port fails to parse, the previous port is kept, and the finally
						// block still saves the user.
						ZsightApp.mPort=Integer.valueOf(map.get("port"));
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// The test account is never written to profile storage.
						if(!ZsightApp.isTestCount()){
							SaveData();
						}
					}
				}
			}else{
				msg.obj="";
			}
			// Sent through the handler, so all UI changes run on its thread.
			mHandler.sendMessage(msg);
		}
	}
}
