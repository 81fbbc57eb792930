/*
 * Supplies gallery pages from a list of strings, one per item. The exact value VIDEO shows a fixed
 * video drawable, null or a string shorter than five characters shows a fallback image, and any
 * other value goes to ImageLoader while a progress bar is shown. Separately, a handler-driven loop
 * in UpdateImageView reads mUrl from the loader's cache into mImageView and re-posts itself every
 * 500 ms until stopUpdate is called.
 */
package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.ImageLoader;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> Urllist;
	private ImageLoader mImageLoader;
	private ImageView mImageView;
	private boolean isStopUpdate = false;
	/**
	 * Each message dispatched to this handler runs UpdateImageView, so each delayed message is one
	 * polling step.
	 */
	private Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			UpdateImageView();
			super.dispatchMessage(msg);
		}
	};

	public GalleryAdapter(Context context, List<String> list) {
		this.Urllist = list;
		this.mContext = context;
		mImageLoader = new ImageLoader();
		mImageLoader.setDefaultImageRes(R.drawable.message_loding_bg);	
	}

	private String mUrl = null;
	/**
	 * 更新图片
	 */
	private void UpdateImageView(){
		// On a cache miss the fallback is shown and another check is posted after 500 ms; a cache
		// hit ends the loop.
		Bitmap aHeapHardImage = mImageLoader.getBitmapFromCache(mUrl);
		if(aHeapHardImage != null){
			mImageView.setImageBitmap(aHeapHardImage);
		}else{
			mImageView.setImageResource(R.drawable.list);
			if(isStopUpdate == false){
				handler.sendEmptyMessageDelayed(1, 500);
			}
		}
	}

	public void stopUpdate(){
		// Only blocks further re-posts; a message already queued still runs once.
		isStopUpdate = true;
	}

	@Override
	public int getCount() {
		return Urllist != null ? Urllist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return Urllist != null ? Urllist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.image_detail_image, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image_view);
		ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.pb_loading);
		// A recycled view may still show the bar, so it is hidden first; the bar is also stored on
		// the image under image_pb_tag.
		pb.setVisibility(View.GONE);
		image.setTag(R.id.image_pb_tag, pb);
		if("VIDEO".equals((String)getItem(position))){
			image.setImageResource(R.drawable.video_lose_big);
		}else {
			String url = (String)getItem(position);
			// A string under five characters is treated as having no image.
			if(url == null || url.length() < 5){
				pb.setVisibility(View.GONE);
				image.setImageResource(R.drawable.list);
			}else{
				pb.setVisibility(View.VISIBLE);
				image.setTag(R.id.image_pb_tag, pb);
				mImageLoader.loadImage((String)getItem(position), image, "L");
			}
		}
		
		return convertView;
	}

}
