/*
 * Lists devices found by a search. They are kept in an in-memory list that changeCursor fills from
 * cursor rows through DeviceInfoAdapter.getDeviceInfo and AddDeviceInfo, which replaces an equal
 * entry in place instead of appending a duplicate. getView shows the device ID and the name,
 * falling back to the ID when the name is empty. The thumbnail is decoded from the device's
 * picture path at the size given by dimension resources, with a type-based default image when that
 * fails. Release sets the list to null, so no other method may be called after it.
 */
package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchDeviceInfoAdapter extends BaseAdapter {

	//设备信息管理集合
	private List<DeviceInfo> mDeviceList;
	
	//一个内部私有类    用于    相应的UI设定
	private static class ViewHolder 
	{
		public TextView id;
		public TextView name;
		public ImageView picture;
	}
	
	private Context mContext;
	private int mWidth = 0;
	private int mHeight = 0;
	public SearchDeviceInfoAdapter( Context context ) 
	{
		mContext = context;
		mDeviceList = new ArrayList<DeviceInfo>();
		// Thumbnail size is read once from resources and reused for every decode.
		mWidth = context.getResources().getDimensionPixelSize(R.dimen.search_device_list_item_image_width);
		mHeight = context.getResources().getDimensionPixelSize(R.dimen.search_device_list_item_image_height);
	}
	
	public void Release() 
	{
		mDeviceList = null;
	}
	
	/**
	 * Removes from the front nCount times, so the list is already empty before the final clear.
	 */
	public void Clear()
	{
		int nCount = mDeviceList.size();

		for ( int i = 0; i < nCount; i++ )
		{
			@SuppressWarnings("unused")
			DeviceInfo nDeviceInfo = mDeviceList.get( 0 );
			mDeviceList.remove(0);
		}
		
		mDeviceList.clear();
	}
	
	/**
	 * Merges rows into the current list rather than replacing it, and closes the cursor, so the
	 * caller must not use it afterwards. A null cursor empties the list. notifyDataSetChanged is
	 * not called here, so the caller must call it.
	 */
	public void changeCursor(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					DeviceInfo nDeviceInfo = DeviceInfoAdapter.getDeviceInfo( cursor );
					AddDeviceInfo(nDeviceInfo);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			mDeviceList.removeAll(mDeviceList);
		}	
	}
	
	/**
	 * Matching uses DeviceInfo.equals and keeps the original slot: with A, B, C and a new B' equal
	 * to B, the list becomes A, B', C.
	 */
	public void AddDeviceInfo( DeviceInfo aDeviceInfo )
	{
		int nCount = mDeviceList.size();
		int nIndex = -1;
		for ( int i = 0; i < nCount; i++ )
		{
			DeviceInfo nDeviceInfo = mDeviceList.get( i );
			if ( nDeviceInfo.equals( aDeviceInfo ) )
			{
				nIndex = i;
				break;
			}
		}
		
		if ( nIndex >= 0 )
		{
			mDeviceList.remove( nIndex );
			mDeviceList.add( nIndex, aDeviceInfo );
		}
		else
		{
			mDeviceList.add( aDeviceInfo );
		}
	}

	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	public DeviceInfo getDeviceInfo(int position) {
		return mDeviceList.get(position);
	}
	
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LinearLayout.inflate(mContext, R.layout.search_device_list_item, null);
			holder = new ViewHolder();
			holder.id = (TextView)convertView.findViewById(R.id.device_name);
			holder.name = (TextView)convertView.findViewById(R.id.ch_name);
			holder.picture = (ImageView)convertView.findViewById(R.id.pic);
			
			ImageView nInfoView = (ImageView)convertView.findViewById(R.id.image);
			nInfoView.setVisibility(View.GONE);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		//1.从当前集合中获取该position的设备实例信息
		DeviceInfo nDeviceInfo = mDeviceList.get( position );
		//2.进行相应地设定
		holder.id.setText(nDeviceInfo.deviceID );
		holder.name.setText(TextUtils.isEmpty(nDeviceInfo.DeviceName)?nDeviceInfo.deviceID:nDeviceInfo.DeviceName);
		
		
		//获取抓图路径
		String path = nDeviceInfo.picPath ;
		int type = nDeviceInfo.DeviceType;
		boolean exception = false;
		// An empty path, a missing file or an exception while decoding all lead to the default
		// image below.
		if(! TextUtils.isEmpty(path) && new File(path).exists()){
		    
			try {
				Bitmap bit = Utils.decodeFile( path, mWidth, mHeight, true );
				Drawable d = new BitmapDrawable(null, bit);
				holder.picture.setImageDrawable(d);
			} catch (Exception ex) {

				exception = true;
			} 
		}else{

			exception = true;
		}	
		
		//转换失败 设置默认图片
		if(exception){

			// Types below 4 use the list drawable.
			if(type < 4){
				holder.picture.setImageResource(R.drawable.list);
			}else if(type == 0){

				holder.picture.setImageResource(R.drawable.dvr_default);
			}else{
				
				// For other types, more than four video channels selects the DVR default and four
				// or fewer the NVR default.
				if(nDeviceInfo.VideoNum > 4){

					holder.picture.setImageResource( R.drawable.dvr_default);	
				}else{

					holder.picture.setImageResource( R.drawable.nvr_default);	
				}
			}
		}
		
		System.gc();
		return convertView;
	}

}
