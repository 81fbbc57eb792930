/*
 * Builds the "more" menu screen. Each row is a MoreItemView that gets a label, the go_one drawable
 * and this fragment as its click listener. onClick routes by view id, either to the host
 * activity's showDetailFragment or to a new activity. The host must implement OnBaseListener,
 * which onAttach checks, so mCallBack is set before any click arrives. The inflated layout is
 * cached in a field and reused until onDestroy clears it, and ZsightApp's test-account checks
 * decide whether the IDC and account rows are shown.
 */
package com.evdavel.zsight.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.activity.OnBaseListener;
import com.evdavel.zsight.ui.activity.SupportActivity;
import com.evdavel.zsight.ui.activity.WifiEzLinkConfigActivity;
import com.evdavel.zsight.ui.activity.WifiSmLinkConfigActivity;
import com.evdavel.zsight.ui.view.MoreItemView;

public class MoreFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Inflated once and reused by later onCreateView calls; onDestroy sets it back to null so the
	 * next creation inflates afresh.
	 */
	private View layout;
	private MoreItemView mIDCManager;
	private MoreItemView mAccoutManager;
	private MoreItemView mSmWiFiConfig;
	private MoreItemView mEzWiFiConfig;
	private MoreItemView  mSupport;
	private OnBaseListener mCallBack;
	private MoreItemView copyright;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	   try {
		   // A host that does not implement the interface fails here at attach time, with a
		   // message naming the activity, instead of on the first click.
		   mCallBack = (OnBaseListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnBaseListener");
	   }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if(layout == null){
			// A null root means the inflated view is not attached to a parent here; the fragment
			// manager adds the returned view itself.
			layout = inflater.inflate(R.layout.more, null);
		}

			// The rows below are looked up and bound on every call, even when the cached layout is
			// reused, so their listeners always point at this fragment instance.
			View  mWifiConfView  = layout.findViewById(R.id.more_smartlink_wifi_config);
			mWifiConfView.setVisibility(View.VISIBLE);
			mSmWiFiConfig = (MoreItemView)layout.findViewById(R.id.menu_more_smartlink_wifi_conf);
			mSmWiFiConfig.setText(R.string.wifi_conf);
			mSmWiFiConfig.setSrc(R.drawable.go_one); 
			mSmWiFiConfig.setOnClickListener(this);
			mSmWiFiConfig.setVisibility(View.VISIBLE);
			
			View  mEzWifiConfView = layout.findViewById(R.id.more_ez_wifi_config);
			mEzWifiConfView.setVisibility(View.VISIBLE);
			mEzWiFiConfig = (MoreItemView)layout.findViewById(R.id.menu_more_ezlink_wifi_conf);
			mEzWiFiConfig.setText(R.string.ezlink_wifi_conf);
			mEzWiFiConfig.setSrc(R.drawable.go_one); 
			mEzWiFiConfig.setOnClickListener(this);
			mEzWiFiConfig.setVisibility(View.VISIBLE);
			
			View  mSupportView  = layout.findViewById(R.id.more_support_view);
				mSupportView.setVisibility(View.VISIBLE);
				mSupport = (MoreItemView)layout.findViewById(R.id.more_support);
				mSupport.setText(R.string.support);
				mSupport.setSrc(R.drawable.go_one); 
				mSupport.setOnClickListener(this);
				mSupport.setVisibility(View.VISIBLE);
			
		
		View  mIDCManagerView  = layout.findViewById(R.id.idc_manager_view);
		// The IDC container and row are only switched to visible for IDC test accounts; otherwise
		// they keep the visibility set in the layout XML.
		if(ZsightApp.isIDCTestCount())
		{
			mIDCManagerView.setVisibility(View.VISIBLE);
		}
		
		mIDCManager = (MoreItemView)layout.findViewById(R.id.idc_manager);
		mIDCManager.setText(R.string.idc_manager);
		mIDCManager.setSrc(R.drawable.go_one); 
		mIDCManager.setOnClickListener(this);
		if(ZsightApp.isIDCTestCount())
		{
			mIDCManager.setVisibility(View.VISIBLE);
		}
		
		mAccoutManager = (MoreItemView)layout.findViewById(R.id.accout_manager);
		mAccoutManager.setText(R.string.accout_manager);
		mAccoutManager.setSrc(R.drawable.go_one); 
		mAccoutManager.setOnClickListener(this);
		// Test accounts hide the account row; in every other case it keeps its layout visibility.
		if(ZsightApp.isTestCount())
		{
			mAccoutManager.setVisibility(View.GONE);
		}
		
		copyright = (MoreItemView)layout.findViewById(R.id.menu_more_copyright);
		copyright.setText(R.string.menu_more_about_copyright);
		copyright.setSrc(R.drawable.go_one); 
		copyright.setOnClickListener(this);
		
		return layout;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.accout_manager:
			case R.id.menu_more_copyright:
    			mCallBack.showDetailFragment(id, null);
    			break;
    		case R.id.menu_more_smartlink_wifi_conf:
    		     Intent intent = new Intent(getActivity(),WifiSmLinkConfigActivity.class); 	
    		     startActivity(intent);
    		     break;
    		case R.id.menu_more_ezlink_wifi_conf:
    		     Intent intent1 = new Intent(getActivity(),WifiEzLinkConfigActivity.class); 	
    		     startActivity(intent1);
    		     break;
    		case R.id.more_support:
   		         Intent intent2 = new Intent(getActivity(),SupportActivity.class); 	
    		     startActivity(intent2);
    		     break;
    		case R.id.idc_manager:
    			mCallBack.showDetailFragment(id, null);
    		    break;
    	
		}
	}
	
	@Override
	public void onDestroy() {
		layout = null;
		super.onDestroy();
	}
}
