package com.evdavel.zsight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker whose bitmaps are decoded no larger than needed for a square of imageSize
 * pixels.
 */
public abstract class ImageResizer extends ImageWorker {

	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context aContext, int aImageSize) {
		super(aContext);
		mImageWidth = aImageSize;
		mImageHeight = aImageSize;
	}

	/**
	 * Decodes the file, halving its size while both sides stay at least the requested ones; e.g.
	 * a 1280x720 picture asked for 300x300 comes out 640x360. Null when it is no picture.
	 */
	public static Bitmap decodeBitmapFromFile(String aFileName, int aReqWidth, int aReqHeight) {
		BitmapFactory.Options nOptions = new BitmapFactory.Options();
		nOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(aFileName, nOptions);
		nOptions.inSampleSize = calculateInSampleSize(nOptions.outWidth, nOptions.outHeight, aReqWidth, aReqHeight);
		nOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(aFileName, nOptions);
	}

	static int calculateInSampleSize(int aWidth, int aHeight, int aReqWidth, int aReqHeight) {
		int nSampleSize = 1;
		while (aWidth / (nSampleSize * 2) >= aReqWidth && aHeight / (nSampleSize * 2) >= aReqHeight) {
			nSampleSize *= 2;
		}
		return nSampleSize;
	}
}
