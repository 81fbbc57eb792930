/*
 * Shows a list of alarm messages, passed in through the intent, as a swipeable gallery with a
 * header of alarm type, channel, weekday, date and time. Entries that share a messageId form one
 * run. A run with more than one image is also shown in a thumbnail strip, and a 350 ms executor
 * task auto-plays it by posting REQ_MESSAGE_PLAY_IMAGE to mHandler. Deleting goes confirm dialog,
 * progress dialog, HttpClient post, HandleHttpData, a REQ_MESSAGE_DELETE_ID message, waitShownext,
 * then REQ_MESSAGE_NEXT, which removes entries from list and urlList together. positionnow, the
 * playImg window indices and isCountinuePlay are shared by the timer, the touch and scroll
 * listeners and every handler case.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.AlarmMessage;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.GalleryAdapter;
import com.evdavel.zsight.ui.view.HelpImageView;
import com.evdavel.zsight.ui.view.MHorizontalGroup;
import com.evdavel.zsight.ui.view.MyGallery;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements HttpClient.HttpResult so that the delete response comes back through HandleHttpData,
 * which is the only request code this class handles.
 */
public class MessageDetailActivity extends Activity implements HttpClient.HttpResult {

    /**
     * Private handler code posted by waitShownext after a successful delete, so that the deleted
     * entries are removed on the main thread.
     */
    private static final int REQ_MESSAGE_NEXT = 126;
    private HelpImageView bigImage;
    private List<String> urlList;
    /**
     * Index into both list and urlList of the entry whose details are in the header; it starts at
     * the POSITION extra and is moved by the jump methods and after deletes.
     */
    private int positionnow;
    /**
     * Thumbnail strip for the current run; it is only made visible when that run's imageCount is
     * above 1.
     */
    private MHorizontalGroup mGallery;
    private Button btn_Back;
    private Button Bt_Title;
    private String messageid;
    private TextView mTitle;
    /**
     * Alarm entries from the LIST extra; urlList holds one URL per entry at the same index, so
     * every removal is done on both lists.
     */
    private List<AlarmMessage> list;
    private GalleryAdapter adapter;
    private MyGallery gallery;
    private int startPosition;
    //加载对话框
    private ProgressDialog mesdialog;
    public Boolean delete_flag = true;
    /**
     * Gates auto-play: the executor task reads it off the main thread, and the touch listener,
     * strip clicks, jumps and handler cases write it.
     */
    private boolean isCountinuePlay = true;

    /**
     * Single-thread scheduler that runs task; it is created in onCreate and shut down in
     * onDestroy.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Handler codes: 131 is posted by task; 141 turns auto-play on and then handles the message as
     * a delete result; 121 carries the delete result; 151 and 161 run leftJumpImage and
     * rightJumpImage.
     */
    public static final int REQ_MESSAGE_PLAY_IMAGE = 131;
    public static final int REQ_MESSAGE_START_TIMER = 141;
    public static final int REQ_MESSAGE_DELETE_ID = 121;
    public static final int REQ_MESSAGE_KEYCODE_DPAD_LEFT = 151;
    public static final int REQ_MESSAGE_KEYCODE_DPAD_RIGHT = 161;
    /**
     * Auto-play window as the half-open range [playImgStartIndex, playImgEndIndex) of list
     * indices; playImgCurIndex is the next entry to show and wraps back to the start.
     */
    private int playImgStartIndex;
    private int playImgEndIndex;
    private int playImgCurIndex;
    private ImageView alarmIcon;
    private TextView mCH;
    private TextView mWeek;
    private TextView mDate;
    private TextView mTime;
    /**
     * List index of each strip slot, so slot n of the strip maps to list index
     * currPlayPositionList.get(n); it is rebuilt every time the window changes.
     */
    private List<Integer> currPlayPositionList = new ArrayList<Integer>();
    /**
     * Strip slot that auto-play highlights next; it resets to 0 whenever playImgCurIndex wraps.
     */
    private int mGallerySelectedIndex;
    private boolean mOnTouch;
    /**
     * Edge flags for the scroll listener on single-image entries; isToasted is only ever set to
     * true here, so the edge blocking happens once per activity.
     */
    private boolean isLast;
    private boolean isFirst;
    private boolean isToasted;

