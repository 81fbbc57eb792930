/*
 * Shows a list of time zones loaded from the app-private file "timezone.txt", with the zone passed
 * in the intent extra "mTime_zone" marked, and returns the tapped zone to the calling activity.
 * onCreate parses the file's JSON array into four index-aligned lists that MyAdapter reads
 * directly to draw each row. A tap moves the check mark, and modifyDevTimeZone puts a request
 * parameter string and the zone name into the result intent and finishes. A Handler turns the
 * reply passed to HandleHttpData into a toast on the UI thread.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class TimeZone extends BaseActivity implements HttpClient.HttpResult{
	private ListView listView;
	private BaseAdapter adapter;
	private TextView title;
	private Button back;
	/**
	 * dataList, dataDesc, dataoffset and showViewVisiable are parallel: index i in each describes
	 * row i, and all four gain one entry per parsed JSON element.
	 */
	public ArrayList<String> dataList = new ArrayList<String>();
	public ArrayList<String> dataDesc = new ArrayList<String>();
	public ArrayList<String> dataoffset = new ArrayList<String>();
	/**
	 * Holds View.VISIBLE or View.INVISIBLE for each row's check image; only the matched or tapped
	 * row is VISIBLE.
	 */
	public ArrayList<Integer> showViewVisiable = new ArrayList<Integer>();
	private String mtime_name;
	private String time_name;
	
	/**
	 * Stays 0 when no entry matches the incoming zone, so the list then starts at its top row.
	 */
	private int currentLine;
	
	private String desc_zh;
	private String desc_en;
	private String offset;
	
	
	private DeviceInfo mDeviceInfo;
	
	public Handler mHandler ;
	
	private static final int REQ_MODFY_DEV_TIMEZONE = 1001;
	private static final int REQ_TIMEZONE_CODE = 1002;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.time_zone);
        
        // readFileData returns "" when the file is missing or unreadable, so the empty test also
        // covers those cases.
        String timezone = readFileData("timezone.txt");
        if(timezone.equals("") || timezone == null){
        	this.finish();
        }
        // The "mTime_zone" extra must be present, because equals is called on it for every entry
        // in the loop below.
        mtime_name = (String) this.getIntent().getExtras().get("mTime_zone");
        
        try {
        	JSONArray jsonDevArray = new JSONArray(timezone);
        	int arrayLen = jsonDevArray.length();
        	for(int i=0; i<arrayLen; i++){
        		// Each array element is a JSON object string; only the four named keys are pulled
        		// into the map.
        		Map<String, String> map = JsonParser.parseJson(jsonDevArray.getString(i),new String[]{"timezone","desc_zh","desc_en","offset"});
        		String timezonename = map.get("timezone");
        		desc_zh = map.get("desc_zh");
        		desc_en = map.get("desc_en");
        		offset = map.get("offset");
        		dataList.add(timezonename);
        		dataoffset.add(offset);
        		if(mtime_name.equals(timezonename)){
        			currentLine = i;
        			showViewVisiable.add(View.VISIBLE);
        		}else{
        			showViewVisiable.add(View.INVISIBLE);
        		}
        		// The description language is chosen once, at load time, from ZsightApp.isZh.
        		if(ZsightApp.isZh){
        			dataDesc.add(desc_zh);
        		}else{
        			dataDesc.add(desc_en);
        		}  
        	}
        } catch (JSONException e) {
			e.printStackTrace();
		}
        initView();
        
        mDeviceInfo = (DeviceInfo)this.getIntent().getExtras().get("Device");
        
        this.listView = (ListView)findViewById(R.id.listView);
        this.adapter = new MyAdapter(this);
        listView.setAdapter(adapter);
        // Scrolls so the preselected zone's row is on screen when the list opens.
        listView.setSelection(currentLine);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion,
					long id) {
				// Tapping an unmarked row clears every mark and marks that row; tapping the marked
				// row just unmarks it. Either way the tapped zone is returned and the screen
				// closes.
				if(showViewVisiable.get(postion) != View.VISIBLE){
					for(int i=0;i<showViewVisiable.size();i++){
						showViewVisiable.set(i, View.INVISIBLE);
					}
					showViewVisiable.set(postion, View.VISIBLE);
					adapter.notifyDataSetChanged();
				}else{
					showViewVisiable.set(postion, View.INVISIBLE);
					adapter.notifyDataSetChanged();
				}
				time_name = dataList.get(postion);
				modifyDevTimeZone();
			}
        });
        
        // Reports the outcome on the UI thread; HandleHttpData posts REQ_TIMEZONE_CODE with the
        // parsed "result" string, or "" when the reply was empty.
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);

				if (msg.what ==REQ_TIMEZONE_CODE ) // 修改时区 
				{
					String nResult = (String) msg.obj;
					// An empty result is reported as a network failure; otherwise Utils.IsSuccess
					// picks the success toast or the error text from Utils.getErrorStr.
					if(TextUtils.isEmpty(nResult)){
						Toast.makeText(TimeZone.this,
								getString(R.string.net_fail), Toast.LENGTH_LONG)
								.show();
					}else{
						boolean nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							Toast.makeText(TimeZone.this,
									getString(R.string.timezone_success),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(TimeZone.this,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
        };
        
        super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads the activity's lists without copying them, so edits to showViewVisiable show only
	 * after notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
		}

		public MyAdapter(Context context) {

			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();// 返回数组的长度
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// 创建视图

			String s = dataList.get(position);

			// Recycles row views: the ViewHolder stored as the view's tag saves repeating
			// findViewById for reused rows.
			if (convertView == null) {

				holder = new ViewHolder();
				// 获得View的布局
				if (mInflater != null) {
					convertView = mInflater.inflate(R.layout.timezonelist, null);
				} else {
					// Fallback for an adapter built with the no-argument constructor, where
					// mInflater is null.
					convertView = LayoutInflater
							.from(TimeZone.this.getApplicationContext())
							.inflate(R.layout.timezonelist, null);
				}
				holder.title1 = (TextView) convertView
						.findViewById(R.id.texttitle);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.imageselect);
				convertView.setTag(holder);// 绑定ViewHolder对象
			} else {
				holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
			}

			// Row text is offset then description, e.g. offset "+8" and description "Asia" give "
			// (+8)Asia".
			holder.title1.setText(" ("+dataoffset.get(position) +")" + dataDesc.get(position));
			holder.iv.setVisibility(showViewVisiable.get(position));
			return convertView;

		}

		// 视图容器类
		public final class ViewHolder {
			public TextView title1;
			public ImageView iv;
		}
	}

	/**
	 * Does not send a request itself: it builds the parameters, e.g. token T, device D and zone Z
	 * give "tokenid=T&physical_id=D&access_name=1&dev_type=1&time_zone=Z", and hands them back
	 * through the "timezoneParams" and "time_zone" extras with RESULT_OK.
	 */
	public void modifyDevTimeZone(){
		String nParams = "tokenid=" + ZsightApp.getTokenId();
		nParams += "&physical_id=" + mDeviceInfo.deviceID;
		nParams += "&access_name=" + "1";
		nParams += "&dev_type=" + "1";
		nParams += "&time_zone=" + time_name;
		
		Intent returnIntent=new Intent();
		returnIntent.putExtra("timezoneParams", nParams);
		returnIntent.putExtra("time_zone", time_name);
		setResult(Activity.RESULT_OK, returnIntent);

		Back();
	}
	
	/**
	 * Sets the title bar text and makes the back button close the screen without setting a result.
	 */
	private void initView() {
		title = (TextView) findViewById(R.id.title_content);
		title.setText(R.string.time_setting_btn);
		title.setVisibility(View.VISIBLE);
		back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Back(); 
			}
		});
		
	}
	
	public void Back() {
		this.finish();
	}
	@Override
	public void doOnChange(boolean selfChange) {
		
	}

	@Override
	public void doOnReceive(Context context, Intent intent) {
		
	}

	@Override
	public void doHandlerMessage(Message msg) {
		
	}
	
	/**
	 * Returns the whole file decoded as UTF-8, or "" if any exception occurs while opening or
	 * reading.
	 */
	public String readFileData(String fileName){
		String res="";
		try{
			FileInputStream fin = openFileInput(fileName);
			// Sizes the buffer from available() and fills it with a single read call.
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		// Replies with any other request code are ignored.
		if(aRequestCode == REQ_MODFY_DEV_TIMEZONE)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_TIMEZONE_CODE;
			if(!TextUtils.isEmpty(aJsonStr))
			{
				String nResult = JsonParser.ParseJson(aJsonStr,
						"result");
				msg.obj = nResult;
			}
			else
			{
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		}
	}
}
