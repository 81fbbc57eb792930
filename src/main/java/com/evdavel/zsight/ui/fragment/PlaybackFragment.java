/*
 * Lets the user pick a day and, on some devices, a channel, asks the device over TCP for that
 * day's recordings, and plays them back one after another against a timeline. The date dialog
 * opens shortly after the activity is created. Confirming it clears the list and sends a search
 * packet; handleRecData then fills mRecFileList on the network thread, and handleError posts
 * PLAY_VIDEO to the main-thread handler, which sorts the list and starts the first file. Player
 * progress messages move the timeline cursor and call PlayNext once a file's end is passed, while
 * timeline drags run DragPlay on a worker thread to seek or switch files. mRecFileList is shared
 * by these threads and guarded by synchronizing on the list itself.
 */
package com.evdavel.zsight.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INewNetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.RecordFileName.RecDirent;
import com.evdavel.zsight.net.data.TagFindFileType;
import com.evdavel.zsight.net.data.VideoTimeStruct;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.PlayBackDataPacket;
import com.evdavel.zsight.ui.activity.OnShowFragmentListener;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.SettingSpinner;
import com.evdavel.zsight.ui.view.VideoSelectView;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The timeline view reports drags through VideoSelectCallBack, and search results arrive through
 * INewNetListener; toasts, orientation, snapshot records and animations are delegated to the host
 * activity.
 */
public class PlaybackFragment extends Fragment implements VideoSelectView.VideoSelectCallBack, INewNetListener {
    /**
     * Posted by handleError when the playlist search finishes, whatever the list holds at that
     * moment.
     */
    private static final int PLAY_VIDEO = 0x04;
    private static final int SHOW_DATE_DIALOG = 300;
    /**
     * Posted by onResume, 300 ms later, when the player reports it has stopped, so playback
     * restarts from the saved offset.
     */
    private static final int ONRESUME_PLAY = 255;

    private View layout, layout_bottom;
    private TextView mLine2;
    private Button btnSelectDate, btnScreenshots, btnStop, btnVoice;
    private ImageButton imgBtn;
    private RadioGroup rgTimeLenght;
    /**
     * True from the first drag callback until selectTimeEnd; while it is set, progress message 104
     * is ignored so it cannot move the cursor under the user's finger.
     */
    private boolean mIsDragPause = false;
    private VideoSelectView videoSelect;
    private TextView mInfo;
    private PlayBackVideoViewEx mPlayBackVideoView;
    /**
     * Same time scale as RecDirent start_time and end_time and the timeline positions it is passed
     * to.
     */
    private int mCurrTime = 0;// 当前播放时间
    private Dialog mDateDialog; // 日期选择dialog
    /**
     * mMonth is 1-based (Calendar month plus one), and mYear is the full year; these three values
     * make up the search query.
     */
    private int mYear, mMonth, mDay;
    private TextView mDateTitle; // 日期
    /**
     * Filled by handleRecData on the network thread and sorted by start time before playback. The
     * list object is also the lock for every walk or change of its contents.
     */
    private List<RecDirent> mRecFileList; // 播放列表
    private RecDirent mCurrRecFile; // 当前播放文件
    /**
     * Null means message 404 has not yet been handled for the current file. The first 404 restarts
     * that file at the new size, and a second one skips to the next file. Each start of a new file
     * resets this field to null.
     */
    private RecDirent mLastRecFile = null;// 上一次播放的对象，用于判断是否进行播放时候的切换
    /**
     * Index of mCurrRecFile in the sorted mRecFileList; PlayNext increments it and DragPlay sets
     * it to the file it finds.
     */
    private int mPlayIndex;
    /**
     * Zero-based channel used for the search; it starts from the device's which and is changed by
     * the dialog spinner.
     */
    private int ch = 0;
    private DeviceInfo mDevice;
    private ImageView SnapAnim;
    private Handler mHandler;
    private Context mContext;
    private OnShowFragmentListener mCallBack;

