/*
 * Account screen that shows the stored email, lets the user change the password (the
 * change-username item is hidden), and logs out. Each action checks its fields, posts a form
 * request through the shared HttpClient with this fragment as listener, and tags it with a request
 * code. HandleHttpData maps that code to a message type and passes the "result" field to mHandler,
 * which updates the buttons, the global ZsightApp session fields and the saved profile. mHandler
 * is created in onCreateView, so results can only be delivered after the view has been built.
 */
package com.evdavel.zsight.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.ui.activity.LoginActivity;
import com.evdavel.zsight.ui.view.LoadingBtnView;
import com.evdavel.zsight.ui.view.MoreItemView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.Utils;

/**********************************************************
 * 功能描述：账号管理
 **********************************************************/
public class AccoutManagerDetailFragment extends Fragment implements HttpClient.HttpResult
{

    /** 布局对象 */
    private View mLayout;

    /** 用户切换条目 */
    private MoreItemView mChangeUser;

    /** 密码切换 */
    private MoreItemView mChangePwd;

    /** 用户名布局 */
    public LinearLayout mUserLayout;

    /** 密码布局 */
    public LinearLayout mPwdLayout;

    /** 用户控件 */
    public EditText mUsername;

    /** 原密码 */
    public EditText mSrcPwd;

    /** 密码控件 */
    public EditText mPwd;

    /** 密码二次确认 */
    public EditText mConfirmPwd;

    /** 邮箱条目 */
    private MoreItemView mEmail;

    /** 保存按钮 */
    public LoadingBtnView mSaveBt;

    /** 提交按钮 */
    public LoadingBtnView mSubmitBt;

    /** 退出按钮(注销) */
    public LoadingBtnView mLogOutBt;

    /** 更改用户名 */
    public static final int MSG_CHANGE_USERNAME = 0x01;

    /** 更改密码 */
    public static final int MSG_CHANGE_PWD = 0x02;

    /** 更改密码 */
    public static final int REQ_CHANEPWD_CODE = 0x3E9;

    /** 更改用户 */
    public static final int REQ_CHANGEUSER_CODE = 0x3EA;

    /** 注销 */
    public static final int REQ_LOGOUT_CODE = 0x3EB;

