/*
 * Hosts a two-tab playback screen (SD card and cloud) that swaps a child fragment into
 * R.id.video_playback. The SD tab is shown directly. Choosing the cloud tab first posts a waiting
 * toast and sends a storage-list HTTP request. HandleHttpData passes the reply's "addition" value
 * to mHandler, which shows the cloud fragment when the value is positive and falls back to the SD
 * tab otherwise. mPlaybackflag records the selected tab, and onResume repeats the cloud request
 * while cloud is selected. The first showDetailFragment call runs in onCreateView, before
 * onActivityCreated sets mHandler and mDevice, so it uses the SD branch, which needs neither.
 */
package com.evdavel.zsight.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.ui.activity.OnShowFragmentListener;
import com.evdavel.zsight.ui.view.PlayBackView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.util.Map;

public  class PlaybackAllFragment extends Fragment  implements HttpClient.HttpResult {

	private View layout;
	private OnShowFragmentListener mCallBack;
	
	/**
	 * Lets HandleHttpData ignore replies to other requests made through the shared HttpClient
	 * instance.
	 */
	private static final int REQ_STORAGELIST_CODE = 301;
	private Context mContext;
	private static final int MSG_STORAGELIST = 302;
	private static final int MSG_SHOWDIALOG=303;
	/**
	 * True means the SD tab is selected; tab clicks only act when they change this value.
	 */
	private Boolean mPlaybackflag=true;
	private ProgressDialog dialog;
	private Handler mHandler;
	private PlayBackView playBackView;
	private TextView sdcardtextview,cloudtextview;
	private LinearLayout tabcloud;
	private ImageView tabcloudcent;
	private DeviceInfo mDevice;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	   try {
		   mCallBack = (OnShowFragmentListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnShowFragmentListener");
	   }
	}

	private Bundle args;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first creation inflates the layout, reads the arguments and shows the SD child
		// fragment; later calls return the cached layout unchanged.
		if(layout==null){
			layout = inflater.inflate(R.layout.playbackbak, null);	
			args = getArguments();
			showDetailFragment(R.layout.sdplayback,args);
			initView();
		}
		
		// Portrait orientation is requested through the host callback every time the view is
		// returned, not only on first inflation.
		mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return layout;
	}
public void showDetailFragment(int to,Bundle args) {
	showDetailFragment(R.id.video_playback, to, args);
}
	
	/**
	 * `to` is either a layout id or the literal 101; any other value returns without starting a
	 * transaction.
	 */
	public void showDetailFragment(int replace, int to,Bundle args) {	
		Fragment detail_details=null;
		switch(to){
		case R.layout.sdplayback:
			detail_details = new PlaybackFragmentSdcard();
			break;
		case R.layout.cloudplayback:
			// The cloud fragment is shown only once the record list request reports records
			Message Loadmessage = mHandler.obtainMessage();
			Loadmessage.what=MSG_SHOWDIALOG;
			mHandler.sendMessage(Loadmessage);
			FindCloudRecord();
		    return;
		// 101 is the code mHandler passes after a positive record count, so the cloud fragment is
		// only created once the list request succeeds.
		case 101:
			detail_details = new PlaybackFragmentCloud();
			break;	
		default:
		    return;
		}
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// When args is non-null, the child receives this fragment's getArguments() bundle, which
		// is the same bundle the args field holds in the calls made here.
		if(args!=null){
		detail_details.setArguments(getArguments());
		}
		ft.replace(replace, detail_details);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Allowing state loss lets the swap go through even when a handler message arrives after
		// the activity has saved its state.
		ft.commitAllowingStateLoss();
		
	}
	private void FindCloudRecord(){
		// Builds a form-encoded POST body with the token, start 0, the device's physical id and
		// count 200; mDevice must already be set from the "deviceinfo" argument.
		String nParams = "tokenid=" + ZsightApp.mTokenID;
		nParams = nParams + "&start"+"=0";
		nParams = nParams + "&physical_id=" + mDevice.deviceID;
		nParams = nParams + "&count=200"; 
		// The reply comes back through HandleHttpData on this fragment.
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.STORAGELIST, nParams, REQ_STORAGELIST_CODE);

	}
	
	
