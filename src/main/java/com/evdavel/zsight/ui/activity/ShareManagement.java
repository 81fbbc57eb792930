/*
 * Lists who a device has been shared with and lets the user share it to a new email address. The
 * device arrives as the "Device" extra; each onResume posts a list request, and the share dialog's
 * OK button posts a share request. Both go through the HttpClient singleton with this activity as
 * listener. HandleHttpData packs each reply into a Message on the inherited mHandler, tagged with
 * the request code, and doHandlerMessage acts on those codes, reloading the list after a
 * successful share. Tapping an entry opens ShareOperationActivity with the device and that entry.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.ShareListBean;
import com.evdavel.zsight.net.data.ShareListMessageBean;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.net.httpclient.HttpClient.HttpResult;
import com.evdavel.zsight.ui.adapter.ShareAdapter;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareManagement extends BaseActivity implements HttpResult {
    public ListView mShareListview;
    public ShareAdapter mAdapter;
    private Dialog mShareDialog;
    /**
     * Request codes passed with each HTTP call and reused as Message.what, so a share reply can be
     * told apart from a list reply.
     */
    private static final int REQ_SHARE_ID = 1000;
    private static final int REQ_SHARE_LIST_ID = 1001;
    private DeviceInfo mDeviceInfo;

    /**
     * Paging values for the list request: start stays 0 and Count is 1000, so one request asks for
     * up to 1000 entries.
     */
    private int start = 0;
    private static final int Count = 1000;
    /**
     * Backing list handed to ShareAdapter; it is emptied and refilled in place on each successful
     * list reply.
     */
    private List<ShareListBean> mShareList;

    @Override
    public void doOnReceive(Context context, Intent intent) {

    }

    @Override
    public void doOnChange(boolean selfChange) {

    }

    @Override
    public void doHandlerMessage(Message msg) {
        if (msg.what == REQ_SHARE_ID) {
            // For a share reply, obj already holds just the "result" value extracted in
            // HandleHttpData. It is empty at least when the reply body was empty.
            String nResult = (String) msg.obj;
            if (TextUtils.isEmpty(nResult)) {
                Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
            } else {
                boolean nIsOK = Utils.IsSuccess(nResult);
                if (nIsOK) {
                    // A successful share reloads the list so the new recipient appears.
                    getShareList();
                } else {
                    Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
                }
            }
        } else if (msg.what == REQ_SHARE_LIST_ID) {
            // For a list reply, obj is the whole JSON body, since the data array is needed below
            // as well as the result field.
            String aJsonStr = (String) msg.obj;
            Map<String, String> nJsonMap = JsonParser.parseJson(aJsonStr, new String[]{"result"});
            String nResult = nJsonMap.get("result");

            if (TextUtils.isEmpty(nResult)) {
                // 网络请求失败
                Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
            } else {
                boolean nIsOK = Utils.IsSuccess(nResult);

                if (nIsOK) {

                    // Clears the list in place, so the same instance given to ShareAdapter is
                    // refilled rather than replaced.
                    mShareList.removeAll(mShareList);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ShareListMessageBean>() {
                    }.getType();
                    ShareListMessageBean jsonBean = gson.fromJson(aJsonStr, type);
                    if (null != jsonBean && null != jsonBean.data) {
                        for (int i = 0; i < jsonBean.data.size(); i++) {
                            // Keeps only entries whose physical_id equals this device's id,
                            // copying each into a new ShareListBean; entries for other devices are
                            // skipped.
                            if (mDeviceInfo.deviceID.equals(jsonBean.data.get(i).physical_id)) {
                                ShareListBean mBean = new ShareListBean();
                                mBean.id = jsonBean.data.get(i).id;
                                mBean.from_email = jsonBean.data.get(i).from_email;
                                mBean.is_owner = jsonBean.data.get(i).is_owner;
                                mBean.to_email = jsonBean.data.get(i).to_email;
                                mBean.physical_id = jsonBean.data.get(i).physical_id;
                                mBean.user_id = jsonBean.data.get(i).user_id;
                                mShareList.add(mBean);

                            }
                        }
                    }
                    // Tells the adapter to redraw after the in-place change; without it the list
                    // view keeps showing the old rows.
                    mAdapter.notifyDataSetChanged();
                } else {
                    // 返回错误，根据返回的错误码，获取对应的错误信息
                    Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.share_management);
        super.onCreate(savedInstanceState);

        mShareListview = (ListView) findViewById(R.id.sharelist);
        mShareList = new ArrayList<ShareListBean>();
        mAdapter = new ShareAdapter(this, mShareList);
        mShareListview.setAdapter(mAdapter);

        // Requires the "Device" extra; if the activity is launched without extras, getExtras
        // returns null and this line throws. It is set here, before onResume first calls
        // getShareList, which reads deviceID.
        mDeviceInfo = (DeviceInfo) this.getIntent().getExtras().get("Device");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
        // 设置标题
        setTitleContent(R.string.share_management);
        // 设置返回键的响应
        setListener(R.id.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                ShareManagement.this.onBackPressed();
            }
        });
        setBackground(R.id.title_right_button, R.drawable.btn_share_selector);
        setListener(R.id.title_right_button, new OnClickListener() {
            @Override
            public void onClick(View v) {

                showRenameDialog();
            }
        });

        mShareListview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the same "Device" and "ShareBean" keys that ShareOperationActivity reads
                // in its onCreate.
                ShareListBean nBean = (ShareListBean) mAdapter.getItem(position);
                Intent nIntent = new Intent(ShareManagement.this, ShareOperationActivity.class);
                nIntent.putExtra("Device", mDeviceInfo);
                nIntent.putExtra("ShareBean", nBean);
                startActivity(nIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from ShareOperationActivity after a delete
        // or switch change there.
        getShareList();
    }

    /**
     * Builds a form-style body by concatenation, with language "zh" when the locale is Chinese and
     * "en" otherwise. This activity is set as listener before each request because
     * ShareOperationActivity also calls setListener on the same singleton.
     */
    private void shareDevice(String userEmal) {
        String language = "";
        if (isZh()) {
            language = "zh";
        } else {
            language = "en";
        }

        String nParams = "tokenid=" + ZsightApp.getTokenId();
        nParams += "&physical_id=" + mDeviceInfo.deviceID;
        nParams += "&to_email=" + userEmal;
        nParams += "&language=" + language;
        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.SHARE_URL, nParams, REQ_SHARE_ID);
    }

    private void getShareList() {
        String nParams = "tokenid=" + ZsightApp.getTokenId();
        nParams += "&start=" + start;
        nParams += "&count=" + Count;
        nParams += "&physical_id=" + mDeviceInfo.deviceID;
        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.SHARE_LIST_URL, nParams, REQ_SHARE_LIST_ID);
    }

    /**
     * Builds a fresh dialog on each call, asking for an email address. OK validates before
     * sending: empty input shows not_null and a malformed address shows error_email_addr, and in
     * both cases the dialog stays open. Only a valid address is shared, after which the dialog
     * closes.
     */
    public void showRenameDialog() {
        mShareDialog = new Dialog(this, R.style.CustomrTheme);
        // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout's own
        // background shows.
        mShareDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
        final View view = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
        mShareDialog.setContentView(view);
        final EditText etName = (EditText) view.findViewById(R.id.et_name);
        etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button btOk = (Button) view.findViewById(R.id.okbt);
        Button btcancel = (Button) view.findViewById(R.id.cancelbt);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cancelbt:
                        mShareDialog.cancel();
                        break;
                    case R.id.okbt:

                        String mEmail = etName.getEditableText().toString();
                        if (TextUtils.isEmpty(mEmail)) {
                            setError(etName, R.string.not_null);
                            break;
                        }

                        if (!Utils.isEmal(mEmail)) {
                            setError(etName, R.string.error_email_addr);
                            break;
                        }
                        shareDevice(mEmail);
                        mShareDialog.cancel();
                        break;
                }
            }
        };
        btOk.setOnClickListener(listener);
        btcancel.setOnClickListener(listener);

        mShareDialog.setCanceledOnTouchOutside(true);
        mShareDialog.show();
    }

    /**
     * HTTP callback for both requests. A share reply is reduced here to its "result" value, while
     * a list reply is forwarded whole. For a share, an empty body is sent as "", which
     * doHandlerMessage reports as a network failure. Any other request code is ignored.
     */
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
        if (aRequestCode == REQ_SHARE_ID) {
            Message msg = mHandler.obtainMessage();
            msg.what = REQ_SHARE_ID;
            if (!TextUtils.isEmpty(aJsonStr)) {

                Map<String, String> nJsonMap = JsonParser.parseJson(aJsonStr, new String[]{"result"});
                String nResult = nJsonMap.get("result");
                msg.obj = nResult;
            } else {
                msg.obj = "";
            }
            mHandler.sendMessage(msg);
        } else if (aRequestCode == REQ_SHARE_LIST_ID) {
            Message msg = mHandler.obtainMessage();
            msg.what = REQ_SHARE_LIST_ID;

            if (!TextUtils.isEmpty(aJsonStr)) {
                msg.obj = aJsonStr;
            } else {
                msg.obj = "";
            }

            mHandler.sendMessage(msg);
        }
    }

    /**
     * 判断通过标识是否为中文
     */
    private boolean isZh() {
        // Locale.getLanguage gives a lowercase code such as "zh", so Chinese locales of any region
        // match.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