    /**
     * Thumbnail URLs handed to mGallery, kept in the same order as currPlayPositionList.
     */
    List<String> smallImages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail_activity);

        addData();

        adapter = new GalleryAdapter(this, urlList);

        initView();

        gallery.setAdapter(adapter);
        // Gives the gallery this activity's handler so that it can post messages into the same
        // switch as the timer.
        gallery.setmHandler(mHandler);
        //初始化每次播放的图片
        playImgStartIndex = 0;
        playImgEndIndex = 0;
        playImgCurIndex = 0;
        //启动定时器
        try {
            if (timer == null) {
                // Delay-based scheduling cannot overlap two runs, so one thread is enough.
                timer = new ScheduledThreadPoolExecutor(1);
                isCountinuePlay = true;
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
        /**初始化开始要显示的条目**/
        playImgStartIndex = ((positionnow / 5) * 5) + positionnow % 5;
        // A multi-image run gets a fixed window of five entries from the start, e.g. positionnow 3
        // gives indices 3 to 7, and the loop below then needs urlList to reach index 7; a single
        // image gets a window of one.
        if (list.get(positionnow).imageCount > 1) {
            playImgEndIndex = playImgStartIndex + 5;
        } else {
            playImgEndIndex = playImgStartIndex + 1;
        }
        playImgCurIndex = playImgStartIndex;
        LogUtils.v(true, "zsight-playImage-log", "playImgStartIndex ===========" + playImgStartIndex);
        LogUtils.v(true, "zsight-playImage-log", "playImgEndIndex ===========" + playImgEndIndex);
        try {
            // First run after 350 ms, then 350 ms after each run ends; the task only posts
            // messages, so all view work stays on the main thread.
            timer.scheduleWithFixedDelay(task, 350, 350, TimeUnit.MILLISECONDS);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }

        mGallery = (MHorizontalGroup) findViewById(R.id.myHorizontalGroup);

        // A single image stops auto-play, hides the strip and fills the header at once, because no
        // timer tick will do it.
        if (list.get(positionnow).imageCount > 1) {
            mGallery.setVisibility(View.VISIBLE);
        } else {
            isCountinuePlay = false;
            mGallery.setVisibility(View.GONE);
            setItemSelected(positionnow);
            gallery.setSelection(positionnow);
        }
        mGallery.SetBtBackgroundResId(R.drawable.group_selector_border);
        // A tap on the strip stops auto-play and moves playImgCurIndex to the list index behind
        // the tapped slot before the header is refreshed.
        mGallery.setOnItemSelectedListener(new MHorizontalGroup.onItemSelectedListener() {

            @Override
            public void onItemSelected(View aView, int aPositon) {
                isCountinuePlay = false;
                playImgCurIndex = currPlayPositionList.get(aPositon);
                setItemSelected(aPositon);
            }
        });
        // Builds the strip contents for the initial window, one URL and one list index per entry.
        currPlayPositionList.clear();
        smallImages.clear();
        for (int i = playImgStartIndex; i < playImgEndIndex; i++) {
            currPlayPositionList.add(Integer.valueOf(i));
            smallImages.add(urlList.get(i));
        }
        if (list.get(positionnow).imageCount > 1) {
            mGallery.setInfo(list.get(positionnow).messageId, smallImages);
        }
    }

    /**
     * Reads the LIST, POSITION and MESSAGEID extras, so the intent must carry extras. With no
     * list, urlList stays empty; otherwise each entry contributes its first small image, "VIDEO"
     * for type 5 with no images, or "".
     */
    private void addData() {
        urlList = new ArrayList<String>();
        list = (List<AlarmMessage>) getIntent().getExtras().getSerializable("LIST");
        startPosition = getIntent().getExtras().getInt("POSITION");
        messageid = getIntent().getExtras().getString("MESSAGEID");
        positionnow = startPosition;

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Dereferences smallImageUrl, so each entry is expected to have a non-null array,
                // even if it is empty.
                if (list.get(i).smallImageUrl.length <= 0) {
                    if (list.get(i).alarmType == 5) {
                        urlList.add("VIDEO");
                    } else {
                        urlList.add("");
                    }
                } else {
                    urlList.add(list.get(i).smallImageUrl[0]);
                }
            }
        }
    }

    /**
     * Registers this activity on the shared HttpClient before queuing the post, so the result for
     * REQ_MESSAGE_DELETE_ID reaches HandleHttpData; the body is form-encoded with the token and
     * message id.
     */
    public void DeleteMessage(String messageid) {
        String nParams = "tokenid=" + ZsightApp.getTokenId();
        nParams += "&id=" + messageid;

        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.MEGDELETE, nParams, REQ_MESSAGE_DELETE_ID);
    }

    /**
     * With one entry left or none, the activity removes that entry and finishes without posting
     * REQ_MESSAGE_NEXT; otherwise the removal and the header refresh are left to the handler.
     */
    private void waitShownext() {
        Message msg = mHandler.obtainMessage();
        msg.what = REQ_MESSAGE_NEXT;
        if (list.size() <= 1) {
            list.remove(positionnow);
            urlList.remove(positionnow);
            finish();// 消息删除光,结束此界面
        } else {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Wires the title bar, the header views and the gallery listeners; it must run before gallery
     * or the header views are used.
     */
    private void initView() {

        mTitle = (TextView) findViewById(R.id.title_content);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.alarm_image);

        btn_Back = (Button) findViewById(R.id.back);
        btn_Back.setVisibility(View.VISIBLE);
        btn_Back.setClickable(true);
        btn_Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessageDetailActivity.this.finish();
            }
        });

        Bt_Title = (Button) findViewById(R.id.title_right_button);
        Bt_Title.setVisibility(View.VISIBLE);
        Bt_Title.setBackgroundResource(R.drawable.selector_btn_deletealert);

        Bt_Title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(MessageDetailActivity.this)
                        .setTitle(getResources().getString(R.string.del))
                        .setMessage(getResources().getString(R.string.deleteselectpic))
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // The progress dialog is dismissed by the
                                        // REQ_MESSAGE_DELETE_ID handler or in onStop.
                                        mesdialog = ProgressDialog.show(MessageDetailActivity.this,
                                                getString(R.string.xlistview_header_hint_loading),
                                                getString(R.string.waiting));
                                        // Uses the messageid field, which starts as the MESSAGEID
                                        // extra and is replaced by REQ_MESSAGE_NEXT after each
                                        // delete.
                                        DeleteMessage(messageid);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel),
                                null).show();

            }
        });
        alarmIcon = (ImageView) findViewById(R.id.alarm_icon);
        mCH = (TextView) findViewById(R.id.ch);
        mWeek = (TextView) findViewById(R.id.week);
        mDate = (TextView) findViewById(R.id.date);
        mTime = (TextView) findViewById(R.id.time);

        bigImage = (HelpImageView) findViewById(R.id.big_image);

        gallery = (MyGallery) findViewById(R.id.gallery);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A press toggles auto-play: it pauses if playing, stays paused on a single-image entry,
        // and otherwise resumes. Returning false lets the gallery still handle the event.
        gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mOnTouch = true;
                    if (isCountinuePlay) {
                        isCountinuePlay = false;
                    } else if (list.get(positionnow).imageCount == 1) {
                        isCountinuePlay = false;
                    } else {
                        isCountinuePlay = true;
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    mOnTouch = false;
                }
                return false;
            }
        });
        // The returned boolean goes back to MyGallery; false is returned at the edges of a run or
        // of the list.
        gallery.setScrollListener(new MyGallery.onScrollListener() {
            @Override
            public boolean onScroll(boolean isScrollingLeft) {
                AlarmMessage message = list.get(positionnow);
                if (message.imageCount > 1) {
                    int thisPage = positionnow;
                    int TotalPage = list.size();

                    // Multi-image entries refuse a left scroll while positionnow is below
                    // imageCount and a right scroll within imageCount of the end, e.g. imageCount
                    // 5 and positionnow 3 refuses left.
                    if ((thisPage < message.imageCount && isScrollingLeft) ||
                            (thisPage >= (TotalPage - message.imageCount) && !isScrollingLeft)) {
                        return false;
                    }
                } else {
                    int thisPage = gallery.getSelectedItemPosition() + 1;
                    int TotalPage = gallery.getCount();
                    // Trace on the last page scrolling right: isToasted and isLast are set, the
                    // block below clears isLast and returns false, and later calls fall through to
                    // true.
                    if ((thisPage == TotalPage) && (!isScrollingLeft) && !isToasted) {
                        isToasted = true;
                        isLast = true;
                    } else if ((thisPage == 1) && (isScrollingLeft) && !isToasted) {
                        isToasted = true;
                        isFirst = true;
                        return false;
                    }
                    if (isToasted) {
                        if (isFirst) {
                            isFirst = false;
                            return false;
                        }
                        if (isLast) {
                            isLast = false;
                            return false;
                        }
                    }
                }
                return true;
            }
        });

        // The gallery is only forced visible when there are at least two entries; otherwise it
        // keeps the visibility from the layout.
        if (urlList.size() > 1) {
            gallery.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // Dismisses any open delete progress dialog so it does not outlive the activity's window.
        if (mesdialog != null) {
            mesdialog.dismiss();
        }
        adapter.stopUpdate();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared before shutdownNow, so a task run already in progress does not post
        // another play message.
        if (timer != null) {
            try {
                isCountinuePlay = false;
                timer.shutdownNow();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Type 0 and type 5 have their own icons and every other type shares alerts_1; type 5 is also
     * the type that addData marks as "VIDEO".
     */
    private void setAlarmImage(ImageView imageview, int type) {
        switch (type) {
            case 0:
                imageview.setBackgroundResource(R.drawable.alerts_2);
                break;
            case 5:
                imageview.setBackgroundResource(R.drawable.alerts_3);
                break;
            default:
                imageview.setBackgroundResource(R.drawable.alerts_1);
                break;
        }
    }

    /**
     * Used as a plain Runnable by the executor. It runs off the main thread, so it only posts a
     * message, and nothing is posted while the gallery is sliding.
     */
    private TimerTask task = new TimerTask() {

        @Override
        public void run() {

            if (isCountinuePlay && !gallery.isSlide()) {
                Message msg1 = new Message();
                msg1.what = REQ_MESSAGE_PLAY_IMAGE;
                mHandler.sendMessage(msg1);
            }

        }

    };

    /**
     * Created during field initialisation on the main thread, so every case runs on the UI thread.
     * It overrides dispatchMessage and then calls super, so handleMessage also still runs.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {

                case REQ_MESSAGE_NEXT:
                    isCountinuePlay = false;
                    AlarmMessage message = list.get(positionnow);
                    if (message.imageCount > 1) {
                        // Finds the whole run around positionnow as [start, end), where -1 means
                        // the run reaches the end; e.g. ids A,B,B,B,C with positionnow 2 give 1
                        // and 4.
                        int deleteStartIndex = findFrontUnSameMessage(positionnow);
                        int deleteEndIndex = findAfterUnSameMessage(positionnow);
                        if (deleteEndIndex < 0) {
                            deleteEndIndex = list.size();
                        }
                        // Removes at deleteStartIndex each time because the later entries shift
                        // down; in the example this runs three times and leaves A,C.
                        for (int i = deleteStartIndex; i < deleteEndIndex; i++) {
                            list.remove(deleteStartIndex);
                            urlList.remove(deleteStartIndex);
                        }
                        smallImages.clear();
                        if (list.size() == 0) {
                            finish();// 消息删除光,结束此界面
                            return;
                        }
                        if (deleteStartIndex == list.size()) {
                            // The deleted run was the last one, so the run before it is shown.
                            playImgStartIndex = findFrontUnSameMessage(list.size() - 1);
                            playImgCurIndex = playImgStartIndex;
                            playImgEndIndex = list.size();
                            positionnow = playImgStartIndex;
                        }
                        // If the remaining entries no longer cover the old window, the method
                        // returns before the header refresh and adapter update below.
                        if (list.size() < playImgEndIndex) {
                            return;
                        }
                        // After the removal, the entry that followed the deleted run now sits at
                        // playImgStartIndex, so it is that entry's run the strip is rebuilt for.
                        AlarmMessage nextMessage = list.get(playImgStartIndex);
                        if (nextMessage.imageCount > 1) {
                            currPlayPositionList.clear();
                            for (int index = playImgStartIndex; index < playImgEndIndex; index++) {
                                currPlayPositionList.add(Integer.valueOf(index));
                                smallImages.add(urlList.get(index));
                            }
                            mGallery.updateInfo(nextMessage.messageId, smallImages);
                            mGallery.setVisibility(View.VISIBLE);
                            isCountinuePlay = true;
                        } else {
                            mGallery.setVisibility(View.GONE);
                        }
                    } else {
                        list.remove(positionnow);
                        urlList.remove(positionnow);
                    }

                    // Clamps positionnow to the new last index when the removed entry was the
                    // final one.
                    if (list.size() == positionnow) {
                        positionnow = urlList.size() - 1;
                    }

                    // Refreshes the header from playImgCurIndex (clamped inside setItemSelected),
                    // with strip slot 0 highlighted.
                    setItemSelected(0);
                    AlarmMessage next = list.get(positionnow);
                    // The next delete then targets this entry.
                    messageid = next.messageId;
                    setAlarmImage(alarmIcon, next.alarmType);
                    try {
                        // The channel is shown one-based; an exception from a missing or empty
                        // channel array falls back to showing channel 1.
                        mCH.setText(getString(R.string.channel) + " " + (next.channel[0] + 1));
                    } catch (Exception e) {
                        mCH.setText(getString(R.string.channel) + " " + ("1"));
                    }
                    mWeek.setText(getString(Utils.getWeek(next.time)));
                    mDate.setText(Utils.formatTime1(next.time));
                    mTime.setText(Utils.formatTime(next.time));
                    // urlList has changed, so the gallery adapter must redraw.
                    adapter.notifyDataSetChanged();

                    break;
                case REQ_MESSAGE_PLAY_IMAGE:
                    if (isCountinuePlay) {
                        // Wraps to the window start, e.g. with window 3 to 8 the indices shown are
                        // 3,4,5,6,7, then 8 resets to 3 and strip slot 0.
                        if (playImgCurIndex >= playImgEndIndex) {
                            playImgCurIndex = playImgStartIndex;
                            mGallerySelectedIndex = 0;
                        }
                        LogUtils.v(true, "zsight-playImage-log", "select position ###########" + playImgCurIndex);
                        // setItemSelected reads the list index from playImgCurIndex, so both
                        // counters must be advanced together after this call.
                        setItemSelected(mGallerySelectedIndex);
                        gallery.setSelection(playImgCurIndex);
                        mGallerySelectedIndex++;
                        playImgCurIndex++;
                    }
                    break;
                case REQ_MESSAGE_START_TIMER:
                    isCountinuePlay = true;
                    // falls through to the delete result handling
                case REQ_MESSAGE_DELETE_ID:
                    if (mesdialog != null) {
                        mesdialog.dismiss();
                    }
                    // HandleHttpData stores "" for an empty response and for a failure result, so
                    // both land in the timeout branch.
                    if (!"".equals(msg.obj)) {
                        Toast.makeText(MessageDetailActivity.this, getString(R.string.del_succss), Toast.LENGTH_SHORT).show();

                        // Only a non-empty result moves on to removing the deleted entries; the
                        // timeout branch leaves list and urlList as they were.
                        waitShownext();

                    } else {
                        Toast.makeText(MessageDetailActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT)
                                .show();
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case REQ_MESSAGE_KEYCODE_DPAD_LEFT:
                    leftJumpImage();
                    break;
                case REQ_MESSAGE_KEYCODE_DPAD_RIGHT:
                    rightJumpImage();
                    break;
                default:
                    break;
            }
            // 发送完成之后必须调用父类的实现
            super.dispatchMessage(msg);
        }
    };

    @Override
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
        switch (aRequestCode) {
            case REQ_MESSAGE_DELETE_ID:
                Message msg = mHandler.obtainMessage();
                msg.what = REQ_MESSAGE_DELETE_ID;

                if (!TextUtils.isEmpty(aJsonStr)) {
                    String nResult = JsonParser.parseJson(aJsonStr, new String[]{
                            "result"}).get("result");
                    msg.obj = nResult;
                    if (!Utils.IsSuccess(nResult)) {
                        msg.obj = "";
                    }
                } else {
                    msg.obj = "";
                }
                mHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the index of the first later entry whose messageId differs, i.e. the start of the
     * next run, or -1 when the run reaches the end. A null list returns position unchanged. E.g.
     * ids A,B,B,C with position 1 give 3.
     */
    private int findAfterUnSameMessage(int position) {
        boolean find = false;
        if (list != null) {
            String currMessageID = list.get(position).messageId;
            for (int i = position; i < list.size() && !find; i++) {
                if (!currMessageID.equals(list.get(i).messageId)) {
                    position = i;
                    find = true;
                    break;
                }
            }
            if (!find) {
                position = -1;
            }
        }
        return position;
    }

    /**
     * Returns the first index of the run containing position: the nearest earlier differing entry
     * plus one, or 0. E.g. ids A,B,B,C with position 2 find A at 0 and return 1.
     */
    private int findFrontUnSameMessage(int position) {
        boolean find = false;
        if (list != null) {
            String currMessageID = list.get(position).messageId;
            // The loop runs down to entry 0, so every earlier entry is compared.
            for (int i = position; i >= 0; i--) {
                if (!currMessageID.equals(list.get(i).messageId)) {
                    position = i;
                    find = true;
                    break;
                }
            }
        }
        return !find ? 0 : position + 1;
    }

    /**
     * Returns the index of the nearest earlier entry with a different messageId, i.e. the last
     * entry of the previous run, or -1. Because the loop stops at i > 0, entry 0 is never
     * compared: ids A,B,B with position 2 give -1.
     */
    private int findFrontUnSameMessage2(int position) {
        boolean find = false;
        if (list != null) {
            String currMessageID = list.get(position).messageId;
            for (int i = position; i > 0; i--) {
                if (!currMessageID.equals(list.get(i).messageId)) {
                    position = i;
                    find = true;
                    break;
                }
            }
        }
        return !find ? -1 : position;
    }


    /**
     * Moves to the previous run, using the last index of that run from findFrontUnSameMessage2. At
     * index 0 it only clears the gallery's slide flag.
     */
    public void leftJumpImage() {
        if (positionnow == 0) {
            gallery.setSlide(false);
        } else {
            int p = findFrontUnSameMessage2(positionnow);
            if (p == -1) {
                gallery.setSlide(false);
                p = 0;
            }
            AlarmMessage message = list.get(p);
            // A single-image previous entry gets a one-entry window, a header refresh, no
            // auto-play and a hidden strip.
            if (message.imageCount == 1) {

                playImgStartIndex = p;
                playImgCurIndex = playImgStartIndex;
                playImgEndIndex = p + 1;
                positionnow = p;
                setAlarmImage(alarmIcon, message.alarmType);
                try {
                    mCH.setText(getString(R.string.channel) + " " + (message.channel[0] + 1));
                } catch (Exception e) {
                    mCH.setText(getString(R.string.channel) + " " + ("1"));
                }
                mWeek.setText(getString(Utils.getWeek(message.time)));
                mDate.setText(Utils.formatTime1(message.time));
                mTime.setText(Utils.formatTime(message.time));
                isCountinuePlay = false;
                mGallery.setVisibility(View.GONE);
                gallery.setSelection(positionnow);
            } else {

                if (p == 0) {
                    return;
                }
                // The window ends at p and spans the run's imageCount, e.g. p 9 with imageCount 5
                // gives indices 5 to 9; positionnow is left at the run's last entry, not its
                // first.
                if (positionnow >= message.imageCount - 1) {
                    playImgStartIndex = p + 1 - list.get(p).imageCount;
                    playImgEndIndex = p + 1;
                    positionnow = p;
                } else {
                    gallery.setSlide(false);
                    return;
                }
                currPlayPositionList.clear();
                playImgCurIndex = playImgStartIndex;
                smallImages.clear();
                for (int i = playImgStartIndex; i < playImgEndIndex; i++) {
                    currPlayPositionList.add(Integer.valueOf(i));
                    smallImages.add(urlList.get(i));
                }
                mGallery.setVisibility(View.VISIBLE);
                if (list.get(positionnow).imageCount > 1) {
                    // updateInfo is used when the strip already holds images and setInfo on first
                    // fill.
                    if (mGallery.getImageList().size() > 0) {
                        mGallery.updateInfo(message.messageId, smallImages);
                    } else {
                        mGallery.setInfo(message.messageId, smallImages);
                    }
                }
                isCountinuePlay = true;
                gallery.setSlide(false);
            }
        }
    }

    /**
     * Moves to the next run, which starts at the index from findAfterUnSameMessage. It stops when
     * already at the last entry, when there is no next run, or when the run would overflow the
     * list.
     */
    public void rightJumpImage() {
        try {
            if (positionnow == list.size() - 1) {

                gallery.setSlide(false);
            } else {
                int p = findAfterUnSameMessage(positionnow);
                if (p == -1) {
                    gallery.setSlide(false);
                    return;
                }
                AlarmMessage message = list.get(p);
                // E.g. a list of size 10 with p 7 and imageCount 5 gives 11 >= 10, so the jump is
                // refused.
                if (list.get(p).imageCount + p - 1 >= list.size()) {
                    gallery.setSlide(false);
                } else {
                    playImgStartIndex = p;
                    playImgCurIndex = playImgStartIndex;
                    playImgEndIndex = list.get(p).imageCount + p;
                    positionnow = p;
                    AlarmMessage nextMessage = list.get(positionnow);
                    if (nextMessage.imageCount != 1) {
                        currPlayPositionList.clear();
                        playImgCurIndex = playImgStartIndex;
                        smallImages.clear();
                        for (int i = playImgStartIndex; i < playImgEndIndex; i++) {
                            currPlayPositionList.add(Integer.valueOf(i));
                            smallImages.add(urlList.get(i));
                        }
                        // playImgCurIndex equals p at this point, so this tests the same entry as
                        // nextMessage.
                        if (list.get(playImgCurIndex).imageCount > 1) {
                            if (mGallery.getImageList().size() > 0) {
                                mGallery.updateInfo(nextMessage.messageId, smallImages);
                            } else {
                                mGallery.setInfo(nextMessage.messageId, smallImages);
                            }
                            mGallery.setVisibility(View.VISIBLE);
                        } else {
                            mGallery.setVisibility(View.GONE);
                        }
                        isCountinuePlay = true;
                        gallery.setSlide(false);
                    } else {
                        setAlarmImage(alarmIcon, nextMessage.alarmType);
                        try {
                            mCH.setText(getString(R.string.channel) + " " + (nextMessage.channel[0] + 1));
                        } catch (Exception e) {
                            mCH.setText(getString(R.string.channel) + " " + ("1"));
                        }
                        mWeek.setText(getString(Utils.getWeek(nextMessage.time)));
                        mDate.setText(Utils.formatTime1(nextMessage.time));
                        mTime.setText(Utils.formatTime(nextMessage.time));
                        isCountinuePlay = false;
                        if (list.get(positionnow).imageCount > 1) {
                            mGallery.setVisibility(View.VISIBLE);
                        } else {
                            mGallery.setVisibility(View.GONE);
                        }
                        gallery.setSelection(positionnow);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves positionnow at list.size(), one past the last index.
            positionnow = list.size();
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field and is only the strip slot to highlight; the list entry
     * always comes from playImgCurIndex, clamped to the last index.
     */
    public void setItemSelected(int mGallerySelectedIndex) {
        if (playImgCurIndex >= list.size()) {
            playImgCurIndex = list.size() - 1;
            playImgEndIndex = list.size() - 1;
        }
        int position = playImgCurIndex;
        int thisPage = position;
        //获得条目位置
        LogUtils.v(true, "zsight-playImage-log", "select position ===========" + position);
        AlarmMessage message = list.get(thisPage);
        if (message.imageCount == 1) {
            // At entry 1 while the gallery moves left, only the direction flag is cleared and the
            // header is left unchanged.
            if ((thisPage == 1) && gallery.isLeftDirection()) {
                gallery.setLeftDirection(false);
                return;
            } else {
                setAlarmImage(alarmIcon, message.alarmType);
                try {
                    mCH.setText(getString(R.string.channel) + " " + (message.channel[0] + 1));
                } catch (Exception e) {
                    mCH.setText(getString(R.string.channel) + " " + ("1"));
                }
                mWeek.setText(getString(Utils.getWeek(message.time)));
                mDate.setText(Utils.formatTime1(message.time));
                mTime.setText(Utils.formatTime(message.time));
            }
        } else {
            // For multi-image entries below index 5 while moving left, the flag is cleared and the
            // method returns; otherwise the header and strip highlight change only when the entry
            // belongs to the current window.
            if (thisPage < 5 && gallery.isLeftDirection()) {
                gallery.setLeftDirection(false);
                return;
            }
            if (currPlayPositionList.contains(position)) {
                setAlarmImage(alarmIcon, message.alarmType);
                mGallery.setSelectedItem(mGallerySelectedIndex);
                try {
                    mCH.setText(getString(R.string.channel) + " " + (message.channel[0] + 1));
                } catch (Exception e) {
                    mCH.setText(getString(R.string.channel) + " " + ("1"));
                }
                mWeek.setText(getString(Utils.getWeek(message.time)));
                mDate.setText(Utils.formatTime1(message.time));
                mTime.setText(Utils.formatTime(message.time));
            }
            gallery.setSelection(position);
        }
    }
}
