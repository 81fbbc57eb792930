/*
 * Shows devices found on the local network that the current user has not yet added, and offers two
 * more ways to add one: scanning a QR code or typing a device ID. A broadcast triggers each LAN
 * search, and broadcasts that come back (doOnReceive) or content changes (doOnChange) re-run an
 * AsyncQueryHandler query whose cursor feeds the list. Delayed handler messages repeat the
 * broadcast and show a failure view if nothing arrives in time. The mIsSearchID flag switches
 * incoming broadcasts from refreshing the list to looking up the typed ID. Tapping a listed device
 * opens the naming screen; the add request goes through HttpClient and its reply comes back
 * through the handler.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants.DeviceInfoDB;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.ui.adapter.SearchDeviceInfoAdapter;
import com.evdavel.zsight.ui.view.LoadView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,HttpClient.HttpResult {
    private static final int REQUESTCODE = 300;

    private LinearLayout btnScanQr;
    private ImageView btnEnterId;
    private TextView mNoSearch;
    private EditText mEditText;
    /**
     * True from onStop until the next onResume; while set, broadcasts and content changes do not
     * start a query.
     */
    private boolean isStop = false;
    private String nName;
    private ListView mListView;
    private SearchDeviceInfoAdapter mAdapter;
    private QueryHandler mQueryHandler;
    /**
     * Set by search() and cleared by refresh(); when true, broadcasts lead to an ID lookup
     * (message 3) instead of a list query.
     */
    private boolean mIsSearchID = false;
    private LoadView mLoading;
    private View searchFaildLayout;
    private static final int SETTING_TIMEZONE = 101;

    public Dialog mRenameDlg;
    public DeviceInfo mCurrDeviceInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.search_device);
        super.onCreate(savedInstanceState);
        initView();
        mQueryHandler = new QueryHandler(this);
    }

    private void initView() {
        setBackground(R.id.title_right_button, R.drawable.selector_btn_refresh);
        setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
        setListener(R.id.title_right_button, this);
        setTitleContent(R.string.search_device_in_lan);
        mListView = (ListView) findViewById(R.id.device_list);
        mAdapter = new SearchDeviceInfoAdapter(this);
        View headView = getLayoutInflater().inflate(R.layout.head_view,null);
        mListView.addHeaderView(headView);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mNoSearch = (TextView) findViewById(R.id.no_search);
        mLoading = (LoadView) findViewById(R.id.search_loading);
        mLoading.setVisibility(View.VISIBLE);
        mLoading.setText("");
        btnScanQr = (LinearLayout) findViewById(R.id.btn_sacn_qr_code);
        btnScanQr.setOnClickListener(this);
        btnEnterId = (ImageView) findViewById(R.id.btn_search_id);
        btnEnterId.setVisibility(View.GONE);
        btnEnterId.setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.btn_enter_id);
        mEditText.setVisibility(View.GONE);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;  
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {    
                    search();
                    handled = true;
                }
                return handled;  
            }
        });
        searchFaildLayout = findViewById(R.id.layout_search_faild);
    }

    /**
     * Disables the QR button while the spinner shows, so a scan cannot start during an ID lookup.
     */
    public void showLoading(boolean aIsShowLoading) {
        if (!aIsShowLoading) {
            mLoading.setVisibility(View.GONE);
            btnScanQr.setEnabled(true);
        } else {
            btnScanQr.setEnabled(false);
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
        // refresh() resets to LAN mode and hides the list before the first broadcast, so the
        // spinner shows until the query returns rows or the timeout fires.
        refresh();
        SearchLanDev();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Token 0 matches the token used in startQuery, so a query still pending does not deliver
        // a cursor to an adapter that is being released.
        mQueryHandler.cancelOperation(0);
        if (mAdapter != null) {
            mAdapter.Clear();
            mAdapter.Release();
        }
    }

    private void startQuery() {
        // Lists rows that are online, have a device ID and whose isAdd value differs from the
        // current user ID, so devices already added by this user stay out of the list.
        mQueryHandler.startQuery(0, null, DeviceInfoDB.CONTENT_URI,
                DeviceInfoDB.sProjection, "isOnline=1 and deviceID "
                        + " IS NOT NULL and isAdd!="+ZsightApp.getUserid(), null, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the header view added in initView, so adapter rows are offset by one:
        // tapping position 3 reads adapter row 2.
        if (position != 0) {
            mCurrDeviceInfo = mAdapter.getDeviceInfo(position - 1);
            if (mCurrDeviceInfo != null) {
                if (!mCurrDeviceInfo.isAdd) {
                    updateUpnpTimeOut();
                    showRenameDialog();
                }else{
                    showToast(R.string.device_added);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_sacn_qr_code:
            Intent intent = new Intent(this, Scanning.class);
            intent.putExtra("ismainmenu", false);
            startActivityForResult(intent, REQUESTCODE);
            break;

        case R.id.btn_search_id:
            search();
            break;
        case R.id.title_right_button:
            refresh();
            SearchLanDev();
            break;
        default:
            break;
        }
    }

    /**
     * Message 2 calls this method again, so broadcasts repeat every 1200 ms until onPause removes
     * message 2.
     */
    public void SearchLanDev() {
        sendBroadcast(new Intent("com.evdavel.zsight.device_search_lan_receiver"));
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(2, 1200);
        }
    }

    private void refresh() {
        mIsSearchID = false;
        mListView.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        searchFaildLayout.setVisibility(View.GONE);
        closeKeyBoard(mEditText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE) {
            // A successful scan finishes this screen as well, returning the user past it.
            if (RESULT_OK == resultCode) {
                finish();
            }
        } else if(requestCode == SETTING_TIMEZONE) {
            if (RESULT_OK == resultCode) {
                // Reads the "timezone" extra, which must be present when the result is RESULT_OK.
                String timezone = (String)data.getExtras().get("timezone");
                AddDevices(nName,timezone);
            }
        }
    }

    private void search() {
        mIsSearchID = true;
        mNoSearch.setVisibility(View.GONE);
        String searchQr = mEditText.getEditableText().toString();
        // An empty field shows the not_null prompt and sends nothing; an ID already known as added
        // shows a toast instead of starting a lookup.
        if (searchQr != null && searchQr.length() > 0) {
            boolean mIsAdd = Utils.isExistOrAdd(SearchDeviceActivity.this, searchQr, true);
            if (mIsAdd) {
                showToast(R.string.device_added);
            } else {
                send(searchQr);
                // From here on the lookup waits for broadcasts: doOnReceive sees mIsSearchID set
                // and posts message 3, which runs AddID.
                showLoading(true);
                closeKeyBoard(mEditText);
            }
        } else {
            mNoSearch.setText(R.string.not_null);
            mNoSearch.setVisibility(View.VISIBLE);
        }
    }

    private static final int REQ_ADD_DEVICE_ID = 10;

    @Override
    public void doHandlerMessage(Message msg) {
        switch (msg.what) {
        // Runs 5000 ms after the last LAN broadcast; an empty adapter at that point means the
        // search failed.
        case 1:
            // no device found within the wait time
            int count = mAdapter.getCount();
            if (count <= 0){
                mLoading.setVisibility(View.GONE);
                searchFaildLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
            break;
        case 2:
            SearchLanDev();
            break;
        case 3:
            AddID();
            break;
        // An empty result string means HandleHttpData got no reply body, so this is shown as a
        // network failure rather than a server error.
        case REQ_ADD_DEVICE_ID:
            String nResult = (String) msg.obj;
            if(TextUtils.isEmpty(nResult)){
                Toast.makeText(ZsightApp.context, 
                        ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
            }else{
                boolean nIsOK = Utils.IsSuccess(nResult);
                if (nIsOK) {
                    finish();
                } else {
                    Toast.makeText(ZsightApp.context,  Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the repeating LAN broadcast while the screen is not in front; onResume starts it
        // again.
        if (mHandler != null && mHandler.hasMessages(2)) {
            mHandler.removeMessages(2);
        }
    }

    public void AddID() {
        String searchQr = mEditText.getEditableText().toString();
        if (TextUtils.isEmpty(searchQr)) {
            return;
        }
        Cursor cursor = null;
        try {
            // The typed ID is passed as a selection argument; the row must also be online and not
            // already added by this user.
            cursor = getContentResolver().query(DeviceInfoDB.CONTENT_URI, DeviceInfoDB.sProject,
                    "deviceID=? AND isOnline=1 AND isAdd!="+
                    ZsightApp.getUserid(), new String[]{searchQr}, null);
            // A missing or empty cursor ends the lookup: the failure text shows and the spinner
            // hides, re-enabling the QR button.
            if (cursor == null || cursor.getCount() < 1) {
                mNoSearch.setText(R.string.search_faild);
                mNoSearch.setVisibility(View.VISIBLE);
                showLoading(false);
            } else {
                cursor.moveToFirst();
                DeviceInfo deviceInfo = DeviceInfoAdapter.getDevice(cursor);
                Intent mIntent = new Intent(this, EnterPasswordActivity.class);
                mIntent.putExtra("deviceinfo", deviceInfo);
                // Clear-top brings an existing password screen to the front with this device
                // instead of stacking another one.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
            }
        } finally {
            // Closed in finally so the cursor is released on both branches and if the query or the
            // copy throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void doOnChange(boolean selfChange) {
        if (!mIsSearchID) {
            if (!isStop) {
                startQuery();
            }
        }
    }

    @Override
    public void doOnReceive(Context context, Intent intent) {
        if (!mIsSearchID) {
            if (!isStop) {
                startQuery();
            }
            // Removing the pending message before posting it again restarts the 5000 ms timeout on
            // every broadcast, so the failure view shows only after 5 s with none arriving.
            if (mHandler != null && mHandler.hasMessages(1)) {
                mHandler.removeMessages(1);
            }
            mHandler.sendEmptyMessageDelayed(1, 5000);
        } else {
            mHandler.sendEmptyMessage(3);
        }
    }

    public final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            try {
                // changeCursor swaps the adapter onto the new cursor; an empty result leaves the
                // spinner up, and message 1 later decides whether to show the failure view.
                mAdapter.changeCursor(cursor);
                mAdapter.notifyDataSetChanged();
                int count = mAdapter.getCount();
                LogUtils.e(true, "****************************count = " + count);
                if (count > 0) {
                    mLoading.setVisibility(View.GONE);
                    searchFaildLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the try block, even when updating the adapter throws.
            super.onQueryComplete(token, cookie, cursor);
        }
    }

    private void showRenameDialog() {
        Intent intent = new Intent(this, DevNameTimeActivity.class);
        intent.putExtra("device_info", mCurrDeviceInfo);
        startActivity(intent);
    }

    /**
     * Records the current time under upnptimeout and the device's mCache under mrecver for every
     * row with this device ID; LanIP() runs before mCache is read.
     */
    public void updateUpnpTimeOut() {
          ContentValues values = new ContentValues();
          mCurrDeviceInfo.LanIP();
          values.put("mrecver", mCurrDeviceInfo.mCache);
          values.put("upnptimeout", System.currentTimeMillis());
          getContentResolver().update(DeviceInfoDB.CONTENT_URI, values, "deviceID=?",
                  new String[]{mCurrDeviceInfo.deviceID});
 }
    
    /**
     * Does nothing when no device has been tapped; the device ID is sent as both physical_id and
     * device_description, with a fixed scene of 1.
     */
    public void AddDevices(String aName,String timezone) {
        if(mCurrDeviceInfo != null){
            String nParams = "tokenid=" + ZsightApp.mTokenID;
            nParams += "&physical_id=" + mCurrDeviceInfo.deviceID;
            nParams += "&device_name=" + aName;
            nParams += "&device_scene=1";
            nParams += "&device_description=" + mCurrDeviceInfo.deviceID;
            nParams += "&time_zone=" + timezone;
            // Registers this screen on the shared HttpClient so the reply for REQ_ADD_DEVICE_ID
            // reaches HandleHttpData below.
            HttpClient.getInstance().setListener(this);
            HttpClient.getInstance().AddHttpPostRquest(Constants.ADDDEVICEURL, nParams, REQ_ADD_DEVICE_ID);
        }
    }

    @Override
    public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
        // Only the "result" field of the JSON is passed on; an empty reply becomes "" so the
        // handler can tell a network failure apart from a server error.
        if(aRequestCode == REQ_ADD_DEVICE_ID){
            Message msg = mHandler.obtainMessage();
            msg.what = REQ_ADD_DEVICE_ID;
            if (!TextUtils.isEmpty(aJsonStr)) {
                String nResult = JsonParser.parseJson(aJsonStr, new String[]{"result"}).get("result");
                msg.obj = nResult;
            } else {
                msg.obj = "";
            }
            mHandler.sendMessage(msg);
        }
    }
}
