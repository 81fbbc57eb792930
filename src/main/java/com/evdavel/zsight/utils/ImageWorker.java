package com.evdavel.zsight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;

import com.evdavel.zsight.ui.view.PictureVideoView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads bitmaps into PictureVideoViews off the main thread: from the memory cache at once, else
 * from the disk cache or processBitmap (subclasses decode the file) on a worker thread. A view
 * that is given other data, or cancelled, drops the load it had; the result always reaches the
 * view through setPicture (null when nothing could be loaded).
 */
public abstract class ImageWorker {

	private static final int FADE_IN_TIME = 200;

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageWorker");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	/** The load each view is waiting for; touched on the main thread only. */
	private static final Map<PictureVideoView, BitmapLoad> sLoads = new WeakHashMap<PictureVideoView, BitmapLoad>();

	protected Context mContext;
	private ImageCache mImageCache;
	private int mLoadingImage;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;

	protected ImageWorker(Context aContext) {
		mContext = aContext;
	}

	/**
	 * Shows the bitmap for the data (a file path) in the view: at once when the memory cache has
	 * it, otherwise the loading image until the worker is done.
	 */
	public void loadImage(Object aData, PictureVideoView aView) {
		String nKey = String.valueOf(aData);
		Bitmap nBitmap = (mImageCache != null) ? mImageCache.getBitmapFromMemCache(nKey) : null;
		if (nBitmap != null) {
			cancelWork(aView);
			aView.setPicture(nBitmap);
			return;
		}
		BitmapLoad nLoad = sLoads.get(aView);
		if (nLoad != null && nLoad.mKey.equals(nKey)) {
			return; // already on its way
		}
		cancelWork(aView);
		aView.setDrawable(mLoadingImage != 0 ? mContext.getResources().getDrawable(mLoadingImage) : null);
		nLoad = new BitmapLoad(aData, nKey, aView);
		sLoads.put(aView, nLoad);
		sExecutor.execute(nLoad);
	}

	/**
	 * Drops the load the view waits for, if any.
	 */
	public static void cancelWork(PictureVideoView aView) {
		if (aView == null) {
			return;
		}
		BitmapLoad nLoad = sLoads.remove(aView);
		if (nLoad != null) {
			nLoad.mCancelled = true;
		}
	}

	/**
	 * Forgets the key's bitmap in the memory and disk caches.
	 */
	public void deleteCache(String aKey) {
		if (mImageCache != null) {
			mImageCache.remove(aKey);
		}
	}

	public void setImageCache(ImageCache aCache) {
		mImageCache = aCache;
	}

	public void setImageFadeIn(boolean aFadeIn) {
		mFadeInBitmap = aFadeIn;
	}

	/**
	 * Drawable shown while a bitmap loads; 0 for none.
	 */
	public void setLoadingImage(int aResId) {
		mLoadingImage = aResId;
	}

	/**
	 * While true (the screen is paused), loads end without work and without touching their views.
	 */
	public void setExitTasksEarly(boolean aExitTasksEarly) {
		mExitTasksEarly = aExitTasksEarly;
	}

	/**
	 * Makes the bitmap for the data, on a worker thread; null when it cannot.
	 */
	protected abstract Bitmap processBitmap(Object aData);

	private class BitmapLoad implements Runnable {
		final Object mData;
		final String mKey;
		final WeakReference<PictureVideoView> mView;
		volatile boolean mCancelled = false;

		BitmapLoad(Object aData, String aKey, PictureVideoView aView) {
			mData = aData;
			mKey = aKey;
			mView = new WeakReference<PictureVideoView>(aView);
		}

		private boolean isDropped() {
			return mCancelled || mExitTasksEarly;
		}

		@Override
		public void run() {
			Bitmap nBitmap = null;
			try {
				if (!isDropped() && mImageCache != null) {
					nBitmap = mImageCache.getBitmapFromDiskCache(mKey);
				}
				if (nBitmap == null && !isDropped()) {
					nBitmap = processBitmap(mData);
				}
				if (nBitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(mKey, nBitmap);
				}
			} catch (Exception e) {
				LogUtils.e(true, "ImageWorker " + mKey + ": " + e.getMessage());
			}
			final Bitmap nResult = nBitmap;
			sMainHandler.post(new Runnable() {
				@Override
				public void run() {
					PictureVideoView nView = mView.get();
					if (nView == null || sLoads.get(nView) != BitmapLoad.this) {
						return;
					}
					sLoads.remove(nView);
					if (isDropped()) {
						return;
					}
					nView.setPicture(nResult);
					if (mFadeInBitmap && nResult != null) {
						AlphaAnimation nFade = new AlphaAnimation(0f, 1f);
						nFade.setDuration(FADE_IN_TIME);
						nView.startAnimation(nFade);
					}
				}
			});
		}
	}
}
