/*
 * Shows a device's alarm messages as a paged, pull-to-refresh list with date headers and two
 * messages per row, and lets the user either select entries for deletion or open one in a detail
 * screen. LoadMessage posts a paged request through the shared HttpClient, and the HttpResult
 * callback HandleHttpData parses the reply with JsonParser and getLogsList. It wraps the result in
 * a Handler Message, and mHandler passes it to updateMessage, which builds header and paired rows
 * into messageList for MessageAdapter. The paging state in mStartIndex, date and tempAlarmIDList
 * carries over between pages and is reset by onRefresh, which onResume calls, so each return to
 * the screen reloads from the first page. The title button toggles delete mode through the static
 * delete_flag; taps in that mode collect ids in deletePic, and a confirmed delete sends them
 * joined by dashes and refreshes on success.
 */
package com.evdavel.zsight.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.AlarmMessage;
import com.evdavel.zsight.net.data.AlarmMessageBean;
import com.evdavel.zsight.net.data.LogsInfoBean;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.MessageAdapter;
import com.evdavel.zsight.ui.view.XListView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表界面
 */
public class MessageActivity extends Activity implements XListView.IXListViewListener,
        HttpClient.HttpResult, MessageAdapter.OnImageClickListener {
    /**
     * 返回按钮
     */
    private Button btn_Back;
    /**
     * 标题栏内容
     */
    private TextView tv_Title;
    /**
     * 显示消息列表
     */
    private XListView messageListView;
    /**
     * 一次获取的消息数
     */
    public static final int MAXCOUNT = 10;
    /**
     * 消息开始Index
     */
    public int mStartIndex = 0;
    /**
     * Rows backing the adapter: each entry is either a date header (itemType 0) or a message row
     * (itemType 1) that holds one message, or with count 2 a second message in the "_1" fields.
     */
    private List<AlarmMessage> messageList;
    private Button Bt_Title;
    private MessageAdapter adpater;
    /**
     * Request codes are passed to HttpClient and reused as the Handler's msg.what, so the callback
     * and mHandler route replies by the same value.
     */
    public static final int REQ_MESSAGE_LIST_ID = 100;
    public static final int REQ_MESSAGE_READ_ID = 101;
    // 收到的消息的devId
    private String devId = "1308001060zmodo";

    /**
     * Delete bar, visible only in delete mode; its background switches between delete_bg and
     * selector_btn_deletebg depending on whether anything is selected, applied only on API 16+
     * where setBackground exists.
     */
    private LinearLayout linearLayout;
    /**
     * Last date header emitted; it is kept across pages so a page that continues the same day adds
     * no second header, and onRefresh clears it.
     */
    String date = "";
    private Button message_delete_btn;
    /**
     * True means browsing, where taps open details; false means selection mode. It is static and
     * so shared by every instance, which is why onCreate resets it to true.
     */
    public static Boolean delete_flag = true;
    public static final int REQ_MESSAGE_DELETE_ID = 121;

    /**
     * Progress dialog shown while a delete request runs; mHandler dismisses it when a reply
     * arrives, and onDestroy dismisses it so the window is not leaked.
     */
    private ProgressDialog mesdialog;

    /**
     * Total message count from the reply's "addition" field; it is -1 until a page is accepted and
     * is compared with mStartIndex to set the footer state.
     */
    private int mAddition = -1;
    /**
     * Ids of messages selected for deletion, one per tapped half-row; cleared on refresh and when
     * delete mode is left.
     */
    private ArrayList<String> deletePic = new ArrayList<String>();

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, so the
     * data HandleHttpData posts here is processed on the UI thread, where views may be touched.
     */
    private Handler mHandler = new Handler() {

        @SuppressLint("NewApi")
        @Override
        public void dispatchMessage(Message msg) {

            // dispatchMessage is overridden instead of handleMessage, and the super call at the
            // end still lets the default dispatch run after the switch.
            switch (msg.what) {

                // updateMessage acts only when msg.obj is an AlarmMessageBean, so a failed or
                // empty reply carrying a string changes nothing in the list.
                case REQ_MESSAGE_LIST_ID:
                    updateMessage(msg.obj);
                    break;

                case REQ_MESSAGE_DELETE_ID:
                    if (mesdialog != null) {
                        mesdialog.dismiss();
                    }
                    // HandleHttpData sets obj to "" for an empty or unsuccessful delete reply, so
                    // any other value means success.
                    if (!"".equals(msg.obj)) {
                        Toast.makeText(MessageActivity.this,
                                getString(R.string.del_succss), Toast.LENGTH_SHORT)
                                .show();
                        // On success the bar returns to its inactive background and the selection
                        // is dropped before the list is reloaded from the first page.
                        if (Build.VERSION.SDK_INT >= 16) {
                            linearLayout.setBackground(getResources()
                                    .getDrawable(R.drawable.delete_bg));
                        }
                        deletePic.clear();
                        onRefresh();
                    } else {
                        Toast.makeText(MessageActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    // Any other message code only closes the progress dialog.
                    if (mesdialog != null) {
                        mesdialog.dismiss();
                    }
                    break;
            }

            super.dispatchMessage(msg);
        }
    };

    /**
     * Order matters: messageList must exist before the adapter wraps it, and initView must run
     * before the adapter is set because it assigns messageListView. No request is sent here; the
     * first load comes from onResume calling onRefresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        messageList = new ArrayList<AlarmMessage>();
        // Reset because the static flag may have been left false by an earlier instance.
        delete_flag = true;

        // The DEVICE_ID extra replaces the default devId used as physical_id in every list
        // request.
        if (getIntent().getExtras() != null) {
            devId = getIntent().getExtras().getString("DEVICE_ID");
        }
        initView();

        adpater = new MessageAdapter(this, messageList);
        adpater.setImageClcikListener(this);
        messageListView.setAdapter(adpater);
        // Enables pull-up loading, which calls onLoadMore for the next page.
        messageListView.setPullLoadEnable(true);
    }

    /**
     * Converts one page into rows in two passes: first header and message rows, then pairing. For
     * example, with date empty and three logs, two on day A and one on day B, the first pass gives
     * [hdrA, m1, m2, hdrB, m3]. The pairing pass then appends hdrA, a count-2 row (m1, m2), hdrB
     * and m3 with count 1.
     */
    private void updateMessage(Object object) {

        if (object instanceof AlarmMessageBean) {
            AlarmMessageBean bean = (AlarmMessageBean) object;
            if (bean.getAlarmBeans() != null || bean.getAlarmBeans().size() != 0) {
                // checkData rejects a later page whose ids were already seen; then only the
                // loading indicators stop, and mStartIndex stays where it was.
                if (!checkData(bean.getAlarmBeans())) {
                    onLoadFinish();
                    return;
                }
                // The raw log count, including null entries, is what mStartIndex advances by.
                int messgaeCount = bean.getAlarmBeans().size();
                List<AlarmMessage> list = new ArrayList<AlarmMessage>();
                StringBuffer mStringBuffer = new StringBuffer();
                for (int i = 0; i < messgaeCount; i++) {
                    if (bean.getAlarmBeans().get(i) != null) {
                        LogsInfoBean logInfoBean = bean.getAlarmBeans().get(i);

                        // A header row is inserted whenever the formatted create_time differs from
                        // the previous one, so one header covers each run of messages that format
                        // to the same value.
                        if (!this.date.equals(Utils.formatTime1(logInfoBean.getCreate_time()))) {
                            this.date = Utils.formatTime1(logInfoBean.getCreate_time());
                            AlarmMessage message = new AlarmMessage();
                            message.itemType = 0;
                            message.itemDate = this.date;
                            list.add(message);
                        }

                        AlarmMessage message = new AlarmMessage();
                        message.itemType = 1;
                        // isRead is true only when if_read is exactly "1"; a non-numeric type, or
                        // later channel, makes Integer.parseInt throw NumberFormatException out of
                        // this method.
                        message.isRead = logInfoBean.getIf_read().equals("1");
                        message.alarmTime = Utils.formatTime(logInfoBean.getCreate_time());
                        message.alarmType = Integer.parseInt(logInfoBean.getType());
                        // 报警消息id
                        message.messageId = logInfoBean.getId();
                        // smallImageUrl is written by index without being allocated here, so
                        // AlarmMessage must supply an array at least as long as the URL list.
                        for (int j = 0; j < logInfoBean.getImage_url().size(); j++) {
                            message.smallImageUrl[j] = logInfoBean.getImage_url().get(
                                    j);
                        }
                        // 通道
                        message.channel = new int[message.smallImageUrl.length];
                        // 时间
                        message.time = logInfoBean.getCreate_time();
                        // Every channel slot gets the same value, since a log carries a single
                        // channel string.
                        for (int j = 0; j < message.smallImageUrl.length; j++) {
                            message.channel[j] = Integer.parseInt(logInfoBean
                                    .getChannel());
                        }

                        // imageCount was set by getLogsList to the number of URLs it parsed.
                        message.imageCount = logInfoBean.imageCount;
                        list.add(message);
                        if (mStringBuffer.length() == 0) {
                            mStringBuffer.append(logInfoBean.getId());
                        } else {
                            mStringBuffer.append("-" + logInfoBean.getId());
                        }
                    }
                }

                // Pairing pass: two adjacent message rows under the same header merge into one
                // count-2 row, and i++ skips the second one. A message followed by a header, or
                // the last one, becomes a count-1 row.
                for (int i = 0; i < list.size(); i++) {
                    AlarmMessage message = list.get(i);
                    if (message.itemType == 0) {
                        this.messageList.add(message);
                    } else if (message.itemType == 1) {
                        if (i + 1 < list.size()) {
                            AlarmMessage message_1 = list.get(i + 1);
                            if (message_1.itemType == 1) {
                                // The arrays are shared by reference with the source messages, not
                                // copied.
                                AlarmMessage message_2 = new AlarmMessage();
                                message_2.count = 2;
                                message_2.itemType = message.itemType;
                                message_2.isRead = message.isRead;
                                message_2.alarmTime = message.alarmTime;
                                message_2.alarmType = message.alarmType;
                                message_2.messageId = message.messageId;
                                message_2.smallImageUrl = message.smallImageUrl;
                                message_2.channel = message.channel;
                                message_2.time = message.time;
                                message_2.imageCount = message.imageCount;

                                message_2.itemType_1 = message_1.itemType;
                                message_2.isRead_1 = message_1.isRead;
                                message_2.alarmTime_1 = message_1.alarmTime;
                                message_2.alarmType_1 = message_1.alarmType;
                                message_2.messageId_1 = message_1.messageId;
                                message_2.smallImageUrl_1 = message_1.smallImageUrl;
                                message_2.channel_1 = message_1.channel;
                                message_2.time_1 = message_1.time;
                                message_2.imageCount1 = message_1.imageCount;
                                messageList.add(message_2);
                                i++;
                            } else {
                                message.count = 1;
                                messageList.add(message);
                            }
                        } else {
                            message.count = 1;
                            messageList.add(message);
                        }
                    }
                }

                // A page shorter than MAXCOUNT means the server has no more. For example, pages of
                // 10, 10 and 4 move mStartIndex to 10, 20 and 24, and the third page marks the
                // list fully loaded.
                mStartIndex = mStartIndex + messgaeCount;
                if (messgaeCount < MAXCOUNT) {
                    messageListView.SetallLoadFinish(true);
                    messageListView.setLoadFinishString(R.string.no_message);
                    messageListView.setProgressBar(View.GONE);
                }

                // The total is updated only from a page that passed checkData.
                mAddition = bean.getAddition();
            }

            onLoadFinish();

            // Footer state: a total of 0 shows no_message. Below the total, loading stays enabled
            // with the normal hint; at the total, the hint is "no more". With addition 24, the
            // footer stays open after 20 loaded and closes after 24. If mStartIndex exceeds the
            // total, the footer is left unchanged.
            if (mAddition == 0) {
                messageListView.setLoadFinishString(R.string.no_message);
                messageListView.setProgressBar(View.GONE);
            } else if (mStartIndex < mAddition
                    && messageListView.getmFooterView() != null) {

                messageListView.isAllLoadFinish = false;
                messageListView.getmFooterView().getmHintView().setText(R.string.xlistview_footer_hint_normal);
            } else if (mStartIndex == mAddition
                    && messageListView.getmFooterView() != null) {

                messageListView.isAllLoadFinish = true;
                messageListView.getmFooterView().getmHintView().setText(R.string.xlistview_footer_hint_no_more);
            }
        }
    }

    /**
     * Builds a form body from the token, device id, current offset and page size, and posts it to
     * MESSAGELISTURL. The listener on the shared HttpClient is set to this activity before each
     * request so the reply reaches HandleHttpData under REQ_MESSAGE_LIST_ID.
     */
    public void LoadMessage() {

        String nParams = "tokenid=" + ZsightApp.getTokenId();
        nParams += "&physical_id=" + devId;
        nParams += "&start=" + mStartIndex;
        nParams += "&count=" + MAXCOUNT;

        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.MESSAGELISTURL,
                nParams, REQ_MESSAGE_LIST_ID);
    }

    /**
     * Only parses the reply and posts a Message to mHandler; all view changes happen in the
     * handler.
     */
    @Override
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
        Message msg;
        if (aRequestCode == REQ_MESSAGE_LIST_ID) {
            msg = mHandler.obtainMessage();
            msg.what = REQ_MESSAGE_LIST_ID;
            if (!TextUtils.isEmpty(aJsonStr)) {
                Map<String, String> map = JsonParser.parseJson(aJsonStr,
                        new String[]{"result", "data", "addition"});
                String nResult = map.get("result");
                // obj starts as the result string and is replaced by a bean only on success; a
                // missing or non-numeric "addition" makes parseInt throw here.
                msg.obj = nResult;
                if (Utils.IsSuccess(nResult)) {
                    AlarmMessageBean bean = new AlarmMessageBean();
                    int addition = Integer.parseInt(map.get("addition"));

                    // getLogsList parses the whole reply string again to read the "data" array.
                    bean.setAlarmBeans(getLogsList(aJsonStr, "data"));
                    bean.setAddition(addition);
                    msg.obj = bean;
                }


            } else {
                // An empty reply posts "", which updateMessage ignores.
                msg.obj = "";
            }
            mHandler.sendMessage(msg);
        } else if (aRequestCode == REQ_MESSAGE_READ_ID) {

        } else if (aRequestCode == REQ_MESSAGE_DELETE_ID) {
            // For deletes, obj carries the result string only on success and "" otherwise;
            // mHandler shows the timeout toast for "".
            msg = mHandler.obtainMessage();
            msg.what = REQ_MESSAGE_DELETE_ID;
            if (!TextUtils.isEmpty(aJsonStr)) {
                Map<String, String> map = JsonParser.parseJson(aJsonStr,
                        new String[]{"result"});
                String nResult = map.get("result");
                msg.obj = nResult;
                if (!Utils.IsSuccess(nResult)) {
                    msg.obj = "";
                }

            } else {
                msg.obj = "";
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Appends nine fixed rows: a header at i = 0, 3 and 6, and otherwise an unread message row
     * whose alarmType is i.
     */
    private void addTestData() {

        for (int i = 0; i < 9; i++) {
            AlarmMessage message = new AlarmMessage();
            if (i % 3 == 0 || i == 0) {
                message.itemType = 0;

                message.itemDate = "3- 21 - 2013";
            } else {
                message.itemType = 1;
                message.isRead = false;
                message.alarmTime = "9:23:58 AM";
                message.alarmType = i;
            }
            messageList.add(message);
        }
    }

    private void initView() {

        btn_Back = (Button) findViewById(R.id.back);
        btn_Back.setVisibility(View.VISIBLE);
        btn_Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MessageActivity.this.finish();
            }
        });

        // The bar and its button share deleteListener, so tapping either one starts the delete
        // confirmation.
        linearLayout = (LinearLayout) findViewById(R.id.message_delete_layout);
        linearLayout.setOnClickListener(deleteListener);
        message_delete_btn = (Button) findViewById(R.id.message_delete_btn);
        message_delete_btn.setOnClickListener(deleteListener);


        tv_Title = (TextView) findViewById(R.id.title_content);
        tv_Title.setVisibility(View.VISIBLE);
        tv_Title.setText(R.string.alarm_message);

        Bt_Title = (Button) findViewById(R.id.title_right_button);
        Bt_Title.setVisibility(View.VISIBLE);
        Bt_Title.setBackgroundResource(R.drawable.selector_btn_deletealert);
        // Toggles delete mode. Leaving it clears the per-row selection flags and deletePic,
        // redraws, resets the bar background and hides the bar; entering it shows the bar.
        Bt_Title.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                if (!delete_flag) {
                    MessageActivity.delete_flag = true;
                    Bt_Title.setBackgroundResource(R.drawable.lajitongs2);

                    for (int i = 0; i < messageList.size(); i++) {
                        deletePic.clear();
                        // These per-row flags mark the left (delete_flag) and right (delete_flag1)
                        // message of a row as selected; both are cleared when either is set.
                        if (messageList.get(i).delete_flag) {
                            messageList.get(i).delete_flag = false;
                            messageList.get(i).delete_flag1 = false;
                        } else if (messageList.get(i).delete_flag1) {
                            messageList.get(i).delete_flag = false;
                            messageList.get(i).delete_flag1 = false;
                        }

                    }
                    adpater.notifyDataSetChanged();
                    if (Build.VERSION.SDK_INT >= 16) {
                        linearLayout.setBackground(getResources().getDrawable(
                                R.drawable.delete_bg));
                    }

                    linearLayout.setVisibility(View.GONE);

                } else {
                    MessageActivity.delete_flag = false;
                    Bt_Title.setBackgroundResource(R.drawable.lajitongs1);
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Taps on messages arrive through the adapter's onClick callback, not this item listener.
        messageListView = (XListView) findViewById(R.id.message_list);
        messageListView.setXListViewListener(this);
        messageListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                    }
                });

    }

    /**
     * messageid is the dash-joined id list built by deleteListener; the reply comes back under
     * REQ_MESSAGE_DELETE_ID.
     */
    public void DeleteMessage(String messageid) {

        String nParams = "tokenid=" + ZsightApp.getTokenId();
        nParams += "&id=" + messageid;
        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.MEGDELETE,
                nParams, REQ_MESSAGE_DELETE_ID);

    }

    /**
     * Stops both the pull-down and the pull-up indicators and redraws the list with the current
     * rows.
     */
    private void onLoadFinish() {

        messageListView.stopRefresh();
        messageListView.stopLoadMore();
        adpater.notifyDataSetChanged();
    }

    /**
     * Resets all paging state before requesting the first page; mStartIndex 0 also makes checkData
     * start a fresh id list. It is called by pull-down, onResume and a successful delete.
     */
    @SuppressLint("NewApi")
    @Override
    public void onRefresh() {

        deletePic.clear();
        messageList.clear();
        mStartIndex = 0;
        date = "";
        adpater.notifyDataSetChanged();
        LoadMessage();

        if (Build.VERSION.SDK_INT >= 16) {
            linearLayout.setBackground(getResources().getDrawable(
                    R.drawable.delete_bg));
        }
    }

    /**
     * Requests the next page starting at the current mStartIndex.
     */
    @Override
    public void onLoadMore() {

        LoadMessage();
    }

    /**
     * Adapter callback: position indexes messageList, and row 0 is the left message while any
     * other row is the "_1" message. In delete mode a tap toggles selection; otherwise it opens
     * the detail screen.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View view, int position, int row) {

        if (!delete_flag) {
            if (position <= messageList.size()) {

                if (row == 0) {

                    // delete_flag here is the row's own field on AlarmMessage, not the static mode
                    // flag.
                    if (messageList.get(position).delete_flag) {
                        deletePic.remove(messageList.get(position).messageId);
                        messageList.get(position).delete_flag = false;
                    } else {
                        deletePic.add(messageList.get(position).messageId);
                        messageList.get(position).delete_flag = true;
                    }

                } else {

                    if (messageList.get(position).delete_flag1) {
                        deletePic.remove(messageList.get(position).messageId_1);
                        messageList.get(position).delete_flag1 = false;
                    } else {
                        deletePic.add(messageList.get(position).messageId_1);
                        messageList.get(position).delete_flag1 = true;
                    }
                }

                // The bar looks active only while at least one message is selected.
                if (Build.VERSION.SDK_INT >= 16) {
                    if (deletePic.size() > 0) {
                        linearLayout.setBackground(getResources().getDrawable(
                                R.drawable.selector_btn_deletebg));
                    } else {
                        linearLayout.setBackground(getResources().getDrawable(
                                R.drawable.delete_bg));
                    }
                }
                adpater.notifyDataSetChanged();
            }
        } else {

            if (position <= messageList.size()) {

                // The detail screen receives the flattened one-image-per-entry list, the index of
                // the tapped message's first image in it, and the message id.
                Intent mIntent = new Intent(this, MessageDetailActivity.class);
                String messageid;
                int newPosition;
                List<AlarmMessage> list = changeList(messageList);
                mIntent.putExtra("LIST", (Serializable) list);

                if (row == 0) {
                    messageid = messageList.get(position).messageId;
                    // A tap is ignored when the first image URL is shorter than five characters,
                    // so rows without a usable image open nothing.
                    if (messageList.get(position).smallImageUrl == null
                            || messageList.get(position).smallImageUrl.length < 0
                            || messageList.get(position).smallImageUrl[0].length() < 5) {
                        return;
                    }
                    // getNewPostion maps the tapped message to its first entry in the flattened
                    // list, falling back to 0.
                    newPosition = getNewPostion(list,
                            messageList.get(position).smallImageUrl[0]);
                } else {
                    messageid = messageList.get(position).messageId_1;

                    if (messageList.get(position).smallImageUrl_1 == null
                            || messageList.get(position).smallImageUrl_1.length < 0
                            || messageList.get(position).smallImageUrl_1[0].length() < 5) {
                        return;
                    }
                    newPosition = getNewPostion(list, messageList.get(position).smallImageUrl_1[0]);
                }

                mIntent.putExtra("POSITION", newPosition);
                mIntent.putExtra("MESSAGEID", messageid);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Linear search for the first entry whose only URL equals Url, so duplicate URLs resolve to
     * the earliest entry. Exceptions from an entry, such as an empty or null URL array, are
     * swallowed and that entry is skipped; a null Url or no match returns 0.
     */
    private int getNewPostion(List<AlarmMessage> list, String Url) {

        if (Url != null) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    if (Url.equals(list.get(i).smallImageUrl[0])) {
                        return i;
                    }
                } catch (Exception e) {

                }

            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Reloads the list every time the screen becomes visible, including the first time after
     * onCreate.
     */
    @Override
    protected void onResume() {

        super.onResume();
        onRefresh();
    }

    /**
     * Flattens rows for the detail screen: headers are dropped, count-1 rows go straight to
     * checkList, and paired rows are split into two messages first. A pair whose first message has
     * two images and whose second has one yields three entries.
     */
    private List<AlarmMessage> changeList(List<AlarmMessage> list) {

        List<AlarmMessage> tempList = new ArrayList<AlarmMessage>();
        for (int i = 0; i < list.size(); i++) {
            AlarmMessage message = list.get(i);
            if (message.itemType != 0) {
                if (message.count == 1) {
                    checkList(tempList, message);
                } else {
                    // The split messages get the timing, type, channel, image and id fields;
                    // isRead is not carried over.
                    AlarmMessage message1 = new AlarmMessage(), message2 = new AlarmMessage();
                    message1.alarmTime = message.alarmTime;
                    message1.alarmType = message.alarmType;
                    // 通道
                    message1.channel = message.channel;
                    // SmallImageUrl
                    message1.smallImageUrl = message.smallImageUrl;
                    // 时间
                    message1.time = message.time;
                    // 报警消息id
                    message1.messageId = message.messageId;
                    message1.imageCount = message.imageCount;
                    message1.delete_flag = false;
                    checkList(tempList, message1);
                    message2.alarmTime = message.alarmTime_1;
                    message2.alarmType = message.alarmType_1;
                    // 通道
                    message2.channel = message.channel_1;
                    // SmallImageUrl
                    message2.smallImageUrl = message.smallImageUrl_1;
                    // 时间
                    message2.time = message.time_1;

                    message2.messageId = message.messageId_1;
                    message2.imageCount = message.imageCount1;
                    message2.delete_flag1 = false;
                    checkList(tempList, message2);
                }
            }
        }

        return tempList;
    }

    /**
     * Ids seen since the last refresh, used by checkData to reject a page that repeats them;
     * onDestroy drops it.
     */
    private List<String> tempAlarmIDList;

    @Override
    protected void onDestroy() {

        if (mesdialog != null) {
            mesdialog.dismiss();
        }
        tempAlarmIDList = null;
        super.onDestroy();
    }

    /**
     * Expands one message into entries holding a single URL and channel each. A message with no
     * image slots is added as it is, imageCount 1 yields one entry from slot 0, and any other
     * count yields one entry per smallImageUrl slot.
     */
    private void checkList(List<AlarmMessage> list, AlarmMessage message) {

        if (message.smallImageUrl.length == 0) {
            list.add(message);
            return;
        }

        if (message.imageCount == 1) {
            AlarmMessage tempMessage = new AlarmMessage();
            tempMessage.alarmTime = message.alarmTime;
            tempMessage.alarmType = message.alarmType;
            // 时间
            tempMessage.time = message.time;
            tempMessage.channel = new int[1];
            tempMessage.channel[0] = message.channel[0];
            tempMessage.smallImageUrl = new String[1];
            tempMessage.smallImageUrl[0] = message.smallImageUrl[0];
            tempMessage.messageId = message.messageId;
            tempMessage.imageCount = message.imageCount;
            tempMessage.delete_flag = false;
            tempMessage.delete_flag1 = false;

            list.add(tempMessage);
        } else {
            for (int j = 0; j < message.smallImageUrl.length; j++) {
                AlarmMessage tempMessage = new AlarmMessage();
                tempMessage.alarmTime = message.alarmTime;
                tempMessage.alarmType = message.alarmType;
                // 时间
                tempMessage.time = message.time;
                tempMessage.channel = new int[1];
                tempMessage.channel[0] = message.channel[j];
                tempMessage.smallImageUrl = new String[1];
                tempMessage.smallImageUrl[0] = message.smallImageUrl[j];

                tempMessage.messageId = message.messageId;
                tempMessage.imageCount = message.imageCount;
                tempMessage.delete_flag = false;
                tempMessage.delete_flag1 = false;

                list.add(tempMessage);

            }
        }

    }

    /**
     * 解析 JSON 中 arrayKey 数组下的报警日志
     */
    public List<LogsInfoBean> getLogsList(String jsonString, String arrayKey) {
        // Any JSONException outside the image block, from bad JSON, a missing array or a missing
        // field in a record, ends the loop, and the records parsed before it are returned.
        List<LogsInfoBean> list = new ArrayList<LogsInfoBean>();
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONArray jsonArray = (JSONArray) jo.get(arrayKey);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = (JSONObject) jsonArray.get(i);
                LogsInfoBean bean = new LogsInfoBean();
                bean.type = o.getString("type");
                bean.channel = o.getString("channel");
                bean.create_time = o.getString("create_time");
                bean.from_id = o.getString("from_id");
                bean.video_file_name = o.getString("video_file_name");
                bean.url = o.getString("url");
                bean.if_read = o.getString("if_read");
                bean.id = o.getString("id");
                bean.image_url = new ArrayList<String>();

                int imageCount = 0;
                try {
                // image_url is itself a string holding a JSON object; invalid or missing image
                // data leaves the record with no URLs and imageCount 0.
                JSONObject urllist = new JSONObject(o.getString("image_url"));

                if (urllist.length() > 0) {
                    // If the object is non-empty but has no key "1", getString throws and the
                    // record is kept without images.
                    String pic = urllist.getString(1 + "");
                    // The value is a comma-separated URL list, so {"1":"a.jpg,b.jpg"} gives two
                    // URLs and imageCount 2.
                    if (pic.contains(",")) {
                        String[] pics = pic.split(",");
                        for (int j = 0; j < pics.length; j++) {
                            bean.image_url.add(pics[j]);
                            imageCount++;
                        }
                    } else {
                        bean.image_url.add(pic);
                        imageCount++;
                    }

                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                bean.imageCount = imageCount;

                list.add(bean);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    // 删除
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        // Acts only when something is selected: it asks for confirmation, and on OK it joins the
        // ids with "-", so ["12","15"] becomes "12-15". It then shows the progress dialog and
        // sends the delete request; mHandler closes the dialog when the reply arrives.
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {

            if (deletePic.size() > 0) {
                new AlertDialog.Builder(MessageActivity.this)
                        .setTitle(
                                MessageActivity.this.getResources().getString(
                                        R.string.del))
                        .setMessage(
                                MessageActivity.this.getResources().getString(
                                        R.string.deleteselectpic))
                        .setPositiveButton(
                                MessageActivity.this.getResources().getString(
                                        R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        StringBuffer deletePicBuffer = new StringBuffer();
                                        for (int i = 0; i < deletePic.size(); i++) {
                                            if (i == 0) {
                                                deletePicBuffer.append(deletePic
                                                        .get(i));
                                            } else {
                                                deletePicBuffer.append("-"
                                                        + deletePic.get(i));
                                            }
                                        }
                                        // Stored in mesdialog so that mHandler and onDestroy can
                                        // dismiss it.
                                        mesdialog = ProgressDialog
                                                .show(MessageActivity.this,
                                                        getString(R.string.xlistview_header_hint_loading),
                                                        getString(R.string.waiting));

                                        DeleteMessage(deletePicBuffer
                                                .toString());

                                        dialog.dismiss();

                                    }
                                })
                        .setNegativeButton(
                                MessageActivity.this.getResources().getString(
                                        R.string.cancel), null).show();
            }

        }
    };

    /**
     * On the first page, or when no list exists, it records the page's ids and accepts the page.
     * Otherwise it rejects the whole page if any id was already seen, even if only one overlaps;
     * with 1 to 10 seen, a page holding 10 to 19 is refused. An accepted page's ids are appended,
     * and an empty page is always accepted.
     */
    public boolean checkData(List<LogsInfoBean> newAlarms) {

        if (tempAlarmIDList == null || mStartIndex == 0) {
            tempAlarmIDList = new ArrayList<String>();
            for (int i = 0; i < newAlarms.size(); i++) {
                tempAlarmIDList.add(newAlarms.get(i).getId());
            }

            return true;
        }

        for (LogsInfoBean alarm : newAlarms) {
            for (String tempAlarmID : tempAlarmIDList) {
                if (alarm.getId().equals(tempAlarmID)) {
                    return false;
                }
            }
        }

        for (int i = 0; i < newAlarms.size(); i++) {
            tempAlarmIDList.add(newAlarms.get(i).getId());
        }

        return true;
    }

}
