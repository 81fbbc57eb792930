/*
 * Lets the user switch a camera device's wifi on or off and join one of the access points it
 * reports, then waits for the device to show up again on the LAN. onCreate reads the DeviceInfo
 * extra, asks the device for its system parameters and starts a background scan. Scan results and
 * network replies come back through the worker thread and handleRecData, and both post numbered
 * messages to mHandler so that every widget change happens on the main thread. After a successful
 * join, message 9 ticks every 100 ms and broadcasts a LAN search request until doOnReceive finds
 * the device's stored record with a different mac and posts message 10. Back returns RESULT_OK
 * with the new DeviceInfo only once that has happened.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.WIFIAp;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.CMDConstants;
import com.evdavel.zsight.net.datapacket.DeviceWifi;
import com.evdavel.zsight.net.datapacket.SystemParameterDataPacket;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.ui.adapter.WifiAdapter;
import com.evdavel.zsight.ui.view.LoadView;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the access point list and as the INetListener handed to
 * NetEngine.SendData, so both kinds of parameter reply land in handleRecData.
 */
public class WifiSettingActivity extends Activity implements AdapterView.OnItemClickListener, INetListener {
    private Button back;
    private Button right;
    private TextView title;

    private DeviceInfo mDeviceInfo;
    private ListView mListView;
    private WifiAdapter adapter;
    private List<WIFIAp> listAps;

    private CheckBox cb_Connect;
    private LoadView mLoad;
    /**
     * The access point tapped last. ConnectWifi and MyDialog read it, so it must be set before
     * either runs, as onItemClick does.
     */
    private WIFIAp CurrentSelect;
    /**
     * Lets setWifiStatuInfo override the first "off" report once. It is cleared only in that
     * branch, so it stays true while the device keeps reporting "on".
     */
    private boolean isFirstTime = true;
    private boolean isOpenCheckBox = false;
    /**
     * The last wifi state known from the device or from a confirmed set. The checkbox listener
     * sends a change only when the box disagrees with it.
     */
    public boolean mWifiIsOpen = false;
    /**
     * 等待设备重连的倒计时，每100毫秒递减1
     */
    public int mCount = 15;

    /**
     * The prompt shown when the reconnect countdown reaches zero. Back and message 10 dismiss it
     * if it is still showing.
     */
    private Dialog mConfirDlg;

    /**
     * Disabled while waiting for the device, and only message 10 enables it. Its enabled state
     * both stops the message 9 loop and decides the result in Back.
     */
    private Button btnKnow;

    /**
     * Registered in onStart and unregistered in onStop, so search-complete broadcasts reach
     * doOnReceive only while the activity is visible.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            doOnReceive(context, intent);
        }
    };

    /**
     * Created with the activity on the main thread, so it runs every message there. Worker threads
     * and network callbacks only post codes 1 to 10 here.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // obj is the list a GetAllWifiAps worker filled. Copying it into listAps keeps the
            // adapter's list object the same.
            case 1:
                listAps.clear();
                listAps.addAll((List<WIFIAp>) msg.obj);
                LoadFinish();
                break;
            case 2:
                wifiConnectSucessed();
                break;
            case 3:
                wifiConnectFailed();
                break;
            case 4:
                wifiSetSucessed();
                break;
            case 5:
                wifiSetFailed();
                break;
            // Messages 6 and 7 come from handleRecData after the device reports its wifi switch on
            // or off.
            case 6:
                setWifiStatuInfo(true);
                break;
            case 7:
                setWifiStatuInfo(false);
                break;
            // Posted 30 seconds after wifi is switched on, to rescan once the device has had time
            // to find networks.
            case 8:
                GetAllWifiAps();
                break;
            // One tick of the reconnect wait, every 100 ms. Starting at 150 the button reads (15),
            // then (14) at 140, and so on; at 0 the prompt appears. Ticks keep coming while the
            // prompt is open, so mCount goes below zero and the label stops changing until
            // Continue resets it.
            case 9:
                mCount--;
                if (mCount == 0) {
                    if (mConfirDlg != null && mConfirDlg.isShowing()) {
                        mConfirDlg.dismiss();
                    }
                    showConfirDialog();
                }
                if (mCount >= 0 && mCount % 10 == 0) {
                    btnKnow.setText(getString(R.string.know) + "(" + mCount / 10 + ")");
                }
                // Each tick asks for a LAN device search. A finished search comes back as a
                // broadcast to mReceiver.
                Intent intent = new Intent("com.evdavel.zsight.device_search_lan_receiver");
                sendBroadcast(intent);
                // The loop reposts itself until message 10 enables the button, or until Back
                // removes the pending ticks.
                if (!btnKnow.isEnabled()) {
                    mHandler.sendEmptyMessageDelayed(9, 100);
                }
                break;
            // Posted by doOnReceive once the device's record has changed. It ends the wait and
            // lets Back report success.
            case 10:
                if (mHandler.hasMessages(9)) {
                    mHandler.removeMessages(9);
                }
                if (mConfirDlg != null && mConfirDlg.isShowing()) {
                    mConfirDlg.dismiss();
                }
                btnKnow.setEnabled(true);
                btnKnow.setText(getString(R.string.know));
                Toast.makeText(WifiSettingActivity.this, getString(R.string.set_wifi_success), Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
            }
        }
    };
    /**
     * 连接成功后的界面布局
     */
    private View connetcSucView;

