/*
 * Shows live video for one device's channels and runs the capture, recording, audio, two-way talk,
 * stream-quality and pan/tilt controls around it. Device data comes from the fragment arguments in
 * onActivityCreated and again through updatePlayStatus, which posts a delayed message that starts
 * the VideoViewEx for the current channel. The views report back by messages to LiveViedoHandler,
 * which passes them to doMessage only while isNeedToPlay is set. Talk setup goes through a TCP
 * packet, NVRAudioManager or P2PManager, and the TCP and NVR replies return as handler messages. A
 * 200 ms ticker sends queued pan/tilt commands.
 */
package com.evdavel.zsight.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.audiodata.AudioPlayer;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INewNetListener;
import com.evdavel.zsight.net.client.NVRAudioManager;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.AudioCoderParam;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.datapacket.AudioDataPacket;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.PtzDataPacket;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.ui.activity.ImageDetailActivity;
import com.evdavel.zsight.ui.activity.MessageActivity;
import com.evdavel.zsight.ui.activity.OnShowFragmentListener;
import com.evdavel.zsight.ui.activity.RemoteControlActivity;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.ui.adapter.ViewPagerAdapter;
import com.evdavel.zsight.ui.view.MyHorizontalGroup;
import com.evdavel.zsight.ui.view.MyViewPager;
import com.evdavel.zsight.ui.view.PtzControlView;
import com.evdavel.zsight.ui.view.RecordWindow;
import com.evdavel.zsight.ui.view.TalkButton;
import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.PhoneInfo;
import com.evdavel.zsight.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;

