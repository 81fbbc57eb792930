/*
 * Lets the user pick a day, asks the device over TCP for that day's list of recordings, and plays
 * the recordings in time order on a timeline. Tapping OK in the date dialog calls
 * searchPlayBackList. The network side fills mRecFileList through handleRecData. handleError then
 * posts PLAY_VIDEO to mHandler, which sorts the list, draws the covered ranges on the
 * VideoSelectView and starts the first file. mHandler also takes progress and error messages from
 * the video view and moves to the next file when one ends. Timeline drags run DragPlay on a worker
 * thread, so mRecFileList, mCurrRecFile and mPlayIndex are touched from several threads.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INewNetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.RecordFileName;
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
import com.evdavel.zsight.ui.view.VideoSelectView.VideoSelectCallBack;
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

public class PlaybackFragmentSdcard extends Fragment implements VideoSelectCallBack, INewNetListener {
    /**
     * Posted by handleError when the list search finishes; the handler then starts the first file,
     * or reports that nothing was found.
     */
    private static final int PLAY_VIDEO = 4;

    /**
     * Handled by opening the date dialog from the main thread.
     */
    private static final int SHOW_DATE_DIALOG = 300;

    /**
     * Sent with a 300 ms delay from onResume when playback had stopped; the handler restarts the
     * current file at its saved offset.
     */
    private static final int ONRESUME_PLAY = 255;

    /**
     * True from a timeline drag callback until selectTimeEnd. While set, progress message 104
     * leaves the timeline and time label alone, so the drag position is not overwritten.
     */
    private boolean mIsDragPause = false;

    /**
     * Playback position on the timeline scale, the same scale as RecDirent start_time and
     * end_time; the 24-hour view spans 86400 of these units.
     */
    private int mCurrTime = 0;

    private Handler mHandler;

    private Button btnSelectDate, btnScreenshots, btnStop, btnVoice;

    private VideoSelectView videoSelect;

    private View layout, layout_bottom;

    private TextView mDateTitle, mInfo;

    /**
     * mCurrRecFile is the file now playing. mLastRecFile is set on the first 404 message for that
     * file, so a second 404 skips ahead instead of restarting again; every switch to a new file
     * clears it.
     */
    private RecDirent mCurrRecFile, mLastRecFile = null;

    /**
     * Index of mCurrRecFile in the sorted mRecFileList; PlayNext advances it and DragPlay resets
     * it to the file that was found.
     */
    private int mPlayIndex;

    /**
     * Filled from the network side; handleRecData, SortTaskArray and DragPlay lock on this list
     * object itself while using it.
     */
    private List<RecordFileName.RecDirent> mRecFileList;

    private ImageButton imgBtn;

    private RadioGroup rgTimeLenght;

    private TextView mLine2;

    /**
     * Static, so it is shared by every instance. When it is true at onResume the list is searched
     * again; searchPlayBackList sets it back to false.
     */
    public static Boolean sdFormat = false;

    /**
     * Together with mDay, taken from the date dialog and sent by searchPlayBackList; mMonth holds
     * the picker month plus one, so it runs from 1 to 12.
     */
    private int mYear; // The start year when Video Search by TF

    private int mMonth; // The start Month when Video Search by TF

    private int mDay; // The start Day when Video Search by TF

    private Dialog mDateDialog;

    private Context mContext;

    private PlayBackVideoViewEx mPlayBackVideoView;

    private OnShowFragmentListener mCallBack;

    private DeviceInfo mDevice;

    /**
     * Starts as mDevice.which and is replaced by the spinner position chosen in the date dialog;
     * searchPlayBackList sends this value with each search.
     */
    private int ch = 0;

    /**
     * Shows the captured bitmap while the snapshot animation runs.
     */
    private ImageView SnapAnim;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout is kept across view recreation, so views and listeners are set up
        // once; onDestroy nulls it so that a later onCreateView inflates again.
        if (layout == null) {
            layout = inflater.inflate(R.layout.sdplayback, null);
            initView();
        }
        // Portrait is held until a file starts playing; the PLAY_VIDEO branch then lets the sensor
        // rotate the screen.
        mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext is used by ShowDateDialog for the dialog and its inflater.
        mContext = getActivity();
        Bundle args = getArguments();
        if (args != null && args.containsKey("deviceinfo")) {
            mDevice = (DeviceInfo) args.getSerializable("deviceinfo");
        }
        if (mDevice != null) {
            ch = mDevice.which;
        }
        mRecFileList = new ArrayList<RecDirent>();
        // onActivityCreated runs on the main thread, so this Handler is bound to it. Messages sent
        // from network callbacks, the video view and the drag thread are all handled on the UI
        // thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Messages 1 and 2 carry a string under "msg", which is shown as a toast.
                    case 1:
                    case 2:
                        Bundle nData = msg.getData();
                        String nMsg = nData.getString("msg");
                        mCallBack.showToast(nMsg);
                        break;
                    case PLAY_VIDEO:
                        // Re-enables the date button that searchPlayBackList disabled while the
                        // search was running.
                        btnSelectDate.setEnabled(true);
                        // Sorting first makes index 0 the earliest file. Playback starts at its
                        // start_time with byte offset 0, and mLastRecFile is cleared so this file
                        // gets one 404 restart.
                        if (mRecFileList.size() > 0) {
                            SortTaskArray();
                            mPlayIndex = 0;
                            mCurrRecFile = mRecFileList.get(mPlayIndex);
                            mLastRecFile = null;
                            mCurrTime = mCurrRecFile.start_time;

                            LogUtils.d(true, "name=" + mCurrRecFile.GetFileName()
                                    + "  start-end duta=" + (mCurrRecFile.end_time - mCurrRecFile.start_time)
                                    + " filesize="+mCurrRecFile.filesize*1000);

                            ChangeToTime();
                            videoSelect.setCurrentPos(mCurrTime);
                            mInfo.setText(videoSelect.FormatTime(mCurrTime, true));
                            setActionStatus(true, false);
                            mPlayBackVideoView.start(true, mDevice, mCurrRecFile, mHandler, 0);
                            setVoice(btnVoice.isSelected());
                            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else {
                            // With no results the timeline is still refreshed, and then cleared
                            // with an empty range list so that ranges from an earlier day
                            // disappear.
                            ChangeToTime();
                            videoSelect.setHaveVideoTimes(new ArrayList<VideoTimeStruct>());
                            mCallBack.showToast(R.string.playback_searchnofiles);
                        }
                        break;
                    case 504:
                        mCallBack.showToast(R.string.decode_msginfo);
                        break;
                    // Progress report carrying "time" and "percent". Integer division scales
                    // percent down, so a bundle percent of 9650 gives npercent 96, which passes
                    // the "> 95" end check.
                    case 104:
                        VideoViewActivity.mChangeTable = true;
                        if (!mIsDragPause) {
                            Bundle nBundle = msg.getData();
                            if (nBundle != null) {
                                mCurrTime = nBundle.getInt("time");
                                int npercent = nBundle.getInt("percent") / 100;
                                // Positions of 86000 and above update the time label but do not
                                // move the timeline.
                                if (mCurrTime < 86000) {
                                    videoSelect.setCurrentPos(mCurrTime);
                                }
                                mInfo.setText(videoSelect.FormatTime(mCurrTime, true));
                                if (mCurrRecFile != null) {
                                    // Stores the reported time in the file entry, so getCurrOffset
                                    // can later resume from this point.
                                    mCurrRecFile.setCurrPercentByTime(mCurrTime);
                                    // past the end of the current file: go on with the next one
                                    if (mCurrTime > mCurrRecFile.end_time && npercent > 95
                                            && mPlayBackVideoView.mIsRunning) {
                                        LogUtils.e(true, "mCurrTime=" + mCurrTime + " end_time="
                                                + mCurrRecFile.end_time);
                                        PlayNext();
                                    }
                                }
                            }
                        }
                        break;
                    // Message 204 moves straight on to the next file.
                    case 204:
                        PlayNext();
                        break;
                    // On the first 404 for a file, playback stops and the view is resized to arg1
                    // by arg2, then restarted at the file's current offset. On a second 404 for
                    // the same file, mLastRecFile is already set, so the file is skipped.
                    case 404:
                        if (mLastRecFile == null) {
                            mLastRecFile = mCurrRecFile;
                            mPlayBackVideoView.stop();
                            if (mPlayBackVideoView != null && mCurrRecFile != null) {
                                mPlayBackVideoView.SetVideoSize(msg.arg1, msg.arg2);
                                mPlayBackVideoView.switchSize();
                                mPlayBackVideoView.start(false, mDevice, mCurrRecFile,
                                        mHandler, mCurrRecFile.getCurrOffset());
                                setVoice(btnVoice.isSelected());
                            }
                        } else {
                            PlayNext();
                        }
                        break;
                    case 50:
                        mCallBack.showToast(R.string.net_error);
                        break;
                    case SHOW_DATE_DIALOG:
                        ShowDateDialog();
                        break;
                    // Restarts the stored file at its saved offset. It then runs the play-button
                    // branch of mListener, which resumes the view and sets the buttons to the
                    // playing state.
                    case ONRESUME_PLAY:
                        if (mPlayBackVideoView != null && mCurrRecFile != null) {
                            mPlayBackVideoView.start(false, mDevice, mCurrRecFile, mHandler,
                                    mCurrRecFile.getCurrOffset());
                            mListener.onClick(imgBtn);
                            setVoice(btnVoice.isSelected());
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Converts each file into a VideoTimeStruct for the timeline, marking its type with one bit:
     * type 0 gives 16, 1 gives 2, 2 gives 4 and 3 gives 8. Any other type value keeps the bit of
     * the previous file, or 0 for the first one, because nType is not reset inside the loop.
     */
    private void ChangeToTime() {
        List<VideoTimeStruct> nTimeList = new ArrayList<VideoTimeStruct>();
        byte nType = 0;
        RecDirent nRecFile = null;
        for (int i = 0; i < mRecFileList.size(); i++) {
            nRecFile = mRecFileList.get(i);
            switch (nRecFile.m_filetype) {
                case 0:
                    nType = (1 << 4);
                    break;
                case 1:
                    nType = (1 << 1);
                    break;
                case 2:
                    nType = (1 << 2);
                    break;
                case 3:
                    nType = (1 << 3);
                    break;
            }
            VideoTimeStruct nItem = new VideoTimeStruct(nRecFile.start_time, nRecFile.end_time, nType);
            nTimeList.add(nItem);
        }
        videoSelect.setHaveVideoTimes(nTimeList);
        LogUtils.e(" mRecFileList.size()=" + mRecFileList.size() + " nTimeList.size()=" + nTimeList.size());
    }

    /**
     * Three combinations are used. (false, true) is the idle state: play button hidden and
     * screenshot, stop and voice disabled. (true, false) is playing. (false, false) is paused: the
     * play button is shown and the stop button is selected.
     */
    private void setActionStatus(boolean isPlay, boolean cancel) {
        videoSelect.setPauseStatue(!isPlay);

        if (isPlay == false && cancel == false) {
            imgBtn.setVisibility(View.VISIBLE);
        } else {
            imgBtn.setVisibility(View.GONE);
        }
        btnScreenshots.setEnabled(isPlay);
        btnStop.setEnabled(!cancel);
        btnStop.setSelected(!isPlay);
        btnVoice.setEnabled(isPlay);
    }

    /**
     * The flag is stored app-wide and in the button's selected state. The view receives the
     * opposite value, so on=true calls setVoice(false).
     */
    private void setVoice(boolean on) {
        ZsightApp.mIsOpenPlaybackAudio = on;
        btnVoice.setSelected(on);
        mPlayBackVideoView.setVoice(!on);
    }

    /**
     * Orders files by ascending start_time under the list lock, so a list being appended to by
     * handleRecData is not sorted at the same moment.
     */
    private void SortTaskArray() {
        synchronized (mRecFileList) {
            Collections.sort(mRecFileList, new Comparator<RecDirent>() {
                @Override
                public int compare(RecDirent lhs, RecDirent rhs) {
                    return lhs.start_time - rhs.start_time;
                }
            });
        }
    }

    /**
     * Runs once, right after the first inflate. mListener is a field initializer, so it already
     * exists here. The screen ends in the idle state, with nothing to play until a search returns.
     */
    private void initView() {

        mLine2 = (TextView) layout.findViewById(R.id.line2);
        btnSelectDate = (Button) layout.findViewById(R.id.btn_date);
        btnSelectDate.setOnClickListener(mListener);
        btnScreenshots = (Button) layout.findViewById(R.id.btn_sna);
        btnScreenshots.setOnClickListener(mListener);
        btnStop = (Button) layout.findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(mListener);
        btnVoice = (Button) layout.findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(mListener);

        videoSelect = (VideoSelectView) layout.findViewById(R.id.VideoselectView);
        videoSelect.setCallBack(this);
        imgBtn = (ImageButton) layout.findViewById(R.id.btn_play);
        imgBtn.setOnClickListener(mListener);
        rgTimeLenght = (RadioGroup) layout.findViewById(R.id.rg_time_select);
        rgTimeLenght.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTimeLenght(checkedId);
            }
        });
        layout_bottom = layout.findViewById(R.id.bottom);

        mPlayBackVideoView = (PlayBackVideoViewEx) layout.findViewById(R.id.video_view);
        // In landscape, tapping the video asks the host to animate the title and bottom bar away.
        mPlayBackVideoView.setOnClickListener(new OnClickListener() {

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
        setActionStatus(false, true);

        SnapAnim = (ImageView) layout.findViewById(R.id.snapshot_animation);
    }

    /**
     * Sets how much time the timeline shows at once, in the same units as the file times: 24 h is
     * 86400 and 30 min is 1800.
     */
    private void showTimeLenght(int id) {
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
            default:
                break;
        }
    }

    /**
     * Called on rotation and when the last file ends. Landscape hides the time label, the span
     * selector and the bottom bar, and forces the 1 h span. Portrait clears any leftover hide
     * animations before showing them again. Exceptions are printed and ignored.
     */
    private void updateUI() {
        try {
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

    private void ShowDateDialog() {
        // Builds a new dialog on every call, and resets mYear, mMonth and mDay to today until the
        // user picks another day.
        mDateDialog = new Dialog(mContext, R.style.CustomrTheme);
        mDateDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
        View view = LayoutInflater.from(mContext).inflate(R.layout.date_dialog, null);
        mDateDialog.setContentView(view);
        mDateTitle = (TextView) view.findViewById(R.id.datetimeinfo);
        TextView nTilteView = (TextView) view.findViewById(R.id.title);
        // Reads mDevice.alias, so a device must have been passed in the arguments before the
        // dialog is opened.
        nTilteView.setText(mDevice.alias + " " + getString(R.string.channel));

        DatePicker nDate = (DatePicker) view.findViewById(R.id.datePicker1);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        mYear = year;
        // Calendar and DatePicker count months from 0, while mMonth counts from 1, so the third
        // month is picker value 2 and mMonth 3.
        mMonth = monthOfYear + 1;
        mDay = dayOfMonth;

        SimpleDateFormat from = new SimpleDateFormat(getDateFormat());
        mDateTitle.setText(from.format(calendar.getTime()));

        Configuration congig = getResources().getConfiguration();
        if (congig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDateTitle.setVisibility(View.GONE);
        } else {
            mDateTitle.setVisibility(View.VISIBLE);
        }

        nDate.init(year, monthOfYear, dayOfMonth, new OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                SimpleDateFormat from = new SimpleDateFormat(getDateFormat());
                // The Date constructor takes the year as an offset from 1900 and a 0-based month,
                // so both are converted back here.
                mDateTitle.setText(from.format(new Date(mYear - 1900, mMonth - 1, mDay)));
            }
        });
        Button nCancelBt = (Button) view.findViewById(R.id.cancelbt);
        nCancelBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mDateDialog.dismiss();
            }
        });
        Button nOkBt = (Button) view.findViewById(R.id.okbt);
        nOkBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePicker nDate = (DatePicker) mDateDialog.findViewById(R.id.datePicker1);
                // Clearing focus first commits a value still being typed into the picker, before
                // the date is read back.
                nDate.clearFocus();
                mYear = nDate.getYear();
                mMonth = nDate.getMonth() + 1;
                mDay = nDate.getDayOfMonth();
                SimpleDateFormat from = new SimpleDateFormat(getDateFormat());
                mDateTitle.setText(from.format(new Date(mYear - 1900, mMonth - 1, mDay)));
                // The new search starts before the dialog closes, and the running playback is
                // stopped because the current list has just been emptied.
                searchPlayBackList();
                mDateDialog.dismiss();
                if (mDevice.videoPort == 0) {
                    mCallBack.showToast(R.string.playback_searchnofiles);
                }
                if (mPlayBackVideoView != null) {
                    mPlayBackVideoView.stop();
                    LogUtils.e(true, "mPlayBackVideoView.stop()===<<");
                }
            }
        });
        SettingSpinner spinner = (SettingSpinner) view.findViewById(R.id.spinner);
        // Devices of type 4 and above show a spinner of "CH1" to "CH<VideoNum>". Spinner position
        // 0 is "CH1", and the initial selection is ch. Other devices hide the spinner, so ch keeps
        // its value.
        if (mDevice.DeviceType >= 4) {
            List<String> nStrArray = new ArrayList<String>();
            for (int i = 1; i < mDevice.VideoNum + 1; i++) {
                nStrArray.add("CH" + i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_picker_item,
                    nStrArray);
            spinner.setAdapter(adapter);
            spinner.setSelection(ch);
        } else {
            spinner.setClickable(false);
            spinner.setVisibility(View.GONE);
        }
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ch = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mDateDialog.setCanceledOnTouchOutside(true);
        mDateDialog.show();
    }

    /**
     * Languages whose code ends in "zh" get year-month-day; every other locale gets
     * month-day-year.
     */
    public String getDateFormat() {
        String nDateFormat = "yyyy-MM-dd";
        Locale locale = getResources().getConfiguration().locale;// current locale
        String language = locale.getLanguage();
        if (!language.endsWith("zh")) {
            nDateFormat = "MM-dd-yyyy";
        }
        return nDateFormat;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        layout = null;
        mPlayBackVideoView.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayBackVideoView.OnVideoPuase();

        LogUtils.e("onPause OnVideoPuase");
    }



    @Override
    public void onResume() {
        super.onResume();
        // sdFormat is a static flag. When it is set and a date has been chosen, the list for the
        // stored date is searched again and any running playback is stopped. Every search clears
        // the flag, so this happens only once.
        if (sdFormat && mDateTitle != null) {
            SimpleDateFormat from = new SimpleDateFormat(getDateFormat());
            mDateTitle.setText(from.format(new Date(mYear - 1900, mMonth - 1, mDay)));
            searchPlayBackList();
            if (mDevice.videoPort == 0) {
                mCallBack.showToast(R.string.playback_searchnofiles);
            }
            if (mPlayBackVideoView != null) {
                mPlayBackVideoView.stop();
                LogUtils.e(true, "mPlayBackVideoView.stop()===<<");
            }
        } else {
            // Without a new search, a stopped playback is restarted through ONRESUME_PLAY after
            // 300 ms, and a paused one is resumed in place. If the view has no playback object but
            // is paused, only the buttons are set to paused.
            mPlayBackVideoView.setVisibility(View.VISIBLE);
            if (mPlayBackVideoView != null && mPlayBackVideoView.mPlayBack != null) {
                if (mPlayBackVideoView.mPlayBack.mIsStop) {
                    mHandler.sendEmptyMessageDelayed(ONRESUME_PLAY, 300);
                } else if (mPlayBackVideoView.mIsPuase) {
                    mPlayBackVideoView.OnVideoResume();
                }
            } else if (mPlayBackVideoView != null && mPlayBackVideoView.mIsPuase) {
                setActionStatus(false, false);
            }
        }
    }

    /**
     * Stops the current file and starts the next one from offset 0. Past the end of the list, the
     * UI is restored and the state is reset to index 0 with no current file, so the next progress
     * or drag starts fresh.
     */
    private void PlayNext() {
        LogUtils.e(true, "PlayNext====================>>>>");
        if (mPlayBackVideoView != null) {
            mPlayBackVideoView.stop();
            mPlayIndex++;
            // mPlayIndex counts up from 0 and is only reset here or by a new search, so with a
            // list of 3 files index 3 ends playback.
            if (mPlayIndex >= 0 && mPlayIndex < mRecFileList.size()) {
                mCurrRecFile = mRecFileList.get(mPlayIndex);
                mLastRecFile = null;
                LogUtils.d(true, "name=" + mCurrRecFile.GetFileName()
                        + "  start-end duta=" + (mCurrRecFile.end_time - mCurrRecFile.start_time));
                mPlayBackVideoView.start(true, mDevice, mCurrRecFile, mHandler, 0);
                setVoice(btnVoice.isSelected());
            } else {// no more files: reset the play state

                updateUI();
                mCurrRecFile = null;
                mLastRecFile = null;
                mPlayIndex = 0;
            }
        }
    }

    @Override
    public void currentPostin(int postion) {
        mIsDragPause = true;
        DragPlay(postion);
    }

    @Override
    public void selectTime(String time, int pos_x) {
        setConfiguration();
        mInfo.setText(time);
    }

    @Override
    public void selectTimeEnd() {
        mIsDragPause = false;
        mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Only starting the thread happens under this method's lock; the file search, stop and start
     * run on the new thread. A time inside the current file [start_time, end_time) just seeks
     * within it. Otherwise the list is walked for the file whose range holds aTime. With files at
     * [100,200) and [300,400), a drag to 350 picks index 1, while a drag to 250 finds nothing and
     * playback stays stopped.
     */
    private synchronized void DragPlay(final int aTime) {
        new Thread() {
            public void run() {
                LogUtils.d(true, ">>>>DragPlay Start Time = " + System.currentTimeMillis());
                super.run();
                try {
                    boolean nIsFound = false;
                    if (mCurrRecFile == null || (aTime < mCurrRecFile.start_time)
                            || (aTime >= mCurrRecFile.end_time)) {
                        long nOffset = 0;
                        LogUtils.e(true, "mPlayBackVideoView.stop()===>>");
                        mPlayBackVideoView.stop();
                        RecordFileName.RecDirent nRecFile = null;
                        // The same lock as handleRecData and SortTaskArray, so the list does not
                        // change during the walk.
                        synchronized (mRecFileList) {
                            for (int i = 0; i < mRecFileList.size(); i++) {
                                nRecFile = mRecFileList.get(i);
                                if (aTime >= nRecFile.start_time && aTime < nRecFile.end_time) {
                                    mCurrRecFile = nRecFile;
                                    mLastRecFile = null;
                                    mCurrRecFile.setCurrPercentByTime(aTime);
                                    nOffset =
                                            mCurrRecFile.GetOffsetByTime(aTime);
                                    mPlayIndex = i;
                                    nIsFound = true;
                                    break;
                                }
                            }
                        }
                        if (nIsFound) {
                            LogUtils.d(true, "name=" + mCurrRecFile.GetFileName() + "  start-end duta=" + (mCurrRecFile.end_time
                                    - mCurrRecFile.start_time));
                            mPlayBackVideoView.start(true, mDevice, mCurrRecFile, mHandler,
                                    nOffset);
                            // The voice button and the view's audio are set on the main thread.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    setVoice(btnVoice.isSelected());
                                }
                            });
                        }
                    } else {
                        LogUtils.d(true, "seekPlay=" + mCurrRecFile.GetFileName() + "  start-end duta="
                                + (mCurrRecFile.end_time - mCurrRecFile.start_time));
                        mCurrRecFile.setCurrPercentByTime(aTime);
                        // The seek uses both the file's percentage for aTime and aTime itself.
                        mPlayBackVideoView.seekPlay(
                                mCurrRecFile.GetPercentByTime(aTime),
                                aTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        LogUtils.e(true, "DragPlay===<<");
    }

    /**
     * One click listener for every button, chosen by view id; ONRESUME_PLAY also calls it directly
     * with the play button.
     */
    private OnClickListener mListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_sna:
                    // The snapshot is written under Utils.DIR_PHOTO. On success the host is given
                    // the file name at position 0 and animates the preview; on a null bitmap a
                    // failure toast is shown.
                    String nFileName = FileUtils.GetSnapShotFileName(mDevice.which);
                    Bitmap nBmp = mPlayBackVideoView.SnapShot(Utils.DIR_PHOTO
                            + nFileName);
                    if (nBmp != null) {
                        SnapAnim.setImageDrawable(new BitmapDrawable(null, nBmp));
                        mCallBack.insert(0, mDevice, nFileName, null);
                        mCallBack.startAnimation(true, SnapAnim);
                    } else {
                        mCallBack.showToast(R.string.snapshot_fail);
                    }
                    break;
                case R.id.btn_play:
                    mPlayBackVideoView.OnVideoResume();
                    setActionStatus(true, false);
                    setVoice(btnVoice.isSelected());
                    break;
                case R.id.btn_voice:
                    setVoice(!btnVoice.isSelected());
                    break;
                case R.id.btn_stop:
                    // setActionStatus marks the stop button selected exactly when paused, so the
                    // selection tells which way to toggle.
                    if (!btnStop.isSelected()) {
                        mPlayBackVideoView.OnVideoPuase();
                        LogUtils.e("btn_stop OnVideoPuase");
                        setActionStatus(false, false);
                    } else {
                        mPlayBackVideoView.OnVideoResume();
                        LogUtils.e("btn_stop OnVideoResume");
                        setActionStatus(true, false);
                    }
                    // The audio state is set again after every pause or resume.
                    setVoice(btnVoice.isSelected());
                    break;
                case R.id.btn_date:
                    ShowDateDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * In landscape mLine2 is pinned to the parent bottom, since the bottom bar is hidden. ABOVE is
     * removed with 0, and -1 is RelativeLayout.TRUE. In portrait it sits above the bottom bar
     * again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateUI();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams nParams =
                    (RelativeLayout.LayoutParams) mLine2.getLayoutParams();
            nParams.addRule(RelativeLayout.ABOVE, 0);
            nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            mLine2.setLayoutParams(nParams);
        } else {
            RelativeLayout.LayoutParams nParams =
                    (RelativeLayout.LayoutParams) mLine2.getLayoutParams();
            nParams.addRule(RelativeLayout.ABOVE, R.id.bottom);
            nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            mLine2.setLayoutParams(nParams);
        }
    }

    /**
     * This empties the list, clears sdFormat and locks the date button until the reply arrives.
     * The search covers channel ch from 00:00 on mYear/mMonth/mDay.
     */
    private void searchPlayBackList() {
        sdFormat = false;
        setActionStatus(false, true);
        mRecFileList.clear();
        btnSelectDate.setEnabled(false);
        TagFindFileType nFindFile = new TagFindFileType();
        nFindFile.setCurrChannel(ch);
        nFindFile.SetTime(mYear, mMonth, mDay, 0, 0);
        PlayBackDataPacket packet = new PlayBackDataPacket();
        packet.searchPlaylist(ch, 0, nFindFile);
        // This fragment is the listener, so replies come back through handleRecData and
        // handleError.
        NetEngine.getInstance().sendByTCP(mDevice.ipaddr, mDevice.videoPort, this, packet);
    }

    @Override
    public boolean handleRecData(BaseClient client, BaseDataPacket packet) {
        synchronized (mRecFileList) {
            if (packet != null) {
                ((PlayBackDataPacket) packet).putToList(mRecFileList);
                packet.release();
            }
            return false;
        }
    }

    @Override
    public void handleError(short cmd, int status) {
        // result of the play list search request
        if (cmd == -26368) {
            // Status -1 ends the search and starts playback through PLAY_VIDEO. Statuses 1 and 2
            // post message 50, which shows a network error toast. Other statuses are ignored.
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
     * Holds the orientation the screen is in now. In landscape it also asks the host to animate
     * the title and bottom bar away, keeping the video unobstructed during a drag.
     */
    private void setConfiguration() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mCallBack.startAnimation(false, mCallBack.getTitleView(), layout_bottom);
        } else {
            mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
