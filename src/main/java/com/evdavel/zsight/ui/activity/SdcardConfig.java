/*
 * Shows a device's SD card capacity and free space and lets the user format the card, using P2P
 * query/setting requests to the device. onCreate sends a GetDevStats query. Replies reach
 * OnStatusReport, which parses the JSON and posts a message to mHandler, and mHandler updates the
 * views. A confirmed format sends a config.sdexception request and starts timerpro, which moves
 * the progress bar once a second. It also starts timer, which polls GetDevStats every 5 s after a
 * 12 s delay until the card reports ready, failed or the wait runs out. The callback, the handler
 * and both timer threads all share formatStatus, progressi, waittingTime and the two timer fields.
 */
package com.evdavel.zsight.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.P2PClientEvents;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.fragment.PlaybackFragmentSdcard;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only OnStatusReport does work among the interface callbacks; HandleHttpData and the others have
 * empty bodies.
 */
public class SdcardConfig extends BaseActivity implements HttpClient.HttpResult,P2PClientEvents{
	private TextView title;
	private Button back;
	
	/**
	 * The timeout and request-failed codes are far from the REQ_* values 1 to 3, so every mHandler
	 * branch has its own what value.
	 */
	private static final int FORMAT_TIMEOUT = 1001;
	
	private static final int FORMAT_REQUEST_FAILED = 1002;
	
