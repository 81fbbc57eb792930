/*
 * A horizontally scrolling strip of thumbnail ImageViews for one device, with single selection.
 * setInfo adds one item per path, each first showing a cached local PNG or a default image, then
 * loaded from its path through ImageLoader. Clicking an item clears the others, marks that item
 * and notifies the listener. updateInfo refreshes existing items in place by index, using
 * imageList, which parallels the strip's children.
 */
package com.evdavel.zsight.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.ImageLoader;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * *消息界面的图片缩略图(点击事件)
 */
public class MHorizontalGroup extends HorizontalScrollView {
	public LinearLayout mContentView;
	/**
	 * Each item is one sixth of the screen width, and its left margin is one sixth of that; a
	 * 1080-pixel screen gives items 180 wide with a 30-pixel margin.
	 */
	public int mItemWidth; 
	public int mBackgroundResId = 0;//item背景图片id
	public int mPading = 1;
	private ImageLoader mImageLoader;
	public int mSelectedPosition = 0; 
	public Context mContext; 
	public onItemSelectedListener mListener;
	private String mDevId; 
	/**
	 * Kept in the same order as mContentView's children; updateInfo indexes it by path position.
	 */
	private List<ImageView> imageList=new ArrayList<ImageView>();//用来更新列表
	
	public interface onItemSelectedListener {
		public void onItemSelected(View aButton, int aPosition);
	}

	public MHorizontalGroup(Context context) {   
		super(context);
		init(context, null);
	}

	public MHorizontalGroup(Context context, AttributeSet attrs) {
		super(context, attrs); 
		init(context, attrs); 
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;

		DisplayMetrics nDisplayMetrics = getResources().getDisplayMetrics();
		mItemWidth = nDisplayMetrics.widthPixels / 6;
		this.setHorizontalScrollBarEnabled(false);
		mContentView = new LinearLayout(mContext);
		mContentView.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams nParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mContentView, nParams);
		mImageLoader = new ImageLoader();
		mImageLoader.setDefaultImageRes(R.drawable.message_loding_bg);
	}
	
	public int getSelectedItemId(){
		return mSelectedPosition;
	}

	public void setOnItemSelectedListener(onItemSelectedListener onItemSelectedListener) { 
		mListener = onItemSelectedListener;
	}

	/**
	 * Appends to any existing items without clearing them. mDevId is set first because getBitmap
	 * builds cached file names from it.
	 */
	public void setInfo(String dev_id,List<String> imagePath) {
		mDevId = dev_id;
		for(int i=0;i<imagePath.size();i++){
			AddRadioButton(getBitmap(i), imagePath.get(i));
		}
	}
	
	/**
	 * Needs setInfo to have added at least as many items as there are paths; each item is reset to
	 * its cached or default bitmap and then reloaded.
	 */
	public void updateInfo(String dev_id,List<String> imagePath){
		for(int i=0;i<imagePath.size();i++){
			imageList.get(i).setImageBitmap(getBitmap(i));
			mImageLoader.loadImage(imagePath.get(i), imageList.get(i), "S");
		}
	}
	
	// 缓存图片不存在、无法解码或全空白时使用默认图片
	@SuppressLint("NewApi")
	private Bitmap getBitmap(int position){
		// For example, device "abc" at position 0 maps to "abc-0.png" under Utils.DIR_ICON.
		String AlertMsgImg_Detail_Name = Utils.DIR_ICON + mDevId + "-" + position + ".png";
		File AlertMsgImg_Detail_Name_File = new File(AlertMsgImg_Detail_Name);
		try {
			if (AlertMsgImg_Detail_Name_File.exists()) {
				Bitmap temp = Utils.decodeFile(AlertMsgImg_Detail_Name, -1, -1, false);
				// A newly created bitmap of the same size and config has every pixel zero, so
				// equality means the cache decoded to a blank image.
				if (temp != null && !temp.sameAs(Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), temp.getConfig()))) {
					return temp;
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return Utils.decodeResource(mContext, R.drawable.pic_default, 200, 150, true);
	}

	/**
	 * Clears the selected state on every child but leaves mSelectedPosition unchanged.
	 */
	public void Reset() {
		for (int i = 0; i < mContentView.getChildCount(); i++) {
			ImageView nChild = (ImageView) mContentView.getChildAt(i);
			nChild.setSelected(false);
		}
	}

	/**
	 * An out-of-range position makes getChildAt return null, so nothing ends up selected, although
	 * Reset has already cleared the strip.
	 */
	public void setSelectedItem(int aPosition) {
		try {
			Reset();
			ImageView nBt = (ImageView) mContentView.getChildAt(aPosition);
			if (null != nBt) {
				nBt.setSelected(true);
				mSelectedPosition = aPosition;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void SetBtBackgroundResId(int aBackgroundResId) { 
		mBackgroundResId = aBackgroundResId;
	}

	public void AddRadioButton(Bitmap aBtnBmpm,String path) {
		final ImageView nBt = new ImageView(mContext);
		nBt.setSelected(false);
		nBt.setScaleType(ImageView.ScaleType.FIT_XY);
		nBt.setImageBitmap(aBtnBmpm);
		mImageLoader.loadImage(path, nBt,"S");
		// Adding 0.5 before the int cast rounds the dimension to the nearest pixel.
		int padding = (int) (getResources().getDimension(R.dimen.image_thumbnail_spacing) + 0.5);
	
		nBt.setPadding(padding, padding, padding, padding);
		if (mBackgroundResId != 0) {
			nBt.setBackgroundResource(mBackgroundResId);
		}

		
		LinearLayout.LayoutParams nParams = new LinearLayout.LayoutParams(mItemWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		nParams.setMargins(mItemWidth / 6, 0, 0, 0);
		nBt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The position is found by identity search among the children; it stays 0 if the
				// view is not found.
				int selectPositon = 0; 
				ImageView nView = (ImageView) v; 
				for (int i = 0; i < mContentView.getChildCount(); i++) {
					if (mContentView.getChildAt(i) == v) {
						selectPositon = i;
						LogUtils.v(true, "zsight-online-log", "selectPositon=" + selectPositon);
					}
				}
				// A click on the position already recorded does nothing. Because mSelectedPosition
				// starts at 0, a first click on item 0 does not notify the listener.
				if (mSelectedPosition != selectPositon) {
					boolean nIsSelected = nView.isSelected();
					if (!nIsSelected) {
						Reset();	
						nView.setSelected(true);
						mSelectedPosition = selectPositon; 
						if (null != mListener) {
							mListener.onItemSelected(nView, selectPositon);
						}
					}else {
						// A view at another position that is already selected is simply
						// deselected, without notifying the listener.
						nView.setSelected(!nIsSelected);
					}			
				}
			}
		});
		// Added to both lists in the same order, which keeps the indices in imageList aligned with
		// the children.
		imageList.add(nBt);
		mContentView.addView(nBt, nParams);
	}

	public List<ImageView> getImageList() {
		return imageList;
	}
	
}
