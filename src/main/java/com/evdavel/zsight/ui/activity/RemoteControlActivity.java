/*
 * Drives a remote-control screen for one device. The DeviceInfo passed in the intent gives the
 * target address, port and a which value. Clicks on the control pad, the menu row and the back row
 * all go through RemoteControl. It packs the command and key status into a RemoteControlPacket and
 * sends it over TCP with NetEngine. Replies and errors from the engine are accepted but not acted
 * on.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INewNetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.RemoteControlType;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.RemoteControlPacket;
import com.evdavel.zsight.ui.view.RemoteControlView;

public class RemoteControlActivity extends Activity
        implements INewNetListener {
    /**
     * Read from the "deviceinfo" intent extra; while it is null, RemoteControl sends nothing.
     */
    private DeviceInfo mDeviceInfo;
    private NetEngine mNetEngine;
    public RemoteControlView mRCView;
    public LinearLayout mLayout_menu;
    public LinearLayout mLayout_back;
    public Button backBtn;
    public Button rightBtn;
    public Button video_playbackBtn;
    public TextView contentTV;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remotecontrolactivity);
        this.mDeviceInfo = ((DeviceInfo)getIntent().getSerializableExtra("deviceinfo"));
        this.mRCView = ((RemoteControlView)findViewById(R.id.rc_view));

        
        ViewGroup.LayoutParams params = this.mRCView.getLayoutParams();
        // The pad is made square at four fifths of the screen width. For a 1080-pixel-wide screen
        // that is 1080 * 4 / 5 = 864 pixels per side; multiplying before dividing keeps integer
        // rounding to one step.
        params.width = (getResources().getDisplayMetrics().widthPixels * 4 / 5);
        params.height= (params.width);
        
        // The view reports which command was hit and its key status, and both are passed straight
        // on to RemoteControl.
        this.mRCView.setOnClickListener(new RemoteControlView.RemoteControlListener()
        {
            public void onRemoteControlClick(int aCmd, int aStatus)
            {
                RemoteControlActivity.this.RemoteControl(aCmd, aStatus);
            }
        });
        this.mLayout_menu = ((LinearLayout)findViewById(R.id.layout_menu));
        this.mLayout_menu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View aV)
            {
                // The menu and back rows each send a single key-up event for their fixed command.
                RemoteControlActivity.this.RemoteControl(RemoteControlType.GUI_MAINMENU_KEY, RemoteControlType.GUI_KEY_UP);
            }
        });
        this.mLayout_back = ((LinearLayout)findViewById(R.id.layout_back));
        this.mLayout_back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View aV)
            {
                RemoteControlActivity.this.RemoteControl(RemoteControlType.GUI_ESC_KEY, RemoteControlType.GUI_KEY_UP);
            }
        });
        initTitleView();
        // RemoteControl relies on this engine. Clicks can only arrive after onCreate returns, so
        // it is set by the time they do.
        this.mNetEngine = NetEngine.getInstance();
    }

    private void initTitleView() {
        this.backBtn = ((Button) findViewById(R.id.back));
        this.backBtn.setVisibility(View.VISIBLE);
        this.contentTV = ((TextView) findViewById(R.id.title_content));
        this.video_playbackBtn = ((Button) findViewById(R.id.title_video_playback));
        this.rightBtn = ((Button) findViewById(R.id.title_right_button));
        this.backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RemoteControlActivity.this.onBackPressed();
            }
        });
        setTitleContent(R.string.rc_title);
    }

    public void closeKeyBoard(EditText editText)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void setTitleContent(int resid) {
        setTitleContent(getString(resid));
    }

    public void setTitleContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            this.contentTV.setVisibility(View.VISIBLE);
            this.contentTV.setText(content);
        } else {
            this.contentTV.setVisibility(View.GONE);
        }
    }

    public void setError(EditText editText, String info) {
        CharSequence error = Html.fromHtml("<font color=#000000>" + info + "</font>");
        editText.setError(error);
        editText.requestFocus();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    private void RemoteControl(int aCmd, int aStatus)
    {
        if (this.mDeviceInfo != null)
        {
            RemoteControlPacket rcp = new RemoteControlPacket();
            // The packet carries the device's which value together with the command and status.
            rcp.packagePacket(this.mDeviceInfo.which, aCmd, aStatus);
            // The command goes to the device's video port, and this activity is registered as the
            // listener for the exchange.
            this.mNetEngine.sendByTCP(this.mDeviceInfo.ipaddr, 
                                      this.mDeviceInfo.videoPort,
                                      this, rcp);
        }
    }

    /**
     * Returning false leaves every received packet unhandled here.
     */
    public boolean handleRecData(BaseClient aC, BaseDataPacket aDP)
    {
        return false;
    }

    /**
     * Send errors are ignored, so a failed command gives the user no feedback.
     */
    public void handleError(short aHandleID, int aErrorCode){
    }
    
}