public class LiveVideoFragment extends Fragment implements
        View.OnClickListener, ViewPager.OnPageChangeListener,
        TalkButton.OnTalkListener, INewNetListener, PtzControlView.SingleRudderListener, HttpClient.HttpResult {

    /**
     * Suffixes that formatTime1 appends when ZsightApp.isZh is false; ZH_AM and ZH_PM replace them
     * otherwise.
     */
    private static final String AM = "AM";
    private static final String PM = "PM";

    private static final String ZH_AM = "上午";
    private static final String ZH_PM = "下午";

    /**
     * What-code of the message HandleHttpData posts once the time-offset request answers;
     * doMessage then shows or hides the clock text by capability bit 6.
     */
    private static final int MSG_TIMEOFFSET = 2;
    /**
     * Request code sent with the time-zone POST so HandleHttpData can tell this reply apart from
     * others delivered by the shared HttpClient.
     */
    private static final int REQ_TIMEOFFSET_CODE = 1;

    private OnShowFragmentListener mCallBack;
    private LinearLayout mBottomLayout;
    /**
     * Created in onActivityCreated, after onCreateView has wired the listeners that post to it,
     * and set to null in onDestroy.
     */
    private LiveViedoHandler mHandler;
    private MyViewPager mVideo;
    private LinearLayout mVideoNum;
    private ViewPagerAdapter mAdapter;
    private AudioDataPacket mAudioPacket;
    private AudioCoderParam mAudioParam;
    /**
     * Pan/tilt direction codes waiting for the PTZ ticker; controlPTZ adds one per steering change
     * and the ticker takes at most one per run.
     */
    private ArrayBlockingQueue<Integer> queue;
    private DeviceInfo mDeviceInfo;
    private Button mRemotecontrol;

    // top
    private LinearLayout mSpeedDataLayout;
    private LinearLayout mSpeedDataLayout_land;
    private LinearLayout mTitleStatusSpeedDataLayout;
    private LinearLayout live_video_horizontal_action_layout;
    private TextView mTitleStatus;
    private Button mBtnMessage;
    private TextView mData;
    private TextView mSpeed;
    private TextView mLine2;
    private long old_totalRx = 0L;
    private long totalRx = 0L;
    private long oldTime = 0L;
    private long startRxData = 0L;
    private Handler mTickerHandler;
    private Runnable mTicker;
    private Handler mPtzCmdHandler;
    private Runnable mPtzCmdTicker;
    private boolean mTickerStopped = false;
    private boolean mPtzCmdTickerStopped = false;
    
    /**
     * Seconds added to the UTC clock shown in the speed text; 0 means not yet known and makes
     * message 104 try compareTimeZone again.
     */
    private int offset_seconds = 0;
    /**
     * Time-zone table, parsed from timeZoneJson on the first compareTimeZone call and reused
     * afterwards.
     */
    private JSONArray array; 
    private String timeZoneJson;
    /**
     * Root view kept across onCreateView calls so the layout is inflated only once; onDestroy sets
     * it back to null.
     */
    private View v;
    
    // center
    private RelativeLayout mVideoPlayLayout;
    private boolean first = true;
    private List<VideoViewEx> mList;

    // talk
    private LinearLayout TalkLayout;
    private FrameLayout mLiveTalkingLayout;
    private LinearLayout mTalkingLayout;
    private ImageView mTalkingPic;

    // ptz
    public PtzControlView mPTZ;
    private Button mPTbt;

    // action
    private Button mCapture, mRecord, mTalkbutton;
    private ImageView captureImage, audioImage, recordImage, dataStreamImage;

    private TalkButton mTalk;
    private Button mAudio, mDataStream;

    /**
     * Current stream code, starting at the code changeDataStream gives the ld item;
     * onActivityCreated moves IsDVR devices to the md code, and initPlayLayout reads it to pick
     * the aspect ratio.
     */
    private short mStream = (short) 0x90A2; // 码流

	/**
	 * Gate read by LiveViedoHandler: while false, every message sent to mHandler is dropped, the
	 * talk timeout included.
	 */
	private boolean isNeedToPlay = false;
    private boolean isRecording = false;
    private boolean isTalking = false;
    /**
     * True once a VideoViewEx has been started; startPlay does nothing while it is set, so channel
     * switches clear it first.
     */
    private boolean isPlaying = false;

    // 默认打开播放时未打开
    private boolean canTalk = false, isLoading = false, isOffline = false;

    private ImageView SnapAnim;

    /**
     * Static, so every instance of this class shares one spinner reference, the one bound by the
     * latest initView.
     */
    public static ProgressBar mLoading;
    /**
     * Holds Configuration.ORIENTATION_LANDSCAPE after a landscape change and -1 after a portrait
     * one; it starts at 0, so layout code treats the first layout as portrait.
     */
    private int isFullScreen;

    private LiveVideoFragment liveVideoFragment = this;
    private NetEngine mNetEngine;
    
    private Context mContext;
    private PopupWindow mPopupWindow;
    private MyHorizontalGroup mGallery;
    private RecordWindow mRecordWindow;

    /**
     * Screen rectangle of the quality button, built on the first touch seen by dispatchTouchEvent
     * and reused afterwards.
     */
    private Rect mRect = null;
    private DisplayMetrics mDisplayMetrics = null;

    /**
     * Talk popup, static and therefore shared by all instances; showTalkWindow(View) replaces it
     * on every call and several message cases set it to null after dismissing it.
     */
    public static PopupWindow popupWindow;
    private ProgressBar mTalkpBar;
    public static int talkstatus; // talkON ret, 0-close, 1-open and success, 2-loading 
    /**
     * Overwritten from the "time" value in the bundle of each 104 message.
     */
    private int mCurrPlayTime = 0; // 当前正在播放的录像部分的开始时间
    /**
     * Static start stamp of a recording; record() zeroes it when starting and measures the clip
     * length against it when stopping.
     */
    public static int mStartTime = 0;

    /**
     * Base name from FileUtils.getFileName; record() swaps its first "####" and "XXXX" for the
     * start and end stamps when renaming the finished files.
     */
    private String mRecordFileName = "";
    
    /**
     * Delay before MSG_TALK_CMD_TIMEOUT fires; the talk result cases remove the pending message,
     * so the timeout acts only on requests that got no answer.
     */
    private static final int TALK_CMD_TIMEOUT_TIME = 10000; // 10秒

    private static final int MSG_TALK_CMD_TIMEOUT = 100002;
    
    // p2p
    public boolean mIsTalkNeedOpenVoice = false;

    private TextView scaleText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallBack = (OnShowFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnShowFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate only when no root is cached; a cached root keeps its child views, and initView
        // below re-binds every field and listener to them.
        if (v == null) {
            v = inflater.inflate(R.layout.video_live, null);
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        initView();
        // Starts locked to portrait; message 4 unlocks rotation to the sensor once playback
        // reports in.
        mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startPtzCmdHandler();
        return v;
    }

    /**
     * Binds the layout's views to fields and attaches their listeners. It runs before
     * onActivityCreated reads mDeviceInfo, so the first play-layout size and stream-button state
     * are computed without device data.
     */
    @SuppressLint("NewApi")
    private void initView() {

        // 设置底部layout
        mBottomLayout = (LinearLayout) v.findViewById(R.id.live_video_action_layout);
        live_video_horizontal_action_layout = (LinearLayout) v.findViewById(R.id.live_video_horizontal_action_layout);
        // 设置上顶部layout
        mTitleStatusSpeedDataLayout = (LinearLayout) v.findViewById(R.id.live_video_title_status_speed_data_layout);
        mSpeedDataLayout = (LinearLayout) v.findViewById(R.id.live_video_speed_data_layout);
        mSpeedDataLayout_land = (LinearLayout) v.findViewById(R.id.live_video_speed_data_layout_land);
        mLine2 = (TextView) v.findViewById(R.id.line2);
        mTitleStatus = (TextView) v.findViewById(R.id.live_video_camera_title_status);

        // 设置播放布局的高度
        mVideoPlayLayout = (RelativeLayout) v.findViewById(R.id.live_video_play_video_layout);
        // With no device yet and the default stream code, initPlayLayout takes its 16:9 branches
        // here.
        initPlayLayout(false);

        // ViewPager
        mVideo = (MyViewPager) v.findViewById(R.id.live_video_camera_video);
        scaleText = (TextView) v.findViewById(R.id.scaleText);
        mList = new ArrayList<VideoViewEx>();
        mAdapter = new ViewPagerAdapter(mList);
        mVideo.setAdapter(mAdapter);
        mVideo.setOnPageChangeListener(this);

        // Consumes every touch on the pager while the PTZ button is visible and selected, so the
        // video cannot be swiped to another channel while the pan/tilt panel is showing.
        mVideo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPTbt.getVisibility() == View.VISIBLE
                        && mPTbt.isSelected()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // talk layout
        TalkLayout = (LinearLayout) v.findViewById(R.id.talk_layout);

        mVideoNum = (LinearLayout) v.findViewById(R.id.live_video_camera_layout);
        mVideoNum.setVisibility(View.GONE);

        mLiveTalkingLayout = (FrameLayout) v.findViewById(R.id.live_video_living);

        mTalkingLayout = (LinearLayout) v.findViewById(R.id.live_video_talking_layout);
        mTalkingLayout.setVisibility(View.GONE);

        mTalkingPic = (ImageView) v.findViewById(R.id.live_video_talking);
        mTalkingPic.setVisibility(View.GONE);

        // 录像，截图
        mRecord = (Button) v.findViewById(R.id.live_video_action_record);
        mRecord.setOnClickListener(this);
        
        mRecord.setSelected(false);

        recordImage = (ImageView) v.findViewById(R.id.action_record);
        recordImage.setOnClickListener(this);
         
        recordImage.setSelected(false);

        mCapture = (Button) v.findViewById(R.id.live_video_action_capture);
        mCapture.setOnClickListener(this);

        captureImage = (ImageView) v.findViewById(R.id.action_capture);
        captureImage.setOnClickListener(this);
        
        captureImage.setSelected(false);

        // ptz
        mPTbt = (Button) v.findViewById(R.id.live_video_pt);
        mPTbt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the PTZ panel and the button's selected state together; the pager touch
                // filter and the portrait layout in onConfigurationChanged read that selected
                // state.
                boolean nIsSelected = mPTbt.isSelected();
                if (nIsSelected) {
                    mPTZ.setVisibility(View.GONE);
                } else {
                    mPTZ.setVisibility(View.VISIBLE);
                }
                mPTbt.setSelected(nIsSelected ? false : true);
            }
        });
        // talk
        mTalk = (TalkButton) v.findViewById(R.id.live_video_action_talk);
        mTalk.setOnTalkListener(this);

        mTalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                // Marks talk as pending and arms the 10 s timeout before any check, so even a
                // refused press ends with MSG_TALK_CMD_TIMEOUT resetting talkstatus.
                talkstatus = 2;
                mHandler.sendEmptyMessageDelayed(MSG_TALK_CMD_TIMEOUT,
                        TALK_CMD_TIMEOUT_TIME);

                if (mDeviceInfo != null && !mDeviceInfo.SupportAudioTalk) {
                    mCallBack.showToast(R.string.live_video_talk_not_support);
                    return;
                }
                if (!isPlaying) {
                    mCallBack.showToast(R.string.live_video_not_play);
                    return;
                }
                if (isLoading || isOffline) {
                    return;
                }
                // When audio is off and no talk is running, audio is opened first and the talk
                // request itself is deferred to message 2714.
                if (!canTalk && !mTalk.IsTalking()) {
                    mIsTalkNeedOpenVoice = true;
                    OpenVoice();
                }

                // Talk is requested directly only when no live talk is open and OpenVoice has not
                // deferred the request; otherwise message 2714 sends it.
                if(ZsightApp.mIsOpenLiveTalk==false){
                	if (!mIsTalkNeedOpenVoice) {
                		setAudioCoderParam();
					}
                }

                // 设置方向不能改变
                setConfiguration();

                // A press while talking ends the talk locally: the recorder is reset, the popup
                // dismissed, which also runs its dismiss listener, and both talk flags are
                // cleared.
                if (mTalk.IsTalking()) {
                    mTalk.initRecord();
                    TalkLayout.setVisibility(View.GONE);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    TalkButton.isRealTalking = false;
                    ZsightApp.mIsOpenLiveTalk = false;
                } else {
                    // The popup opens with its spinner and is made non-focusable and not closed by
                    // outside touches; the success cases 704 and 5007 turn both back on.
                    showTalkWindow(v2);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setFocusable(false);
                    popupWindow.update();
                }
            }
        });
        
        
        mAudio = (Button) v.findViewById(R.id.live_video_action_audio);
        mAudio.setOnClickListener(this);
        // Audio buttons start from the app-wide flag, so their state carries over when the
        // fragment is created again.
        mAudio.setSelected(ZsightApp.mIsOpenLiveAudio);
        
        
        audioImage = (ImageView) v.findViewById(R.id.action_audio);
        audioImage.setOnClickListener(this);
        audioImage.setSelected(ZsightApp.mIsOpenLiveAudio);

        
        mDataStream = (Button) v.findViewById(R.id.live_video_action_quality);
        mDataStream.setOnClickListener(this);

        dataStreamImage = (ImageView) v.findViewById(R.id.action_quality);
        dataStreamImage.setOnClickListener(this);

        SnapAnim = (ImageView) v.findViewById(R.id.snapshot_animation);
        // Uses the default stream code because the device is not known yet; onActivityCreated
        // calls this again after choosing the device's code.
        setDataStreamStatus(mStream, mDataStream);

        // Loading
        mLoading = (ProgressBar) v.findViewById(R.id.live_video_live_loading);
        mLoading.setVisibility(View.GONE);

        // 遥控器
        mRemotecontrol = (Button) v.findViewById(R.id.remotecontrol);
        // Opens RemoteControlActivity with the current DeviceInfo in the "deviceinfo" extra.
        mRemotecontrol.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent nIntent = new Intent(getActivity(), RemoteControlActivity.class);
                nIntent.putExtra("deviceinfo", mDeviceInfo);
                startActivity(nIntent);
            }
        });

        mPTZ = (PtzControlView) v.findViewById(R.id.live_video_ptz);
        // The PTZ view gets the screen density and a square size from the ptz_size dimension; its
        // direction changes arrive in onSteeringWheelChanged.
        mPTZ.init(getResources().getDisplayMetrics().density);
        mPTZ.setSingleRudderListener(this);
        int size = getResources().getDimensionPixelSize(R.dimen.ptz_size);
        mPTZ.setSize(size, size);

        // All actions start disabled; message 4 enables them according to the device once playback
        // reports in.
        setActionStatus(false, false, false);

        mBtnMessage = (Button) v.findViewById(R.id.btn_live_video_message);
       
        // Shows the new-message icon while ZsightApp.newMessage is non-zero; opening the message
        // screen resets both the icon and the counter.
        if(ZsightApp.newMessage != 0){
        	mBtnMessage.setBackgroundResource(R.drawable.message_new);
        }else{
        	mBtnMessage.setBackgroundResource(R.drawable.message);
        }
        
        mBtnMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	mBtnMessage.setBackgroundResource(R.drawable.message);
            	
            	ZsightApp.newMessage = 0;
                Intent nIntent = new Intent(getActivity(),
                        MessageActivity.class);
                nIntent.putExtra("DEVICE_ID", mDeviceInfo.deviceID);
                startActivity(nIntent);
            }
        });

        // Gallery
        mGallery = (MyHorizontalGroup) v.findViewById(R.id.gallery);
        mGallery.SetBtBackgroundResId(R.drawable.selector_border);
        // Picking a channel in the gallery pages the pager, which runs onPageSelected to switch
        // playback to that channel.
        mGallery.setOnItemSelectedListener(new MyHorizontalGroup.onItemSelectedListener() {

            @Override
            public void onItemSelected(View aView, int aPositon) {
                mVideo.setCurrentItem(aPositon);
            }
        });

        // ptz
        queue = new ArrayBlockingQueue<Integer>(10000);
    }

    /**
     * Turns live audio on for the current channel after the same support, playing and loading
     * checks as the talk button; unlike the audio toggle it only ever switches on. When the talk
     * button asked for it, talk starts 500 ms later through message 2714, provided
     * ZsightApp.mIsOpenLiveAudio is already true, which setAudioStatus sets at once for non-P2P
     * devices.
     */
    public void OpenVoice() {
        if (mDeviceInfo != null && !mDeviceInfo.SupportAudioTalk) {
            mCallBack.showToast(R.string.live_video_talk_not_support);
            return;
        }
        if (!isPlaying) {
            mCallBack.showToast(R.string.live_video_not_play);
            return;
        }
        if (isLoading || isOffline) {
            return;
        }
        canTalk = true;
        mAudio.setSelected(canTalk);
        audioImage.setSelected(canTalk);

        if (!canTalk && !ZsightApp.mIsOpenLiveTalk) {
        }

        setAudioStatus(canTalk);
        
        // 打开音频后，同时发送语音
        if (ZsightApp.mIsOpenLiveAudio && mIsTalkNeedOpenVoice) {
            mHandler.sendEmptyMessageDelayed(2714, 500);
        }
    }

    /**
     * Sizes the video area from the screen: full screen when isLand, otherwise a 4:3 or 16:9 box
     * that must fit above twice the title height. Example in portrait, non-DVR, default stream:
     * width 1080 gives temp (int)(1080*0.5625+0.5) = 608, below a 1620 limit, so height is 608;
     * the final params.height is still 1080*9/16 = 607 unless DeviceType is 4.
     */
    private void initPlayLayout(boolean isLand) {
        int height = getResources().getDimensionPixelSize(R.dimen.live_video_play_video_height);
        int leftright = getResources().getDimensionPixelSize(R.dimen.live_video_play_video_left_right)* 2;
        int mTitleStatusSpeedDataLayoutHeight = getResources().getDimensionPixelSize(R.dimen.live_video_title_status_speed_data_height);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        
        if (mDisplayMetrics == null) {
            mDisplayMetrics = getResources().getDisplayMetrics();
        }

        if (mDisplayMetrics != null) {
            width = mDisplayMetrics.widthPixels;
            height = mDisplayMetrics.heightPixels;
            if (!isLand) {
                // 去除头部和底部的高度
                int nRefHeight = height
                        - getResources().getDimensionPixelSize(
                                R.dimen.title_height)
                        * 2;

                int temp = 0;
                // 4:3 (0.75) is chosen for types 4 and 7 on the hd code, and on other codes when
                // isFullScreen is landscape or the type is 4; 16:9 (0.5625) otherwise. Adding 0.5
                // before the cast rounds to the nearest pixel.
                if (mStream == 0x5000) {
                    if (mDeviceInfo != null && (mDeviceInfo.DeviceType == 4 ||  mDeviceInfo.DeviceType == 7)) {
                        temp = (int) (width * 0.75 + 0.5);
                    } else {
                        temp = (int) (width * 0.5625 + 0.5);
                    }
                } else {
                    if (getIsFullScreen() == Configuration.ORIENTATION_LANDSCAPE) {
                        temp = (int) (width * 0.75 + 0.5);
                    } else {
                        // P1调整至4:3比例
                        if (mDeviceInfo != null
                                && mDeviceInfo.DeviceType == 4) {
                            temp = (int) (width * 0.75 + 0.5);
                        } else {
                            temp = (int) (width * 0.5625 + 0.5);
                        }
                    }
                }
                // When the box is taller than the room left, height is clamped to nRefHeight and
                // width recomputed to keep the ratio; e.g. nRefHeight 500 at 16:9 gives width
                // (int)(500*16/9.0f+0.5) = 889.
                if (temp > nRefHeight) {
                    if (mStream == 0x5000) {
                        if (mDeviceInfo != null
                                && mDeviceInfo.DeviceType == 4) {
                            width = (int) (nRefHeight * 4 / 3.0f + 0.5);
                        } else {
                            width = (int) (nRefHeight * 16 / 9.0f + 0.5);
                        }
                    } else {
                        // P1调整至4:3比例
                        if (mDeviceInfo != null
                                && mDeviceInfo.DeviceType == 4) {
                            width = (int) (nRefHeight * 4 / 3.0f + 0.5); // 4:3
                        } else {
                            width = (int) (nRefHeight * 16 / 9.0f + 0.5); // 16:9
                        }
                    }
                    height = nRefHeight;
                } else {
                    height = temp;
                }
            }
        }

        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mVideoPlayLayout.getLayoutParams();

        // In portrait the computed height is replaced by width*9/16; only landscape or type 4 keep
        // the height computed above.
        if (getIsFullScreen() == Configuration.ORIENTATION_LANDSCAPE) {
            params.height = height;
        } else {
            params.height = width * 9 / 16;
        }
        if (mDeviceInfo != null && mDeviceInfo.DeviceType == 4) {
            params.height = height;
        }
        params.width = width;

        mVideoPlayLayout.setLayoutParams(params);
        mVideoPlayLayout.requestLayout();

        // Must follow the play layout's params update, because the title bar copies their width.
        initTitleStatusSpeedDataLayout(isLand);

    }

    /**
     * Centres the title in portrait or aligns it left in landscape, shows the matching speed
     * layout and re-points mSpeed at its text view, then gives the title bar the play area's
     * width. In addRule, -1 is RelativeLayout.TRUE and 0 removes the rule.
     */
    private void initTitleStatusSpeedDataLayout(boolean isLand) {
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mTitleStatus.getLayoutParams();

        if (!isLand) {
            // 调整布局所在位置：竖屏
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            mSpeedDataLayout.setVisibility(View.VISIBLE);
            mSpeedDataLayout_land.setVisibility(View.GONE);
            // mSpeed is re-bound on each layout pass, so messages 104 and MSG_TIMEOFFSET always
            // write into the layout for the current orientation.
            mSpeed = (TextView) mSpeedDataLayout.findViewById(R.id.live_video_speed_text);
        } else {
            // 调整布局所在位置：横屏
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            mSpeedDataLayout.setVisibility(View.GONE);
            mSpeedDataLayout_land.setVisibility(View.VISIBLE);
            mSpeed = (TextView) mSpeedDataLayout_land.findViewById(R.id.live_video_speed_text);
        }
        mTitleStatus.setLayoutParams(params);

        // 此处调整框的长度
        ViewGroup.LayoutParams params3 = mTitleStatusSpeedDataLayout.getLayoutParams();
        params3.width = mVideoPlayLayout.getLayoutParams().width; // 动态设备宽度
        mTitleStatusSpeedDataLayout.setLayoutParams(params3);

        mTitleStatusSpeedDataLayout.requestLayout();

    }

    /**
     * Reads the device from the "deviceinfo" argument, finishing the activity when it is absent,
     * and applies "login_status" as its online state. It then builds one video page per channel
     * and uses the device type to choose the default stream and whether remote control, PTZ and
     * the channel gallery appear. talkstatus is static, so it is reset here in case an earlier
     * instance left it set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        talkstatus = 0;
        mContext = getActivity();
        mHandler = new LiveViedoHandler();
        Bundle b = getArguments();
        if (b != null && b.containsKey("deviceinfo")) {
            mDeviceInfo = (DeviceInfo) b.getSerializable("deviceinfo");
        }
        // finish() does not end this method; the null checks that follow keep the rest from
        // dereferencing mDeviceInfo.
        if (mDeviceInfo == null) {
            getActivity().finish();
        }
        if (b != null && b.containsKey("login_status") && mDeviceInfo != null) {
            mDeviceInfo.isOnline = b.getBoolean("login_status", false);
        }
        mNetEngine = NetEngine.getInstance();

        if (mDeviceInfo != null) {
            setViewPagerContent(mDeviceInfo.VideoNum);
            setTitleStatus();
            setVideoPicture();
        }

        // Remote control is offered only for non-P2P devices with mNetType 0 and DeviceType 4 or
        // higher; updatePlayStatus applies the same rule to refreshed data.
        if (mDeviceInfo != null && !mDeviceInfo.isP2P
                && mDeviceInfo.mNetType == 0 && mDeviceInfo.DeviceType >= 4) {
            mRemotecontrol.setVisibility(View.VISIBLE);
        } else {
            mRemotecontrol.setVisibility(View.GONE);
        }

        boolean IsDVR = false;
        try {
            if (mDeviceInfo != null) {
                if (mDeviceInfo.DeviceType == 4
                        || mDeviceInfo.DeviceType == 7) {
                    IsDVR = true;
                } else {
                    IsDVR = false;
                }
            }

            // Types 4 and 7 (IsDVR) start on 0x9002, the code the md item selects.
            if (IsDVR) {
                mStream = (short) 0x9002;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        setDataStreamStatus(mStream, mDataStream);

        boolean nIsPT = false;

        if (mDeviceInfo != null) {

            // PTZ needs DeviceType at most 4 plus isPT or isZoom here; message 4 allows types up
            // to 7 when it decides whether to hide the PTZ controls.
            if (mDeviceInfo.DeviceType <= 4) {
                nIsPT = true;
            } else
                nIsPT = false;

            if (nIsPT) {
                if (mDeviceInfo.isPT || mDeviceInfo.isZoom) {
                    nIsPT = true;
                } else {
                    nIsPT = false;
                }
            }

        }

        // IsDVR devices are treated as talk-capable whatever the device reported.
        if (IsDVR) {
            mDeviceInfo.SupportAudioTalk = true;

        }

        // The PTZ button starts selected with the panel showing, which also makes the pager ignore
        // swipes.
        if (nIsPT || IsDVR) {
            mPTbt.setVisibility(View.VISIBLE);
            mPTbt.setSelected(true);
            mPTZ.setVisibility(View.VISIBLE);
        }

        // The gallery appears only for multi-channel devices and starts on the stored channel
        // index.
        if (mDeviceInfo != null && mDeviceInfo.VideoNum > 1) {
            mGallery.setVisibility(View.VISIBLE);
            mGallery.setInfo(mDeviceInfo.deviceID, mDeviceInfo.VideoNum);
            mGallery.setSelectedItem(mDeviceInfo.which);
        } else {
            mGallery.setVisibility(View.GONE);
            mGallery.setSelectedItem(0);
        }
    }

    
    /**
     * Shows the video container and pager and hides the spinner; playback itself starts later from
     * updatePlayStatus or onResume.
     */
    private void setVideoPicture() {
        if (mDeviceInfo != null) {
            mLiveTalkingLayout.setVisibility(View.VISIBLE);
            mVideo.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Runs a self-reposting task on a Handler of the calling thread's looper that sends one queued
     * pan/tilt command per run, through P2PManager for P2P devices or as a TCP PtzDataPacket to
     * the device's video port otherwise. Setting mPtzCmdTickerStopped ends the reposting at the
     * next run.
     */
    private void startPtzCmdHandler() {
        mPtzCmdTickerStopped = false;
        mPtzCmdHandler = new Handler();
        mPtzCmdTicker = new Runnable() {

            public void run() {
                if (!mPtzCmdTickerStopped) {
                    int delayTime = 200; // ms
                    // 控制云台移动，200ms一个命令
                    if (queue.size() > 4) {
                        queue.clear();
                        delayTime = 2000;
                    }
                    if (queue != null && queue.size() > 0) {
                        int ptzCmd = queue.poll();

                        if (mDeviceInfo.isP2P) {
                            P2PManager.getInstance(ZsightApp.context).SendPT(ptzCmd);
                        } else {
                            PtzDataPacket packet = new PtzDataPacket();
                            packet.packagePacket(mDeviceInfo.which, ptzCmd);
                            mNetEngine.sendByTCP(mDeviceInfo.ipaddr,mDeviceInfo.videoPort, 
                            		liveVideoFragment, packet);
                        }
                    }
                    mPtzCmdHandler.postDelayed(this, delayTime);
                }
            }
        };
        // The first run is posted with no delay.
        mPtzCmdHandler.postDelayed(mPtzCmdTicker, 0);
    }

    /**
     * Shows the alias with an online or offline icon on its right; mDeviceInfo must be non-null.
     */
    private void setTitleStatus() {

    	    mTitleStatus.setText(mDeviceInfo.alias);
    	    mTitleStatus.setCompoundDrawablesWithIntrinsicBounds(0,
				         0,
				         mDeviceInfo.isOnline ? R.drawable.online : R.drawable.offline,
				         0);
    }

    /**
     * Shared click handler for the action buttons, their landscape image twins, the quality popup
     * items and the recording preview. Play-dependent actions need isPlaying and do nothing while
     * loading or offline. Cases that break reach closePopupWindow at the end; the quality cases
     * return, so the popup they just opened stays up.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        
        // A popup item switches the stream, and the break then closes the popup.
        case R.id.live_video_data_stream_ld:
        case R.id.live_video_data_stream_md:
        case R.id.live_video_data_stream_hd:
            changeDataStream(v.getId(), v);
            break;
        case R.id.live_video_action_record:
            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }
            record();
            break;
        case R.id.live_video_action_capture:
            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }
            capture();
            break;
        case R.id.live_video_action_talk:

            if (mDeviceInfo != null && !mDeviceInfo.SupportAudioTalk) {
                mCallBack.showToast(R.string.live_video_talk_not_support);
                return;
            }

            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }

            if (isLoading || isOffline) {
                return;
            }
            // This button does not start talk; it only hints whether audio has to be opened first.
            if (canTalk) {
                mCallBack.showToast(R.string.live_video_click_talk);
            } else { 	
                mCallBack.showToast(R.string.live_video_talk_before_open);
            }
            break;
        case R.id.live_video_action_audio:

            if (mDeviceInfo != null && !mDeviceInfo.SupportAudioTalk) {
                mCallBack.showToast(R.string.live_video_talk_not_support);
                return;
            }
            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }
            // Toggles audio opposite to the app-wide flag; for non-P2P devices setAudioStatus
            // stores the new value in ZsightApp.mIsOpenLiveAudio.
            canTalk = ZsightApp.mIsOpenLiveAudio ? false : true;
            mAudio.setSelected(canTalk);
            audioImage.setSelected(canTalk);

            if (!canTalk && !ZsightApp.mIsOpenLiveTalk) {
            }

            setAudioStatus(canTalk);

            break;
        case R.id.live_video_action_quality:
            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }
            showPopupWindow();
            return;
        case R.id.action_record:

            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }
            record();
            break;
        case R.id.action_capture:
            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }
            capture();

            break;
        case R.id.action_audio:

            if (mDeviceInfo != null && !mDeviceInfo.SupportAudioTalk) {
                mCallBack.showToast(R.string.live_video_talk_not_support);
                return;
            }

            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }

            canTalk = ZsightApp.mIsOpenLiveAudio ? false : true;
            // Only audioImage is updated here; mAudio catches up from canTalk on the next
            // orientation change.
            audioImage.setSelected(canTalk);

            if (!canTalk && !ZsightApp.mIsOpenLiveTalk) {
            }
            
            setAudioStatus(canTalk);

            break;
        case R.id.action_quality:
            if (!isPlaying) {
                mCallBack.showToast(R.string.live_video_not_play);
                return;
            }
            if (isLoading || isOffline) {
                return;
            }
            // The landscape popup is anchored at the quality image's position on screen.
            int location[] = new int[2];
            dataStreamImage.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            showPopupWindow1(x, y);
            return;
        // Tapping the recording preview opens the saved clip in ImageDetailActivity as a single
        // item, then hides the preview.
        case R.id.live_video_record_window:
            LogUtils.e(mRecordWindow.video);
            Intent intent = new Intent(mContext, ImageDetailActivity.class);
            intent.putExtra("picture_video_position", mRecordWindow.position);
            intent.putExtra("picture_video_type", mRecordWindow.isVideo);

            intent.putExtra("picture_video_picture", mRecordWindow.picture);

            intent.putExtra("picture_video_video", mRecordWindow.video);

            intent.putExtra("picture_video_count", 1);
            intent.putExtra("live_video_path", mRecordWindow.video);
            startActivity(intent);
            mRecordWindow.setVisibility(View.GONE);
            break;

        default:
            break;
        }
        
        closePopupWindow();
    }

    /**
     * Toggles the portrait quality popup: a call with none open builds and shows it, the next one
     * closes it. Types 4 and 7 hide the ld item; devices whose name contains "vga", or of type 0,
     * hide hd and shrink the width to two thirds, e.g. 300 px becomes 600/3 = 200. It sits 10 px
     * from the right edge and 10 px above the quality button.
     */
    private void showPopupWindow() {
        if (mPopupWindow == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.data_stream, null);
            LinearLayout hd = (LinearLayout) view.findViewById(R.id.live_video_data_stream_hd);
            int width = getResources().getDimensionPixelSize(R.dimen.live_video_data_stream_width);

            boolean isNVRVGA = false;
            boolean IsDVR = false;
            LinearLayout ld = (LinearLayout) view.findViewById(R.id.live_video_data_stream_ld);

            // A null DeviceName throws inside the try and is only logged, leaving isNVRVGA false.
            try {
                isNVRVGA = mDeviceInfo.DeviceName.toLowerCase().contains("vga".toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mDeviceInfo.DeviceType == 4 || mDeviceInfo.DeviceType == 7) {
                    IsDVR = true;
                } else {
                    IsDVR = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (IsDVR) {
                ld.setVisibility(View.GONE);
                hd.setOnClickListener(this);
                setDataStreamStatus(mStream, hd);
            } else if (isNVRVGA || mDeviceInfo.DeviceType == 0) {
                ld.setOnClickListener(this);
                setDataStreamStatus(mStream, ld);

                hd.setVisibility(View.GONE);
                width = (int) (width * 2f + 0.5) / 3;
            } else {
                hd.setOnClickListener(this);
                setDataStreamStatus(mStream, hd);

                ld.setOnClickListener(this);
                setDataStreamStatus(mStream, ld);
            }

            LinearLayout md = (LinearLayout) view.findViewById(R.id.live_video_data_stream_md);
            md.setOnClickListener(this);
            setDataStreamStatus(mStream, md);

            int height = getResources().getDimensionPixelSize(R.dimen.live_video_data_stream_height);
            mPopupWindow = new PopupWindow(view, width, height);
            mPopupWindow.setOutsideTouchable(true);
            int[] location = new int[2];
            mDataStream.getLocationOnScreen(location);
            mPopupWindow.showAtLocation(mDataStream, Gravity.RIGHT
                    | Gravity.TOP, 10, location[1] - height - 10);
        } else {
            closePopupWindow();
        }
    }

    /**
     * Landscape version of the quality popup, placed at the quality image's screen position (x, y)
     * shifted left by the position dimension. It first hides the item for the active stream, then
     * applies the same type 4/7 and VGA/type 0 rules as showPopupWindow; the md item gets the
     * click listener in every case.
     */
    private void showPopupWindow1(int x, int y) {
        if (mPopupWindow == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.data_stream_horizontal, null);
            LinearLayout hd = (LinearLayout) view.findViewById(R.id.live_video_data_stream_hd);
            LinearLayout sd = (LinearLayout) view.findViewById(R.id.live_video_data_stream_md);
            LinearLayout ld = (LinearLayout) view.findViewById(R.id.live_video_data_stream_ld);
                
            // Each of the three branches hides the item whose code equals mStream, so only the
            // other streams are offered; e.g. on 0x9002 the md item is hidden.
            if (mStream == 0x5000) {
                hd.setVisibility(View.GONE);
                sd.setVisibility(View.VISIBLE);
                ld.setVisibility(View.VISIBLE);
            } else if (mStream == (short) 0x9002) {
                hd.setVisibility(View.VISIBLE);
                sd.setVisibility(View.GONE);
                ld.setVisibility(View.VISIBLE);
            } else if (mStream == (short) 0x90A2) {
                hd.setVisibility(View.VISIBLE);
                sd.setVisibility(View.VISIBLE);
                ld.setVisibility(View.GONE);
            }
            
            int width = getResources().getDimensionPixelSize(R.dimen.live_video_data_stream_horizontal_width);
            boolean isNVRVGA = false;
            boolean IsDVR = false;
            
            try {
                isNVRVGA = mDeviceInfo.DeviceName.toLowerCase().contains("vga".toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mDeviceInfo.DeviceType == 4 || mDeviceInfo.DeviceType == 7) {
                    IsDVR = true;
                } else {
                    IsDVR = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (IsDVR) {
                ld.setVisibility(View.GONE);
                hd.setOnClickListener(this);
                setDataStreamStatus(mStream, hd);
            } else if (isNVRVGA || mDeviceInfo.DeviceType == 0) {
                ld.setOnClickListener(this);
                setDataStreamStatus(mStream, ld);

                hd.setVisibility(View.GONE);
            } else {
                hd.setOnClickListener(this);
                setDataStreamStatus(mStream, hd);

                ld.setOnClickListener(this);
                setDataStreamStatus(mStream, ld);
            }


            LinearLayout md = (LinearLayout) view.findViewById(R.id.live_video_data_stream_md);
            md.setOnClickListener(this);
            setDataStreamStatus(mStream, md);

            int height = getResources().getDimensionPixelSize(R.dimen.live_video_data_stream_horizontal_height);
            int position = getResources().getDimensionPixelSize(R.dimen.live_video_data_stream_position);

            mPopupWindow = new PopupWindow(view, width, height);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.showAtLocation(dataStreamImage, Gravity.LEFT
                    | Gravity.TOP, x - position, y - height - 10);
        } else {
            closePopupWindow();
        }
    }

    /**
     * Switches live sound for the current channel. Non-P2P devices get an audio-switch packet over
     * the channel view's NetEngine and the app-wide audio flag is updated at once; P2P devices
     * toggle sound on the VideoViewEx, with which checked against the list bounds.
     */
    private void setAudioStatus(boolean send) {
        if (mDeviceInfo != null) {
            if (!mDeviceInfo.isP2P  ) {
                if (mAudioPacket == null) {
                    mAudioPacket = new AudioDataPacket();
                }
                mAudioPacket.setAudioSwitch(mDeviceInfo.which, send);
                SendPacketByCurrNet(mAudioPacket);
                ZsightApp.mIsOpenLiveAudio = send;
            } else {
                if (mList != null && mList.size() > mDeviceInfo.which && mDeviceInfo.which >=0) {
                    mList.get(mDeviceInfo.which).openSound(send);
                }
            }
        }
    }
    
    /**
     * Sends on a new thread each call; mList and mDeviceInfo.which are read when the thread runs,
     * and nothing is sent while the view has no NetEngine.
     */
    private void SendPacketByCurrNet(final BaseDataPacket aPacket) {
    	Thread nThread = new Thread() {
    		public void run() {
    			super.run();
    			NetEngine nNetEngine = mList.get(mDeviceInfo.which).getNetEngine();
                if (nNetEngine != null) {
                	nNetEngine.sendData(aPacket);
                }
    		}
    	};
    	nThread.start();
    }

    /**
     * 打开对讲
     */
    private void setAudioCoderParam() {
        // Starts talk by transport: non-P2P types 4, 7 and 5 connect NVRAudioManager and answer
        // through callback (5004 or 5007); other non-P2P devices send talkOn over TCP and get the
        // reply in handleRecData (704); P2P enables talk in P2PManager and the button immediately.
        if (mDeviceInfo != null) {
            if (!mDeviceInfo.isP2P ) {
                if (mDeviceInfo.DeviceType == 4 
                		|| mDeviceInfo.DeviceType == 7 
                		|| mDeviceInfo.DeviceType == 5) {

                    NVRAudioManager manager = NVRAudioManager.getInstance();
                    manager.Connect(mDeviceInfo.ipaddr, mDeviceInfo.videoPort);
                    manager.openAudio(callback);
                    
                } else { // IPC
                    if (mAudioPacket == null) {
                        mAudioPacket = new AudioDataPacket();
                    }
                    mAudioPacket.talkOn(mDeviceInfo.which);
                    mNetEngine.sendByTCP(mDeviceInfo.ipaddr, mDeviceInfo.videoPort,
                            this, mAudioPacket);
                }

            } else {
                P2PManager.getInstance(ZsightApp.context).enableTalk(true);
                LogUtils.v(true, "Zsight.Print", "enableTalk-----true");
                mTalk.setEnabled(true);
            }
        }
    }

    /**
     * Saves a snapshot of the current channel under Utils.DIR_PHOTO with a FileUtils name; on
     * success it plays the shutter sound, animates the frame and inserts the photo at position 0
     * of the host's list with no video.
     */
    private void capture() {
        if (mDeviceInfo != null) {
            String nFileName = FileUtils
                    .GetSnapShotFileName(mDeviceInfo.which);
            Bitmap nBmp = mList.get(mDeviceInfo.which).SnapShot(
                    Utils.DIR_PHOTO + nFileName, null);
            if (nBmp != null) {
                mCallBack.showToast(R.string.live_video_capture);
                ZsightApp.PlaySound();
                SnapAnim.setImageDrawable(new BitmapDrawable(null, nBmp));
                mCallBack.startAnimation(true, SnapAnim);
                mCallBack.insert(0, mDeviceInfo, nFileName, null);
            } else {
                mCallBack.showToast(R.string.live_video_capture_error);
            }
        }
    }

    /**
     * Toggles local recording of the current channel. Starting saves a JPEG thumbnail into the
     * video cache and starts the .264 recording only if that snapshot worked. Stopping renames
     * both files with the start and end stamps, or keeps only the thumbnail as a photo when the
     * clip is shorter than 3. stopPlay and switchDataStream call this while recording to finish
     * the clip.
     */
    private void record() {
        if (isRecording) {
            isRecording = false;
            mRecord.setSelected(false);
            recordImage.setSelected(false);
            int nEndTime = mList.get(mDeviceInfo.which).StopRecord();
            // End stamps not after the start become start + 1; e.g. start 100 and end 99 gives
            // 101, which then falls into the short-clip branch.
            if (nEndTime <= mStartTime) {
            	nEndTime = mStartTime + 1;
            }
            if (nEndTime - mStartTime >= 3) {
                // Only the first "####" and "XXXX" are replaced; e.g. a base "cam_####_XXXX" with
                // stamps 100 and 160 becomes "cam_100_160".
                String nDestFileName = mRecordFileName.replaceFirst("####", ""
                        + mStartTime);

                nDestFileName = nDestFileName.replaceFirst("XXXX",
                        nEndTime + "");

                boolean imageFile = false;
                    String nPngFileName = Utils.DIR_VIDEO_CACHE
                            + mRecordFileName + ".jpeg";
                    String nDstPngFileName = Utils.DIR_VIDEO_CACHE
                            + nDestFileName + ".jpeg";
                    File nSrcFile = new File(nPngFileName);
                    if (nSrcFile.exists()) {
                        imageFile = nSrcFile.renameTo(new File(nDstPngFileName));
                    }

                    String nVideoFileName = Utils.DIR_VIDEO + mRecordFileName
                            + ".264";
                    String nDstVideoFileName = Utils.DIR_VIDEO + nDestFileName
                            + ".264";

                    File nSrcFile1 = new File(nVideoFileName);
                    if (nSrcFile1.exists()) {
                        boolean nIsSuccess = nSrcFile1
                                .renameTo(new File(nDstVideoFileName));
                        // The host list entry and the preview appear only when both the thumbnail
                        // and the video rename succeeded.
                        if (nIsSuccess && imageFile) {
                            mCallBack.insert(0, mDeviceInfo, nDstPngFileName,
                                    nDstVideoFileName);
                            showRecordWindow(nDstPngFileName,
                                    nDstVideoFileName);

                        }
                    }

            } else if (nEndTime - mStartTime < 3) { // 不足三秒时删除录像，只保留截图
                // Short clip: the video is deleted, the thumbnail moves from the video cache to
                // the photo folder under the stamped name and is listed as a photo, and the
                // short-recording toast shows.
                String nVideoFileName = Utils.DIR_VIDEO + mRecordFileName + ".264";
                try {
                    File nFile = new File(nVideoFileName);
                    if (nFile != null && nFile.exists()) {
                        nFile.delete();
                    }
                    nFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String nDestFileName = mRecordFileName.replaceFirst("####", ""
                        + mStartTime);
                nDestFileName = nDestFileName.replaceFirst("XXXX",
                        nEndTime + "");
                String nPngFileName = Utils.DIR_VIDEO_CACHE
                        + mRecordFileName + ".jpeg";
                String nDstPngFileName = Utils.DIR_PHOTO
                        + nDestFileName + ".jpeg";

                File nSrcFile = new File(nPngFileName);

                if (nSrcFile.exists()) {
                    boolean success = nSrcFile.renameTo(new File(nDstPngFileName));
                    if (success) {
                        mCallBack.insert(0, mDeviceInfo, nDstPngFileName, null);
                    }
                }
                mCallBack.showToast(R.string.record_short_fail);
            } else {
                String nPngFileName = Utils.DIR_VIDEO_CACHE
                        + mRecordFileName + ".jpeg";
                String nVideoFileName = Utils.DIR_VIDEO + mRecordFileName
                        + ".264";

                File nFile = new File(nPngFileName);
                try {

                    if (nFile != null && nFile.exists()) {
                        nFile.delete();
                    }
                    nFile = null;
                    File nFile1 = new File(nVideoFileName);
                    if (nFile1 != null && nFile1.exists()) {
                        nFile1.delete();
                    }
                    nFile1 = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCallBack.showToast(R.string.record_fail);
            }
        } else {
        	// Zeroes the static start stamp before starting; the stop branch measures from
        	// whatever value it holds by then.
        	mStartTime = 0;
            mRecordFileName = FileUtils.getFileName(mDeviceInfo,
            mList.get(mDeviceInfo.which).mVideoType);
            String nPngFileName = Utils.DIR_VIDEO_CACHE
                    + mRecordFileName + ".jpeg";
            Bitmap bitmap = mList.get(mDeviceInfo.which).SnapShot(
                    nPngFileName, null);
            if (bitmap != null) {
                isRecording = true;
                mCallBack.showToast(R.string.live_video_start_record);

                mRecord.setSelected(true);
                recordImage.setSelected(true);
                String nVideoFileName = Utils.DIR_VIDEO + mRecordFileName
                        + ".264";
                mList.get(mDeviceInfo.which).StartRecord(nVideoFileName);
            } else {
                mCallBack.showToast(R.string.record_fail);
            }
        }
    }

    /**
     * Handles messages from the video views, the network callbacks and this fragment's own posts,
     * and runs only while isNeedToPlay is true. Cases cover connection state, playback progress,
     * frame-size changes, audio and talk results and the talk timeout.
     */
    private void doMessage(Message msg) {
    	
        switch (msg.what) {
        
        // Offline: shows dialog 17, marks the device offline and disables stream switching; the
        // video view is not stopped here.
        case -2:

            /**
             * 处理离线消息
             */
            mCallBack.showWhichDialog(17);
            mDeviceInfo.isOnline = false;
            setTitleStatus();
            mDataStream.setEnabled(false);
            dataStreamImage.setEnabled(false);
            if (mLoading != null && mLoading.getVisibility() == View.VISIBLE) {
                mLoading.setVisibility(View.INVISIBLE);
            }

            break;
            
        // Case 5 falls through into -1 and shares its teardown; for devices below type 4 only the
        // dialog differs (18 for 5, 16 for -1) and the device is marked offline, while type 4 and
        // up keep isOnline and show the offline image overlay.
        case 5: // 超时
        	
        case -1: // 播放失败
            isLoading = false;
            isOffline = true;
            SnapAnim.setImageResource(R.drawable.ipc_off_line);
            SnapAnim.setScaleType(ImageView.ScaleType.FIT_XY);
            setActionStatus(false, false, false);

            stopPlay();
            if (mDeviceInfo.DeviceType < 4) {
                if (msg.what == 5) {
                    mCallBack.showWhichDialog(18);
                } else {
                    mCallBack.showWhichDialog(16);
                }
                mDeviceInfo.isOnline = false;
            } else if (SnapAnim.getVisibility() != View.VISIBLE) {
                SnapAnim.setVisibility(View.VISIBLE);
            }
            setTitleStatus();
            mDataStream.setEnabled(false);
            dataStreamImage.setEnabled(false);

            break;
        case MSG_TIMEOFFSET:
            // Bit 6 of DeviceExtendCapacity, read as (cap >> 6) & 1, decides whether the clock
            // text shows; e.g. 64 shows it and 63 hides it.
            if ((mDeviceInfo.DeviceExtendCapacity >> 6 & 1) == 1) {
                mSpeed.setVisibility(View.VISIBLE);
            } else {
                mSpeed.setVisibility(View.GONE);
            }
            break;
        // Clears talk state, timeout and popup, re-enables talk and the actions, and unlocks
        // rotation. PTZ support here allows types up to 7 with isPT or isZoom, and live audio is
        // switched back on when the app-wide flag was set.
        case 4: {
            talkstatus = 0;
            if (mHandler != null && mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
            }
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            mTalk.setClickable(true);
            SnapAnim.setImageResource(0);
            isLoading = false;
            isOffline = false;
            setTitleStatus();

            boolean nIsPT = false;
            if (mDeviceInfo != null) {
                if (mDeviceInfo.DeviceType <= 7) {
                    nIsPT = true;
                } else
                    nIsPT = false;

                if (nIsPT) {
                    if (mDeviceInfo.isPT || mDeviceInfo.isZoom) {
                        nIsPT = true;
                    } else {
                        nIsPT = false;
                    }
                }
            }
            setActionStatus(true, mDeviceInfo.SupportAudioTalk, nIsPT);
            if (ZsightApp.mIsOpenLiveAudio) {
                setAudioStatus(ZsightApp.mIsOpenLiveAudio);
                canTalk = true;
            }
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
            break;
        // The first 104 after loading hides the spinner and tells the view to receive the stream;
        // each one also refreshes the clock text.
        case 104:
            if (mLoading.getVisibility() != View.GONE) {
                mLoading.setVisibility(View.GONE);
                mList.get(mDeviceInfo.which).setReceiveStream(true);
            }
            isLoading = false;
            isOffline = false;

            VideoViewActivity.mChangeTable = true; // 通知可以换台
            Bundle nBundle = msg.getData();
            if (nBundle != null) {
                mCurrPlayTime = nBundle.getInt("time");
            }
            // The raw offset is subtracted whatever its sign; formatTime1 formats in the default
            // zone, which adds it back, so the text shows UTC plus offset_seconds, daylight saving
            // aside. E.g. raw offset +8 h and offset_seconds 3600 show UTC+1.
            long timeMillis = System.currentTimeMillis();

            TimeZone timezone = TimeZone.getDefault();
            if (timezone.getRawOffset() > 0) {
                timeMillis = timeMillis - timezone.getRawOffset();
            } else {
                timeMillis = timeMillis - timezone.getRawOffset();
            }

            // While offset_seconds is 0, each message asks compareTimeZone again with the device's
            // zone; a zone whose offset really is 0 keeps asking and adds nothing.
            if (offset_seconds != 0) {
                timeMillis = timeMillis + offset_seconds * 1000;
            } else {
                offset_seconds = compareTimeZone(mDeviceInfo.time_zone);
                if (offset_seconds != 0) {
                    timeMillis = timeMillis + offset_seconds * 1000;
                }
            }

            mSpeed.setText(formatTime1(timeMillis));
            break;
        // Restarts playback at a new frame size arg1 by arg2: the view is stopped, the layout and
        // view are resized, mIsChangeSize is flagged and the view started again with mHandler.
        case 404:
            stopPlay();
            if (mDeviceInfo != null && mList.size() > mDeviceInfo.which) {
                isPlaying = true;
                changeVideoViewLayout(msg.arg1, msg.arg2);
                mList.get(mDeviceInfo.which).setVisibility(View.VISIBLE);
                mList.get(mDeviceInfo.which).SetVideoSize(msg.arg1, msg.arg2);
                mDeviceInfo.mIsChangeSize = true;
                mList.get(mDeviceInfo.which).start(mDeviceInfo, mHandler);
            }
            break;
        case 504:
            mCallBack.showToast(R.string.decode_msginfo);
            break;
        case 604:
            mCallBack.showWhichDialog(16);
            if (msg.arg1 == 0) {
                mCallBack.showToast(R.string.password_set_success);
            } else {
                mCallBack.showToast(R.string.password_set_failed);
            }
            break;
        // arg1 is the backCode from handleRecData: 0 swaps the spinner for the talk button with
        // the received coder parameters; 1 and 2 have their own failure toasts and other codes the
        // generic one. mTalkpBar and mTalkbutton exist only after showTalkWindow(View) has run.
        case 704: // ipc 对讲打开结果
            if (mHandler != null && mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
            }
            if (msg.arg1 == 0) {
                isTalking = true;
                mTalk.setEnabled(true);
                mTalk.setAudioCoderParam(mDeviceInfo, mAudioParam);
                mTalk.initRecord();
                mTalkpBar.setVisibility(View.GONE);
                mTalkbutton.setVisibility(View.VISIBLE);
                if (popupWindow != null) {
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.update();
                }
            } else if (msg.arg1 == 1) {
                mCallBack.showToast(R.string.talkon_fail1);
                TalkLayout.setVisibility(View.GONE);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            } else if (msg.arg1 == 2) {
                mCallBack.showToast(R.string.talkon_fail2);
                TalkLayout.setVisibility(View.GONE);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            } else {
                mCallBack.showToast(R.string.talkon_fail3);
                TalkLayout.setVisibility(View.GONE);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
            break;
        // Posted 100 ms after updatePlayStatus sees a login while nothing is playing.
        case 1709:
            preStartPlay();
            break;
        // Deferred talk start from OpenVoice; the flag is cleared first so a later 5002 sound
        // failure is no longer turned into a talk failure.
        case 2714:
            mIsTalkNeedOpenVoice = false;
            setAudioCoderParam();
            break;
        // 5000 and 5001 record mLastConnectType 0 or 1 and enable or disable stream switching to
        // match.
        case 5000:
        	mDeviceInfo.mLastConnectType = 0;
            mDataStream.setEnabled(true);
            mDataStream.setClickable(true);
            dataStreamImage.setEnabled(true);
            dataStreamImage.setClickable(true);
            mTitleStatus.setText(mDeviceInfo.alias);
            break;
        case 5001:
        	mDeviceInfo.mLastConnectType = 1;
            mDataStream.setEnabled(false);
            mDataStream.setClickable(false);
            dataStreamImage.setEnabled(false);
            dataStreamImage.setClickable(false);
            mTitleStatus.setText(mDeviceInfo.alias);
            break;
        // A failed sound open resets the audio flags; if the audio was opened for a pending talk,
        // that talk is failed as well through 5004.
        case 5002: // 打开声音失败
            if (mDeviceInfo.SupportAudioTalk) {
                mCallBack.showToast(R.string.p2p_open_sound_failed);
            }
            canTalk = false;
            ZsightApp.mIsOpenLiveAudio = false;
            mAudio.setSelected(ZsightApp.mIsOpenLiveAudio);
            if (mIsTalkNeedOpenVoice) {
                mIsTalkNeedOpenVoice = false;
                mHandler.sendEmptyMessage(5004);
            }
            break;
        case 5003: // 关闭声音失败
        	if (mDeviceInfo.SupportAudioTalk) {
        		mCallBack.showToast(R.string.p2p_close_sound_failed);
        	}
            canTalk = true;
            mAudio.setSelected(ZsightApp.mIsOpenLiveAudio);
            audioImage.setSelected(ZsightApp.mIsOpenLiveAudio);
            break;
        // Talk failure, also posted by callback for a non-zero NVR backcode.
        case 5004: // 对讲连接失败
        	talkstatus = 0;
            if (mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
            }
            if (mDeviceInfo.SupportAudioTalk) {
            	mCallBack.showToast(R.string.talkon_fail3);
			}
            ZsightApp.mIsOpenLiveTalk = false;
            TalkLayout.setVisibility(View.GONE);
            if (popupWindow != null) {
            	popupWindow.dismiss();
            }
            break;
        // 5005 and 5009 only reset talkstatus, the timeout and the popup, and make the talk button
        // clickable again.
        case 5005:
        case 5009:
            talkstatus = 0;
            if (mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            mTalk.setClickable(true);
            break;
        // Talk ready from the NVR callback: the popup becomes dismissable, and when no coder
        // parameters were received the button gets a default AudioCoderParam parsed from null.
        case 5007: // 对讲连接成功
        	talkstatus = 1;
            if (mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
            }
            if (popupWindow != null) {
            	popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.update();     
            }
            isTalking = true;
            ZsightApp.mIsOpenLiveTalk = true;
            mTalk.setEnabled(true);
            if (mAudioParam == null) {
                mAudioParam = new AudioCoderParam();
                mAudioParam.parse(null);
                mTalk.setAudioCoderParam(mDeviceInfo, mAudioParam);
            }
            mTalk.setTalking(false);
            
            mTalk.initRecord();
            mTalkpBar.setVisibility(View.GONE);
            mTalkbutton.setVisibility(View.VISIBLE);
            break;
        // Timeout for an unanswered talk command: closes the popup only if talk was still pending
        // or open, and makes the talk button clickable in every case.
        case MSG_TALK_CMD_TIMEOUT:
			if(talkstatus != 0 ){
				talkstatus = 0;
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				} 
			}
            mTalk.setClickable(true);
			break;
        default:
            break;
        }
    }

    /**
     * 改变当前分辨率时回调函数
     * 
     * @param aW
     * @param aH
     */
    public void changeVideoViewLayout(int aW, int aH) {

        // Fits the view to an aW by aH stream: width is the screen width minus both side margins,
        // height follows the stream ratio, and both shrink when taller than the screen less the
        // status bar. aW and aH must be non-zero. E.g. width 1080 with 20 px margins and a
        // 1280x720 stream gives 1040 by 1040*720/1280 = 585.
        int height = getResources().getDimensionPixelSize(
                R.dimen.live_video_play_video_height);
        int leftright = getResources().getDimensionPixelSize(
                R.dimen.live_video_play_video_left_right)* 2;
        int mTitleStatusSpeedDataLayoutHeight = getResources().getDimensionPixelSize(
                R.dimen.live_video_title_status_speed_data_height);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (mDisplayMetrics == null) {
            mDisplayMetrics = getResources().getDisplayMetrics();
        }
        if (mDisplayMetrics != null) {
            width = mDisplayMetrics.widthPixels - leftright;
            int nRefHeight = mDisplayMetrics.heightPixels 
            		- ZsightApp.mStatusBarHeight;

            height = width * aH / aW;
            if (height > nRefHeight) {

                width = nRefHeight * aW / aH;
                height = nRefHeight;
            }
        }
        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mVideoPlayLayout
                .getLayoutParams();

        // Landscape fills the screen; portrait uses a 16:9 height from the width, except types 4
        // and 7, which keep the stream-derived height.
        if (getIsFullScreen() == Configuration.ORIENTATION_LANDSCAPE) {
            params.height = mDisplayMetrics.heightPixels;
            params.width = mDisplayMetrics.widthPixels;
        } else {
            params.height = width * 9 / 16;
            if (mDeviceInfo != null
                    && (mDeviceInfo.DeviceType == 4 || mDeviceInfo.DeviceType == 7)) {
                params.height = height;
            }
            params.width = width;

        }
        mVideoPlayLayout.setLayoutParams(params);
        mVideoPlayLayout.requestLayout();
    }

    /**
     * 开始播放视频
     */
    private void preStartPlay() {
        // isNeedToPlay is set before startPlay so messages from the starting view reach doMessage;
        // multi-channel devices hide the talk button.
        isLoading = true;
        isNeedToPlay = true;

        // 启动或切换分频
        if (mDeviceInfo.VideoNum > 1) {
            mVideoNum.setVisibility(View.GONE);
            mTalk.setVisibility(View.GONE);
        } else {
            mVideoNum.setVisibility(View.GONE);
        }

        startPlay();

    }

    /**
     * Starts the current channel's view only with a known device, a page for the channel and
     * isPlaying false. The stream code is pushed to the view before start, and mHandler is passed
     * so the view's reports come back to doMessage.
     */
    private void startPlay() {
        LogUtils.v(true, "Zsight.Print", "after after which =" + mDeviceInfo.which);
        if (mDeviceInfo != null && mList.size() > mDeviceInfo.which && !isPlaying) {
            if (mLoading.getVisibility() != View.VISIBLE) {
                mLoading.setVisibility(View.VISIBLE);
            }

            isPlaying = true;
            mList.get(mDeviceInfo.which).setVisibility(View.VISIBLE);

            setDataStream();
            mList.get(mDeviceInfo.which).start(mDeviceInfo, mHandler);
        }
    }

    /**
     * Takes fresh device data from the host. The time-offset request goes out before mDeviceInfo
     * is replaced, so with ZsightApp.time_zone null it uses the old device's zone. The current
     * channel index is carried into the new object, and a login while idle shows the spinner and
     * starts playback 100 ms later through message 1709.
     */
    public void updatePlayStatus(boolean login, DeviceInfo deviceInfo,
            String timeZonejson) {

        // 修改时区
        findTimeZoneOffset();        
        this.timeZoneJson = timeZonejson;
        
        deviceInfo.which = mDeviceInfo.which;
        this.mDeviceInfo = deviceInfo;

        if (mDeviceInfo != null && !mDeviceInfo.isP2P
                && mDeviceInfo.mNetType == 0 && mDeviceInfo.DeviceType >= 4) {
            mRemotecontrol.setVisibility(View.VISIBLE);
        } else {
            mRemotecontrol.setVisibility(View.GONE);
        }
        mTitleStatus.setText(mDeviceInfo.alias);
        if (!isPlaying && login) {

            if (mLoading.getVisibility() != View.VISIBLE) {
                mLoading.setVisibility(View.VISIBLE);
            }
            mHandler.sendEmptyMessageDelayed(1709, 100);
            // Set right after posting and long before the 100 ms delivery, so the handler's gate
            // lets message 1709 through.
            this.isNeedToPlay = true;
        }
    }

    /**
     * Ends playback of the current channel: an active recording is finished through record() while
     * the view still runs, the view is stopped, the quality icons are reset to mStream, talk is
     * closed, and NVR audio is cleared for types 4, 5 and 7.
     */
    private void stopPlay() {
        if (mDeviceInfo != null && mList.size() > mDeviceInfo.which) {
            if (isRecording) {
                record();
            }
            mList.get(mDeviceInfo.which).stop();
            setDataStreamStatus(mStream, mDataStream);
            setDataStreamStatus(mStream, dataStreamImage);

            closeTalk();
            if (mDeviceInfo.DeviceType == 5 
            		|| mDeviceInfo.DeviceType == 4 
            		|| mDeviceInfo.DeviceType == 7) {
                NVRAudioManager.getInstance().ClearAudioAndTalk();
            }
  
        }
    }

    /**
     * Pushes mStream to the current view; switchDataStream calls this before switchSize so a
     * running view picks up the new code.
     */
    private void setDataStream() {
        mList.get(mDeviceInfo.which).setDataStream(mStream);
    }

    /**
     * Creates one hidden VideoViewEx and one page-indicator dot per channel, then selects
     * mDeviceInfo.which; which must be below chNum, or the dot lookup returns null. In landscape,
     * tapping a video toggles the title and bottom bars through startAnimation.
     */
    private void setViewPagerContent(int chNum) {

        for (int i = 0; i < chNum; i++) {
            VideoViewEx videoView = new VideoViewEx(mContext, mVideo, scaleText, this);
            videoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Configuration config = getResources().getConfiguration();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mCallBack.startAnimation(false, mCallBack.getTitleView(), mBottomLayout);
                    }
                }
            });
            videoView.setVisibility(View.GONE);
            mList.add(videoView);

            ImageView image = new ImageView(mContext);
            image.setPadding(8, 0, 0, 0);
            image.setImageResource(R.drawable.dot_default);
            mVideoNum.addView(image);
        }

        mAdapter.notifyDataSetChanged();
        mVideo.setCurrentItem(mDeviceInfo.which);
        ((ImageView) mVideoNum.getChildAt(mDeviceInfo.which)).setImageResource(R.drawable.dot_focus);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

    }

    /**
     * Moves playback to the newly selected channel, only while playing is wanted. The old
     * channel's frame is saved as its thumbnail, playback and talk stop and pending 104 messages
     * are dropped; isPlaying is cleared because startPlay skips otherwise, and which changes
     * before the relayout and startPlay that read it.
     */
    @Override
    public void onPageSelected(int position) {
        
        if (isNeedToPlay) {
            SnapAnim.setImageResource(0);
            snapShot();

            stopPlay();

            // 停止对讲
            if (mTalk.IsTalking()) {
                mTalk.initRecord();
                TalkLayout.setVisibility(View.GONE);
                if (popupWindow != null) {
                	popupWindow.dismiss();
				}
                TalkButton.isRealTalking = false;
                ZsightApp.mIsOpenLiveTalk = false;
            }
            mHandler.removeMessages(104);
            isLoading = true;
            if (mLoading.getVisibility() != View.VISIBLE) {
                mLoading.setVisibility(View.VISIBLE);
            }

            if (SnapAnim.getVisibility() != View.GONE) {
                SnapAnim.setVisibility(View.GONE);
            }
            isPlaying = false;
            mList.get(mDeviceInfo.which).setVisibility(View.GONE);

            ((ImageView) mVideoNum.getChildAt(mDeviceInfo.which)).setImageResource(R.drawable.dot_default);
            ((ImageView) mVideoNum.getChildAt(position)).setImageResource(R.drawable.dot_focus);

            mDeviceInfo.which = position;
            
            Configuration configuration = getResources().getConfiguration();
            initPlayLayout(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
            
            startPlay();
            
            mList.get(mDeviceInfo.which).setVisibility(View.VISIBLE);
        }

    }

    /**
     * For an online device, re-opens the message gate, shows the stored channel, restarts playback
     * and the PTZ ticker, and when capacity bit 6 is set shows the clock text and requests the
     * time offset again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mDeviceInfo != null && mDeviceInfo.isOnline) {

            this.isNeedToPlay = mDeviceInfo.isOnline;
            if (mDeviceInfo.VideoNum > 1) {
                if (mVideoNum != null) {
                    mVideoNum.setVisibility(View.GONE);
                }

                if (mGallery != null) {
                    mGallery.setSelectedItem(mDeviceInfo.which);
                }
            } else {

                if (mVideoNum != null) {
                    mVideoNum.setVisibility(View.GONE);
                }
            }

            isLoading = true;

            // Pages to the stored channel only when the pager holds that many children.
            if (mVideo != null && mVideo.getChildCount() > 0 && mDeviceInfo.which < mVideo.getChildCount()) {
                mVideo.setCurrentItem(mDeviceInfo.which);
            }


            startPlay();

            if (mTicker != null && mTickerHandler != null) {
                mTickerStopped = false;
                mTickerHandler.postDelayed(mTicker, 1000);
            } else {
                mTicker = null;
                mTickerHandler = null;
            }
            
            
            
            // After onStop the PTZ fields are null, so this branch builds a fresh ticker with
            // startPtzCmdHandler.
            if (mPtzCmdTicker != null && mPtzCmdHandler != null) {
                mPtzCmdTickerStopped = false;
                mPtzCmdHandler.postDelayed(mTicker, 1000);
            } else {
                mPtzCmdTicker = null;
                mPtzCmdHandler = null;
                startPtzCmdHandler();
            }
            

            if ((mDeviceInfo.DeviceExtendCapacity >> 6 & 1) == 1) {
                mSpeed.setVisibility(View.VISIBLE);
                findTimeZoneOffset();
            }
        }

    }

    /**
     * Saves the current frame as the device thumbnail, ends any talk and clears NVR audio, but
     * leaves video running until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mDeviceInfo != null) {
            snapShot();

            // 停止对讲
            if (mTalk.IsTalking()) {
                mTalk.initRecord();
                TalkLayout.setVisibility(View.GONE);
                if (popupWindow != null) {
                	popupWindow.dismiss();
				}
                TalkButton.isRealTalking = false;
                ZsightApp.mIsOpenLiveTalk = false;
            }
            ZsightApp.mIsOpenDVRLiveTalk = false;
            NVRAudioManager.getInstance().ClearAudioAndTalk();
            
        }
    }

    /**
     * Stops video and locks rotation to portrait; the stopped flags make each ticker stop
     * reposting at its next run, and clearing the PTZ fields makes onResume build a new ticker.
     */
    @Override
    public void onStop() {
            super.onStop();
            
            if (mHandler != null && mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
            }
            
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (mDeviceInfo != null && mList.size() > mDeviceInfo.which) {
                mList.get(mDeviceInfo.which).setVisibility(View.INVISIBLE);
            }
            stopPlay();
            isPlaying = false;
            mTickerStopped = true;
            mPtzCmdTickerStopped = true;
            mPtzCmdTicker = null;
            mPtzCmdHandler = null;
            if (popupWindow != null) {
            	popupWindow.dismiss();
            	popupWindow = null;
            }
    }

    /**
     * Saves the playing view's current bitmap as a PNG thumbnail through Utils.savePicByThread,
     * defaulting picPath to DIR_ICON plus deviceID plus ".png" when empty; it does nothing while
     * not playing.
     */
    private void snapShot() {

        if (isPlaying) {
            if (TextUtils.isEmpty(mDeviceInfo.picPath)) {
                mDeviceInfo.picPath = Utils.DIR_ICON + mDeviceInfo.deviceID + ".png";
            }
            Bitmap bitmap = mList.get(mDeviceInfo.which).getBitmap();
            if (bitmap != null) {
                Utils.savePicByThread(mContext, mDeviceInfo.picPath,
                        mDeviceInfo.which, mDeviceInfo.VideoNum, bitmap, Bitmap.CompressFormat.PNG);
            }
        }
    }

    /**
     * Releases the video views, talk button and audio packet and stops both tickers; mHandler
     * becomes null, so nothing may post to it afterwards. super.onDestroy runs last, after this
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null && mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
            mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
        }
        
        isNeedToPlay = false;
        isPlaying = false;

        for (VideoViewEx videoViewEx : mList) {
            videoViewEx.clear();
        }
        mHandler = null;
        mList.clear();

        mTalk.clear();

        if (mAudioPacket != null) {
            mAudioPacket.release();
        }
        mAudioPacket = null;
        mAudioParam = null;

        mTickerStopped = true;
        mTicker = null;
        mTickerHandler = null;
        
        mPtzCmdTickerStopped = true;
        mPtzCmdTicker = null;
        mPtzCmdHandler = null;
        
        if (v instanceof RelativeLayout) {
            ((RelativeLayout) v).removeAllViews();
        }
        mVideo.removeAllViews();
        v = null;
        if (popupWindow != null) {
        	popupWindow.dismiss();
        	popupWindow = null;
		}
        super.onDestroy();
    }

    /**
     * Logs the failed command in hex together with its status.
     */
    @Override
    public void handleError(short cmd, int status) {
        LogUtils.e(true, "cmd : 0x" + Integer.toHexString(cmd) + "----------- status : " + status);
    }

    /**
     * Network replies are ignored unless playing, and true is returned in every case. Only the
     * talk-open reply is acted on: backCode 0 takes the coder parameters from mAudioPacket, marks
     * talk open and cancels the timeout, and any code is then forwarded as message 704 for the UI.
     */
    @Override
    public boolean handleRecData(BaseClient client, BaseDataPacket packet) {
        if (!isPlaying) {
        	return true;
        }
        String nInfo = packet.toString();
        LogUtils.d(true, nInfo);

        
        int backCode = packet.getBackCode();
        short cmd = packet.getCmd();
        
        switch (cmd) {

        case -28666: // 打开对讲返回
        {
        	if (backCode == 0) {
                ZsightApp.mIsOpenLiveTalk = true;
                mAudioParam = mAudioPacket.param;
                talkstatus = 1;
                if (mHandler != null && mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                    mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
                }
			} else {
				ZsightApp.mIsOpenLiveTalk = false;
				talkstatus = 0;
			}
			Message msg1 = mHandler.obtainMessage();
			msg1.what = 704;
			msg1.arg1 = backCode;
			mHandler.sendMessage(msg1);
        }
        break;
        default:
            break;
        }

        return true;
    }

    /**
     * Shows the talking indicator and sets its image to the drawable resource id passed as which.
     */
    @Override
    public void onTalk(int which) {

        try {
            if (mTalkingLayout.getVisibility() != View.VISIBLE) {
                mTalkingLayout.setVisibility(View.VISIBLE);
            }
            if(mTalkingPic.getVisibility() != View.VISIBLE) {
            	mTalkingPic.setVisibility(View.VISIBLE);
            }
            mTalkingPic.setImageResource(which);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes talk, unlocks rotation, hides the indicator and, for types 4, 7 and 5, clears NVR
     * audio and the DVR talk flag.
     */
    @Override
    public void onFinishTalk() {
        closeTalk();
        // 开放方向
        mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mTalkingLayout.setVisibility(View.GONE);
        mTalkingPic.setVisibility(View.GONE);
        if (mDeviceInfo.DeviceType == 4 
        		|| mDeviceInfo.DeviceType == 7
        		|| mDeviceInfo.DeviceType == 5) {
            NVRAudioManager.getInstance().ClearAudioAndTalk();
            ZsightApp.mIsOpenDVRLiveTalk = false;
        }
    }

    /**
     * Acts only while isTalking: non-P2P devices get a talkOff packet over TCP and the talk state
     * and timeout are reset; P2P turns talk off in the view and in P2PManager. AudioPlayer.isSpeek
     * is cleared whenever the device is known.
     */
    private void closeTalk() {
        if (mDeviceInfo != null) {
            if (isTalking) {
                isTalking = false;
                if (!mDeviceInfo.isP2P  ) {
                    if (mAudioPacket == null) {
                        mAudioPacket = new AudioDataPacket();
                    }
                    ZsightApp.mIsOpenLiveTalk = false;
                    mAudioPacket.talkOff(mDeviceInfo.which);
                    mNetEngine.sendByTCP(mDeviceInfo.ipaddr,mDeviceInfo.videoPort, this, mAudioPacket);
                    talkstatus = 0;
                    mTalk.setClickable(true);
                    if (mHandler != null && mHandler.hasMessages(MSG_TALK_CMD_TIMEOUT)) {
                        mHandler.removeMessages(MSG_TALK_CMD_TIMEOUT);
                    }
                } else {
                    mList.get(mDeviceInfo.which).enableTalk(false);
                    P2PManager.getInstance(ZsightApp.context).enableTalk(false);
                    ZsightApp.mIsOpenLiveTalk = false;
                    LogUtils.v(true, "Zsight.Print", "enableTalk--------false");
                }
            }
            AudioPlayer.isSpeek = false;
        }
    }

    /**
     * Maps a popup item to its stream code (ld 0x90A2, md 0x9002, hd 0x5000) and acts only when it
     * differs from mStream: the item, button and image are refreshed, the stream switched, pending
     * 104 messages dropped and the spinner shown until the next 104 hides it.
     */
    private void changeDataStream(int id, View v) {
        short stream = (short) 0x90A2;

        switch (id) {
        case R.id.live_video_data_stream_ld:
            stream = (short) 0x90A2;
            break;
        case R.id.live_video_data_stream_md:
            stream = (short) 0x9002;
            break;
            
        case R.id.live_video_data_stream_hd:
        	stream = 0x5000;
            break;
        default:
            break;
        }

        if (mStream != stream) {
            setDataStreamStatus(stream, v);
            setDataStreamStatus(stream, mDataStream);
            setDataStreamStatus(stream, dataStreamImage);
            
            switchDataStream(stream);
            mHandler.removeMessages(104);
            isLoading = true;
            if (mLoading.getVisibility() != View.VISIBLE) {
                mLoading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a stream code on one view, chosen by the view's id: popup items are selected when
     * their code matches, the quality button gets a matching background and the quality image a
     * matching icon. Codes other than md and hd show the ld look, and other ids are left alone.
     */
    private void setDataStreamStatus(short stream, View v) {
        switch (v.getId()) {
        case R.id.live_video_data_stream_ld:
            v.setSelected(stream == (short) 0x90A2 ? true : false);
            break;
        case R.id.live_video_data_stream_md:
            v.setSelected(stream == (short) 0x9002 ? true : false);
            break;
        case R.id.live_video_data_stream_hd:
            v.setSelected(stream == 0x5000 ? true : false);
            break;
        case R.id.live_video_action_quality:

            switch (stream) {
            case (short) 0x9002:
                v.setBackgroundResource(R.drawable.selector_video_quality_md);
                break;
            case 0x5000:
            	v.setBackgroundResource(R.drawable.selector_video_quality_hd);
                break;	
            default:
                v.setBackgroundResource(R.drawable.selector_video_quality_ld);
                break;
            }
            break;

        case R.id.action_quality:
            switch (stream) {
            case (short) 0x9002:
            	dataStreamImage.setImageResource(R.drawable.sd1);
                break;
            case 0x5000:
            	dataStreamImage.setImageResource(R.drawable.hd1);
                break;
            default:
                dataStreamImage.setImageResource(R.drawable.ld1);
                break;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Dismisses the quality popup if it is showing and clears the reference in every case, so the
     * next show call builds a new popup.
     */
    private void closePopupWindow() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
        mPopupWindow = null;
    }

    /**
     * Applies a new stream code, stored first because initPlayLayout reads it; any recording and
     * talk are finished, the code is pushed to the view and the view switches size with the
     * current audio state. For the hd code it warns when off Wi-Fi, or on Wi-Fi when PhoneInfo
     * rates the phone too slow, with separate wording for types 4 and 7.
     */
    private void switchDataStream(short stream) {
        if (mStream == stream) {
            return;
        }

        mStream = stream;

        Configuration configuration = getResources().getConfiguration();
        initPlayLayout(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // 本地记录结束
        if (mDeviceInfo != null) {
            if (isRecording) {
                record();
            }

            if (mTalk.IsTalking()) {
                mTalk.initRecord();
                TalkLayout.setVisibility(View.GONE);
                if (popupWindow != null) {
                	popupWindow.dismiss();
				}
                TalkButton.isRealTalking = false;
                ZsightApp.mIsOpenLiveTalk = false;
            }
            // 修改码流
            setDataStream();
            // 改变分辨率
            mList.get(mDeviceInfo.which).switchSize(canTalk);
            
            if (mStream == 0x5000
            		) {
                boolean IsDVR = false;
                try {
                    if (mDeviceInfo.DeviceType == 4 
                    		|| mDeviceInfo.DeviceType == 7
                    		) {
                        IsDVR = true;
                    } else {
                        IsDVR = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!PhoneInfo.isWifi(mContext)) {
                    if (IsDVR) {
                        mCallBack.showToast(R.string.switch_stream_dvr);
                    } else {
                        mCallBack.showToast(R.string.switch_stream);
                    }
                } else if (!PhoneInfo.isOKPerformance(getActivity())) {
                    if (IsDVR) {
                        mCallBack.showToast(R.string.cpu_stream_dvr);
                    } else {
                        mCallBack.showToast(R.string.cpu_stream);
                    }
                }
            }
        }
    }

    /**
     * Caches the quality button's screen rectangle on the first non-null event: its drawing rect
     * shifted by its on-screen location, e.g. a 100x60 button at (20, 900) gives (20, 900, 120,
     * 960).
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (event != null) {
            if (mRect == null) {
                mRect = new Rect();
                mDataStream.getDrawingRect(mRect);
                int location[] = new int[2];
                mDataStream.getLocationOnScreen(location);

                mRect.left = location[0];
                mRect.top = location[1];
                mRect.right = mRect.right + location[0];
                mRect.bottom = mRect.bottom + location[1];
            }
            if (mRect != null
                    && mRect.contains((int) event.getRawX(),
                            (int) event.getRawY())) {
            }
        }
    }

    /**
     * Shows the last clip's thumbnail over the video, only when the picture file exists. The
     * window is looked up and sized once, to a quarter of the play area: 1080x608 gives 270x152.
     */
    private void showRecordWindow(String picture, String video) {
        if (TextUtils.isEmpty(picture) || !new File(picture).exists()) {
            return;
        }

        if (mRecordWindow == null) {
            mRecordWindow = (RecordWindow) v.findViewById(R.id.live_video_record_window);
            mRecordWindow.setOnClickListener(this);
            int width = (int) (mVideoPlayLayout.getWidth() / 4f + 0.5);

            int height = (int) (mVideoPlayLayout.getHeight() / 4f + 0.5);

            mRecordWindow.setSize(width, height);
        }
        mRecordWindow.setDefault(0, picture, video);
        mRecordWindow.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the quality popup, then re-lays out for the new orientation. Landscape records
     * isFullScreen, moves the divider to the bottom, hides the action bar and gallery, shows the
     * PTZ panel and horizontal action bar when the PTZ button is visible, and resizes types 4 and
     * 7 to their stream. Portrait reverses this, showing PTZ only when its button is selected and
     * resizing only type 4.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        closePopupWindow();
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFullScreen = Configuration.ORIENTATION_LANDSCAPE;
            RelativeLayout.LayoutParams nParams = (android.widget.RelativeLayout.LayoutParams) mLine2
                    .getLayoutParams();

            nParams.addRule(RelativeLayout.ABOVE, 0);
            nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            mLine2.setLayoutParams(nParams);
            mBottomLayout.setVisibility(View.GONE);
            // initPlayLayout reads isFullScreen, so it has to be assigned before this call.
            initPlayLayout(true);
            
            if (mGallery.getVisibility() != View.GONE) {
                mGallery.setVisibility(View.GONE);
            }

            if (mDeviceInfo != null
                    && (mDeviceInfo.DeviceType == 4 || mDeviceInfo.DeviceType == 7)) {
                changeVideoViewLayout(mList.get(mDeviceInfo.which).streamWidth, 
                		mList.get(mDeviceInfo.which).streamHeight);
            }
            LinearLayout l = (LinearLayout) v.findViewById(R.id.bottomlayout);
            RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) l.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.live_video_play_video_orientation_landscape_top);
            l.setLayoutParams(params);
            if (mPTbt.getVisibility() == View.VISIBLE) {
                mPTZ.setVisibility(View.VISIBLE);
                live_video_horizontal_action_layout.setVisibility(View.VISIBLE);
            } else {
                mPTZ.setVisibility(View.GONE);
            }
            

        } else {
            isFullScreen = -1;
            RelativeLayout.LayoutParams nParams = (android.widget.RelativeLayout.LayoutParams) mLine2.getLayoutParams();

            nParams.addRule(RelativeLayout.ABOVE, R.id.live_video_action_layout);
            nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            mLine2.setLayoutParams(nParams);

            mBottomLayout.clearAnimation();
            if (mBottomLayout.getVisibility() != View.VISIBLE) {
                mBottomLayout.setVisibility(View.VISIBLE);
            }

            initPlayLayout(false);
            
            if (mDeviceInfo != null && mDeviceInfo.DeviceType == 4) {
                changeVideoViewLayout(mList.get(mDeviceInfo.which).streamWidth, 
                		mList.get(mDeviceInfo.which).streamHeight);
            }
            if (mDeviceInfo.VideoNum > 1) {
                mGallery.setVisibility(View.VISIBLE);
            }

            LinearLayout l = (LinearLayout) v.findViewById(R.id.bottomlayout);
            RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) l.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.live_video_play_video_top);
            l.setLayoutParams(params);
            
            live_video_horizontal_action_layout.setVisibility(View.GONE);
            
            if (mPTbt.isSelected()){
            	mPTZ.setVisibility(View.VISIBLE);
            } else {
            	mPTZ.setVisibility(View.GONE);
            }

        }
        // Audio buttons are re-synced from canTalk because the landscape and portrait toggles
        // update them separately.
        mAudio.setSelected(canTalk);
        audioImage.setSelected(canTalk);
    }

    /**
     * Locks rotation to the current orientation while talk starts; landscape uses sensor
     * landscape, so either landscape side stays allowed.
     */
    private void setConfiguration() {

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Sets the action controls for the device's state. With no device everything is disabled and
     * talk and PTZ hidden. Otherwise capture and record follow onLine, audio is enabled for types
     * 4 and 7 or when supportAudio, talk shows only for single-channel devices, PTZ is hidden when
     * unsupported but never shown here, and stream switching follows onLine only for non-P2P
     * devices.
     */
    private void setActionStatus(boolean onLine, boolean supportAudio, boolean supportPT) {

        if (mDeviceInfo == null) {
            mCapture.setEnabled(false);
            mRecord.setEnabled(false);
            recordImage.setEnabled(false);
            captureImage.setEnabled(false);
            mTalk.setVisibility(View.GONE);
            mPTbt.setVisibility(View.GONE);
            mPTZ.setVisibility(View.GONE);
            

            mAudio.setEnabled(false);
            audioImage.setEnabled(false);

            mDataStream.setEnabled(false);
            dataStreamImage.setEnabled(false);
            
        } else {
        	
            mCapture.setEnabled(onLine);
            mRecord.setEnabled(onLine);
            recordImage.setEnabled(onLine);
            captureImage.setEnabled(onLine);

            if (mDeviceInfo != null) {
                boolean IsDVR = false;
                
                if (mDeviceInfo.DeviceType == 4 || mDeviceInfo.DeviceType == 7) {
                    IsDVR = true;
                } else {
                    IsDVR = false;
                }

                if (IsDVR) {

                    mAudio.setEnabled(true);
                    audioImage.setEnabled(true);
                } else {

                    mAudio.setEnabled(supportAudio);
                    audioImage.setEnabled(supportAudio);
                    
                }
            } else {
                mAudio.setEnabled(supportAudio);
                audioImage.setEnabled(supportAudio);
            }

            // 支持音频时，声音与对讲一起打开
            if (supportAudio) {
                mTalk.setEnabled(supportAudio);
                mAudio.setEnabled(supportAudio);

                if (mDeviceInfo.VideoNum <= 1) {
                    mTalk.setVisibility(View.VISIBLE);
                }
            } else {
                mTalk.setVisibility(View.GONE);
            }

            if (!supportPT) {
                mPTbt.setVisibility(View.GONE);
                mPTZ.setVisibility(View.GONE);
            }
            
            if (!mDeviceInfo.isP2P) {
                mDataStream.setEnabled(onLine);
                dataStreamImage.setEnabled(onLine);
            }
        }
    }

    @Override
    public void onSteeringWheelChanged(int direction) {
        controlPTZ(direction);
    }

    /**
     * Queues a direction for the PTZ ticker; put would block only if all 10000 slots were full.
     */
    private void controlPTZ(int ptzCmd) {
        try {
            queue.put(ptzCmd);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner and hides the talk button inside the talk popup built earlier.
     */
    private void showTalkWindow() {
        mTalkpBar.setVisibility(View.VISIBLE);
        mTalkbutton.setVisibility(View.GONE);
    }

    /**
     * Builds a new talk popup on every call and shows it across the bottom of the screen with the
     * spinner up until a success case swaps in the button. Pressing the button sets
     * TalkButton.isRealTalking and releasing clears it; returning false leaves normal button
     * handling in place. Dismissing while talking arms the talk timeout and blocks the talk button
     * until a result or the timeout arrives.
     */
    private void showTalkWindow(View v) {
    	popupWindow = null;
        if (popupWindow == null && !isDetached()) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.talk_item, null);
            mTalkpBar = (ProgressBar) view.findViewById(R.id.pbar);
            mTalkbutton = (Button) view.findViewById(R.id.btn_talk);

            mTalkbutton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getActionMasked();

                    if (action == MotionEvent.ACTION_UP) {
                        TalkButton.isRealTalking = false;
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        TalkButton.isRealTalking = true;
                    }
                    return false;
                }
            });

            // Popup height is 1.5 times menu_height; e.g. 150 px gives 225.
            int heigth = (int) (getResources().getDimension(
                    R.dimen.menu_height) * 1.5);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    heigth);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);

            popupWindow
                    .setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            if (mTalk.IsTalking()) {
                            	talkstatus = 2;
                            	mTalk.setClickable(false);
                            	mHandler.sendEmptyMessageDelayed(MSG_TALK_CMD_TIMEOUT, TALK_CMD_TIMEOUT_TIME);
                                mTalk.initRecord();
                            }
                            TalkButton.isRealTalking = false;
                            ZsightApp.mIsOpenLiveTalk = false;
                        }
                    });

            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        mTalkpBar.setVisibility(View.VISIBLE);
        mTalkbutton.setVisibility(View.GONE);
        DisplayMetrics dMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(dMetrics);
        // Places the popup at the bottom edge: a 1920 px display and a 225 px popup give y = 1695.
        int yPos = dMetrics.heightPixels - popupWindow.getHeight();
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, yPos);
    }

    /**
     * Routes messages to doMessage only while isNeedToPlay is true; anything arriving while it is
     * false is discarded, not queued for later.
     */
    private class LiveViedoHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (isNeedToPlay) {
                doMessage(msg);
                super.handleMessage(msg);
            }
        }
    }

    public int getIsFullScreen() {
        return isFullScreen;
    } 

    public OnShowFragmentListener getmCallBack() {
        return mCallBack;
    }

    public LinearLayout getmBottomLayout() {
        return mBottomLayout;
    }

    public ProgressBar getmLoading() {
        return mLoading;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public LinearLayout getLive_video_horizontal_action_layout() {
        return live_video_horizontal_action_layout;
    }

    public PtzControlView getmPTZ() {
        return mPTZ;
    }

    public DisplayMetrics getmDisplayMetrics() {
        return mDisplayMetrics;
    }

    public Button getmPTbt() {
        return mPTbt;
    }

    /**
     * Formats a calendar with Android's DateFormat pattern syntax.
     */
    private static final String format(String format, Calendar c) {
        return DateFormat.format(format, c).toString();
    }

    

    /**
     * Handles the time-offset reply: parses "result" and "offset_seconds", stores the offset when
     * Utils.IsSuccess accepts the result, and posts MSG_TIMEOFFSET with the result, or an empty
     * string for an empty body, as obj. Other request codes are ignored.
     */
    @Override
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
            if (aRequestCode == REQ_TIMEOFFSET_CODE) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_TIMEOFFSET;
                if (!TextUtils.isEmpty(aJsonStr)) {
                    Map<String, String> map = JsonParser
                            .parseJson(aJsonStr, new String[] { "result",
                                    "offset_seconds" });
                    String nResult = map.get("result");
                    msg.obj = nResult;
                    if (Utils.IsSuccess(nResult)) {

                        offset_seconds = Integer.valueOf(map
                                .get("offset_seconds"));
                    }
                } else {
                    msg.obj = "";
                }
                mHandler.sendMessage(msg);
            }
           
    }
    
    /**
     * POSTs tokenid and time_zone to Constants.GETTIMEZONE, preferring the app's zone over the
     * device's, with this fragment set as the shared HttpClient's listener; the answer returns
     * through HandleHttpData.
     */
    private void findTimeZoneOffset() {
        String nParams = "tokenid=" + ZsightApp.mTokenID;

        
        if (ZsightApp.time_zone != null){
            nParams += "&time_zone=" + ZsightApp.time_zone;
        }else{
            nParams += "&time_zone=" + mDeviceInfo.time_zone;
        }
        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.GETTIMEZONE, nParams, REQ_TIMEOFFSET_CODE);
    }
    
    /**
     * Finds localTimeZone in the table from timeZoneJson and returns its offset in seconds from
     * the first three characters of "offset". The first call only parses the table and returns 0,
     * so message 104 asks again next time. E.g. "+08:00" reads "8" for 28800 and "-10:00" reads
     * "10" for -36000; characters after the hour digits are not read. Unknown zones, empty offsets
     * and exceptions give 0.
     */
    public int compareTimeZone(String localTimeZone) {
        int offset = 0;
        
        try {
            if (array == null) {
            	array = new JSONArray(timeZoneJson);
            	return 0;
            }

            int arrayLen = array.length();
            for (int i = 0; i < arrayLen; i++) {
                Map<String, String> map = JsonParser
                .parseJson(array.getString(i), new String[] { "timezone",
                "desc_zh", "desc_en",
                "offset" });

                String timezonename = map.get("timezone");

                if (localTimeZone.equals(timezonename)) {
                    String offsetStr = map.get("offset");
                    if (offsetStr == null || offsetStr.equals("")) {
                        return 0;
                    }

                    if (offsetStr.substring(0, 1).equals("+")) {
                        if (offsetStr.substring(1, 2).equals("0")) {
                            offset = Integer.parseInt(offsetStr.substring(2,
                                    3)) * 3600;
                        } else
                            offset = Integer.parseInt(offsetStr.substring(1,
                                    3)) * 3600;
                    } else if (offsetStr.substring(0, 1).equals("-")) {
                        if (offsetStr.substring(1, 2).equals("0")) {
                            offset = -(Integer.parseInt(offsetStr.substring(2,
                                    3)) * 3600);
                        } else
                            offset = -(Integer.parseInt(offsetStr.substring(1,
                                    3)) * 3600);
                    }
                    return offset;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return offset;
    }
	

    /**
     * Builds "yyyy-MM-dd hh:mm:ss" followed by AM/PM in the default time zone, using the Chinese
     * markers when ZsightApp.isZh. Calendar.HOUR runs 0 to 11 and 0 is shown as 12, so 13:05:09
     * becomes "01:05:09 PM" and 00:30:00 becomes "12:30:00 AM".
     */
    public static String formatTime1(long time) {
        StringBuilder builder = new StringBuilder();
        String am_pm = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

	  String time_day= new SimpleDateFormat("yyyy-MM-dd").format(time);


        hour = c.get(Calendar.HOUR);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        am_pm = (c.get(Calendar.AM_PM) == Calendar.AM) ? AM : PM;

        if (hour == 0) {
            hour = 12;
        }

           builder.append(time_day + " ");

        builder.append(10 <= hour ? hour + ":" : "0" + hour + ":");
        builder.append(10 <= minute ? minute + ":" : "0" + minute + ":");
        builder.append(10 <= second ? second : "0" + second);

        
        if(ZsightApp.isZh){
			
			builder.append(" " + (am_pm.equals(AM) ? ZH_AM : ZH_PM));
			
		}else{
			
			builder.append(" " + am_pm);
			
		}

        return builder.toString();
    }
    
    
/**
 * Turns the NVR talk-open result into messages: a non-zero backcode posts 5004, while zero marks
 * live and DVR talk open and posts 5007; mHandler must still be non-null when it is called.
 */
private NVRAudioManager.NVROPenAudioCallback callback = new NVRAudioManager.NVROPenAudioCallback() {
		
		@Override
		public void backcode(int backcode) {
			Message msg = mHandler.obtainMessage();
			msg.arg1 = backcode;
			if (backcode != 0) {
				msg.what = 5004;
			} else {
				msg.what = 5007;
				ZsightApp.mIsOpenLiveTalk = true;
            	ZsightApp.mIsOpenDVRLiveTalk = true;        
			} 
			mHandler.sendMessage(msg);
		}
	};

}