@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		args = getArguments();
        if(args!=null){
            if (args.containsKey("deviceinfo")){
        	mDevice= (DeviceInfo)args.getSerializable("deviceinfo");
            }
        }
       
        // A device with more than one video channel has its cloud tab hidden; mDevice must have
        // come from the arguments, or this line throws.
        if(mDevice.VideoNum>1)
        {
        	tabcloud.setVisibility(View.GONE);
        	tabcloudcent.setVisibility(View.GONE);
        }
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages that arrive after the fragment has been detached are dropped.
				if (getActivity() == null) {
					return;
				}
				switch (msg.what) {

				case MSG_STORAGELIST:
					if ((msg.obj != null) && (!msg.obj.equals(""))) {
						if(dialog !=null)
						dialog.dismiss();	
						String nAddition = (String) msg.obj;
						// addition must be a decimal integer string: for example "3" opens the
						// cloud fragment, while "0" reselects the SD tab, shows it again and shows
						// the failure toast.
						int addition = Integer.valueOf(nAddition);
						if(addition>0){
						showDetailFragment(R.id.video_playback, 101,args);
						}else{
							mPlaybackflag=true;
							playBackView.setSelect(mPlaybackflag);
							showDetailFragment(R.layout.sdplayback,args);
						Toast.makeText(getActivity(), R.string.cloudrecordfail, Toast.LENGTH_LONG).show();
						msg.obj = nAddition;
						}
					} else if ((msg.obj == null)
							|| (msg.obj.equals(""))) {
						mPlaybackflag=true;
						playBackView.setSelect(mPlaybackflag);
						Toast.makeText(getActivity(), R.string.settimeout,
								Toast.LENGTH_LONG).show();
						if(dialog !=null)
						dialog.dismiss();
					}
					break;
					
				case MSG_SHOWDIALOG:
					Toast.makeText(getActivity(), R.string.waiting,
							Toast.LENGTH_SHORT).show();
					break;
					
				}
			}

		};
}
	public class TabOnclickLinster implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			switch(view.getId()){
			case R.id.tabsdcardtextview:
				// A click on the tab that is already selected is ignored.
				if(!mPlaybackflag){
					mPlaybackflag=true;
				playBackView.setSelect(mPlaybackflag);
				showDetailFragment(R.layout.sdplayback,args);
				}
				break;
			case R.id.tabcloudtextview:
				if(mPlaybackflag){
					mPlaybackflag=false;
				playBackView.setSelect(mPlaybackflag);
				// The cloud branch only sends the request; the child fragment is swapped later, in
				// mHandler.
				showDetailFragment(R.layout.cloudplayback,args);
				}
				break;
			}
			
		}
		
	}
	
	/**
	 * Connects both tab labels of the PlayBackView to one listener; tabcloud and tabcloudcent are
	 * kept so onActivityCreated can hide them.
	 */
	private void initView(){
		TabOnclickLinster tabOnclickLinster=new TabOnclickLinster();
		playBackView=(PlayBackView) layout.findViewById(R.id.tabplayback);
		 sdcardtextview = playBackView.getSdcardtextview();
		 cloudtextview = playBackView.getCloudtextview();
		 tabcloud = playBackView.getTabcloud();
		 tabcloudcent = playBackView.getTabcloudcent();
		 sdcardtextview.setOnClickListener(tabOnclickLinster);
		 cloudtextview.setOnClickListener(tabOnclickLinster);
	}
	


	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(dialog !=null)
			dialog.dismiss();
		layout = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(dialog !=null)
		  dialog.dismiss();
	}
	@Override
	public void onResume() {
		super.onResume();
		// While the cloud tab is selected, each resume sends the list request again, and the cloud
		// fragment is shown again on a positive count.
		if(!mPlaybackflag){
			Message Loadmessage = mHandler.obtainMessage();
			Loadmessage.what=MSG_SHOWDIALOG;
			mHandler.sendMessage(Loadmessage);
		    FindCloudRecord();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			// The tab bar is hidden in landscape.
			if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
			{
				
				playBackView.setVisibility(View.GONE);
				
			}else
			{
				
				playBackView.setVisibility(View.VISIBLE);	
			}
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		// Replies carrying any other request code are ignored.
		if (aRequestCode == REQ_STORAGELIST_CODE) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_STORAGELIST;
			if (!TextUtils.isEmpty(aJsonStr)) {
                Map<String, String> map = JsonParser.parseJson(aJsonStr,
                    new String[] { "result", "data",
                            "addition" });
                String nResult = map.get("result");
                String nAddition = map.get("addition");

                // When result is not a success, msg.obj stays null, which the handler treats the
                // same as a timeout.
                if (Utils.IsSuccess(nResult)) {
				    msg.obj = nAddition;
				}
			}else{
				    msg.obj = "";
				}
			
			// The reply is sent through mHandler so the UI work runs on the handler's thread
			// rather than in this callback.
			mHandler.sendMessage(msg);
		}

	}
	
}
