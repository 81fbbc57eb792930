/*
 * Drives the sign-in screen: it checks that both fields are filled, posts a login form through the
 * shared HttpClient singleton, and gets the reply back through the HttpResult callback
 * HandleHttpData. That callback parses the reply, copies the session fields into static fields of
 * ZsightApp, and forwards only the result code to mHandler, whose handleMessage does the UI work.
 * After a successful login it calls InitZsip. If ZsightApp.mIsSyncDevice is set, it uploads the
 * locally added devices as a JSON array first. It then saves the user and opens MainActivity. The
 * saved user is one string joined by "&#=" that LoadCurrUser reads back on the next start.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.ui.view.LoadingBtnView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends Activity implements HttpClient.HttpResult {
    public TextView mRegister;
    public TextView contentTV;
    public Button backBtn;
    public Button rightBtn;
    public Button video_playbackBtn;
    public TextView mForgetPwd;
    public EditText mUser;
    public EditText mPwd;
    public LoadingBtnView mSubmitBt;
    /**
     * REGISTER_CODE and FORGET_CODE are activity request codes, REQ_* are HttpClient request codes
     * matched in HandleHttpData, and MSG_* are Message.what values; equal numbers across these
     * groups never meet because each group is compared only within its own channel.
     */
    public static final int REGISTER_CODE = 1;
    public static final int FORGET_CODE = 2;
    /**
     * Built in onCreate with the no-argument constructor, so it is bound to the main thread's
     * looper and handleMessage can touch views and show toasts.
     */
    public Handler mHandler;
    public static final int REQ_LOGIN_CODE = 1;
    public static final int REQ_SYNC_DEVICE_CODE = 2;
    public static final int MSG_LOGIN = 1;
    public static final int MSG_SYNC_DEVICES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any Constants URL is read by onSubmit or SyncDevices.
        Constants.init();

        setContentView(R.layout.login_activity);

        initTitleView();
        mUser = (EditText) findViewById(R.id.login_user);
        // Fills the ZsightApp statics from the last saved profile, so the email check below sees
        // the previously signed-in user.
        LoadCurrUser();
        // The user field is prefilled only when a saved email exists and it is not testUserName,
        // compared ignoring case; the cursor is then placed after the last character.
        if (!TextUtils.isEmpty(ZsightApp.mEmail)
                && !ZsightApp.testUserName.equalsIgnoreCase(ZsightApp.mEmail)) {
            mUser.setText(ZsightApp.mEmail);
            mUser.setSelection(ZsightApp.mEmail.length());
        }
        mPwd = (EditText) findViewById(R.id.login_pwd);
        mPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean nHandled = false;
                // The keyboard's Done key hides the keyboard and takes the same onSubmit path as
                // the button; returning true consumes Done, while any other action returns false
                // so default handling proceeds.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeKeyBoard(mPwd);
                    onSubmit();

                    nHandled = true;
                }
                return nHandled;
            }
        });
        HttpClient.getInstance();
        mSubmitBt = (LoadingBtnView) findViewById(R.id.btn_login);
        mSubmitBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        mRegister = (TextView) findViewById(R.id.register);
        mRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent nRegister = new Intent(LoginActivity.this, RegisterActivity.class);
                LoginActivity.this.startActivityForResult(nRegister, REGISTER_CODE);
            }
        });
        mForgetPwd = (TextView) findViewById(R.id.forgetpwd);
        mForgetPwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent nRegister = new Intent(LoginActivity.this, ForgetActivity.class);
                LoginActivity.this.startActivityForResult(nRegister, REGISTER_CODE);
            }
        });
        // The network check only warns; the form stays usable and a failed request later reports
        // net_fail.
        boolean nNetIsOK = Utils.isNetWorkOk(this);
        if (!nNetIsOK) {
            showToast(getString(R.string.network_unavailable));
        }
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == MSG_LOGIN) {
                    // msg.obj holds only the parsed "result" value, not the whole reply; an empty
                    // string means no reply or an empty body.
                    String nResult = (String) msg.obj;
                    if (TextUtils.isEmpty(nResult)) {
                        Toast.makeText(LoginActivity.this, getString(R.string.net_fail),
                                Toast.LENGTH_LONG).show();
                        mSubmitBt.LoadingFinish();

                    } else {
                        boolean nIsOK = Utils.IsSuccess(nResult);
                        if (nIsOK) {
                            Toast.makeText(LoginActivity.this,
                                    getString(R.string.login_success), Toast.LENGTH_LONG).show();
                            // Only a successful login reaches here; the button stays in its
                            // loading state because SyncDevices either leaves the screen or ends
                            // loading on a sync failure.
                            P2PManager.getInstance(LoginActivity.this).InitZsip();
                            SyncDevices(); // Sync and goto MainActivity.
                        } else {
                            mSubmitBt.LoadingFinish();
                            Toast.makeText(LoginActivity.this, Utils.getErrorStr(nResult),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (msg.what == MSG_SYNC_DEVICES) {
                    String nResult = (String) msg.obj;
                    if (TextUtils.isEmpty(nResult)) {
                        Toast.makeText(LoginActivity.this, getString(R.string.net_fail),
                                Toast.LENGTH_LONG).show();

                    } else {
                        boolean nIsOK = Utils.IsSuccess(nResult);
                        if (nIsOK) {
                            Toast.makeText(LoginActivity.this,
                                    getString(R.string.sync_dev_success), Toast.LENGTH_LONG)
                                    .show();
                            // Clearing the flag makes any later SyncDevices call skip the upload
                            // and go straight to MainActivity.
                            ZsightApp.mIsSyncDevice = false;
                            gotoMainActivity();
                        } else {
                            mSubmitBt.LoadingFinish();
                            Toast.makeText(LoginActivity.this, nResult, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
        };
        // A launching screen can pass a "toast" extra, which is shown once the layout is ready.
        Intent nIntent = getIntent();
        if (nIntent != null) {
            String nStr = nIntent.getStringExtra("toast");
            if (!TextUtils.isEmpty(nStr)) {
                Toast.makeText(this, nStr, Toast.LENGTH_LONG).show();
            }
        }

    }

    private void initTitleView() {
        backBtn = (Button) findViewById(R.id.back);
        backBtn.setVisibility(View.VISIBLE);
        contentTV = (TextView) findViewById(R.id.title_content);
        video_playbackBtn = (Button) findViewById(R.id.title_video_playback);

        rightBtn = (Button) findViewById(R.id.title_right_button);

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setTitleContent(R.string.login_btn);
    }

    public void setTitleContent(int resid) {
        setTitleContent(getString(resid));
    }

    /**
     * A null or empty title hides the view with GONE, so it takes no space, instead of showing
     * blank text.
     */
    public void setTitleContent(String content) {

        if (!TextUtils.isEmpty(content)) {

            contentTV.setVisibility(View.VISIBLE);
            contentTV.setText(content);
        } else {
            contentTV.setVisibility(View.GONE);
        }
    }

    public void closeKeyBoard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given field's window token, so the field must already be attached to a window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

    }

    public void onSubmit() {
        if (TextUtils.isEmpty(mUser.getText())) {
            setError(mUser, getString(R.string.not_null));
        } else if (TextUtils.isEmpty(mPwd.getText())) {
            setError(mPwd, getString(R.string.not_null));
        } else {
            String nParams = "username=" + mUser.getText().toString();
            nParams += "&password=" + MD5Utils.MD5(mPwd.getText().toString());
            nParams += "&usrtype=1";
            nParams += "&clienttype=0";
            HttpClient.getInstance().setListener(this);
            HttpClient.getInstance().AddHttpPostRquest(Constants.LOGINURL, nParams,
                    REQ_LOGIN_CODE);
            mSubmitBt.Loading();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * "curruser" stores the id, and key "USER_" plus the id stores seven fields in this order: id,
     * user name, password, email, SIP server, port, token. For id 7 the key is USER_7 and the
     * value looks like "7&#=name&#=pw&#=e@x&#=host&#=5060&#=tok". LoadCurrUser depends on this
     * order.
     */
    public void SaveData() {
        ZsightApp.mProfileUtils.AddStrItem("curruser", ZsightApp.mId);
        String nUserInfo = ZsightApp.mId + "&#=" + ZsightApp.mUserName + "&#=" + ZsightApp.mPwd
                + "&#=" + ZsightApp.mEmail + "&#=" + ZsightApp.mSipServer + "&#="
                + ZsightApp.mPort + "&#=" + ZsightApp.mTokenID;
        ZsightApp.mProfileUtils.AddStrItem("USER_" + ZsightApp.mId, nUserInfo);

    }

    public void LoadCurrUser() {
        try {
            String nUseID = ZsightApp.mProfileUtils.ReadStrValue("curruser", "");
            if (!TextUtils.isEmpty(nUseID)) {
                String nUseInfo = ZsightApp.mProfileUtils.ReadStrValue("USER_" + nUseID, "");
                if (!TextUtils.isEmpty(nUseInfo)) {
                    // String.split drops trailing empty parts, so a record whose last fields are
                    // empty can fall below six parts and be skipped entirely.
                    String[] nInfos = nUseInfo.split("&#=");
                    // Six parts are enough because only indexes 0 to 5 are read; the token at
                    // index 6 is never restored here.
                    if (nInfos != null && nInfos.length >= 6) {
                        ZsightApp.mUserName = nInfos[1];
                        ZsightApp.mPwd = nInfos[2];
                        ZsightApp.mId = nInfos[0];
                        ZsightApp.mEmail = nInfos[3];
                        ZsightApp.mSipServer = nInfos[4];

                        try {
                            // A port that is not a number leaves the previous mPort while the
                            // other fields are already replaced; the outer catch also leaves
                            // earlier fields as set if anything later fails.
                            ZsightApp.mPort = Integer.valueOf(nInfos[5]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects the raw record string of every profile key starting with "USER_", one per saved
     * user, in the key-set order of the preference map.
     */
    public void LoadUser() {
        List<String> nUserInfos = new ArrayList<String>();
        Map nMap = ZsightApp.mProfileUtils.mProfile.getAll();
        if (nMap != null) {
            Set<String> nKeySet = nMap.keySet();
            for (String aKey : nKeySet) {
                if (aKey.startsWith("USER_")) {
                    nUserInfos.add((String) nMap.get(aKey));
                }
            }

        }

    }

    public void setError(EditText editText, String info) {
        // Wrapping the message in a black font tag sets the color of the error popup text, and
        // focusing the field makes its popup appear.
        CharSequence error = Html.fromHtml("<font color=#000000>" + info + "</font>");
        editText.setError(error);
        editText.requestFocus();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
        if (aRequestCode == REQ_LOGIN_CODE) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_LOGIN;
            if (!TextUtils.isEmpty(aJsonStr)) {
                // Only these top-level keys are extracted; "data" is itself JSON and is parsed
                // again below for username, id and email.
                Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[] {
                        "result", "data", "addition", "port", "sip_address", "timezone_version"
                });
                String nResult = map.get("result");
                msg.obj = nResult;
                if (Utils.IsSuccess(nResult)) {
                    ZsightApp.mTokenID = map.get("addition");
                    ZsightApp.mTimeZoneVersion = map.get("timezone_version");
                    LogUtils.e("=== ZsightApp.mTokenID received");
                    ZsightApp.mUserName = JsonParser.ParseJson(map.get("data"), "username");
                    // The stored password is the text in the password field, not a server value,
                    // and SaveData later writes it into the profile.
                    ZsightApp.mPwd = mPwd.getText().toString();
                    ZsightApp.mId = JsonParser.ParseJson(map.get("data"), "id");
                    ZsightApp.mEmail = JsonParser.ParseJson(map.get("data"), "email");
                    ZsightApp.mSipServer = map.get("sip_address");

                    try {
                        ZsightApp.mPort = Integer.valueOf(map.get("port"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                msg.obj = "";
            }
            mHandler.sendMessage(msg);
        } else if (aRequestCode == REQ_SYNC_DEVICE_CODE) {

            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SYNC_DEVICES;
            if (!TextUtils.isEmpty(aJsonStr)) {

                LogUtils.e("JSON " + aJsonStr);
                // For sync only the "result" field is forwarded; the rest of the reply is logged
                // and dropped.
                String nResult = JsonParser.ParseJson(aJsonStr, "result");
                msg.obj = nResult;
            } else {
                msg.obj = "";
            }
            mHandler.sendMessage(msg);
        }

    }

    private void gotoMainActivity() {
        // The profile is written before MainActivity starts so the next launch restores this user;
        // finish removes the login screen from the back stack.
        SaveData();
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every child result regardless of request or result code, copying whatever
        // ZsightApp.mEmail holds at that moment into the user field.
        if (!TextUtils.isEmpty(ZsightApp.mEmail)) {
            mUser.setText(ZsightApp.mEmail);
        }
    }

    /**
     * Builds a JSON array by hand from device rows with isAdd=1 and a non-null deviceID; no rows
     * give "[]", and two rows give "[{...},{...}]" because only objects after the first get a
     * leading comma.
     */
    public String getLocalDevices() {
        StringBuilder nBuilder = new StringBuilder();
        nBuilder.append("[");
        Cursor c = null;
        try {

            c = this.getContentResolver().query(ProviderConstants.DeviceInfoDB.CONTENT_URI,
                    ProviderConstants.DeviceInfoDB.sALLProjection,
                    "isAdd=1 and deviceID  IS NOT NULL", null, null);
            if (c != null && !c.isClosed() && c.moveToFirst()) {
                boolean isFirst = true;
                do {
                    DeviceInfo nInfo = DeviceInfoAdapter.getDevice(c);
                    String nDeviceInfoStr;
                    if (isFirst) {
                        nDeviceInfoStr = "{";
                        isFirst = false;
                    } else {
                        nDeviceInfoStr = ",{";
                    }
                    nDeviceInfoStr += "\"physical_id\":\"" + nInfo.deviceID + "\",";
                    nDeviceInfoStr += "\"device_name\":\"" + nInfo.alias + "\",";
                    // device_scene is always sent as the string "1", and the device password is
                    // passed through DataUtils.zmdEnCryptStr before it is added.
                    nDeviceInfoStr += "\"device_scene\":\"" + 1 + "\",";
                    nDeviceInfoStr += "\"device_description\":\"" + nInfo.DeviceName + "\"" + ",";
                    nDeviceInfoStr += "\"access_name\":\"" + nInfo.user + "\"" + ",";
                    nDeviceInfoStr += "\"access_password\":\""
                            + DataUtils.zmdEnCryptStr(nInfo.password)
                            + "\"";
                    nDeviceInfoStr += "}";
                    nBuilder.append(nDeviceInfoStr);
                } while (c.moveToNext());
            }
        } finally {

            // Closing in finally releases the cursor even if reading a row or building the string
            // throws.
            if (c != null) {
                c.close();
            }
        }
        nBuilder.append("]");
        return nBuilder.toString();
    }

    public void SyncDevices() {
        // With the flag set, the token and the device array are posted and the reply returns
        // through HandleHttpData under REQ_SYNC_DEVICE_CODE; otherwise the user goes straight to
        // MainActivity.
        if (ZsightApp.mIsSyncDevice) {
            String nParams = "tokenid=" + ZsightApp.getTokenId();
            String nDevicesStr = getLocalDevices();
            nParams += "&data=" + nDevicesStr;
            HttpClient nClient = HttpClient.getInstance();
            nClient.setListener(this);
            nClient.AddHttpPostRquest(Constants.SYNCDEVICEURL, nParams, REQ_SYNC_DEVICE_CODE);
            LogUtils.e("SYC URL " + Constants.SYNCDEVICEURL);
        } else {
            gotoMainActivity();
        }
    }

    /**
     * Back from the title bar opens the Logo screen and finishes this one instead of only
     * returning to the previous screen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, Logo.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode,
            KeyEvent event) {
        boolean nHandle = false;
        // The hardware back key is caught on key down and only finishes, so it never reaches
        // onBackPressed and never opens Logo; the assignment returns true. nHandle is still false
        // on the last line, so every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return nHandle = true;
        }
        return nHandle ? true : super.onKeyDown(keyCode, event);
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
