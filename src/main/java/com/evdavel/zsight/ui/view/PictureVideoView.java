/*
 * A frame that inflates one item layout holding a picture image and a video-marker image, and
 * exposes setters for each. setPicture leaves the current image in place when given null. When a
 * Handler was set, setPicture sends it an empty message: 0x131 for a null bitmap and 0x130
 * otherwise. setPictureDrawable sets the picture view's background, while setDrawable sets its
 * image content.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdavel.zsight.activity.R;

public class PictureVideoView extends FrameLayout {

	private ImageView mPicture;
	private ImageView mVideo;
	public int id;
	public boolean isVideo;
	public String video;
	public String picture;
	private Handler mHandler;

	public PictureVideoView(Context context) {
		super(context);
		initView(context);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public PictureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Both constructors call this; the check stops the item layout being inflated and added a
		// second time.
		if (mPicture == null || mVideo == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.picture_video_item, null);
			mPicture = (ImageView) view.findViewById(R.id.picture_video_picture);
			mVideo = (ImageView) view.findViewById(R.id.picture_video_isvideo);
			this.addView(view);
		}
	}

	public void setVideo(boolean isvideo) {
		if (isvideo) {
			mVideo.setVisibility(View.VISIBLE);
		} else {
			// GONE also removes the marker from layout, not just from view.
			mVideo.setVisibility(View.GONE);
		}
	}

	public void setPicture(Bitmap bitmap) {
		boolean isError = false;
		if (bitmap == null) {
			isError = true;
		} else {
			mPicture.setImageBitmap(bitmap);
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(isError ? 0x131 : 0x130);
		}
	}

	public void setVideoDrawable(int aResId) {
		mVideo.setImageResource(aResId);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		mPicture.setScaleType(scaleType);
	}

	public void setDrawable(Drawable drawable) {
		mPicture.setImageDrawable(drawable);
	}

	public Drawable getDrawable() {
		return mPicture.getDrawable();
	}

	@SuppressWarnings("deprecation")
	public void setPictureDrawable(Drawable drawable) {
		mPicture.setBackgroundDrawable(drawable);
	}
}
