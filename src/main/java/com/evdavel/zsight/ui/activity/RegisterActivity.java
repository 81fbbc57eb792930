/*
 * Runs the account registration screen. onSubmit checks the email, password and confirmation
 * fields in order and stops at the first failure; only when all checks pass does it post the
 * email, an MD5 digest of the password and a client type to the register URL through the shared
 * HttpClient. The response comes back through HandleHttpData, which parses it, stores the login
 * details in ZsightApp on success, and forwards the result string to mHandler. The handler then
 * ends the loading state and shows a toast; on success it also closes the activity.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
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
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.Utils;

import java.util.Map;

public class RegisterActivity extends Activity implements HttpClient.HttpResult {
	public EditText mUser;
	public EditText mPwd;
	public EditText mPwd2;
	/**
	 * Captured when the request is sent, so HandleHttpData can store the same address once the
	 * server confirms.
	 */
	public String mEmail;
	public Button backBtn;
	public Button rightBtn;
	public Button video_playbackBtn;
	public TextView contentTV;
	/**
	 * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
	 * looper; HandleHttpData hands its result here before any views or toasts are touched.
	 */
	public Handler mHandler;
	public LoadingBtnView mSubmitBt;
	/**
	 * Both codes are 1, but they live apart: REQ_REGISTER_CODE matches the HttpClient callback,
	 * and MSG_REGISTER_CODE is the Message.what seen by mHandler.
	 */
	public final static int REQ_REGISTER_CODE = 1;
	public final static int MSG_REGISTER_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		initTitleView();
		mUser = (EditText) findViewById(R.id.email);
		mPwd = (EditText) findViewById(R.id.pwd);
		mPwd.setHint(getString(R.string.input_pwd));
		mPwd2 = (EditText) findViewById(R.id.pwd_confirm);
		mPwd2.setHint(getString(R.string.input_confirm_pwd));
		HttpClient.getInstance();
		// Pressing Done on the confirmation field hides the keyboard first, then runs the same
		// submission as the button.
		mPwd2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean nResult = false;
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					closeKeyBoard(mPwd2);
					onSubmit();
					nResult = true;
					break;
				}
				return nResult;
			}
		});
		mSubmitBt = (LoadingBtnView) findViewById(R.id.btn_register);
		mSubmitBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_REGISTER_CODE:
					mSubmitBt.LoadingFinish();
					String nResult = (String) msg.obj;
					// An empty string is what HandleHttpData sends when no response body arrived,
					// so it is reported as a network failure.
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.net_fail), Toast.LENGTH_LONG)
								.show();
					} else {
						// The string is only the "result" field, so success is judged again here
						// from that value.
						boolean nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							Toast.makeText(RegisterActivity.this,
									getString(R.string.register_success),
									Toast.LENGTH_LONG).show();
							RegisterActivity.this.finish();
						} else {
							Toast.makeText(RegisterActivity.this,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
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
		if (TextUtils.isEmpty(mUser.getText())) {
			setError(mUser, getString(R.string.not_null));
		} else if (!Utils.isEmal(mUser.getEditableText().toString())) {
			setError(mUser, getString(R.string.error_email_addr));
		} else if (TextUtils.isEmpty(mPwd.getText())) {
			setError(mPwd, getString(R.string.not_null));
		} else if (!TextUtils.isEmpty(mPwd.getText())
				&& mPwd.getText().toString().length() < 6) {
			showToast(getString(R.string.pwd_req));
		} else if (TextUtils.isEmpty(mPwd2.getText())) {
			setError(mPwd2, getString(R.string.not_null));
		} else if (!mPwd.getText().toString()
				.equals(mPwd2.getText().toString())) {
			showToast(getString(R.string.pwd_not_same));
		} else {
			mSubmitBt.Loading();
			mEmail = mUser.getText().toString();
			String nParams = "email=" + mEmail;
			nParams += "&password="
					+ MD5Utils.MD5(mPwd.getText().toString());
			nParams += "&clienttype=0";
			// The listener must be set before posting, or the response would not reach
			// HandleHttpData.
			HttpClient.getInstance().setListener(this);
			HttpClient.getInstance().AddHttpPostRquest(Constants.REGISTERURL,
					nParams, REQ_REGISTER_CODE);
		}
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
		setTitleContent(R.string.register_btn);
	}

	public void closeKeyBoard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); // 强制隐藏键盘
	}

	public void setTitleContent(final int resid) {
		String nContent = getString(resid);
		setTitleContent(nContent);
	}

	public void setTitleContent(final String content) {
		if (!TextUtils.isEmpty(content)) {
			contentTV.setVisibility(View.VISIBLE);
			contentTV.setText(content);
		} else {
			contentTV.setVisibility(View.GONE);
		}
	}

	public void setError(final EditText editText, final String info) {
		// Wrapping the message in a black font tag sets the colour of the error popup text;
		// requestFocus then moves the cursor to the field in error.
		CharSequence error = Html.fromHtml("<font color=#000000>" + info
				+ "</font>");
		editText.setError(error);
		editText.requestFocus();
	}

	public void showToast(String msg) {
		Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		switch (aRequestCode) {
		case REQ_REGISTER_CODE:
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_REGISTER_CODE;
			if (!TextUtils.isEmpty(aJsonStr)) {
				// Only the "result" and "addition" keys are taken from the JSON.
				Map<String, String> map = JsonParser.parseJson(aJsonStr,
						new String[] { "result", "addition" });
				String nResult = map.get("result");
				if (Utils.IsSuccess(nResult)) {
					// On success, the plain password typed in the field, the submitted email and
					// the "addition" value as user name become the app-wide login details.
					ZsightApp.mPwd = mPwd.getText().toString();
					ZsightApp.mEmail = mEmail;
					ZsightApp.mUserName = map.get("addition");
				}
				msg.obj = nResult;
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void checkTextData(TextView textView) {
		// Limits typed text to either all digits or all letters, depending on the field's first
		// character.
		InputFilter[] input = new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// This is a bitmask: 1 allows digits, 2 allows letters, and 3 allows either until
				// the first accepted character narrows it.
				int permit = 3;

				// If the edit ends past position 0, the existing first character fixes the mode;
				// anything up to '9' counts as a digit start.
				if (dend > 0) {
					if (dest.charAt(0) <= '9')
						permit = 1; // starts with number
					else
						permit = 2; // starts with letter
				}

				String str = new String();

				for (int t = start; t < end; t++) {
					char ch = source.charAt(t);
					if (((permit & 1) != 0) && ch >= '0' && ch <= '9') {
						str += ch;
						permit = 1;
					}

					// Clearing bit 0x20 folds lowercase ASCII to uppercase before the range check.
					// For an empty field and input "a1", 'a' becomes 'A', permit becomes 2, and
					// '1' is dropped, so the result is "A".
					if (((permit & 2) != 0) && ((ch &= ~0x20) >= 'A')
							&& (ch <= 'Z')) {
						str += ch;
						permit = 2;
					}
				}

				return str;
			}
		} };
		textView.setFilters(input);
	}
}
