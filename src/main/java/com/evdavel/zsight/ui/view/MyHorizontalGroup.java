/*
 * A horizontally scrolling strip of per-channel thumbnails that behaves like a radio group.
 * setInfo loads one image per channel and passes each to AddRadioButton, which adds an ImageView
 * to the inner horizontal LinearLayout. Each view's tag holds its index. The selected view is
 * drawn opaque and the others at alpha 125. Taps and setSelectedItem both clear every item through
 * Reset, then highlight one and update mSelectedPosition. Only taps notify the listener.
 * SetBtBackgroundResId affects only the items added after it is called.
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
import com.evdavel.zsight.utils.Utils;

import java.io.File;

public class MyHorizontalGroup extends HorizontalScrollView {
	private String mDevId;
	public onItemSelectedListener mListener;
	public int mSelectedPosition = 0;

	public int getSelectedItemId() {
		return mSelectedPosition;
	}

	public void setOnItemSelectedListener(onItemSelectedListener aListener) {
		mListener = aListener;
	}

	public Context mContext;
	public int mBackgroundResId = 0;
	public int mPading = 1;
	public int mItemWidth;
	public LinearLayout mContentView;

	public MyHorizontalGroup(Context context) {
		super(context);
		init(context, null);
	}

	public MyHorizontalGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		DisplayMetrics nDisplayMetrics = this.getResources().getDisplayMetrics();
		// Each item is a fifth of the screen width, e.g. 1080 px gives 216 px items with a 216 / 5
		// = 43 px left margin.
		mItemWidth = nDisplayMetrics.widthPixels / 5;
		this.setHorizontalScrollBarEnabled(false);
		mContentView = new LinearLayout(mContext);
		mContentView.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams nParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.addView(mContentView, nParams);
	}

	public void setInfo(String dev_id, int chNum) {
		mDevId = dev_id;
		for (int i = 0; i < chNum; i++) {
			AddRadioButton(getBitmap(i));
		}
	}

	@SuppressLint("NewApi")
	private Bitmap getBitmap(int position) {
		Bitmap bitmap;
		// For channel 2 the file name is the device id followed by "-2.png" inside the icon
		// directory.
		String filepath = Utils.DIR_ICON + mDevId + "-" + position + ".png";
		File file = new File(filepath);
		try {
			if (file.exists()) {
				bitmap = Utils.decodeFile(filepath, -1, -1, false);
				if (bitmap != null) {
					// an all-blank thumbnail is treated as missing
					Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
					if (!bitmap.sameAs(bmp)) {
						return bitmap;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Used whenever the file is absent, cannot be decoded, matches the blank bitmap, or
		// throws; the default picture is decoded at 120x90.
		return Utils.decodeResource(mContext, R.drawable.pic_default, 120, 90, true);
	}

	public void Reset() {
		for (int i = 0; i < mContentView.getChildCount(); i++) {
			ImageView nBt = (ImageView) mContentView.getChildAt(i);
			// Dims every item to about half opacity and clears its selected state, so exactly one
			// item can be highlighted afterwards.
			nBt.setAlpha(125);
			nBt.setSelected(false);
		}
	}

	public void setSelectedItem(int aPosition) {
		try {
			Reset();
			// getChildAt returns null for an out-of-range index, so a bad position leaves every
			// item dimmed and mSelectedPosition unchanged.
			ImageView nBt = (ImageView) mContentView.getChildAt(aPosition);
			if (nBt != null) {
				nBt.setAlpha(255);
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

	public void AddRadioButton(Bitmap aBtnBmp) {
		ImageView nBt = new ImageView(mContext);
		nBt.setSelected(false);
		nBt.setScaleType(ImageView.ScaleType.FIT_XY);
		// The child count before adding equals the new item's index, so the tag is the item's
		// position.
		nBt.setTag(mContentView.getChildCount());

		// The item whose index matches the current selection starts out selected and opaque; with
		// the default of 0 this is the first item added.
		if ((Integer) nBt.getTag() != mSelectedPosition) {
			nBt.setAlpha(125);
		} else {
			nBt.setSelected(true);
		}

		nBt.setImageBitmap(aBtnBmp);

		// Adding 0.5 rounds the dimension to the nearest pixel.
		int spacing = (int) (getResources().getDimension(R.dimen.image_thumbnail_spacing) + 0.5);
		nBt.setPadding(spacing, spacing, spacing, spacing);

		if (mBackgroundResId != 0) {
			nBt.setBackgroundResource(mBackgroundResId);
		}
		LinearLayout.LayoutParams nParams = new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		nParams.setMargins(mItemWidth / 5, 0, 0, 0);
		nBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView nView = (ImageView) v;
				// A tap on the item that is already selected does nothing.
				if (mSelectedPosition != (Integer) v.getTag()) {
					boolean nIsSelected = nView.isSelected();
					if (nIsSelected == false) {
						Reset();
						mSelectedPosition = (Integer) nView.getTag();
						nView.setAlpha(255);

						if (mListener != null) {
							mListener.onItemSelected(nView, (Integer) nView.getTag());
						}
					} else {
						nView.setAlpha(125);
					}
					// Toggles the tapped view's selected state after its alpha has been changed to
					// match.
					nView.setSelected(!nIsSelected);
				}
			}
		});
		mContentView.addView(nBt, nParams);
	}

	// 项目点击监听
	public interface onItemSelectedListener {
		public void onItemSelected(View v, int aPosition);
	}
}
