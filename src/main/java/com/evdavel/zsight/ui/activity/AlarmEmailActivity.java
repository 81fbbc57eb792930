/*
 * Manages the alarm email addresses of one device, held as a comma-separated string in the
 * DeviceInfo passed in through the intent. onCreate splits that string into list rows. The add
 * dialog and the long-press delete dialog each post the complete new address list, with the
 * device's current alarm flags, through HttpClient. HandleHttpData turns each reply into a Message
 * for mHandler, and doHandlerMessage updates the rows and deviceInfo.alarm_email only when the
 * server reports success. The back button returns the updated DeviceInfo to the caller under
 * RESULT_ALARM_EMAIL_SET.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.EmailListBean;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.net.httpclient.HttpClient.HttpResult;
import com.evdavel.zsight.ui.adapter.AlarmEmailAdapter;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as HTTP listener, as the delete dialog's button listener and as the list's long-press
 * listener, so one instance receives all three kinds of event.
 */
public class AlarmEmailActivity extends BaseActivity implements  HttpResult ,OnClickListener,OnItemLongClickListener{
	public static final String EXTRA_DEVICE_ITEM = "device_item";
	/**
	 * Request codes also serve as Message.what values, which lets HandleHttpData and
	 * doHandlerMessage tell add replies from delete replies.
	 */
	public static final int REQ_SET_ALARM_EMAIL_CODE = 1;
	public static final int REQ_DEL_ALARM_EMAIL_CODE = 2;
	public static final String RESULT_ALARM_EMAIL_SET = "alarm_email_set";
	public AlarmEmailAdapter mAdapter;
	public ListView mEmailListview;
	private Dialog mDialog;
	private DeviceInfo deviceInfo;
	/**
	 * Holds one row per address and backs mAdapter; it is kept in step with deviceInfo.alarm_email
	 * after each successful reply.
	 */
	private List<EmailListBean> mEmailList;
	/**
	 * Shared between flows. It holds the address typed in the add dialog or pressed for deletion.
	 */
	private String currentEmail;
	/** Address sent by the last add request, used when its reply arrives. */
	private String mPendingAddEmail;
	/** Address sent by the last delete request, used when its reply arrives. */
	private String mPendingDelEmail;
	/**
	 * The add dialog; mDialog is the separate delete confirmation.
	 */
	private Dialog mEmailDialog;
	/**
	 * Fills mEmailList before the adapter is built, so the first draw shows the saved addresses; a
	 * null or empty alarm_email leaves the list empty. The intent must carry a DeviceInfo, since
	 * deviceInfo is dereferenced without a check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alarm_email_manager);
		super.onCreate(savedInstanceState);
		deviceInfo = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE_ITEM);
		mEmailListview =(ListView)findViewById(R.id.emaillist);
		mEmailList = new ArrayList<EmailListBean>();
		if(deviceInfo.alarm_email!=null && !deviceInfo.alarm_email.equals(""))
		getAlarmEmailList(deviceInfo.alarm_email);
		mAdapter = new  AlarmEmailAdapter(AlarmEmailActivity.this,mEmailList);
	    mEmailListview.setAdapter(mAdapter);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     
	    setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE); 
	    setTitleContent(R.string.email_send_to);
	    Button back = (Button)findViewById(R.id.back);
	    // Returns deviceInfo, whose alarm_email reflects every confirmed add and delete, so the
	    // caller can refresh without asking the server.
	    back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	Intent intent = new Intent();
			    intent.putExtra(RESULT_ALARM_EMAIL_SET, deviceInfo);
			 	setResult(RESULT_OK, intent);
				finish();
			}
		});
	    setBackground(R.id.title_right_button, R.drawable.btn_share_selector);
	    setListener(R.id.title_right_button, new OnClickListener() {
			public void onClick(View v) {
				showRenameDialog();
			}
		});
	    mEmailListview.setOnItemLongClickListener(this);
	}
	/**
	 * Does the UI side of a reply. An empty result, which HandleHttpData sends when the response
	 * body was empty, shows the network-failure toast. A result that Utils.IsSuccess accepts
	 * updates the list, and any other result shows the server's error text.
	 */
	public void doHandlerMessage(Message msg) {

		if (msg.what == REQ_SET_ALARM_EMAIL_CODE) {
			String nResult = (String)msg.obj;
			if (TextUtils.isEmpty(nResult)) {
				Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
			}else{
				boolean nIsOK = Utils.IsSuccess(nResult);
				if (nIsOK) {
	                 addAlarmEmailUI();
				}else{
					Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
				}
			}
		 }else if(msg.what == REQ_DEL_ALARM_EMAIL_CODE){
			String nResult = (String)msg.obj;
			if (TextUtils.isEmpty(nResult)) {
				Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();
			}else{
				boolean nIsOK = Utils.IsSuccess(nResult);
				if (nIsOK) {
					delAlarmEmailUI();
				}else{
					Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
				}
			}
		 }
	}
	/**
	 * Left empty: this screen reacts to no content changes or broadcasts.
	 */
	public void doOnChange(boolean selfChange) {
		
	}
	public void doOnReceive(Context context, Intent intent) {
		
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
		   public void addAlarmEmail(String alarm_email){
			   String mAlarmEmail ;
			   if(deviceInfo.alarm_email !=null && !deviceInfo.alarm_email.equals("")){
				   mAlarmEmail =  deviceInfo.alarm_email+","+alarm_email;  
				}else{
				   mAlarmEmail =  alarm_email; 
			    }
			    String nParams = "tokenid=" + ZsightApp.mTokenID;
				nParams += "&physical_id=" + deviceInfo.deviceID;
				nParams += "&device_ioalarm=" + deviceInfo.device_ioalarm;
				nParams += "&device_mdalarm=" + deviceInfo.device_mdalarm;
				nParams += "&device_videolostalarm=" + deviceInfo.videolostalarm;
				nParams += "&alarm_email=" + mAlarmEmail;
				mPendingAddEmail = alarm_email;
				HttpClient.getInstance().setListener(this);
				HttpClient.getInstance().AddHttpPostRquest(Constants.SETALARMURL, nParams, REQ_SET_ALARM_EMAIL_CODE);
		   }
	/**
	 * Sends the same request as addAlarmEmail, but alarm_email is the remaining list already
	 * filtered in onClick. It may be empty, which clears all addresses.
	 */
	public void delAlarmEamil(String alarm_email){
		String nParams = "tokenid=" + ZsightApp.mTokenID;
		nParams += "&physical_id=" + deviceInfo.deviceID;
		nParams += "&device_ioalarm=" + deviceInfo.device_ioalarm;
		nParams += "&device_mdalarm=" + deviceInfo.device_mdalarm;
		nParams += "&device_videolostalarm=" + deviceInfo.videolostalarm;
		nParams += "&alarm_email=" + alarm_email;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.SETALARMURL, nParams, REQ_DEL_ALARM_EMAIL_CODE);
	}
	 /**
	  * Opens the add dialog. Empty or invalid input sets an error on the field and keeps the
	  * dialog open. Only a valid address is sent, and the dialog closes without waiting for the
	  * reply.
	  */
	 public void showRenameDialog(){
			mEmailDialog = new Dialog(AlarmEmailActivity.this, R.style.CustomrTheme);
			mEmailDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
			View view = LayoutInflater.from(AlarmEmailActivity.this).inflate(R.layout.add_alarm_email_dialog, null);
			mEmailDialog.setContentView(view);
			final EditText etName = (EditText)view.findViewById(R.id.et_name);
			etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			Button btOk = (Button)view.findViewById(R.id.okbt);
			Button btcancel = (Button)view.findViewById(R.id.cancelbt);
			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.okbt:
					    currentEmail = etName.getEditableText().toString();
						if (TextUtils.isEmpty(currentEmail)) {
							setError(etName,R.string.not_null);
						}else if(!Utils.isEmal(currentEmail)){
							setError(etName, R.string.error_email_addr);
						}else{
							addAlarmEmail(currentEmail);
							mEmailDialog.cancel();
						}
						break;
					case R.id.cancelbt:
						mEmailDialog.cancel();
						break;
					default:
						break;
					}
				}
			};
			btOk.setOnClickListener(listener);
			btcancel.setOnClickListener(listener);
			mEmailDialog.setCanceledOnTouchOutside(true);
			mEmailDialog.show();
		}
	/**
	 * HttpClient callback. It only extracts the "result" field and passes it to mHandler, leaving
	 * all view work to doHandlerMessage; any other request code is ignored.
	 */
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
			if(aRequestCode == REQ_SET_ALARM_EMAIL_CODE){
				Message msg = mHandler.obtainMessage();
			    msg.what = REQ_SET_ALARM_EMAIL_CODE;
				if (!TextUtils.isEmpty(aJsonStr)) {
					String[] nKeys = {"result"};
						String nResult = JsonParser.parseJson(aJsonStr, nKeys).get("result");
						msg.obj = nResult;
					}else{
					// An empty string marks a failed request for doHandlerMessage.
					msg.obj = "";
				}
				mHandler.sendMessage(msg);
			}else if(aRequestCode == REQ_DEL_ALARM_EMAIL_CODE){
				Message msg = mHandler.obtainMessage();
			    msg.what = REQ_DEL_ALARM_EMAIL_CODE;
				if (!TextUtils.isEmpty(aJsonStr)) {
					String[] nKeys = {"result"};
						String nResult = JsonParser.parseJson(aJsonStr, nKeys).get("result");
						msg.obj = nResult;
					}else{
					msg.obj = "";
				}
				mHandler.sendMessage(msg);
			}
		}
	private void getAlarmEmailList(String alarm_email){
        String[] email = alarm_email.split(",");
		for (int i = 0; i < email.length; i++) {
			EmailListBean bean = new EmailListBean();
			bean.to_email = email[i];
			mEmailList.add(bean);
		}
	}
	/**
	 * Relies on mPendingAddEmail holding the address sent by addAlarmEmail.
	 */
	private void addAlarmEmailUI(){
		if(mEmailList.size()>0){
			deviceInfo.alarm_email = deviceInfo.alarm_email + "," + mPendingAddEmail;
		}else{
		 	deviceInfo.alarm_email = mPendingAddEmail;  
		}
		EmailListBean bean = new EmailListBean();
		bean.to_email = mPendingAddEmail;
		mEmailList.add(bean);
		mAdapter.notifyDataSetChanged();
	}
	private void delAlarmEmailUI(){
		if(mEmailList.size()>0){
			// Removes every row that matches the deleted address, as the list sent does.
			Iterator<EmailListBean> it = mEmailList.iterator();
			while (it.hasNext()) {
				if (it.next().to_email.equals(mPendingDelEmail)) {
					it.remove();
				}
			}
			// Rebuilds alarm_email from the rows that are left: ["a","c"] yields "a,c,", and the
			// cut at the last comma gives "a,c". With no rows left, lastIndexOf is -1 and the
			// field becomes empty.
			StringBuffer sb = new StringBuffer();
			for (EmailListBean bean : mEmailList) {
				if (!bean.to_email.equals(mPendingDelEmail)) {
					sb.append(bean.to_email + ",");
				}
			}
			int lastIndexOf = sb.lastIndexOf(",");
			if (lastIndexOf > 0) {
				deviceInfo.alarm_email = sb.substring(0, lastIndexOf);
			}else{
				deviceInfo.alarm_email = "";	
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Stores the pressed address in currentEmail and asks for confirmation; nothing is sent until
	 * OK is pressed in onClick. Returns false when a row was found and true when getItem gave
	 * null.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		EmailListBean nBean = (EmailListBean)mAdapter.getItem(position);
		if (null != nBean) {
			currentEmail = nBean.to_email;
			showDialog(true);
			return false;
		}
		return true;
	}
	/**
	 * isDelete is not read, so the dialog always shows the delete text. Both buttons route to this
	 * activity's onClick.
	 */
	private void showDialog(boolean isDelete) {
		mDialog = new Dialog(AlarmEmailActivity.this, R.style.CustomrTheme);
		mDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
		View view = LayoutInflater.from(AlarmEmailActivity.this).inflate(R.layout.exit_dlg, null);
		TextView nTitle = (TextView) view.findViewById(R.id.title);
		TextView nMsg = (TextView) view.findViewById(R.id.message);
		nTitle.setText(R.string.del_alarm_email);
		nMsg.setText(R.string.alarm_email_del_msg);
		Button left = (Button) view.findViewById(R.id.cancelbt);
		left.setText(R.string.cancel);
		Button right = (Button) view.findViewById(R.id.okbt);
		right.setText(R.string.ok);
		mDialog.setContentView(view);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}
	/**
	 * Handles only the delete dialog's buttons; the add dialog has its own listener.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelbt:
			closeDialog();
			break;
		case R.id.okbt:
			closeDialog();
			// Copied before sending because the add dialog also sets currentEmail, and
			// delAlarmEmailUI must remove the address that was actually sent.
			mPendingDelEmail = currentEmail;
			// Builds the list without the pressed address: deleting "b" from ["a","b","c"] sends
			// "a,c", and deleting the only address sends "". With an empty list nothing is sent.
			if(mEmailList.size() > 0){
				StringBuffer sb = new StringBuffer();
				for (EmailListBean bean : mEmailList) {
					if (!bean.to_email.equals(currentEmail)) {
						sb.append(bean.to_email + ",");
					}
				}
				int lastIndexOf = sb.lastIndexOf(",");
				if (lastIndexOf > 0) {
					delAlarmEamil(sb.substring(0, lastIndexOf));
				}else{
					delAlarmEamil("");
				}
			}
		default:
			break;
		}
	}
	/**
	 * Dismisses the dialog only if it is showing and then drops the reference, so a second call
	 * does nothing.
	 */
	private void closeDialog() {
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	
	
}
