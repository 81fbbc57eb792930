/*
 * Screen where the user names a device passed in through the "device_info" extra and registers it
 * with the server together with a time zone id. onCreate turns the local UTC offset into a zone id
 * with compareTimeZone, which reads the timezone.txt list from the app's private files. The finish
 * button checks the name and calls AddDevices, which posts to Constants.ADDDEVICEURL. The
 * HttpClient callback HandleHttpData hands the reply to mHandler, and doHandlerMessage parses it,
 * shows a toast and, on success, opens either the Wi-Fi setup screen or MainActivity depending on
 * the returned capacity value. The timezone field is shared between onCreate, the time zone picker
 * result and the request.
 */
package com.evdavel.zsight.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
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

public class DevNameTimeActivity extends BaseActivity implements HttpClient.HttpResult {

	/**
	 * REQ_ADD_DEVICE_ID serves both as the HttpClient request code and as the handler what-code
	 * for the reply; REQ_TIMEZONE_ID is used only as a handler what-code, while SETTING_TIMEZONE
	 * is the activity request code checked in onActivityResult.
	 */
	private static final int REQ_ADD_DEVICE_ID = 10;
	private static final int REQ_TIMEZONE_ID = 11;
	private TextView title;
	private Button back;
	/**
	 * Replaced in onCreate by the instance from the launching Intent.
	 */
	public DeviceInfo mDeviceInfo = new DeviceInfo();
	private EditText devicenameid;
	private Button finishid;
	private TextView devicecamid;
	private Button timebtnid;
	private TextView timeselect;
	private String nName;
	private String timezone;
	private static final int SETTING_TIMEZONE = 101;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.devnametime);
		super.onCreate(savedInstanceState);
		initView();
		// The formatter is used only for its time zone, which is the device default. The offset is
		// taken for the current instant, so daylight saving time is included.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss");
		TimeZone currentTime = dateFormat.getTimeZone();
		int offset = currentTime.getOffset(new Date().getTime());
		// Integer division gives whole hours with the sign kept: 19800000 ms (UTC+5:30) becomes
		// "5", and -18000000 ms becomes "-5".
		String localOffset = String.valueOf(offset/3600/1000);
		timezone = compareTimeZone(currentTime.getID(), localOffset);
		devicenameid = (EditText) findViewById(R.id.devicenameid);
		finishid = (Button) findViewById(R.id.finishid);
		devicecamid = (TextView) findViewById(R.id.devicecamid);
		
		// The launching Intent must carry extras with a DeviceInfo under "device_info"; without
		// extras this throws, and a value of another type fails the cast.
		mDeviceInfo = (DeviceInfo) getIntent().getExtras().get("device_info");
		
		devicecamid.setText(mDeviceInfo.deviceID);
		
		finishid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String mMyDeviceName = devicenameid.getText().toString();
				// An empty name only marks the field with an error, and no request is sent.
				if (TextUtils.isEmpty(mMyDeviceName)) {
					devicenameid.setError(Utils.StrToError(getString(R.string.not_null)));
				} else {
					nName  = devicenameid.getText().toString();
					AddDevices(mMyDeviceName, timezone);
				}
			}
		});
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title_content);

		// set title bar's content
		title.setText("");
		title.setVisibility(View.VISIBLE);

		// set back button
		back = (Button) findViewById(R.id.back);

		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Back();
			}
		});
	}

	public void Back() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is taken, so a cancelled picker leaves timezone unchanged.
		if (requestCode == SETTING_TIMEZONE&& resultCode == RESULT_OK) {
			// The picker's "time_zone" extra replaces the detected zone; a missing or empty value
			// is forwarded as "" and reaches the error branch in doHandlerMessage.
			timezone = data.getStringExtra("time_zone");
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_TIMEZONE_ID;
			if(!TextUtils.isEmpty(timezone)){
				msg.obj = timezone;
			}else{
				msg.obj ="";
			}
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void doHandlerMessage(Message msg) {
		switch (msg.what) {
		case REQ_ADD_DEVICE_ID:
			String aJsonStr = (String) msg.obj;
			// Both a null and an empty reply count as a network failure; the aError value from the
			// callback is not consulted.
			if (TextUtils.isEmpty(aJsonStr)) {
				Toast.makeText(ZsightApp.context,ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
				return;
			}
			String result = JsonParser.ParseJson(aJsonStr, "result");
			boolean nIsOK = Utils.IsSuccess(result);
			if (nIsOK) {
				String data = JsonParser.ParseJson(aJsonStr, "data");
				String extend_capacity = JsonParser.ParseJson(data, "device_extend_capacity");
				// A successful reply must contain a numeric device_extend_capacity inside data,
				// otherwise Integer.parseInt throws here before any toast is shown.
				boolean isContinueWiFiConf = DeviceInfo.parseIsWiFiConfig(Integer.parseInt(extend_capacity));
				Toast.makeText(ZsightApp.context,ZsightApp.context.getString(R.string.add_dev_suc), Toast.LENGTH_LONG).show();
				if (isContinueWiFiConf) {
					Intent intent = new Intent(this, WifiSmLinkConfigActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above the target when it
					// already exists in the task, which takes the user off this add-device flow.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ConfigWiFi", true);
					startActivity(intent);
				}else{
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else {
				String ret_msg = Utils.getErrorStr(result);
				Toast.makeText(ZsightApp.context, ret_msg, Toast.LENGTH_LONG).show();
			}
			
			break;
			
		case REQ_TIMEZONE_ID: 
			// This local variable hides the timezone field, so the field keeps the value set in
			// onActivityResult.
			String timezone = (String) msg.obj;
			if (!TextUtils.isEmpty(timezone)) {
				timeselect.setText(timezone);
			}else{
				String ret_msg = Utils.getErrorStr(timezone);
				Toast.makeText(ZsightApp.context, ret_msg, Toast.LENGTH_LONG).show();
			}
			
			break ;
		}
	}

	public void AddDevices(String aName, String timezone) {
		// Does nothing when mDeviceInfo is null. Otherwise it builds a form-style body of
		// key=value pairs in which the device id is sent twice, as physical_id and as
		// device_description, and device_scene is always "1".
		if (mDeviceInfo != null) {
			String nParams = "tokenid=" + ZsightApp.mTokenID;
			nParams += "&physical_id=" + mDeviceInfo.deviceID;
			nParams += "&device_name=" + aName;
			nParams += "&device_scene=" + "1";
			nParams += "&device_description=" + mDeviceInfo.deviceID;
			nParams += "&time_zone=" +timezone;
			// The listener is registered on the shared client before posting, so the reply, tagged
			// REQ_ADD_DEVICE_ID, comes back to HandleHttpData on this activity.
			HttpClient.getInstance().setListener(this);
			HttpClient.getInstance().AddHttpPostRquest(Constants.ADDDEVICEURL, nParams, REQ_ADD_DEVICE_ID);
		}
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		// Only the add-device reply is handled; it is handed to mHandler so that parsing and UI
		// work run in doHandlerMessage.
		switch (aRequestCode) {
		case REQ_ADD_DEVICE_ID:
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_ADD_DEVICE_ID;
			msg.obj = aJsonStr;
			mHandler.sendMessage(msg);
			break;
		}
	}

	@Override
	public void doOnChange(boolean selfChange) {

	}

	@Override
	public void doOnReceive(Context context, Intent intent) {

	}
	
	/** 
	 * Looks up the local time zone id in timezone.txt; if it is not listed,
	 * returns the first entry whose hour offset matches the local one.
	 * @param localTimeZone local time zone id
	 * @param localOffset local offset in whole hours
	 * @return the matching time zone id, or localTimeZone
	 */
	public String compareTimeZone(String localTimeZone, String localOffset){
		try {
			boolean find = false;
			// readFileData returns "" when the file cannot be read, so the JSONArray constructor
			// throws, the catch below runs, and localTimeZone comes back unchanged.
			String timezone = readFileData("timezone.txt");
			JSONArray array = new JSONArray(timezone);
			int arrayLen = array.length();
			// First pass: if the local id is already listed, it is returned as is.
			for (int i = 0; i < arrayLen; i++) {
				Map<String, String> map = JsonParser.parseJson(array.getString(i), new String[]{
						"timezone", "desc_zh", "desc_en", "offset"
				});
				String timezonename = map.get("timezone");
				if(localTimeZone.equals(timezonename)){
					find = true;
					break;
				}
			}
			if(!find){
				
				for (int i = 0; i < arrayLen; i++) {
					Map<String, String> map = JsonParser.parseJson(array.getString(i), new String[]{
							"timezone", "desc_zh", "desc_en", "offset"
					});
					String timezonename = map.get("timezone");
					String offset = map.get("offset");
					// hour part of the offset, without a plus sign or leading zero
					char[] charArray = offset.substring(0, offset.indexOf(":")).toCharArray();
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < charArray.length; j++) {
						if(charArray[j] == '+' || (j==1&&charArray[1] == '0')){
							continue;
						} else {
							sb.append(charArray[j]);
						}
					}
					// The first entry whose hour part matches wins, so file order decides between
					// zones with the same offset; a local UTC+5:30 ("5") matches the first
					// "+05:xx" entry.
					if(localOffset.equals(sb.toString())){
						localTimeZone = timezonename;
						break;
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return localTimeZone;
	}
	public String readFileData(String fileName){
		String res="";
		try{
			// Reads from the app's private files directory, using available() as the size and a
			// single read call; any exception leaves the result as "".
			FileInputStream fin = openFileInput(fileName);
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
