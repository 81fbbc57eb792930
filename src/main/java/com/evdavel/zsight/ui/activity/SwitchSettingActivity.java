/*
 * Lets the user turn a camera on or off and open its schedule screen. The DeviceInfo arrives in
 * the EXTRA_DEVICE_ITEM intent extra. Tapping the switch icon shows a spinner and posts a
 * device_on change through the shared HttpClient. The reply reaches HandleHttpData, is reduced to
 * its result field and is handed to mHandler, which flips the switch and commits the value to
 * deviceInfo on success. The schedule row is visible only while the device is on, and the back
 * button returns the possibly updated deviceInfo to the caller.
 */
package com.evdavel.zsight.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.utils.DialogUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

public class SwitchSettingActivity extends BaseActivity implements
        View.OnClickListener, HttpClient.HttpResult {

    private View mItemSwitch;
    private View mItemSchedule;
    private TextView mTvSwitch;
    private TextView mTvSchedule;
    private ImageView mIvSwitch;
    private ProgressBar mPbarLoading;
    private LinearLayout item_schedule_set;
    private DeviceInfo deviceInfo;
    /**
     * Holds the pending device_on value between the request and its reply; deviceInfo itself
     * changes only after a successful reply.
     */
    private DeviceInfo tempDeviceInfo;
    private ProgressDialog pBarDialog;
    /**
     * Switch state captured when a click arrives; the success branch of mHandler sets the switch
     * to the opposite of it.
     */
    private boolean isOpen;

    public static final String RESULT_CAMERA_SCHEDULE_SET = "camera_schedule_set";
    public static final String EXTRA_DEVICE_ITEM = "device_item";
    public static final String EXTRA_SCHEDULE_TYPE = "schedule_type";
    public static final String KEY_DEVICE_SCHEDULE = "device_schedule";
    public static final String KEY_DEVICE_ON = "device_on";

    public static final int REQ_CAMERA_SETTING = 1;
    public static final int REQ_CAMERA_SCHEDULE_SET = 2;

    /**
     * States for setToggleState: LOADING hides the icon and shows the spinner, OPENED and CLOSED
     * show the icon and set its selection, and LOAD_CANCEL shows the icon while leaving its
     * selection as it was.
     */
    public static final int TOGGLE_LOADING = 0;
    public static final int TOGGLE_OPENED = 1;
    public static final int TOGGLE_CLOSED = 2;
    public static final int TOGGLE_LOAD_CANCEL = 3;//请求失败或取消

    /**
     * Values stored in DeviceInfo.device_on; setSwitchState treats every value other than TURN_OFF
     * as on.
     */
    public static final int TURN_OFF = 0;
    public static final int TURN_ON = 1;


    private boolean isToggleOpened(View v) {
        ImageView iv = (ImageView) v.findViewById(R.id.item_iv_switch);
        return iv.isSelected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_switch_setting);
        super.onCreate(savedInstanceState);
        // createTempDeviceInfo and setSwitchState read deviceInfo directly, so the caller has to
        // supply EXTRA_DEVICE_ITEM.
        this.deviceInfo= (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE_ITEM);
        createTempDeviceInfo();
        initTitle();
        initView();
        setSwitchState();
    }


    @Override
    protected void onDestroy() {
        HttpClient.getInstance().removeListener(this);
        super.onDestroy();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title_content);
        title.setText(R.string.camera_schedule);
        title.setVisibility(View.VISIBLE);

        Button back = (Button) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button always returns RESULT_OK with deviceInfo, which carries the new
                // device_on only if a toggle request succeeded.
                Intent intent = new Intent();
                intent.putExtra(RESULT_CAMERA_SCHEDULE_SET, deviceInfo);
                SwitchSettingActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void initView() {
        mItemSwitch = findViewById(R.id.item_switch_set);
        mItemSchedule = findViewById(R.id.item_schedule_set);
        mTvSwitch = (TextView) mItemSwitch.findViewById(R.id.item_tv_key);
        mIvSwitch = (ImageView) mItemSwitch.findViewById(R.id.item_iv_switch);
        mPbarLoading = (ProgressBar) mItemSwitch
                .findViewById(R.id.item_par_loading);
        mTvSchedule = (TextView) mItemSchedule.findViewById(R.id.item_tv_key);
        mIvSwitch.setOnClickListener(this);
        mItemSchedule.setOnClickListener(this);
        mTvSwitch.setText(R.string.camera_schedule_camera);
        mTvSchedule.setText(R.string.camera_turnoff);
        item_schedule_set= (LinearLayout) findViewById(R.id.item_schedule_set);
    }

    /*
    *设置Switch更新UI
    */
    private void setSwitchState(){
        // A device_on of TURN_OFF shows the switch closed and hides the schedule row; any other
        // value shows it open with the row visible.
        if(deviceInfo.device_on==TURN_OFF){
            setToggleState(TOGGLE_CLOSED);
            item_schedule_set.setVisibility(View.GONE);
        }else{
            setToggleState(TOGGLE_OPENED);
            item_schedule_set.setVisibility(View.VISIBLE);
        }
    }

    private void setToggleState(int state) {
        mIvSwitch.setVisibility(state == TOGGLE_LOADING ? View.GONE
                : View.VISIBLE);
        mPbarLoading.setVisibility(state == TOGGLE_LOADING ? View.VISIBLE
                : View.GONE);
        if (state == TOGGLE_OPENED) {
            mIvSwitch.setSelected(true);
        } else if (state == TOGGLE_CLOSED) {
            mIvSwitch.setSelected(false);
        }
    }


    @Override
    public void onClick(View view) {
        isOpen = isToggleOpened(mItemSwitch);
        int newStart = 0;
        switch (view.getId()) {
            case R.id.item_iv_switch:
                setToggleState(TOGGLE_LOADING);
                // Example: device_on 0 gives newStart 1, so the request sends device_on=1 with
                // REQ_CAMERA_SETTING, and the spinner stays until the reply is handled.
                newStart = deviceInfo.device_on != TURN_ON ? TURN_ON : TURN_OFF;
                modifyAttribute(deviceInfo, KEY_DEVICE_ON, newStart, REQ_CAMERA_SETTING);
                break;
            case R.id.item_schedule_set:
                Intent nSchedule = new Intent(SwitchSettingActivity.this,ScheduleSetActivity.class);
                nSchedule.putExtra(EXTRA_DEVICE_ITEM,deviceInfo);
                nSchedule.putExtra(EXTRA_SCHEDULE_TYPE,ScheduleSetActivity.SCHEDULE_DEVICE_ON);
                startActivityForResult(nSchedule,REQ_CAMERA_SCHEDULE_SET);
                break;
            default:
                break;
        }
    }


    @Override
    public void doHandlerMessage(Message msg) {

    }

    @Override
    public void doOnChange(boolean selfChange) {

    }

    @Override
    public void doOnReceive(Context context, Intent intent) {

    }

    private Handler mHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void dispatchMessage(android.os.Message aMsg) {
            switch (aMsg.what) {
                case REQ_CAMERA_SETTING:
                    // On an "ok" result the switch flips opposite to isOpen, and the pending
                    // tempDeviceInfo.device_on is committed to deviceInfo. On any other result the
                    // switch is restored, deviceInfo is left unchanged, and a toast is shown.
                    if (Utils.IsSuccess((String) aMsg.obj)) {
                        int newState;
                        if (isOpen) {
                            newState = TOGGLE_CLOSED;
                        } else {
                            newState = TOGGLE_OPENED;
                        }
                        // Same visibility and selection steps as setToggleState, plus toggling the
                        // schedule row so that it appears only when the switch ends up open.
                        mIvSwitch
                                .setVisibility(newState == TOGGLE_LOADING ? View.GONE
                                        : View.VISIBLE);
                        mPbarLoading
                                .setVisibility(newState == TOGGLE_LOADING ? View.VISIBLE
                                        : View.GONE);
                        if (newState == TOGGLE_OPENED) {
                            mIvSwitch.setSelected(true);
                            deviceInfo.device_on=tempDeviceInfo.device_on;
                            item_schedule_set.setVisibility(View.VISIBLE);
                        } else if (newState == TOGGLE_CLOSED) {
                            mIvSwitch.setSelected(false);
                            deviceInfo.device_on=tempDeviceInfo.device_on;
                            item_schedule_set.setVisibility(View.GONE);
                        }
                    } else {
                        setToggleState(TOGGLE_LOAD_CANCEL);
                        Toast.makeText(SwitchSettingActivity.this,
                                R.string.acceptfriendfail, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;


            }
            // The message still goes through the default dispatch, which calls handleMessage; that
            // method is not overridden here.
            super.dispatchMessage(aMsg);
        }

    };

    /**
     * send http post request to modify attribute.
     *
     * @param deviceInfo device to modify
     * @param key,value attribute name and new value
     * @param req request code
     */
    public void modifyAttribute(DeviceInfo deviceInfo, String key, int value,int req) {
        // The dialog kept in pBarDialog is dismissed by HandleHttpData when the REQ_CAMERA_SETTING
        // reply arrives.
        pBarDialog = DialogUtils.showProgressDialog(this,
                getString(R.string.waitting));
        // The pending value goes into tempDeviceInfo.device_on whatever key is passed, because the
        // success path in mHandler copies that field into deviceInfo.
        tempDeviceInfo.device_on=value;
        // Builds a form body such as tokenid=<token>&physical_id=<deviceID>&device_on=1.
        String nParams = "tokenid=" + ZsightApp.getTokenId();
        nParams += "&physical_id=" + deviceInfo.deviceID;
        nParams += "&" + key + "=" + String.valueOf(value);
        // Registering this activity as the listener routes the reply to HandleHttpData; onDestroy
        // removes the registration.
        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(
                Constants.MODIFDEVICNAMEEURL, nParams, req);
    }

    /**
     * Copies the alarm, notification and identity fields from deviceInfo into a new DeviceInfo.
     * device_on is not copied here; modifyAttribute sets it before each request.
     */
    public void createTempDeviceInfo() {
        tempDeviceInfo = new DeviceInfo();
        tempDeviceInfo.alarm_email = deviceInfo.alarm_email;
        tempDeviceInfo.alarm_email_switch = deviceInfo.alarm_email_switch;
        tempDeviceInfo.alarm_interval = deviceInfo.alarm_interval;
        tempDeviceInfo.alarm_sensitivityl = deviceInfo.alarm_sensitivityl;
        tempDeviceInfo.DeviceExtendCapacity = deviceInfo.DeviceExtendCapacity;
        tempDeviceInfo.deviceID = deviceInfo.deviceID;
        tempDeviceInfo.notification = deviceInfo.notification;
        tempDeviceInfo.notify_schedule = deviceInfo.notify_schedule;
        tempDeviceInfo.notify_when = deviceInfo.notify_when;
    }



    @Override
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
        // Only REQ_CAMERA_SETTING replies are handled.
        if (aRequestCode == REQ_CAMERA_SETTING) {
            DialogUtils.dismissProgressDialog(pBarDialog);
            Message msg = mHandler.obtainMessage();
            msg.what = REQ_CAMERA_SETTING;
            // A null or empty body is passed on as an empty string instead of being parsed.
            // Otherwise, only the result key of the parsed JSON is forwarded to mHandler as
            // msg.obj.
            if (!TextUtils.isEmpty(aJsonStr)) {
                String nResult = JsonParser.parseJson(aJsonStr,
                        new String[]{"result", "data", "addition"})
                        .get("result");
                msg.obj = nResult;
            } else {
                msg.obj = "";
            }
            // The reply is handed to mHandler so that the view changes happen on the thread that
            // created the handler.
            mHandler.sendMessage(msg);
        }
    }
}
