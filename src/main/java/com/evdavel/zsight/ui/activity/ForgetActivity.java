/*
 * Password-reset screen. The user enters an email, prefilled from ZsightApp.mEmail when that is
 * set, and submits it with the button or the keyboard's Done action. The email and a language code
 * are posted to Constants.FORGETPWDURL through the shared HttpClient, with this activity
 * registered as its listener. HandleHttpData takes the "result" field from the reply and passes it
 * to mHandler. The handler ends the button's loading state and shows a network-failure, success or
 * server-error toast, and a success closes the screen.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.view.LoadingBtnView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.util.Locale;

public class ForgetActivity extends Activity implements HttpClient.HttpResult{
	public Button backBtn;
	public TextView contentTV;
	public Button video_playbackBtn;
	public Button rightBtn;
	public EditText mUser;
	/**
	 * Passed to AddHttpPostRquest and checked in HandleHttpData, so replies carrying any other
	 * request code are ignored.
	 */
	public static final int REQ_FORGET_CODE = 1;
	/**
	 * Message.what for the reset result. It shares the value 1 with REQ_FORGET_CODE, but the two
	 * are compared in separate places.
	 */
	public static final int MSG_FORGET_CODE = 1;
	public LoadingBtnView mSubmitBt;
	public Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_activity);
		initTitleView();
		mUser = (EditText) findViewById(R.id.forget_user);
		if(!TextUtils.isEmpty(ZsightApp.mEmail)){
			mUser.setText(ZsightApp.mEmail);
		}
		mUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only Done submits; for any other action it returns false, which leaves the
				// editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeKeyBoard(mUser);
					onSubmit();
					handled = true;
				}
				return handled;
			}
		});
		HttpClient.getInstance();
		mSubmitBt = (LoadingBtnView) findViewById(R.id.forgetpwd_sumbit);
		mSubmitBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		// Built in onCreate on the main thread, so it uses the main looper, and handleMessage runs
		// where views and toasts may be touched.
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_FORGET_CODE:
					mSubmitBt.LoadingFinish();
					String nResult = (String)msg.obj;
					// The empty string set in HandleHttpData for an empty reply, or an empty parse
					// result, is shown as a network failure.
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(ForgetActivity.this, getString(R.string.net_fail), Toast.LENGTH_LONG).show();
					}else{
						boolean nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							Toast.makeText(ForgetActivity.this, getString(R.string.forget_success), Toast.LENGTH_LONG).show();
							finish();
						}else{
							Toast.makeText(ForgetActivity.this, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
						}
					}
					break;
				default:
					break;
				}
			}
			
		};

	}
	
	public void onSubmit() {
		// An empty field gets an inline error and no request is sent, so the loading state only
		// starts for a real request.
		if (TextUtils.isEmpty(mUser.getText())) {
			setError(mUser, getString(R.string.not_null));
		}else{
			mSubmitBt.Loading();
			String language;
			if (isZh()) {
				language = "zh";
			}else{
				language = "en";
			}
			String nParams = "email=" + mUser.getText().toString();
			nParams+="&language="+language;
			// The listener is set on the shared client just before each request, so the reply
			// comes back to this activity.
			HttpClient.getInstance().setListener(ForgetActivity.this);
			HttpClient.getInstance().AddHttpPostRquest(Constants.FORGETPWDURL,nParams,REQ_FORGET_CODE);
		}
	}
	
	public void setError(EditText editText, String info) {
		// Wraps the text in a black font tag so the error popup text renders black.
		CharSequence error = Html.fromHtml("<font color=" + "#000000" + ">"
				+ info + "</font>");
		editText.setError(error);
		editText.requestFocus();
	}
	
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private void initTitleView() {
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setVisibility(View.VISIBLE);
		contentTV = (TextView) findViewById(R.id.title_content);
		video_playbackBtn = (Button) findViewById(R.id.title_video_playback);
		rightBtn = (Button) findViewById(R.id.title_right_button);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					onBackPressed();
			}
		});
		setTitleContent(R.string.forgetpwd_title);
	}
	
	public void closeKeyBoard(EditText editText)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	public void setTitleContent(int resid) {
		setTitleContent(getString(resid));
	}
	
	/**
	 * Null or empty text hides the title view instead of showing a blank one.
	 */
	public void setTitleContent(String content) {
		if (!TextUtils.isEmpty(content)) {
			contentTV.setVisibility(View.VISIBLE);
			contentTV.setText(content);
		} else {
			contentTV.setVisibility(View.GONE);
		}
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		// HTTP回调通知
		if (aRequestCode == REQ_FORGET_CODE) {
			// Obtained from mHandler so the message targets it. Whatever thread HttpClient calls
			// back on, the UI work then runs on the main thread.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_FORGET_CODE;
			if(!TextUtils.isEmpty(aJsonStr)){
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
			}else{
				// An empty string tells the handler to show the network-failure toast.
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private boolean isZh() {
		// Only the locale's language code is checked. For example, zh_TW has language "zh" and
		// yields true, while any code not ending in "zh" makes onSubmit send "en".
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}
}