	/**
	 * Holds the SD_Card field of the last successful status reply. The handler shows space for
	 * "0", the no-card text for "1", a failure text for "2" and the formatting text for "3".
	 */
	private String nSD_Card = "";
	/**
	 * Free and used sizes as sent by the device. They are divided by 1000 and shown as GB, and
	 * they are only refreshed when SD_Card is "0".
	 */
	private String nFree = "";
	private String nUsed = "";
	
	
	private ProgressBar probar;
	private TextView totalspace;
	private TextView available;
	private TextView loadfailed;
	public Handler mHandler;
	private Button format;
	private LinearLayout showspace;
	private LinearLayout showtotlespaces;
	/**
	 * Static, so it is shared by every instance of this activity; onCreate sets it from the
	 * launching intent.
	 */
	private static DeviceInfo mDeviceInfo;
	private P2PManager mP2PManager;
	/**
	 * Status-poll timer used during formatting. A non-null value is also how the REQ_SD_REASON
	 * branch knows that a format was in progress when a final state arrives.
	 */
	private Timer timer = null;
	/**
	 * Timer that drives the one-second progress animation started by REQ_PROGRESSMSG.
	 */
	private Timer timerpro = null;
	/**
	 * Set when the user confirms a format; a failing config reply then becomes
	 * FORMAT_REQUEST_FAILED instead of being dropped.
	 */
	private boolean isFormatRequest;
	private int progressi = 0;
	/**
	 * These act as the formatStatus constants. FORMATFAILED is also set when formatting ends
	 * normally, and it then stops both timer tasks and OnStatusReport.
	 */
	private static int NOFORMAT = 0;
	private static int FORMATTING = 1;
	private static int FORMATFAILED = 2;
	private static final int REQ_SD_REASON = 1;
    private static final int REQ_SDCONFIG_REASON = 2;
    private static final int REQ_PROGRESSMSG = 3;
    /**
     * Seconds counted by the poll started for SD_Card "3", which adds 5 per tick. It is compared
     * with == 45, so it must start at 0 and only step by 5.
     */
    private int waittingTime;
    /**
     * the status of formating SD Card,
     * you can choose one of the status:
     * NOFORMAT = 0
     * FORMATTING = 1
     * FORMATFAILED = 2;
     */
    private int formatStatus = NOFORMAT;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.sdcardconfig);
		super.onCreate(savedInstanceState);
		probar = (ProgressBar) this.findViewById(R.id.progressBar1);
		totalspace = (TextView)findViewById(R.id.totalspaceid);
		available = (TextView)findViewById(R.id.availableid);
		loadfailed = (TextView)findViewById(R.id.loadfailedid);
		format = (Button)findViewById(R.id.formatid);
		showspace = (LinearLayout) this.findViewById(R.id.showspaceid);
		showtotlespaces = (LinearLayout)this.findViewById(R.id.showtotlespaces);
		initView();
		// The launching intent must carry a "Device" extra; without any extras getExtras() returns
		// null and this line throws.
		mDeviceInfo = (DeviceInfo) getIntent().getExtras().get("Device");
		// Stays disabled until a status reply reports a usable card ("0") or a failure ("2").
		format.setEnabled(false);
		format.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The format request is only sent after the user confirms in this dialog.
				new AlertDialog.Builder(SdcardConfig.this)
				.setMessage(getResources().getString(R.string.alertsdconfig))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The button is disabled before sending so a second tap cannot
								// send a second format.
								format.setEnabled(false);
								// Tells the calling activity that a format was started.
								SdcardConfig.this.setResult(RESULT_OK);
								formatStatus = FORMATTING;
								isFormatRequest = true;
								// Starts the progress animation before the request goes out, so
								// the bar moves while the device is still answering.
								Message progressmsg = mHandler.obtainMessage();
								progressmsg.what = REQ_PROGRESSMSG;
								mHandler.sendMessage(progressmsg);
								JSONObject object = new JSONObject();
								try {
									object.put("MethodName", "config.sdexception");
									object.put("DevId", mDeviceInfo.deviceID);
									object.put("ChannelNum", mDeviceInfo.which);
									object.put("Type", 2);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								String json_params = object.toString();
								// request id 10: SD card config (format) request
								P2PManager.getInstance(ZsightApp.context).QueryOrSetting(mDeviceInfo.deviceID, mDeviceInfo.which, json_params, Constants.DEVICESD_CONFIG_ID, 1);
								
								dialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The user cancelled, so the button is made usable again.
								format.setEnabled(true);
								dialog.dismiss();
							}
						})
						.show();
				
			}
		});
		
		// Initial status query; its reply fills in the capacity views or shows why the card is
		// unusable.
		JSONObject object = new JSONObject();
		try {
			object.put("MethodName", "GetDevStats");
			object.put("DevId", mDeviceInfo.deviceID);
			object.put("ChannelNum", mDeviceInfo.which);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String json_params = object.toString();
		// request id 9: SD card status query
		P2PManager.getInstance(ZsightApp.context).QueryOrSetting(mDeviceInfo.deviceID, mDeviceInfo.which, json_params, Constants.DEVICESD_MSG_ID, 1);
		
		mP2PManager = P2PManager.getInstance(this);
		//穿透事件回调接口管理实例
		mP2PManager.setEvents(this);

		// Created on the main thread in onCreate, so every branch runs there and can touch views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == REQ_SD_REASON){
					
					// The callback sets obj to "" by default. The card state is only applied when
					// the device's ResultReason is "ok" (any case); anything else gives the
					// timeout toast.
					if (((String) msg.obj).equalsIgnoreCase("ok")) {
						if (!nSD_Card.equals("")) {
							if (nSD_Card.equals("0")) {
								format.setEnabled(true);
								showtotlespaces.setVisibility(View.VISIBLE);
								loadfailed.setVisibility(View.GONE);
								if (!nFree.equals("") && !nUsed.equals("")) {
									// Example: Free "12000" and Used "4000" give total 16 and free
									// 12. The views show "16 GB" and "12 GB", and the bar shows
									// round((16-12)/16*100) = 25.
									Float ntotal = (Float.valueOf(nFree) + Float
											.valueOf(nUsed)) / 1000;
									
									Float nfree = (Float.valueOf(nFree)) / 1000;
									DecimalFormat decimalFormat=new DecimalFormat("0.##");
									
									totalspace.setText(decimalFormat.format(ntotal) +" GB");
									available.setText(decimalFormat.format(nfree) +" GB");
									probar.setProgress(Math.round((ntotal - nfree)
											/ ntotal * 100));
								}

								// A running poll timer means this "0" ended a format. The state is
								// set to FORMATFAILED as the stopped state, the bar is set to full
								// (or 0 for an empty card) and both timers are cancelled.
								if (timer != null) {
									formatStatus = FORMATFAILED;
									waittingTime = 0;
									if (!nFree.equals("") && !nUsed.equals("")) {
										Float ntotal = (Float.valueOf(nFree) + Float
												.valueOf(nUsed)) / 1000;
										if (ntotal == 0) {
											progressi = 0;
											probar.setProgress(progressi);
										}
										else{
											progressi = 100;
											probar.setProgress(progressi);
										}
									}
									
									new AlertDialog.Builder(SdcardConfig.this).setMessage(R.string.formatfinal).setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													waittingTime = 0;
													progressi = 0;
													probar.setProgress(progressi);
													dialog.dismiss();

												}
											}).show();
									
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
									if (timerpro != null) {
										timerpro.cancel();
										timerpro = null;
									}

								}
							}
							if (nSD_Card.equals("1")) {
								showtotlespaces.setVisibility(View.GONE);
								loadfailed.setVisibility(View.VISIBLE);
								String nResults = getResources().getString(R.string.nosd);
								Toast.makeText(SdcardConfig.this, nResults,
										Toast.LENGTH_LONG).show();
								loadfailed.setText(nResults);
								format.setEnabled(false);
							}
							// If the poll timer was running, the failure came from a format and
							// shows formatfailed; otherwise the card simply could not be read.
							if (nSD_Card.equals("2")) {
								showtotlespaces.setVisibility(View.GONE);
								loadfailed.setVisibility(View.VISIBLE);
								format.setEnabled(true);
								if (timer != null) {
									timer.cancel();
									timer = null;
									formatStatus = FORMATFAILED;
									waittingTime = 0;
									loadfailed.setText(getResources().getString(R.string.formatfailed));
									progressi = 0;
									probar.setProgress(progressi);
								} else {
									loadfailed.setText(getResources().getString(R.string.loadfailed));
								}

								if (timerpro != null) {
									timerpro.cancel();
									timerpro = null;
								}
							}
							// The device is already formatting. If no poll exists yet, as when the
							// screen opens mid-format, the bar jumps to 89 and a timed poll
							// starts.
							if (nSD_Card.equals("3")) {
								formatStatus = FORMATTING;
								showtotlespaces.setVisibility(View.GONE);
								loadfailed.setVisibility(View.VISIBLE);
								format.setEnabled(false);
								loadfailed.setText(getResources().getString(R.string.sdformatting));

								if (timer == null) {
									progressi = 89;
									probar.setProgress(89);
									timer = new Timer();
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											// The poll stops itself once a timeout, failure or
											// finished format has set FORMATFAILED.
											if(formatStatus == FORMATFAILED){
												Timer t = timer;
												if (t != null) {
													t.cancel();
												}
												timer = null;
											}
											else{
												JSONObject object = new JSONObject();
												try {
													object.put("MethodName", "GetDevStats");
													object.put("DevId", mDeviceInfo.deviceID);
													object.put("ChannelNum", mDeviceInfo.which);
													String json_params = object.toString();
													P2PManager.getInstance(ZsightApp.context).QueryOrSetting(mDeviceInfo.deviceID, mDeviceInfo.which, json_params, Constants.DEVICESD_MSG_ID, 1);
														
												} catch (JSONException e) {
													e.printStackTrace();
												}
												waittingTime+=5;
												// Ticks run at 12 s, 17 s and so on, so the ninth
												// tick, about 52 s after the start, gives up and
												// posts FORMAT_TIMEOUT.
												if(waittingTime==45)
												{
													progressi = 0;
													waittingTime = 0;
													
													Message msg = mHandler.obtainMessage();
													msg.what = FORMAT_TIMEOUT;
													mHandler.sendMessage(msg);
													if (timer != null) {
														timer.cancel();
														timer = null;
													}
												}
											}
											
										}

									}, 12000, 5000);
								}

							}

						}
					} else {
						Toast.makeText(SdcardConfig.this, getString(R.string.settimeout), Toast.LENGTH_LONG).show();
						format.setEnabled(false);
					}

				}
				else if(msg.what == REQ_SDCONFIG_REASON){
					if (((String) msg.obj).equalsIgnoreCase("ok")) {
						showtotlespaces.setVisibility(View.GONE);
						loadfailed.setVisibility(View.VISIBLE);
						format.setEnabled(false);
						loadfailed.setText(getResources().getString(R.string.sdformatting));
						if(timer==null && formatStatus == FORMATTING){
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									JSONObject object = new JSONObject();
									try {
										if(formatStatus == FORMATFAILED){
											if(timer!=null){
												timer.cancel();
												timer = null;
											}
										}
										else{
											object.put("MethodName", "GetDevStats");
											object.put("DevId", mDeviceInfo.deviceID);
											object.put("ChannelNum", mDeviceInfo.which);
											String json_params = object.toString();
											P2PManager.getInstance(ZsightApp.context).QueryOrSetting(mDeviceInfo.deviceID, mDeviceInfo.which, json_params, Constants.DEVICESD_MSG_ID, 1);
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, 12000, 5000);
						}
					} else {
						Toast.makeText(SdcardConfig.this, getString(R.string.settimeout), Toast.LENGTH_LONG).show();
					}

				}
				else if(msg.what == REQ_PROGRESSMSG){
					showtotlespaces.setVisibility(View.GONE);
					loadfailed.setVisibility(View.VISIBLE);
					loadfailed.setText(R.string.sdformatting);
					timerpro = new Timer();
					timerpro.schedule(new TimerTask() {
						@Override
						public void run() {
							int val = 90;
							if(nFree!=null && !nFree.equals("")){
								Float ntotal = (Float.valueOf(nFree) + Float
										.valueOf(nUsed)) / 1000;
								if(ntotal<=16){
									val = 80;
									progressi+=4;
								}
								else if(ntotal>16 && ntotal<=32){
									progressi+=3;
								}
								else if(ntotal>32 && ntotal<=64){
									progressi+=2;
									
								}
								else{
									progressi+=2;
								}
							}
							else
							{
								progressi+=2;
							}
							if(progressi>val)
							{
								progressi = 0;
								waittingTime = 0;
								Message msg = mHandler.obtainMessage();
								msg.what = FORMAT_TIMEOUT;
								mHandler.sendMessage(msg);
								Timer tp = timerpro;
								if (tp != null) {
									tp.cancel();
								}
								timerpro = null;
							}
							else {
								if(formatStatus != FORMATFAILED){
									probar.setProgress(progressi);
								}
								
							}
						}
					}, 0, 1000);
				}
				else if(msg.what == FORMAT_TIMEOUT)
				{
					if(formatStatus != FORMATFAILED){
						format.setEnabled(true);
						loadfailed.setText(R.string.format_timeout);
						formatStatus = FORMATFAILED;
						
						if(timer!=null)
						{
							timer.cancel();
							timer = null;
						}
						
						if(timerpro!=null)
						{
							timerpro.cancel();
							timerpro = null;
						}
					}
				}
				else if(msg.what == FORMAT_REQUEST_FAILED){
					if(formatStatus != FORMATFAILED){
						format.setEnabled(true);
						isFormatRequest = false;
						Timer tp = timerpro;
						if (tp != null) {
							tp.cancel();
						}
						timerpro = null;
						progressi = 0;
						probar.setProgress(progressi);
						loadfailed.setText(getResources().getString(R.string.formatfailed));
						formatStatus = FORMATFAILED;
					}
				}
			}
		};
	}
	/**
	 * Sets the title bar text and wires the back button to finish the activity.
	 */
	private void initView() {
		title = (TextView)this.findViewById(R.id.title_content);
		title.setText(R.string.sdcard_setting);
		title.setVisibility(View.VISIBLE);
		back = (Button)this.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Back();
			}
		});
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Cancels both timers so no task keeps polling or posting after the activity is gone, and
	 * drops pending status messages.
	 */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerpro != null) {
			timerpro.cancel();
			timerpro = null;
		}
		if (mHandler != null) {
			if (mHandler.hasMessages(REQ_SD_REASON)) {
				mHandler.removeMessages(REQ_SD_REASON);
			}
			if (mHandler.hasMessages(REQ_SDCONFIG_REASON)) {
				mHandler.removeMessages(REQ_SDCONFIG_REASON);
			}
		}
		formatStatus = NOFORMAT;
		super.onDestroy();
	}
	public void Back() {
		
		SdcardConfig.this.finish();
	}
	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {

	}
	
	/**
	 * Logs every report. Nothing is processed once formatStatus is FORMATFAILED. Only type 4 is
	 * handled, and iStatus is the request id that was passed to QueryOrSetting.
	 */
	@Override
	public void OnStatusReport(int iType, int iStatus, String text) {
		LogUtils.e(true, "Zsight.Print", " iType = " + iType +  " iStatus = " + iStatus + " Text = " + text );
		if(formatStatus != FORMATFAILED)
		{
			switch (iType) {
			case 4: {
				
				Message msg =  mHandler.obtainMessage();
				// With the default "", a reply without ResultReason ends in the handler's timeout
				// toast.
				msg.obj = "";
				switch(iStatus){
				case Constants.DEVICESD_MSG_ID:{
					LogUtils.e(true, "Zsight.Print", "Constants.DEVICESD_MSG_ID");
					msg.what = REQ_SD_REASON;
					// With no reply from the device, an empty message is posted so the handler
					// shows the timeout toast.
					if(text.equals("no result")){
						mHandler.sendMessage(msg);
						return;
					}
					Map<String,String> map = JsonParser.parseJson(text, new String[]{"ResultCode", "ResultReason"});
					if(map == null || map.size() == 0){
						mHandler.sendMessage(msg);
						return;
					}
					String nResultCode = map.get("ResultCode");
					String nResultReason = map.get("ResultReason");
					// While formatting, error replies are dropped so a busy device does not stop
					// the poll; otherwise the reason is passed on.
					if(!nResultCode.equals("0")){
						if(formatStatus == FORMATTING)
							return;
						if (!TextUtils.isEmpty(nResultReason)) {
							msg.obj = nResultReason;
						}
						
					}else{
						nSD_Card = JsonParser.parseJson(text, new String[]{"SD_Card"}).get("SD_Card");
						msg.what = REQ_SD_REASON;
						// Sizes are only parsed for a usable card, so the earlier nFree/nUsed
						// values stay for the other states and keep sizing the progress steps.
						if(nSD_Card.equals("0")){
							Map<String,String>mapfree = JsonParser.parseJson(text, new String[]{"Free", "Used"});
							nFree = 	mapfree.get("Free");
							nUsed = 	mapfree.get("Used");
						}
						if (!TextUtils.isEmpty(nResultReason)) {
							msg.obj = nResultReason;
						}
					}
					
					mHandler.sendMessage(msg);
				}
				break;
				case Constants.DEVICESD_CONFIG_ID:{
					LogUtils.e(true, "Zsight.Print", "Constants.DEVICESD_CONFIG_ID");
					msg.what = REQ_SDCONFIG_REASON;
					// Set on every config reply, whatever its result.
					PlaybackFragmentSdcard.sdFormat = true;
					Map<String, String> mapconfig = JsonParser.parseJson(text, new String[]{"ResultCode", "ResultReason"});
					if(mapconfig == null || mapconfig.size() == 0){
						mHandler.sendMessage(msg);
						return;
					}
					String nResultCode = mapconfig.get("ResultCode");
					// While formatting, an error reply becomes FORMAT_REQUEST_FAILED if the user's
					// request is pending, and is dropped otherwise. Outside formatting it goes on
					// as REQ_SDCONFIG_REASON with its reason.
					if(!nResultCode.equals("0")){
						if(formatStatus == FORMATTING){
							if(isFormatRequest){
								msg.what = FORMAT_REQUEST_FAILED;
							}else{
								isFormatRequest = false;
								return;
							}
						}
					}
					String nResultReasonConfig = mapconfig.get("ResultReason");
					if (!TextUtils.isEmpty(nResultReasonConfig)) {
						msg.obj = nResultReasonConfig;
					}
					mHandler.sendMessage(msg);
				}
				break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}
	/**
	 * Frame data and the remaining BaseActivity hooks are not used by this screen.
	 */
	@Override
	public void OnFrameData(int iType, byte[] Data, int iSize) {
		
	}
	
	@Override
	public void doOnChange(boolean selfChange) {
		
	}
	@Override
	public void doHandlerMessage(Message msg) {
		
	}
	
	@Override
	public void doOnReceive(Context context, Intent intent) {
		
	}
}