    /**
     * Created in onCreateView. It turns HTTP results into UI updates, keyed by the MSG_ codes and
     * REQ_LOGOUT_CODE.
     */
    public Handler mHandler;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (mLayout == null)
        {
            // The view tree is inflated once and reused. Lookups, listeners and the handler are
            // rebuilt on each call.
            mLayout = inflater.inflate(R.layout.accout_manager, null);
            mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mLogOutBt = (LoadingBtnView) mLayout.findViewById(R.id.logout_btn);
        mLogOutBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logout acts at once and does not wait for the server's reply.
                Logout();
            }
        });
        mEmail = (MoreItemView) mLayout.findViewById(R.id.email);
        mEmail.setText(ZsightApp.mEmail);

        mChangeUser = (MoreItemView) mLayout.findViewById(R.id.change_username);
        // here set change username invisible.
        mChangeUser.setVisibility(View.GONE);

        mChangeUser.setText(R.string.change_username);
        mChangeUser.setSrc(R.drawable.go_one);
        mChangeUser.setSelected(false);

        mChangePwd = (MoreItemView) mLayout.findViewById(R.id.change_pwd);
        mChangePwd.setText(R.string.change_pwd);
        mChangePwd.setSrc(R.drawable.go_one);
        mChangePwd.setSelected(false);
        mChangePwd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The item's selected flag records whether its section is open, so a click flips
                // it.
                boolean nIsExpend = mChangePwd.isSelected();
                ExpendorClose(mPwdLayout, mChangePwd, !nIsExpend);
            }
        });
        mUserLayout = (LinearLayout) mLayout.findViewById(R.id.username_layout);
        mPwdLayout = (LinearLayout) mLayout.findViewById(R.id.pwd_layout);
        mUsername = (EditText) mLayout.findViewById(R.id.username);
        if (!TextUtils.isEmpty(ZsightApp.mUserName))
            mUsername.setText(ZsightApp.mUserName);
        String hintUser = getString(R.string.input_username) + "(" + getString(R.string.user_req) + ")";
        mUsername.setHint(hintUser);
        mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's Done action is consumed. Other actions return false and keep
                // their default behaviour.
                boolean nConsume = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    closeKeyBoard(mUsername);
                    ChangeUser();
                    nConsume = true;
                }

                return nConsume;
            }
        });

        mSrcPwd = (EditText) mLayout.findViewById(R.id.srcpwd);

        mPwd = (EditText) mLayout.findViewById(R.id.pwd);
        mConfirmPwd = (EditText) mLayout.findViewById(R.id.pwd_confirm);
        mConfirmPwd.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean nConsume = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    closeKeyBoard(mConfirmPwd);
                    ChangePwd();
                    nConsume = true;
                }

                return nConsume;
            }
        });

        mSaveBt = (LoadingBtnView) mLayout.findViewById(R.id.btn_save);
        mSaveBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { ChangeUser(); }
        });

        mSubmitBt = (LoadingBtnView) mLayout.findViewById(R.id.btn_submit);
        mSubmitBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { ChangePwd(); }
        });

        // Both branches follow the same pattern: stop the button spinner, then treat an empty
        // result as a network failure, a result that Utils.IsSuccess accepts as success, and
        // anything else as a server error message.
        mHandler = new Handler()
        {
            /*
             * (non-Javadoc)
             * @see android.os.Handler#handleMessage(android.os.Message)
             */
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (msg.what == MSG_CHANGE_USERNAME)
                {
                    mSaveBt.LoadingFinish();
                    String nResult = (String) msg.obj;
                    if (TextUtils.isEmpty(nResult))
                    {
                        Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean nIsOK = Utils.IsSuccess(nResult);
                        if (nIsOK)
                        {
                            // The new name is read from the field when the reply arrives, so an
                            // edit made while the request is in flight is the one that gets
                            // stored.
                            ZsightApp.mUserName = mUsername.getText().toString();

                            SaveData();

                            Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.change_username_success), Toast.LENGTH_LONG).show();

                            ExpendorClose(mUserLayout, mChangeUser, false);
                        }
                        else
                        {
                            Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (msg.what == MSG_CHANGE_PWD)
                {
                    mSubmitBt.LoadingFinish();
                    String nResult = (String) msg.obj;
                    if (TextUtils.isEmpty(nResult))
                    {
                        Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean nIsOK = Utils.IsSuccess(nResult);
                        if (nIsOK)
                        {

                            // The session password is updated as plain text from the field before
                            // SaveData writes it to the profile record.
                            ZsightApp.mPwd = mPwd.getText().toString();
                            SaveData();
                            Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.change_pwd_success), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
                        }
                    }

                }
                else if (msg.what == REQ_LOGOUT_CODE)
                {

                }
            }
        };

        return mLayout;
    }

    private void gotoLoginActivity()
    {
        // The activity is finished before LoginActivity is started, and any failure here is only
        // printed.
        try
        {
            getActivity().finish();
            startActivity(new Intent(ZsightApp.context, LoginActivity.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 关闭软键盘
     */
    public void closeKeyBoard(EditText editText)
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 验证并修改用户名
     */
    public void ChangeUser()
    {
        if (TextUtils.isEmpty(mUsername.getText()))
        {
            setError(mUsername, getString(R.string.not_null));
        }
        else if (!Utils.userNameIsAvailable(mUsername.getText().toString()))
        {
            showToast(getString(R.string.user_req));
        }
        else if (mUsername.getText().toString().contains("@"))
        {
            showToast(getString(R.string.username_req));
        }
        else
        {
            mSaveBt.Loading();
            String nParams = "username=" + mUsername.getText().toString() + "&tokenid=" + ZsightApp.getTokenId();
            HttpClient.getInstance().setListener(this);
            HttpClient.getInstance().AddHttpPostRquest(Constants.MODIFYNAMEURL, nParams, REQ_CHANGEUSER_CODE);
        }
    }

    /**
     * 修改密码
     */
    public void ChangePwd()
    {
        if (TextUtils.isEmpty(mSrcPwd.getText()))
        {
            setError(mSrcPwd, getString(R.string.not_null));
        }
        else if (TextUtils.isEmpty(mPwd.getText()))
        {
            setError(mPwd, getString(R.string.not_null));
        }
        else if (!TextUtils.isEmpty(mPwd.getText()) && mPwd.getText().toString().length() < 6)
        {
            showToast(getString(R.string.pwd_req));
        }
        else if (!mPwd.getText().toString()
            .equals(mConfirmPwd.getText().toString()))
        {
            showToast(getString(R.string.pwd_not_same));
        }
        else if (mPwd.getText().toString().equals(mSrcPwd.getText().toString()))
        {
            setError(mPwd, getString(R.string.no_change));
        }
        else
        {
            mSubmitBt.Loading();

            String nParams = "password=" + MD5Utils.MD5(mPwd.getText().toString()) + "&tokenid=" + ZsightApp.getTokenId();

            nParams = nParams + "&oldpassword=" + MD5Utils.MD5(mSrcPwd.getText().toString());

            HttpClient.getInstance().setListener(this);
            HttpClient.getInstance().AddHttpPostRquest(Constants.MODIFYPWDURL, nParams, REQ_CHANEPWD_CODE);
        }
    }

    /**
     * Saves the session in two profile entries: "curruser" holds the id, and "USER_<id>" holds the
     * fields id, name, password, email, SIP server, port and token joined by "&#=". For example,
     * id "7" and name "bob" give a record starting "7&#=bob&#=".
     */
    public void SaveData()
    {
        ZsightApp.mProfileUtils.AddStrItem("curruser", ZsightApp.mId);
        String nUserInfo = ZsightApp.mId + "&#=" + ZsightApp.mUserName + "&#=" + ZsightApp.mPwd + "&#=" + ZsightApp.mEmail + "&#=" + ZsightApp.mSipServer
           + "&#=" + ZsightApp.mPort + "&#=" + ZsightApp.mTokenID;
        ZsightApp.mProfileUtils.AddStrItem("USER_" + ZsightApp.mId, nUserInfo);
    }

    /**
     * When a section opens the logout button is hidden, and when it closes the button comes back.
     * The icon and selected flag follow the new state.
     */
    public void ExpendorClose(LinearLayout aLayout, MoreItemView aChangeItem, boolean aIsExpend)
    {
        if (!aIsExpend)
        {
            aChangeItem.setSrc(R.drawable.go_one);
            aLayout.setVisibility(View.GONE);
            mLogOutBt.setVisibility(View.VISIBLE);
        }
        else
        {
            aChangeItem.setSrc(R.drawable.expend);
            aLayout.setVisibility(View.VISIBLE);
            mLogOutBt.setVisibility(View.GONE);
        }

        aChangeItem.setSelected(aIsExpend);
    }

    /**
     * 设置输入框错误提示
     * 
     * @param editText
     * @param info
     */
    public void setError(EditText editText, String info)
    {
        // The message is wrapped in a black font tag before being shown as the field's error, and
        // focus moves to the field so its error popup appears.
        Spanned text = Html.fromHtml("<font color=#000000>" + info + "</font>");
        editText.setError(text);
        editText.requestFocus();
    }

    public void showToast(String msg)
    {
        Toast.makeText(ZsightApp.context, msg, Toast.LENGTH_SHORT).show();
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }

    /*
     * (non-Javadoc)
     * @see com.evdavel.zsight.net.httpclient.HttpClient.HttpResult#HandleHttpData(java.lang.String, int,
     * int)
     */
    @Override
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError)
    {
        // The message is taken from mHandler before the code is known, but it is only sent when
        // the code maps to a non-zero type. Results for any other request code are dropped.
        Message msg = mHandler.obtainMessage();
        int returnCode = 0;
        if (aRequestCode == REQ_CHANGEUSER_CODE)
        {
            returnCode = MSG_CHANGE_USERNAME;
        }
        else if (aRequestCode == REQ_CHANEPWD_CODE)
        {
            returnCode = MSG_CHANGE_PWD;
        }
        else if (aRequestCode == REQ_LOGOUT_CODE)
        {
            returnCode = REQ_LOGOUT_CODE;
        }

        if (returnCode != 0)
        {
            msg.what = returnCode;
            // An empty response becomes an empty string, which the handler shows as a network
            // failure. Otherwise only the JSON "result" field is passed on.
            if (!TextUtils.isEmpty(aJsonStr))
            {
                String nResult = JsonParser.ParseJson(aJsonStr, "result");

                msg.obj = nResult;
            }
            else
            {
                msg.obj = "";
            }

            mHandler.sendMessage(msg);
        }
    }

    public void Logout()
    {
        // The order is: post the logout request, stop keep-alive, shut down P2P, then clear the
        // saved password before broadcasting logout and exit and going to the login screen.
        mLogOutBt.Loading();
        String nParams = "tokenid=" + ZsightApp.getTokenId();
        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.USER_LOGOUT_URL, nParams, REQ_LOGOUT_CODE);

        ZsightApp.mIsKeepAlive = false;
        P2PManager.getInstance(ZsightApp.context).shutdown();
        ClearData();

        Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.log_out_success), Toast.LENGTH_LONG).show();
        getActivity().sendBroadcast(new Intent("com.evdavel.zsight.app_logout"));
        getActivity().sendBroadcast(new Intent("com.evdavel.zsight.app_exit"));
        gotoLoginActivity();
    }

    public void ClearData()
    {
        // The password is cleared before the record is built, so the saved "USER_<id>" entry gets
        // an empty password field. This record has no token field, unlike the one SaveData writes.
        ZsightApp.mPwd = "";
        String nUserInfo = ZsightApp.mId + "&#=" + ZsightApp.mUserName + "&#=" + ZsightApp.mPwd + "&#=" + ZsightApp.mEmail + "&#=" + ZsightApp.mSipServer
           + "&#=" + ZsightApp.mPort;
        ZsightApp.mProfileUtils.AddStrItem("USER_" + ZsightApp.mId, nUserInfo);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers this fragment as the HttpClient listener each time it starts, as each request
        // method also does before posting.
        HttpClient.getInstance().setListener(this);
    }

    /**
     * 设置edittext不可以输入特殊字符
     * 
     * @param textView
     */
    private void checkTextData(TextView textView)
    {
        InputFilter[] input = {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend)
            {

                int permit = 0;

                if (dend > 0) if (dest.charAt(0) <= '9') permit = 1;
                else
                    permit = 2;

                else
                    permit = 3;

                String str = new String();

                for (int t = start; t < end; t++) {
                    char ch = source.charAt(t);
                    if ((permit & 1) != 0 && ch >= '0' && ch <= '9') {
                        str += ch;

                        permit = 1;
                    }
                    if ((permit & 2) != 0) {
                        ch = (char) (ch & 0xFFDF);

                        if (ch >= 'A' && ch <= 'Z') {
                            str += ch;

                            permit = 2;
                        }
                    }
                }

                return str;
            }
        }};
        textView.setFilters(input);
    }

}