    @Override
    public void onAttach(Activity activity) {

        // The host must implement OnShowFragmentListener. A failed cast is rethrown with a message
        // naming the activity.
        super.onAttach(activity);
        try {
            mCallBack = (OnShowFragmentListener) activity;
        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement OnShowFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The inflated layout is kept across view recreation, so views are found and listeners set
        // only once; onDestroy clears it so a new instance inflates again.
        if (null == layout) {
            layout = inflater.inflate(R.layout.playback, null);
            initView();
        }
        // Portrait is forced until the first file starts playing, when PLAY_VIDEO switches the
        // request to SENSOR.
        mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        Bundle args = getArguments();
        // Without a "deviceinfo" argument mDevice stays null, yet ShowDateDialog, snapshots and
        // the search read its fields without a check, so the argument is required.
        if (null != args && args.containsKey("deviceinfo")) {
            mDevice = (DeviceInfo) args.getSerializable("deviceinfo");
        }
        if (null != mDevice) {
            ch = mDevice.which;
        }
        // Created here so the list exists before the delayed date dialog can start a search.
        mRecFileList = new ArrayList<RecDirent>();
        // Built on the main thread, so messages posted from the network and player threads run on
        // the UI thread and may touch views.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                switch (msg.what) {
                    // handleError sends 50 when the search reports status 1 or 2.
                    case 50:
                        mCallBack.showToast(R.string.net_error);
                        break;
                    // Messages 1 and 2 carry their toast text in their data under the "msg" key.
                    case 1:
                    case 2: {
                        String nMsg = msg.getData().getString("msg");
                        mCallBack.showToast(nMsg);
                        break;
                    }
                    case SHOW_DATE_DIALOG:
                        ShowDateDialog();
                        break;
                    case 204:
                        PlayNext();
                        break;
                    case 504:
                        mCallBack.showToast(R.string.decode_msginfo);
                        break;
                    // 播放进度消息处理
                    case 104: {
                        // 更新当前播放的播放度进度
                        VideoViewActivity.mChangeTable = true;
                        // Progress is dropped while a drag is in progress; the dragged time is
                        // shown instead.
                        if (!mIsDragPause) {
                            Bundle nBundle = msg.getData();
                            if (nBundle != null) {
                                mCurrTime = nBundle.getInt("time");
                                // Integer division, so a percent value of 9650 gives 96 and passes
                                // the check below, while 9500 gives 95 and does not.
                                int npercent = nBundle.getInt("percent") / 100;
                                // The cursor moves only for times under 86000, but the time text
                                // below is updated in every case.
                                if (mCurrTime < 86000) {

                                    videoSelect.setCurrentPos(mCurrTime);
                                }
                                mInfo.setText(videoSelect.FormatTime(mCurrTime, true));
                                if (mCurrRecFile != null) {
                                    // Records progress in the file; the restarts in message 404
                                    // and ONRESUME_PLAY begin from mCurrRecFile.getCurrOffset().
                                    mCurrRecFile.setCurrPercentByTime(mCurrTime);
                                    // All three must hold before moving on. For example, with
                                    // end_time 3600, a time of 3601 and a percent of 9700 (97)
                                    // while the view is running, PlayNext starts the next file.
                                    if (mCurrTime > mCurrRecFile.end_time && npercent > 95
                                            && mPlayBackVideoView.mIsRunning) {
                                        LogUtils.e(true,
                                                "mCurrTime=" + mCurrTime + " end_time="
                                                        + mCurrRecFile.end_time);
                                        PlayNext();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 404:
                        // On the first 404 for a file, the file is remembered, the view is
                        // stopped, resized to arg1 by arg2, and restarted at the current offset. A
                        // repeat 404 for the same file falls through to PlayNext.
                        if (mLastRecFile == null) {

                            mLastRecFile = mCurrRecFile;
                            mPlayBackVideoView.stop();
                            // 改变窗口尺寸
                            if (mPlayBackVideoView != null && mCurrRecFile != null) {
                                mPlayBackVideoView.SetVideoSize(msg.arg1, msg.arg2);
                                mPlayBackVideoView.switchSize();
                                mPlayBackVideoView.start(false, mDevice, mCurrRecFile, mHandler,
                                        mCurrRecFile.getCurrOffset());
                                setVoice(btnVoice.isSelected());
                            }
                        } else {

                            PlayNext();
                        }
                        break;
                    // Restarts from the saved offset, then runs the play-button branch of
                    // mListener to resume the view and restore the playing button states.
                    case ONRESUME_PLAY:
                        if (mPlayBackVideoView != null && null != mCurrRecFile) {
                            mPlayBackVideoView.start(false, mDevice, mCurrRecFile, mHandler,
                                    mCurrRecFile.getCurrOffset());
                            mListener.onClick(imgBtn);
                            setVoice(btnVoice.isSelected());
                        }
                        break;
                    // 录像列表查询完成
                    case PLAY_VIDEO:
                        // The date button was disabled by searchPlayBackList and is re-enabled
                        // once the search completes, with or without results.
                        btnSelectDate.setEnabled(true);
                        if (mRecFileList.size() > 0) {
                            // Sorting first makes index 0 the earliest recording, so PlayNext
                            // walks the day in time order.
                            SortTaskArray();
                            mPlayIndex = 0;
                            mCurrRecFile = mRecFileList.get(mPlayIndex);
                            mLastRecFile = null;
                            mCurrTime = mCurrRecFile.start_time;
                            LogUtils.d(true,
                                    "name=" + mCurrRecFile.GetFileName() + "  start-end duta="
                                            + (mCurrRecFile.end_time - mCurrRecFile.start_time)
                                            + " filesize=" + mCurrRecFile.filesize * 1000);
                            // Paints the recorded ranges onto the timeline before the cursor is
                            // placed.
                            ChangeToTime();
                            videoSelect.setCurrentPos(mCurrTime);
                            mInfo.setText(videoSelect.FormatTime(mCurrTime, true));
                            setActionStatus(true, false);
                            // A first argument of true with offset 0 starts the file from its
                            // beginning; the restarts in messages 404 and ONRESUME_PLAY pass false
                            // and a saved offset instead.
                            mPlayBackVideoView.start(true, mDevice, mCurrRecFile, mHandler, 0);
                            setVoice(btnVoice.isSelected());
                            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else {
                            // With an empty list the timeline receives an empty range list, which
                            // wipes any ranges from an earlier day.
                            ChangeToTime();
                            mCallBack.showToast(R.string.playback_searchnofiles);
                        }
                        break;
                    default:
                        break;
                }
            };
        };
        // The date dialog opens 300 ms after creation through the handler rather than directly
        // from this callback.
        mHandler.sendEmptyMessageDelayed(SHOW_DATE_DIALOG, 300);
    }

    /**
     * 将录像文件转换成时间
     */
    private void ChangeToTime() {
        // Builds one timeline range per file, in list order, tagging each with a value taken from
        // the file type: 0 gives 16, 1 gives 2, 2 gives 4, and 3 gives 8.
        List<VideoTimeStruct> nTimeList = new ArrayList<VideoTimeStruct>();
        // Declared outside the loop, so a file with an unlisted type reuses the previous file's
        // value, or 0 if it comes first.
        byte nType = 0; // 存当前类型
        for (int i = 0; i < mRecFileList.size(); i++) {
            RecDirent nRecFile = mRecFileList.get(i);
            switch (nRecFile.m_filetype) {
                case 0:
                    nType = 16;
                    break;
                case 1:
                    nType = 2;
                    break;
                case 2:
                    nType = 4;
                    break;
                case 3:
                    nType = 8;
                    break;
                default:
                    break;
            }
            VideoTimeStruct nItem = new VideoTimeStruct(nRecFile.start_time, nRecFile.end_time,
                    nType);
            nTimeList.add(nItem);
        }
        videoSelect.setHaveVideoTimes(nTimeList);
        LogUtils.e(" mRecFileList.size()=" + mRecFileList.size() + " nTimeList.size()="
                + nTimeList.size());
    }

    /**
     * 设置功能按钮状态
     * 
     * @param isPlay 播放或者暂停
     * @param cancel 禁用
     */
    private void setActionStatus(boolean isPlay, boolean cancel) {

        // The three combinations used here: (true,false) means playing, with the overlay hidden
        // and snapshot and voice enabled; (false,false) means paused, with the overlay play button
        // visible and stop selected; (false,true) means idle or searching, with the overlay hidden
        // and the other buttons disabled.
        videoSelect.setPauseStatue(!isPlay);
        if (isPlay || cancel) {
            imgBtn.setVisibility(View.GONE);
        } else {
            imgBtn.setVisibility(View.VISIBLE);
        }
        btnScreenshots.setEnabled(isPlay);
        btnStop.setEnabled(!cancel);
        // Selected means paused; the btn_stop branch of mListener reads this flag to choose
        // between pause and resume.
        btnStop.setSelected(!isPlay);
        btnVoice.setEnabled(isPlay);
    }

    /**
     * Keeps the app-wide flag, the button state and the view in step. The view receives the
     * negation of on. Every start or resume calls this to reapply the current choice.
     */
    private void setVoice(boolean on) {
        ZsightApp.mIsOpenPlaybackAudio = on;
        btnVoice.setSelected(on);
        mPlayBackVideoView.setVoice(!on);
    }

    /**
     * 按开始时间排序录像文件
     */
    private void SortTaskArray() {
        // Locks the list because handleRecData may append to it from the network thread and
        // DragPlay walks it from a worker thread.
        synchronized (mRecFileList) {
            Collections.sort(mRecFileList, new Comparator<RecDirent>() {

                @Override
                public int compare(RecDirent lhs, RecDirent rhs) {
                    // Ascending by start time; for example, 7200 against 3600 gives a positive
                    // result, so the 7200 file sorts later. Collections.sort is stable, so files
                    // with equal starts keep their order.
                    return lhs.start_time - rhs.start_time;
                }
            });
        }
    }

    /**
     * One click handler for all control buttons, dispatched by view id.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 重新播放
                case R.id.btn_play:
                    mPlayBackVideoView.OnVideoResume();
                    setActionStatus(true, false);
                    setVoice(btnVoice.isSelected());
                    break;
                // 选择时间
                case R.id.btn_date:
                    ShowDateDialog();
                    break;
                // 截图
                case R.id.btn_sna:
                    // The file name depends on the channel, and the image is written under
                    // Utils.DIR_PHOTO. A null bitmap means the snapshot failed and only a toast is
                    // shown.
                    String nFileName = FileUtils.GetSnapShotFileName(mDevice.which);
                    Bitmap nBmp = mPlayBackVideoView.SnapShot(Utils.DIR_PHOTO + nFileName);
                    if (nBmp != null) {
                        SnapAnim.setImageDrawable(new BitmapDrawable(null, nBmp));
                        mCallBack.insert(0, mDevice, nFileName, null);
                        mCallBack.startAnimation(true, SnapAnim);
                    } else {
                        mCallBack.showToast(R.string.snapshot_fail);
                    }
                    break;
                case R.id.btn_voice:
                    setVoice(!btnVoice.isSelected());
                    break;
                case R.id.btn_stop:
                    // Not selected means playing, so this click pauses; otherwise it resumes.
                    if (!btnStop.isSelected()) {
                        mPlayBackVideoView.OnVideoPuase();
                        LogUtils.e("btn_stop OnVideoPuase");
                        setActionStatus(false, false);
                    } else {
                        mPlayBackVideoView.OnVideoResume();
                        LogUtils.e("btn_stop OnVideoResume");
                        setActionStatus(true, false);
                    }
                    // Audio is reapplied after both pause and resume.
                    setVoice(btnVoice.isSelected());
                    break;
            }
        }
    };

    /**
     * 初始化控件
     */
    private void initView() {

        // Runs once per inflated layout; it finds the views and attaches the listeners.
        mLine2 = (TextView) layout.findViewById(R.id.line2);
        btnSelectDate = (Button) layout.findViewById(R.id.btn_date);
        btnSelectDate.setOnClickListener(mListener);
        btnScreenshots = (Button) layout.findViewById(R.id.btn_sna);
        btnScreenshots.setOnClickListener(mListener);
        btnStop = (Button) layout.findViewById(R.id.btn_stop); // 停止按钮
        btnStop.setOnClickListener(mListener);
        btnVoice = (Button) layout.findViewById(R.id.btn_voice); // 关闭/打开音频
        btnVoice.setOnClickListener(mListener);
        videoSelect = (VideoSelectView) layout.findViewById(R.id.VideoselectView);
        videoSelect.setCallBack(this);
        imgBtn = (ImageButton) layout.findViewById(R.id.btn_play); // 播放按钮
        imgBtn.setOnClickListener(mListener);
        rgTimeLenght = (RadioGroup) layout.findViewById(R.id.rg_time_select);
        rgTimeLenght.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                showTimeLenght(checkedId);
            }
        });
        layout_bottom = layout.findViewById(R.id.bottom);
        mPlayBackVideoView = (PlayBackVideoViewEx) layout.findViewById(R.id.video_view);
        // A tap on the video in landscape asks the host to animate the title and the bottom bar;
        // in portrait the tap does nothing.
        mPlayBackVideoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Configuration congig = getResources().getConfiguration();
                if (congig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mCallBack.startAnimation(false, mCallBack.getTitleView(), layout_bottom);
                }
            }
        });
        mInfo = (TextView) layout.findViewById(R.id.tv_showtime);
        mInfo.setText("00:00:00");
        // The controls stay in the idle state until a search returns files.
        setActionStatus(false, true);
        SnapAnim = (ImageView) layout.findViewById(R.id.snapshot_animation);
    }

    /**
     * 设置显示时间的长度
     * 
     * @param id
     */
    private void showTimeLenght(int id) {
        // Sets the span the timeline shows: 86400 for the 24-hour button, 43200 for 12 hours, 3600
        // for 1 hour, and 1800 for 30 minutes. Any other id leaves the span unchanged.
        switch (id) {
            case R.id.rb_24h:
                videoSelect.setShowTimeLength(86400);
                break;
            case R.id.rb_12h:
                videoSelect.setShowTimeLength(43200);
                break;
            case R.id.rb_1h:
                videoSelect.setShowTimeLength(3600);
                break;
            case R.id.rb_30m:
                videoSelect.setShowTimeLength(1800);
                break;
        }
    }

    private void updateUI() {

        try {
            // Landscape hides the time text, the span buttons and the bottom bar, and resets the
            // span to one hour. Portrait first clears any animation left on those views, then
            // shows them. Exceptions are printed and ignored.
            Configuration congig = getResources().getConfiguration();
            if (congig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mInfo.setVisibility(View.GONE);
                rgTimeLenght.check(R.id.rb_1h);
                rgTimeLenght.setVisibility(View.GONE);
                layout_bottom.setVisibility(View.GONE);
            } else if (congig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                rgTimeLenght.clearAnimation();
                layout_bottom.clearAnimation();
                mInfo.setVisibility(View.VISIBLE);
                rgTimeLenght.setVisibility(View.VISIBLE);
                layout_bottom.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前系统语言的日期格式
     * 
     * @return
     */
    public String getDateFormat() {

        // Month-first by default; a language code ending in "zh" switches the pattern to
        // year-first.
        String nDateFormat = "MM-dd-yyyy";
        Locale locale = getResources().getConfiguration().locale;
        if (locale.getLanguage().endsWith("zh")) {
            nDateFormat = "yyyy-MM-dd";
        }
        return nDateFormat;
    }

    private void ShowDateDialog() {

        // Each call builds a new dialog and replaces the mDateDialog reference, starting the
        // picker on today's date.
        mDateDialog = new Dialog(mContext, R.style.CustomrTheme);
        mDateDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
        View view = LayoutInflater.from(mContext).inflate(R.layout.date_dialog, null);
        mDateDialog.setContentView(view);
        mDateTitle = (TextView) view.findViewById(R.id.datetimeinfo);
        TextView nTilteView = (TextView) view.findViewById(R.id.title);
        nTilteView.setText(mDevice.alias + " " + getString(R.string.channel));
        DatePicker nDate = (DatePicker) view.findViewById(R.id.datePicker1);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        mYear = year;
        // Calendar months are zero-based, so one is added to match the 1-based mMonth used in the
        // query.
        mMonth = monthOfYear + 1;
        mDay = dayOfMonth;
        SimpleDateFormat from = new SimpleDateFormat(getDateFormat());
        mDateTitle.setText(from.format(calendar.getTime()));
        Configuration congig = getResources().getConfiguration();
        // The formatted date line is hidden in landscape.
        if (congig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDateTitle.setVisibility(View.GONE);
        } else {
            mDateTitle.setVisibility(View.VISIBLE);
        }
        // The listener copies each change into the fields and the title, so they always show the
        // picker's current value.
        nDate.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                mYear = year;
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                SimpleDateFormat from = new SimpleDateFormat(getDateFormat());
                // The Date constructor takes the year minus 1900 and a zero-based month, which
                // reverses the conversions made when the fields were set.
                mDateTitle.setText(from.format(new Date(mYear - 1900, mMonth - 1, mDay)));
            }
        });
        Button nCancelBt = (Button) view.findViewById(R.id.cancelbt);
        nCancelBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mDateDialog.dismiss();
            }
        });
        Button nOkBt = (Button) view.findViewById(R.id.okbt);
        nOkBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clearing focus first commits a value still being typed into the picker, so the
                // fields read below are final.
                DatePicker nDate = (DatePicker) mDateDialog.findViewById(R.id.datePicker1);
                nDate.clearFocus();
                mYear = nDate.getYear();
                mMonth = nDate.getMonth() + 1;
                mDay = nDate.getDayOfMonth();
                SimpleDateFormat from = new SimpleDateFormat(getDateFormat());
                mDateTitle.setText(from.format(new Date(mYear - 1900, mMonth - 1, mDay)));
                // The search is only sent here; results arrive later through handleRecData and
                // handleError. Playback of the previous day is then stopped.
                searchPlayBackList();
                mDateDialog.dismiss();
                if (mPlayBackVideoView != null) {
                    mPlayBackVideoView.stop();
                    LogUtils.e(true, "mPlayBackVideoView.stop()===<<");
                }
            }
        });
        SettingSpinner spinner = (SettingSpinner) view.findViewById(R.id.spinner);
        // 设备类型>=4 时显示通道选择项
        if (mDevice.DeviceType >= 4) {
            List<String> nStrArray = new ArrayList<String>();
            // Labels run from CH1 to CH<VideoNum>, so spinner position i is zero-based channel i,
            // the same scale as ch.
            for (int i = 1; i < mDevice.VideoNum + 1; i++) {
                nStrArray.add("CH" + i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_picker_item, nStrArray);
            spinner.setAdapter(adapter);
            // Preselects the channel currently in use.
            spinner.setSelection(ch);
        } else {
            // For other devices the spinner is hidden, and ch keeps the device's which value.
            spinner.setClickable(false);
            spinner.setVisibility(View.GONE);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The choice is only stored here; it takes effect in the search started by the OK
                // button.
                ch = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        mDateDialog.setCanceledOnTouchOutside(true);
        mDateDialog.show();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Dismissing an open dialog is wrapped in a try block, so an error here cannot stop the
        // cleanup below.
        if (mDateDialog != null) {
            try {
                if (mDateDialog.isShowing()) {
                    mDateDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mDateDialog = null;
        // Clearing the layout makes the next onCreateView inflate and wire a new one.
        layout = null;
        mPlayBackVideoView.stop();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Pauses on leaving the screen; onResume decides whether to resume or to restart.
        mPlayBackVideoView.OnVideoPuase();
        LogUtils.e("onPause OnVideoPuase");
    }

    @Override
    public void onResume() {

        super.onResume();
        LogUtils.e("onResume ");
        mPlayBackVideoView.setVisibility(View.VISIBLE);
        // If the player reports it has stopped, playback is restarted through ONRESUME_PLAY after
        // 300 ms. If it is only paused, it is resumed. With no player object but a paused view,
        // only the paused controls are shown.
        if (mPlayBackVideoView != null && mPlayBackVideoView.mPlayBack != null) {
            if (mPlayBackVideoView.mPlayBack.mIsStop) {
                LogUtils.e("onResume ONRESUME_PLAY");
                mHandler.sendEmptyMessageDelayed(ONRESUME_PLAY, 300);
            } else {
                if (mPlayBackVideoView.mIsPuase) {
                    mPlayBackVideoView.OnVideoResume();
                }
                LogUtils.e("onResume onResume");
            }
        } else if (mPlayBackVideoView != null && mPlayBackVideoView.mIsPuase) {
            setActionStatus(false, false);
            LogUtils.e("onResume setActionStatus");
        }
    }

    private void PlayNext() {

        // Stops the current file and starts the next one in the list. Past the last file it clears
        // the current file, resets the index to 0 and restores the layout. For example, with three
        // files, index 2 becomes 3, which is out of range, so playback ends.
        LogUtils.e(true, "PlayNext====================>>>>");
        if (mPlayBackVideoView != null) {
            mPlayBackVideoView.stop();
            mPlayIndex++;
            if (mPlayIndex < 0 || mPlayIndex >= mRecFileList.size()) {
                updateUI();
                mCurrRecFile = null;
                mLastRecFile = null;
                mPlayIndex = 0;
            } else {
                mCurrRecFile = mRecFileList.get(mPlayIndex);
                mLastRecFile = null;
                LogUtils.d(true,
                        "name=" + mCurrRecFile.GetFileName() + "  start-end duta="
                                + (mCurrRecFile.end_time - mCurrRecFile.start_time));
                // Each next file starts from its beginning, at offset 0.
                mPlayBackVideoView.start(true, mDevice, mCurrRecFile, mHandler, 0);
                setVoice(btnVoice.isSelected());
            }
        }
    }

    @Override
    public void currentPostin(int postion) {
        // The timeline reports a drag position. Progress updates are suspended until
        // selectTimeEnd, and the seek runs on a worker thread.
        mIsDragPause = true;
        DragPlay(postion);
    }

    @Override
    public void selectTime(String time, int pos_x) {

        // 拖动时锁定当前屏幕方向
        setConfiguration();
        mInfo.setText(time);
    }

    @Override
    public void selectTimeEnd() {
        mIsDragPause = false;
        // The drag is over, so progress updates may move the cursor again and rotation follows the
        // sensor.
        mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * 拖动取点 或者快放回放
     * 
     * @param aTime
     */
    private synchronized void DragPlay(final int aTime) {

        // The synchronized modifier covers only starting the thread; the work in run is not under
        // this method's lock.
        new Thread() {

            public void run() {

                LogUtils.d(true, ">>>>DragPlay Start Time = " + System.currentTimeMillis());
                super.run();
                try {
                    // 判断时段是否在当前播放文件的时间段内
                    if (mCurrRecFile == null || aTime < mCurrRecFile.start_time
                            || aTime >= mCurrRecFile.end_time) {
                        boolean nIsFound = false;
                        long nOffset = 0;
                        LogUtils.e(true, "mPlayBackVideoView.stop()===>>");
                        mPlayBackVideoView.stop();
                        // The same lock as handleRecData and SortTaskArray, so the list does not
                        // change during the walk.
                        synchronized (mRecFileList) {
                            for (int i = 0; i < mRecFileList.size(); i++) {
                                RecDirent nRecFile = mRecFileList.get(i);
                                if (aTime >= nRecFile.start_time && aTime < nRecFile.end_time) {
                                    mCurrRecFile = nRecFile;
                                    mLastRecFile = null;
                                    mCurrRecFile.setCurrPercentByTime(aTime);
                                    // The byte offset for the chosen time is taken from the file,
                                    // so playback starts at that point rather than at the file's
                                    // beginning.
                                    nOffset = mCurrRecFile.GetOffsetByTime(aTime);
                                    mPlayIndex = i;
                                    nIsFound = true;
                                    break;
                                }
                            }
                        }
                        if (nIsFound) {
                            LogUtils.d(true,
                                    "name=" + mCurrRecFile.GetFileName() + "  start-end duta="
                                            + (mCurrRecFile.end_time - mCurrRecFile.start_time));
                            mPlayBackVideoView.start(true, mDevice, mCurrRecFile, mHandler, nOffset);
                            // The voice button and the view's audio are set on the main thread.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    setVoice(btnVoice.isSelected());
                                }
                            });
                        }
                    } else {
                        LogUtils.d(true,
                                "seekPlay=" + mCurrRecFile.GetFileName() + "  start-end duta="
                                        + (mCurrRecFile.end_time - mCurrRecFile.start_time));
                        mCurrRecFile.setCurrPercentByTime(aTime);
                        // Seeks within the current file by the percent matching aTime, without
                        // restarting it.
                        mPlayBackVideoView.seekPlay(mCurrRecFile.GetPercentByTime(aTime), aTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
        LogUtils.e(true, "DragPlay===<<");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // updateUI shows or hides controls first, then line2 is re-anchored.
        updateUI();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams nParams = (RelativeLayout.LayoutParams) mLine2
                    .getLayoutParams();
            // In landscape, line2 is pinned to the parent's bottom: ABOVE is cleared with 0, and
            // -1 is RelativeLayout.TRUE. In portrait it is placed above the bottom bar instead.
            nParams.addRule(RelativeLayout.ABOVE, 0);
            nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            mLine2.setLayoutParams(nParams);
        } else {
            RelativeLayout.LayoutParams nParams = (RelativeLayout.LayoutParams) mLine2
                    .getLayoutParams();
            nParams.addRule(RelativeLayout.ABOVE, R.id.bottom);
            nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            mLine2.setLayoutParams(nParams);
        }
    }

    /**
     * 取出录像记录
     */
    private void searchPlayBackList() {

        // Puts the controls in the idle state, empties the list and disables the date button until
        // PLAY_VIDEO re-enables it. It then asks the device for files on channel ch for the chosen
        // day.
        setActionStatus(false, true);
        mRecFileList.clear();
        btnSelectDate.setEnabled(false);
        TagFindFileType nFindFile = new TagFindFileType();
        nFindFile.setCurrChannel(ch);
        nFindFile.SetTime(mYear, mMonth, mDay, 0, 0); // 查询条件
        PlayBackDataPacket packet = new PlayBackDataPacket();
        packet.searchPlaylist(ch, 0, nFindFile);
        // Replies come back to this fragment through handleRecData and handleError.
        NetEngine.getInstance().sendByTCP(mDevice.ipaddr, mDevice.videoPort, this, packet);
    }

    @Override
    public boolean handleRecData(BaseClient client, BaseDataPacket packet) {
        // Each reply packet appends its entries under the list lock, and the packet is then
        // released. The method returns false in every case.
        synchronized (mRecFileList) {
            if (packet != null) {
                ((PlayBackDataPacket) packet).putToList(mRecFileList);
                packet.release();
            }
            return false;
        }
    }

    @Override
    public void handleError(short cmd, final int status) {
        // Only command -26368 is handled. Status -1 posts PLAY_VIDEO, which plays whatever the
        // list holds; statuses 1 and 2 post message 50 for a network-error toast. Other statuses
        // and commands are ignored.
        if (cmd == -26368) {
            switch (status) {
                case -1:
                    mHandler.sendEmptyMessage(PLAY_VIDEO);
                    break;
                case 1:
                case 2:
                    mHandler.sendEmptyMessage(50);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 设置播放界面方向
     */
    private void setConfiguration() {

        // Requests whichever fixed orientation the screen has now, so rotation stops during a
        // timeline drag until selectTimeEnd releases it.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
