/*
 * Registers a camera by the ID and name the user types and sends an add-device POST whose time
 * zone comes from matching the local zone against a JSON table in an app-private file. The server
 * reply arrives in HandleHttpData, is posted to mHandler, and is handled in doHandlerMessage,
 * which opens Wi-Fi setup or the main screen. A search also arms isSearching, so the next
 * doOnReceive runs one local provider query by device ID. QueryHandler loads those rows into the
 * list and posts message 1 to refresh the empty view. Clicking a row that is not yet added opens
 * DevNameTimeActivity.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.SearchDeviceInfoAdapter;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class EnterCameraIDActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HttpClient.HttpResult{

	/**
	 * Serves both as the HTTP request code and as the handler message code. It must stay different
	 * from 1, which marks a finished local query.
	 */
	private static final int REQ_ADD_DEVICE_ID = 10;
	private EditText mId = null;
	private EditText mName = null;
	private Button mSearch = null;
	private ListView mListView = null;
	private SearchDeviceInfoAdapter mAdapter = null;
	private QueryHandler mQueryHandler;
	/**
	 * Set by onSearch and cleared by doOnReceive, so each search starts at most one local query.
	 */
	private boolean isSearching = false;
	public Dialog mRenameDlg;
	public DeviceInfo mDeviceInfo;
	private View emptyView;
	private ProgressBar mProgressBar;
	private TextView mTv_text;
	private String nName;
	/**
	 * Request code matched in onActivityResult. A RESULT_OK reply carries the chosen zone in the
	 * "timezone" extra.
	 */
	private static final int SETTING_TIMEZONE = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.enter_camera_id);
		super.onCreate(savedInstanceState);
		initView();
		mQueryHandler = new QueryHandler(EnterCameraIDActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Token 0 is the only token startQuery uses. Cancelling it stops a pending query from
		// reaching the adapter after destroy.
		mQueryHandler.cancelOperation(0);
		if(mAdapter!=null){
			mAdapter.Clear();
			mAdapter.Release();
		}
	}

	private void startQuery() {
		String searchQr = mId.getEditableText().toString();
		// Runs off the main thread. Rows matching the raw (not upper-cased) ID arrive in
		// QueryHandler.onQueryComplete.
		mQueryHandler.startQuery(0, null, ProviderConstants.DeviceInfoDB.CONTENT_URI,
				ProviderConstants.DeviceInfoDB.sProjection,
				"deviceID=?", new String[]{searchQr}, null);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		setTitleContent(R.string.enter_camera_id);

		mId = (EditText) findViewById(R.id.et_search_id);
		mName = (EditText) findViewById(R.id.et_search_name);
		mSearch = (Button) findViewById(R.id.btn_search);
		mListView = (ListView) findViewById(R.id.device_list);
		
		// The header takes list position 0, so onItemClick subtracts one to reach adapter rows.
		View headView= LayoutInflater.from(this).inflate(R.layout.head_view, null);
		emptyView = LayoutInflater.from(this).inflate(R.layout.emptyview, null);
		mProgressBar = (ProgressBar) emptyView.findViewById(R.id.pbar);		
		mTv_text = (TextView) emptyView.findViewById(R.id.tv_text);
		mTv_text.setTextColor(Color.RED);
		mProgressBar.setVisibility(View.GONE);
		mTv_text.setVisibility(View.GONE);
		
		mListView.addHeaderView(headView);
		((ViewGroup) mListView.getParent()).addView(emptyView);
		mListView.setEmptyView(emptyView);
		
		mSearch.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mAdapter = new SearchDeviceInfoAdapter(this);
		mListView.setAdapter(mAdapter);
		mId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag=false;
				// Only the search action is consumed. Returning false for other actions keeps the
				// keyboard's default handling.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					onSearch();
					flag=true;
				}
				return flag;
			}
		});
	}

	private void onSearch(){
		isSearching = true;
		preSearch();
	}
	
	@Override
	public void onClick(View v) {
		onSearch();
	}

	private void preSearch(){
		mAdapter.changeCursor(null);//清除上次搜索数据
		// The ID is upper-cased before checks, so "abc" and "ABC" are the same. The name is
		// trimmed, so a name of spaces only fails the empty check.
		String searchQr = mId.getEditableText().toString().toUpperCase();
		String deviceName = mName.getEditableText().toString().trim();
		if(searchQr!=null && searchQr.length()>0){
			// Only 10- or 15-character IDs pass. For example, a 12-character ID shows the length
			// error and sends nothing.
			if(searchQr.length() !=10 && searchQr.length()!=15){
				setError(mId, R.string.qr_must_be_ten_digits);
				return;
			}
			if(deviceName==null || deviceName.length()<=0){
				setError(mName, R.string.not_null);
				return;
			}
			// When the ID is reported as existing, only a toast is shown and no request is sent.
			if(Utils.isExistOrAdd(this, searchQr, true)){
				showToast(R.string.device_added);
			} else {
				// A new SimpleDateFormat uses the default zone. getOffset at the current instant
				// includes daylight saving.
				SimpleDateFormat dfTimeZone = new SimpleDateFormat("HH-mm-ss");
				TimeZone mTimeZone = dfTimeZone.getTimeZone();//获得当前时区信息
				int timeZoneOffset = mTimeZone.getOffset(new Date().getTime());//获得时区的偏移量
				String timezone = mTimeZone.getID();//返回时区id
				// Converts milliseconds to whole hours, truncated toward zero with no plus sign.
				// For example, 19800000 gives "5", -12600000 gives "-3" and 0 gives "0".
				String offset = String.valueOf(timeZoneOffset/3600/1000);
				timezone = compareTimeZone(timezone, offset);
				
				AddDevices(searchQr, deviceName, timezone);
				// The search button stays hidden and the spinner shown until doHandlerMessage
				// handles the reply.
				mProgressBar.setVisibility(View.VISIBLE);
				mTv_text.setText(R.string.loading);
				mTv_text.setVisibility(View.GONE);
				mSearch.setVisibility(View.GONE);
				closeKeyBoard(mId);
				return;
			}
		}else{
			setError(mId, R.string.not_null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header view. Other positions map to adapter index position-1.
		if(position !=0){
			mDeviceInfo = mAdapter.getDeviceInfo(position-1);
			if(mDeviceInfo !=null){
				if(!mDeviceInfo.isAdd){
					showRenameDialog();
				} else {
					showToast(R.string.device_added);
				}
			}
		}
	} 
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mAdapter!=null){
			// Drops the query results while hidden. The list stays empty after returning until the
			// next search.
			mAdapter.changeCursor(null);
		}
	}

	@Override
	public void doHandlerMessage(Message msg) {
		switch (msg.what) {
		// Posted by onQueryComplete once the cursor is in the adapter.
		case 1:
			// 查询完成
			int count = mAdapter.getCount();
			mAdapter.notifyDataSetChanged();
			mProgressBar.setVisibility(View.GONE);
			// With no matching rows, the empty view shows the failure text instead of the spinner.
			if(count<=0){
				mTv_text.setVisibility(View.VISIBLE);
				mTv_text.setText(R.string.search_faild);
				
			} else {
				mProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			break;
		case REQ_ADD_DEVICE_ID:
			String aJsonStr = (String) msg.obj;
			// HandleHttpData forwards the raw body, so an empty body is reported as a network
			// failure.
			if(TextUtils.isEmpty(aJsonStr))
			{
				Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
			}else{
				String result = JsonParser.ParseJson(aJsonStr, "result");
				boolean nIsOK = Utils.IsSuccess(result);
				if(nIsOK)
				{
					String data = JsonParser.ParseJson(aJsonStr, "data");
					String extend_capacity = JsonParser.ParseJson(data, "device_extend_capacity");
					// The device's extended-capability number decides the next screen: Wi-Fi
					// configuration with "ConfigWiFi" set, or the main screen.
					boolean isContinueWiFiConf = DeviceInfo.parseIsWiFiConfig(Integer.parseInt(extend_capacity)); 
					Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.add_dev_suc), Toast.LENGTH_LONG).show();
					if(isContinueWiFiConf)
					{
						Intent intent = new Intent(this, WifiSmLinkConfigActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("ConfigWiFi", true);
						startActivity(intent);
					}else{
						Intent intent = new Intent(this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} else {
					Toast.makeText(ZsightApp.context, Utils.getErrorStr(result), Toast.LENGTH_LONG).show();	
				}
			}
			
			// Reached after every reply outcome, so the form can be submitted again.
			mSearch.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void doOnChange(boolean selfChange) {
		
	}

	@Override
	public void doOnReceive(Context context, Intent intent) {
		// Broadcasts do nothing unless a search has just started. One broadcast runs one query.
		if(isSearching){
			startQuery();
			isSearching = false;
		}
	}

	/**
	 * Created in onCreate on the main thread, so onQueryComplete runs there and may touch the
	 * adapter.
	 */
	public final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context context) {
			super(context.getContentResolver());

		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try {
				// Update the adapter here.
				mAdapter.changeCursor(cursor);
				// The adapter is updated first so that doHandlerMessage counts the new rows.
				mHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onQueryComplete(token, cookie, cursor);
		}

	}
	
	private void showRenameDialog() {
		Intent intent = new Intent(this, DevNameTimeActivity.class);
		intent.putExtra("device_info", mDeviceInfo);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case SETTING_TIMEZONE:
			if(resultCode == Activity.RESULT_OK){
				Bundle extras = data.getExtras();
				String timezone = (String)extras.get("timezone");
				AddDevices(nName,  timezone);
			} 
			break;
		}
	}
	
	/**
	 * Builds the request from mDeviceInfo and does nothing when it is null. The listener is set on
	 * the shared client before each POST, so this activity receives the reply.
	 */
	public void AddDevices(String aName, String timezone) {
		if(mDeviceInfo != null){
			String nParams = "tokenid=" + ZsightApp.mTokenID;
			nParams += ("&physical_id=" + mDeviceInfo.deviceID);
			nParams += ("&device_name="+aName);
			nParams += "&device_scene=1";
			nParams += ("&device_description="+mDeviceInfo.deviceID);
			nParams +=("&time_zone="+timezone);
			HttpClient.getInstance().setListener(this);
			HttpClient.getInstance().AddHttpPostRquest(Constants.ADDDEVICEURL,
					nParams, REQ_ADD_DEVICE_ID);
		}
	}
	
	/**
	 * 添加设备
	 * @param deviceID  设备ID
	 * @param deviceName 设备名
	 * @param timezone
	 */
	public void AddDevices(String deviceID, String deviceName, String timezone) {
			// The device ID fills both physical_id and device_description, and the scene is fixed
			// at 1.
			String nParams = "tokenid=" + ZsightApp.mTokenID;
			nParams += ("&physical_id=" + deviceID);
			nParams += ("&device_name="+deviceName);
			nParams += "&device_scene=1";
			nParams += ("&device_description="+deviceID);
			nParams +=("&time_zone="+timezone);
			HttpClient.getInstance().setListener(this);
			HttpClient.getInstance().AddHttpPostRquest(Constants.ADDDEVICEURL,
					nParams, REQ_ADD_DEVICE_ID);
	}
	
	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		// Other request codes are ignored. The body is posted to mHandler so doHandlerMessage
		// handles it on the handler's thread.
		if(aRequestCode == REQ_ADD_DEVICE_ID)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_ADD_DEVICE_ID;
			msg.obj = aJsonStr;
			mHandler.sendMessage(msg);
		}
	}
	//由本地时区ID和时区偏移量来获取时区
	/**
	 * @param timeZone 本地时区ID
	 * @param offset	时区的偏移量
	 * @return
	 */
	public String compareTimeZone(String timeZone,String offset){
		// The first pass keeps the local zone ID unchanged when the table lists it exactly. A
		// JSONException, for example from unparsable file text, also returns the local ID.
		try {
			boolean found=false;
			String timeZoneStr = readFileData("timezone.txt");
			JSONArray timeZoneArray = new JSONArray(timeZoneStr);
			int length=timeZoneArray.length();
			//循环数组，查找与本地时区ID相等的时区。
			for(int i=0;i<length;i++){
				String timeZoneJson =timeZoneArray.getString(i);
				Map<String, String> timezonemap=JsonParser.parseJson(timeZoneJson,new String[]{"timezone","desc_zh","desc_en","offset"});
				String timezonename=timezonemap.get("timezone");
				if(timeZone.equals(timezonename)){
					found = true;
					break;
				}
			}
			//若第一次查询时没有查到，将设备当前的时间偏移量和时区表里的偏移量做对比。
			if (!found) {
				// Returns the first table zone whose hour offset equals the local one. If no zone
				// matches, the local ID is returned.
				for(int j=0;j<length;j++){
					String timeZoneJson =timeZoneArray.getString(j);
					Map<String, String> timezonemap=JsonParser.parseJson(timeZoneJson,new String[]{"timezone","desc_zh","desc_en","offset"});
					
					String timezonename=timezonemap.get("timezone");
					String offsets=timezonemap.get("offset");
					
					//处理从json获取的offset。
					char[] chars = offsets.substring(0,offsets.indexOf(":")).toCharArray();
					StringBuffer offset1 = new StringBuffer();
					for(int i=0; i<chars.length; i++){
						if(i==1 && chars[1] == '0'){
							continue;
						}
						offset1.append(chars[i]);
					}
					
					// The local offset has no plus sign, so "+" is added when comparing. For
					// example, local "8" matches "+8", local "-5" matches "-5" and local "0"
					// matches "+0".
					if(offset.equals(offset1.toString()) || ("+"+offset).equals(offset1.toString())){
						//跳出循环后timeZone值改变。
						timeZone=timezonename;
						break;
					}
					
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return timeZone;
	}
	
	/**
	 * Reads a file from the app's private storage. It sizes the buffer with available(), does a
	 * single read and decodes the bytes as UTF-8.
	 */
	public String readFileData(String name){
		String res="";
		try{
			FileInputStream fin = openFileInput(name);
			int length = fin.available();			
			byte [] buffer = new byte[length];
			fin.read(buffer);			
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
}