    public Dialog mPasswordDlg;

    public String mPwd;
    /**
     * 是否是主动设置wifi
     */
    public boolean mIsSetWifiAp = false;

    /**
     * Builds a new dialog on every call. Continue restarts the 15 second wait; Give up leaves as
     * canceled, because the button is still disabled.
     */
    private void showConfirDialog() {
        mConfirDlg = new Dialog(WifiSettingActivity.this, R.style.CustomrTheme);
        // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout is visible.
        mConfirDlg.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
        View view = LayoutInflater.from(WifiSettingActivity.this).inflate(R.layout.exit_dlg, null);
        mConfirDlg.setContentView(view);

        TextView mTitle = (TextView) view.findViewById(R.id.title);
        mTitle.setText(R.string.wifi_setting);
        TextView mMessage = (TextView) view.findViewById(R.id.message);
        mMessage.setText(R.string.set_wifi_msg);

        Button nOkBt = (Button) view.findViewById(R.id.okbt);
        nOkBt.setText(R.string.set_wifi_continue);
        nOkBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCount = 15 * 10;
                btnKnow.setText(getString(R.string.know) + "(" + mCount / 10 + ")");
                mConfirDlg.dismiss();
            }
        });

        Button nCancelBt = (Button) view.findViewById(R.id.cancelbt);
        nCancelBt.setText(R.string.set_wifi_giveup);
        nCancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirDlg.dismiss();
                Back();
            }
        });
        // Touches outside the dialog do not close it, so the user has to pick Continue or Give up.
        mConfirDlg.setCanceledOnTouchOutside(false);
        mConfirDlg.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting);
        // Needs a "Device" extra. Without any extras getExtras() returns null and this line
        // throws.
        mDeviceInfo = (DeviceInfo) getIntent().getExtras().get("Device");
        initView();
        listAps = new ArrayList<WIFIAp>();
        adapter = new WifiAdapter(this, listAps);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        connetcSucView = findViewById(R.id.connect_suc);

        btnKnow = (Button) findViewById(R.id.btn_know);
        // Stays disabled until message 10, which keeps Back reporting RESULT_CANCELED until then.
        btnKnow.setEnabled(false);
        btnKnow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Back();
            }
        });

        /***
         * 获取摄像头wifi开关状态
         */
        sendGetWifiSattu();

        // The status request and the scan run in parallel. The status reply arrives through
        // handleRecData and the scan result arrives as message 1.
        GetAllWifiAps();
    }

    /**
     * Removes pending ticks first so no message 9 runs after finish, and dismisses the prompt so
     * its window is not left attached. RESULT_OK with the possibly replaced DeviceInfo is returned
     * only when message 10 has enabled btnKnow.
     */
    public void Back() {
        if (mHandler.hasMessages(9)) {
            mHandler.removeMessages(9);
        }
        if (mConfirDlg != null && mConfirDlg.isShowing()) {
            mConfirDlg.dismiss();
        }
        if (btnKnow.isEnabled()) {
            Intent mIntent = new Intent();
            mIntent.putExtra("Device", mDeviceInfo);
            setResult(RESULT_OK, mIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * An empty result leaves the loading view showing the failure text and keeps the list hidden.
     * The refresh button is enabled again either way.
     */
    private void LoadFinish() {
        if (listAps.size() <= 0) {
            mLoad.stop(R.string.get_wifiaps_fails);
        } else {
            mLoad.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        right.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * On the first "off" report after parameters have arrived, the box is checked anyway. Because
     * mWifiIsOpen is then false, the checkbox listener sends a switch-on request unless
     * mIsSetWifiAp is set. Later reports only mirror the device, and since mWifiIsOpen already
     * matches, the listener sends nothing.
     */
    private synchronized void setWifiStatuInfo(boolean value) {
        if (isFirstTime && !value && mSystemData != null) {
            cb_Connect.setChecked(true);
            isFirstTime = false;
        } else {
            cb_Connect.setChecked(value);
        }
    }

    /**
     * Clears the shown list on the main thread before the worker starts, so the list is empty
     * while loading. The worker blocks on the device query and posts its result as message 1.
     */
    private void GetAllWifiAps() {
        mLoad.start(R.string.loading);
        mListView.setVisibility(View.GONE);
        listAps.clear();
        adapter.notifyDataSetChanged();
        new Thread() {
            public void run() {
                DeviceWifi deviceWifi = new DeviceWifi();
                // The worker fills its own list. Message 1 puts it into listAps, the list the
                // adapter shows, on the main thread.
                List<WIFIAp> nAps = new ArrayList<WIFIAp>();
                deviceWifi.getAllWifiAps(mDeviceInfo.ipaddr, mDeviceInfo.videoPort, nAps);
                mHandler.obtainMessage(1, nAps).sendToTarget();
            };
        }.start();
    }

    /**
     * Swaps the list for the success view, disables btnKnow and starts the 150-tick countdown that
     * message 9 drives. mIsSetWifiAp stays true, so checkbox changes send nothing from here on.
     */
    private void wifiConnectSucessed() {
        connetcSucView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        mLoad.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        right.setVisibility(View.GONE);

        btnKnow.setEnabled(false);
        mCount = 15 * 10;
        btnKnow.setText(getString(R.string.know) + "(" + mCount / 10 + ")");
        mHandler.sendEmptyMessageDelayed(9, 100);

    }

    /**
     * Clears mIsSetWifiAp so the checkbox can send wifi switches again, and leaves the list in
     * place for another try.
     */
    private void wifiConnectFailed() {
        mIsSetWifiAp = false;
        mLoad.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.wifi_connect_faild), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs after the device returns back code 0 for a wifi switch, and the checkbox state becomes
     * the known state. When wifi is on, a rescan follows in 30 seconds as message 8. When it is
     * off, the list is emptied and the loading view shows the wifi-off text.
     */
    private void wifiSetSucessed() {
        mIsSetWifiAp = false;
        mWifiIsOpen = cb_Connect.isChecked();
        if (mWifiIsOpen) {
            mLoad.start(R.string.loading);
            mHandler.sendEmptyMessageDelayed(8, 30000);
        } else {
            mLoad.stop(R.string.wifi_off);
            listAps.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unchecking the box fires its listener. The listener sends a switch-off request only if
     * mWifiIsOpen is true.
     */
    private void wifiSetFailed() {
        mIsSetWifiAp = false;
        cb_Connect.setChecked(false);
        ShowToast(R.string.set_failed);
    }

    private void ShowToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends CurrentSelect, whose passwd the caller has already filled, to the device on a worker
     * thread. The blocking result becomes message 2 or 3.
     */
    private void ConnectWifi() {
        mLoad.start("");
        new Thread() {
            public void run() {
                DeviceWifi deviceWifi = new DeviceWifi();
                if (deviceWifi.setWifiAp(CurrentSelect, mDeviceInfo.ipaddr, mDeviceInfo.videoPort)) {
                    mHandler.sendEmptyMessage(2);
                } else {
                    mHandler.sendEmptyMessage(3);
                }
            };
        }.start();

    }

    /**
     * Only entries with connectStatus 0 react. A non-zero encryptionProtocol opens MyDialog to ask
     * for a password; otherwise an empty password is sent right away.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CurrentSelect = listAps.get(position);
        if (CurrentSelect.connectStatus == 0) {
            if (CurrentSelect.encryptionProtocol != 0) {
                MyDialog md = new MyDialog(this, R.style.CustomrTheme);
                md.show();
            } else {
                mIsSetWifiAp = true;
                CurrentSelect.passwd = "".getBytes();
                ConnectWifi();
            }
        }
    }

    /**
     * Must run before anything touches the views. onCreate calls it before creating the adapter
     * and before any message can arrive.
     */
    private void initView() {
        title = (TextView) findViewById(R.id.title_content);
        title.setText(R.string.wifi_connection);
        title.setVisibility(View.VISIBLE);

        back = (Button) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Back();
            }
        });
        right = (Button) findViewById(R.id.title_right_button);
        right.setVisibility(View.VISIBLE);
        right.setBackgroundResource(R.drawable.selector_btn_refresh);
        right.setEnabled(true);

        // Refresh also clears mIsSetWifiAp, which allows checkbox-driven switches again.
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mIsSetWifiAp = false;
                GetAllWifiAps();
            }
        });

        cb_Connect = (CheckBox) findViewById(R.id.cb_connect);
        cb_Connect.setChecked(false);
        cb_Connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.GONE);
                }
                // Sends only when the box disagrees with mWifiIsOpen and no access point join is
                // in progress, so setChecked calls that just mirror the device are not echoed
                // back. Example: with mWifiIsOpen false and mIsSetWifiAp false, a user check sends
                // a switch-on request.
                if (!mIsSetWifiAp && (mWifiIsOpen && !isChecked || !mWifiIsOpen && isChecked)) {
                    LogUtils.e(true, "onCheckedChanged=" + isChecked);
                    if (isChecked) {
                        ShowToast(R.string.wifi_setting_waitting);
                    }
                    // The request is built from the parameters downloaded earlier. Before the
                    // first CMD_R_DEV_PARA reply nothing is sent, and the box state is only local.
                    if (mSystemData != null) {
                        SystemParameterDataPacket mDataPacket = new SystemParameterDataPacket();
                        mDataPacket.setWIFIStatue(mSystemData, isChecked);
                        NetEngine.SendData(mDataPacket, mDeviceInfo.ipaddr, mDeviceInfo.videoPort,
                                WifiSettingActivity.this);
                    }
                }
            }
        });
        mListView = (ListView) findViewById(R.id.lv_wiifi);
        // The list starts hidden and the loading view starts shown. The checkbox, LoadFinish and
        // the message handlers change them later.
        mListView.setVisibility(View.GONE);
        mLoad = (LoadView) findViewById(R.id.loading);
        mLoad.setVisibility(View.VISIBLE);

    }

    // 设置密码错误的显示信息
    public void setError(EditText editText, int res) {
        setError(editText, getString(res));
    }

    /**
     * Wraps the text in a black font tag through Html.fromHtml, shows it as the field's error,
     * then focuses the field.
     */
    public void setError(EditText editText, String info) {
        CharSequence errorInfo = Html.fromHtml("<font color=#000000>" + info + "</font>");
        editText.setError(errorInfo);
        editText.requestFocus();
    }

    /**
     * Password prompt for the encrypted access point in CurrentSelect. Its title names that point,
     * and Save starts the join.
     */
    public class MyDialog extends Dialog {

        private Button saveButton;
        private Button cancelButton;
        private EditText password;
        private TextView mTitle;
        Context context;

        public MyDialog(Context context) {
            super(context);
            this.context = context;

        }

        public MyDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate. As with the countdown prompt, the empty BitmapDrawable
            // leaves the window background blank.
            getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
            super.onCreate(savedInstanceState);
            setContentView(R.layout.set_wifi_password_dialog);

            saveButton = (Button) findViewById(R.id.save);
            cancelButton = (Button) findViewById(R.id.cancel);
            password = (EditText) findViewById(R.id.password);
            password.setSelection(0);
            saveButton.setOnClickListener(saveListener);
            cancelButton.setOnClickListener(cancelListener);
            mTitle = (TextView) findViewById(R.id.title);
            // routeDeviceName bytes are turned into text with the platform default charset.
            String str = context.getResources().getString(R.string.input_wifi_password,
                    new String(CurrentSelect.routeDeviceName));
            mTitle.setText(str);

        }

        private android.view.View.OnClickListener saveListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("save click");
                String pwd = password.getText().toString();
                // An empty field shows the not_null error and keeps the dialog open. The dialog
                // also stays open when Utils.isNetWorkOk returns false.
                if (pwd != null && pwd.length() > 0) {
                    if (Utils.isNetWorkOk(WifiSettingActivity.this)) {
                        mIsSetWifiAp = true;
                        // The password goes out as default-charset bytes. mIsSetWifiAp is set
                        // first so the checkbox stays quiet during the join.
                        CurrentSelect.passwd = pwd.getBytes();
                        ConnectWifi();
                        MyDialog.this.dismiss();
                    } else {
                        ShowToast(R.string.network_unavailable);
                    }
                } else {
                    setError(password, R.string.not_null);
                }
            }
        };

        private android.view.View.OnClickListener cancelListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDialog.this.dismiss();
            }
        };

    }

    /**
     * Raw system parameters from the last CMD_R_DEV_PARA reply. Wifi switch requests are built
     * from it, and its presence also enables the first-time override in setWifiStatuInfo.
     */
    private byte[] mSystemData;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evdavel.zsight.net.client.INetListener#handleRecData(com.evdavel.zsight.
     * net.client.BaseClient,
     * com.evdavel.zsight.net.datapacket.BaseDataPacket)
     */
    @Override
    public int handleRecData(BaseClient client, BaseDataPacket packet) {
        // Other packet types are ignored, and 0 is returned in every case.
        if (packet instanceof SystemParameterDataPacket) {
            short cmd = packet.getCmd();
            int state = -1;
            // 系统参数下载回应
            if (cmd == CMDConstants.CMD_R_DEV_PARA) {
                byte wifiStatue = ((SystemParameterDataPacket) packet).getWIFIStatue();
                // The data is stored and mWifiIsOpen is updated before message 6 or 7 is posted,
                // so the checkbox listener already sees the new state when setWifiStatuInfo runs.
                mSystemData = ((SystemParameterDataPacket) packet).getData();
                /***
                 * wifi开关打开
                 */
                mWifiIsOpen = wifiStatue == 1 ? true : false;
                if (wifiStatue == 1) {
                    mHandler.sendEmptyMessage(6);
                } else {
                    /***
                     * wifi开关关闭
                     */
                    mHandler.sendEmptyMessage(7);
                }
            // 系统参数上传回应
            } else if (cmd == CMDConstants.CMD_S_DEV_PARA) {
                // Back code 0 goes to wifiSetSucessed through message 4. Any other value goes to
                // wifiSetFailed through message 5.
                state = ((SystemParameterDataPacket) packet).getBackCode();
                if (state == 0) {
                    mHandler.sendEmptyMessage(4);
                } else {
                    mHandler.sendEmptyMessage(5);
                }
            }
        }
        return 0;
    }

    @Override
    public void onRunning(BaseClient client) {

    }

    /**
     * Asks the device for its system parameters. The reply is the CMD_R_DEV_PARA case in
     * handleRecData.
     */
    private void sendGetWifiSattu() {
        SystemParameterDataPacket mDataPacket = new SystemParameterDataPacket();
        mDataPacket.preDownloadSystemData();
        NetEngine.SendData(mDataPacket, mDeviceInfo.ipaddr, mDeviceInfo.videoPort, WifiSettingActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdavel.zsight.device_search_complete");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    /**
     * Looks up this deviceID among rows whose isAdd equals the current user id and reads only the
     * first match. A different mac means the stored record changed: it replaces mDeviceInfo, which
     * Back returns, and message 10 ends the wait. The cursor is closed in finally even if reading
     * throws.
     */
    public void doOnReceive(Context context, Intent intent) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ProviderConstants.DeviceInfoDB.CONTENT_URI,
                    ProviderConstants.DeviceInfoDB.sProject,
                    "deviceID=? AND isAdd=" + ZsightApp.getUserid(),
                    new String[] { String.valueOf(mDeviceInfo.deviceID) }, null);
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                DeviceInfo nDevice = DeviceInfoAdapter.getDevice(cursor);
                if (!nDevice.mac.equalsIgnoreCase(mDeviceInfo.mac)) {
                    mDeviceInfo = nDevice;
                    mHandler.sendEmptyMessage(10);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A back key press goes through Back so the countdown cleanup and the result are handled.
     * Other key actions and other keys fall through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Back();
                retval = true;
            }
            break;
        }
        if (!retval) {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }
}
