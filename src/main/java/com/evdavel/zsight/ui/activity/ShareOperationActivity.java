/*
 * Shows one share entry of a device and sends actions on it to the server: toggling the share with
 * type 2 or 5, deleting it with type 1, or resending the invitation. Which controls appear depends
 * on the entry's is_owner value. Each action goes through the HttpClient singleton with request
 * code REQ_OPERATE_ID plus the type, or REQ_SHARE_ID for a resend. HandleHttpData reduces each
 * reply to its "result" field and posts it to mHandler. mHandler then calls doHandlerMessage to
 * update the switch, show a toast or finish after a delete.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.ShareListBean;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.net.httpclient.HttpClient.HttpResult;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.util.Locale;
import java.util.Map;

public class ShareOperationActivity extends Activity implements HttpResult {
    private ImageView mSwitchImage;
    private Button mBtnResend;
    private Button mBtnDelete;
    private TextView tvTips;
    private ProgressBar pBar;
    /**
     * Operation replies come back as 500 plus the type: 501 for delete, and 502 or 505 for the
     * switch. REQ_SHARE_ID keeps the same value ShareManagement uses for sharing.
     */
    private static final int REQ_OPERATE_ID = 500;
    private static final int REQ_SHARE_ID = 1000;

    private DeviceInfo mDeviceInfo;
    private Dialog mDeleteDialog;
    private ShareListBean mBean;
    private TextView tv_Title;
    private Button btnBack;
    /**
     * Created by the field initializer, so it is bound to the looper of the thread that builds the
     * activity, the main thread. Exceptions from doHandlerMessage are printed and swallowed rather
     * than thrown out of handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                doHandlerMessage(msg);
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.share_op_activity);
        super.onCreate(savedInstanceState);
        // Both the "Device" and "ShareBean" extras must be present. mBean has to be set before
        // initView, which reads to_email and is_owner from it.
        mDeviceInfo = (DeviceInfo) this.getIntent().getExtras().get("Device");
        mBean = (ShareListBean) this.getIntent().getExtras().get("ShareBean");
        initView();
    }

    private void shareOperate(int type) {
        String nParams = "tokenid=" + ZsightApp.getTokenId();
        nParams += "&id=" + mBean.id;
        nParams += "&type=" + type;
        HttpClient.getInstance().setListener(this);
        // Folding the type into the request code lets the reply say which operation it answers;
        // for example, type 5 comes back as 505.
        HttpClient.getInstance().AddHttpPostRquest(Constants.SHARE_OPERATE_URL, nParams, REQ_OPERATE_ID + type);
    }

    private void initView() {
        tv_Title = (TextView) findViewById(R.id.title_content);
        tv_Title.setText(mBean.to_email);
        btnBack = (Button) findViewById(R.id.back);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ShareOperationActivity.this.onBackPressed();
            }
        });
        mSwitchImage = (ImageView) findViewById(R.id.ope_pause);
        mSwitchImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected switch sends type 2 and an unselected one sends type 5. The switch is
                // hidden and the progress bar shown until the reply arrives. pBar is read at click
                // time, after initView has assigned it further down.
                if (v.isSelected()) {
                    shareOperate(2);
                    v.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);
                } else {
                    shareOperate(5);
                    v.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);
                }
            }
        });

        mBtnResend = (Button) findViewById(R.id.btn_resend);
        mBtnResend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDevice(mBean.to_email);
            }
        });

        pBar = (ProgressBar) findViewById(R.id.pbar);

        mBtnDelete = (Button) findViewById(R.id.btn_del);
        mBtnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        tvTips = (TextView) findViewById(R.id.share_msg);
        // is_owner picks the layout: 2 shows a disabled resend button labelled wait, and 3 an
        // enabled resend button. 4 shows the switch unselected with the tip text, and any other
        // value shows the switch selected with the tip text.
        if (mBean.is_owner == 2) {
            mBtnResend.setEnabled(false);
            mBtnResend.setText(R.string.wait);
            mBtnResend.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
            mSwitchImage.setVisibility(View.GONE);
        } else if (mBean.is_owner == 3) {
            mBtnResend.setEnabled(true);
            mBtnResend.setText(R.string.re_send);
            mBtnResend.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
            mSwitchImage.setVisibility(View.GONE);
        } else if (mBean.is_owner == 4) {
            mBtnResend.setVisibility(View.GONE);
            pBar.setVisibility(View.GONE);
            mSwitchImage.setVisibility(View.VISIBLE);
            mSwitchImage.setSelected(false);
            tvTips.setVisibility(View.VISIBLE);
        } else {
            mBtnResend.setVisibility(View.GONE);
            pBar.setVisibility(View.GONE);
            mSwitchImage.setVisibility(View.VISIBLE);
            mSwitchImage.setSelected(true);
            tvTips.setVisibility(View.VISIBLE);
        }
    }

    public void doHandlerMessage(Message msg) {
        // Switch replies restore the switch and hide the progress bar whatever the outcome, so a
        // failed toggle leaves the switch in its old state.
        if (msg.what == REQ_OPERATE_ID + 2 || msg.what == REQ_OPERATE_ID + 5) {
            mSwitchImage.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
        }
        String nResult = (String) msg.obj;// 获取请求结果

        if (TextUtils.isEmpty(nResult)) {
            // 网络请求失败
            Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
        } else {
            boolean nIsOK = Utils.IsSuccess(nResult);

            if (nIsOK) {
                // On success the selection flips to match the operation sent: 502 leaves it
                // unselected and 505 selected, so the next tap sends the other type.
                if (msg.what == REQ_OPERATE_ID + 2 || msg.what == REQ_OPERATE_ID + 5) {
                    if (msg.what == REQ_OPERATE_ID + 2) {
                        mSwitchImage.setSelected(false);
                    } else {
                        mSwitchImage.setSelected(true);
                    }
                } else if (msg.what == REQ_OPERATE_ID + 1) {
                    // After a delete the entry is gone, so the screen closes. When it was opened
                    // from ShareManagement, that screen's onResume then reloads the list.
                    Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.del_suc), Toast.LENGTH_LONG).show();
                    finish();
                } else if (msg.what == REQ_SHARE_ID) {
                    Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.resend_suc), Toast.LENGTH_LONG).show();
                }

            } else {
                // 返回错误，根据返回的错误码，获取对应的错误信息
                Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
            }
        }
    }

    // 删除对话框
    public void showDeleteDialog() {
        // The dialog is built once and kept in mDeleteDialog; later calls only show it again.
        if (mDeleteDialog == null) {
            mDeleteDialog = new Dialog(this, R.style.CustomrTheme);
            mDeleteDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
            final View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
            mDeleteDialog.setContentView(view);
            Button btOk = (Button) view.findViewById(R.id.okbt);
            Button btcancel = (Button) view.findViewById(R.id.cancelbt);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cancelbt:
                            mDeleteDialog.cancel();
                            break;
                        case R.id.okbt:

                            // Type 1 is the delete operation, answered as request code 501.
                            shareOperate(1);
                            mDeleteDialog.cancel();
                            break;
                    }
                }
            };
            btOk.setOnClickListener(listener);
            btcancel.setOnClickListener(listener);
        }

        mDeleteDialog.setCanceledOnTouchOutside(true);
        mDeleteDialog.show();
    }

    /**
     * Same request as ShareManagement.shareDevice, resending to the entry's to_email with "zh" or
     * "en" chosen from the locale.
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

    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
        // Accepts codes 501 through 505, the range shareOperate can produce for types 1 to 5. Both
        // branches post only the "result" value, or "" for an empty body, which doHandlerMessage
        // reports as a network failure.
        if (aRequestCode > REQ_OPERATE_ID && aRequestCode < REQ_OPERATE_ID + 6) {
            Message msg = mHandler.obtainMessage();

            msg.what = aRequestCode;
            if (!TextUtils.isEmpty(aJsonStr)) {
                Map<String, String> nJsonMap = JsonParser.parseJson(aJsonStr, new String[]{"result"});
                String nResult = nJsonMap.get("result");
                msg.obj = nResult;
            } else {
                msg.obj = "";
            }

            mHandler.sendMessage(msg);
        } else if (aRequestCode == REQ_SHARE_ID) {
            Message msg = mHandler.obtainMessage();
            msg.what = aRequestCode;
            if (!TextUtils.isEmpty(aJsonStr)) {

                Map<String, String> nJsonMap = JsonParser.parseJson(aJsonStr, new String[]{"result"});
                String nResult = nJsonMap.get("result");
                msg.obj = nResult;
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
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Matches any locale whose language code is "zh", whatever its region.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
