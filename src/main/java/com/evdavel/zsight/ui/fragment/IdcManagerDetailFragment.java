/*
 * Lets the user enter a server address and port, checks them with a login request to that server,
 * and keeps them only if the login succeeds. A save click backs up the shared Constants.HOST into
 * mPrevHost, points HOST at the new server, and sends the request through the HttpClient
 * singleton. HandleHttpData turns the reply into a success or failure message for mHandler. On
 * failure the handler restores HOST. On success it persists the address and moves to
 * LoginActivity. mHandler is only created in onCreateView, so a reply can only be handled after
 * the view exists.
 */
package com.evdavel.zsight.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.ui.activity.LoginActivity;
import com.evdavel.zsight.ui.view.LoadingBtnView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.Utils;

import java.util.Map;

public class IdcManagerDetailFragment extends Fragment implements HttpClient.HttpResult
{
	private View mLayout;
	private EditText idc_addr;
	private EditText idc_port;
	/**
	 * Read-only field that shows the HOST in use when the view is built.
	 */
	private EditText curr_idc;
	/** 保存 **/
	public LoadingBtnView mSaveBt;
	/** 注销 **/
	public LoadingBtnView mLogOutBt;
	/** 登录请求 **/
	public final static int REQ_LOGIN_CODE = 1;

	public final static int MSG_LOGIN_SUCCESS = 2;
	public final static int MSG_LOGIN_FAILED = 3;
	public Handler mHandler;
	/** 测试前的服务器地址 **/
	private String mPrevHost;

	/** 创建View视图 **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (mLayout == null)
		{
			mLayout = inflater.inflate(R.layout.idc_manager, null);
			mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		idc_addr = (EditText) mLayout.findViewById(R.id.idc_addr);
		idc_addr.setSelected(true);
		idc_port = (EditText) mLayout.findViewById(R.id.idc_port);
		idc_port.setSelected(true);
		curr_idc = (EditText) mLayout.findViewById(R.id.curr_idc);
		curr_idc.setEnabled(false);
		curr_idc.setText(Constants.HOST);
		
		mSaveBt = (LoadingBtnView) mLayout.findViewById(R.id.btn_save);
		mSaveBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both fields must be non-empty, but their contents are not checked further, so a
				// bad port only shows up as a failed login.
				if (!TextUtils.isEmpty(idc_addr.getText()) && !TextUtils.isEmpty(idc_port.getText()))
				{
					// 用测试账号登录以验证服务器地址
					String params = "username=accounts@vendor.example";
					params += "&password=" + MD5Utils.MD5("YOUR_PASSWORD");
					params += "&usrtype=1";
					params += "&clienttype=0";
					// The previous HOST is saved before it is overwritten, because the failure
					// branch of mHandler puts it back.
					mPrevHost = Constants.HOST;
					Constants.HOST = "http://" + idc_addr.getText().toString() + ":" + idc_port.getText().toString()
							+ "/";
					// The listener is set on the shared singleton, so this fragment receives the
					// reply that has REQ_LOGIN_CODE.
					HttpClient.getInstance().setListener(IdcManagerDetailFragment.this);
					HttpClient.getInstance().AddHttpPostRquest(Constants.HOST + "user/usrlogin", params, REQ_LOGIN_CODE);
					mSaveBt.Loading();
				}
				else
				{
					Toast.makeText(ZsightApp.context, R.string.not_null, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Reply handling is routed through this Handler, so the toast, the button reset and the
		// activity switch run on the thread that built the view.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (msg.what == MSG_LOGIN_FAILED)
				{
					Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.invalid_idc_address), Toast.LENGTH_LONG).show();
					mSaveBt.LoadingFinish();
					// On failure HOST is set back to the address in use before the test.
					Constants.HOST = mPrevHost;
				}
				else
				{
					saveData();
					gotoLoginActivity();
				}
			}
		};

		return mLayout;
	}

	private void gotoLoginActivity()
	{
		try
		{
			Intent intent = new Intent(ZsightApp.context, LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void saveData()
	{
		ZsightApp.mProfileUtils.AddStrItem("currIdc", "http://" + idc_addr.getText().toString() + ":"
				+ idc_port.getText().toString() + "/");
		Constants.init();
	}

	@Override
	public void HandleHttpData(String jsonStr, int requestCode, int error)
	{
		if (requestCode == REQ_LOGIN_CODE)
		{
			// The message starts as a failure. Only a non-empty reply whose "result" passes
			// Utils.IsSuccess becomes a success. The error argument is not consulted.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_LOGIN_FAILED;
			if (!TextUtils.isEmpty(jsonStr))
			{
				String[] strings = { "result", "data", "addition", "port", "sip_address", "timezone_version" };

				Map<String, String> map = JsonParser.parseJson(jsonStr, strings);
				String result = map.get("result");
				if (Utils.IsSuccess(result))
				{
					msg.what = MSG_LOGIN_SUCCESS;
				}
			}
			mHandler.sendMessage(msg);
		}
	}

}
