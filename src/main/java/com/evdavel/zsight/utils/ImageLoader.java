/*
 * Shows images in ImageView widgets from three tiers: a two-level memory cache, a disk cache keyed
 * by the MD5 of the URL, and an HTTP download. loadImage derives a sized key and tags the view
 * with it. It then either shows a cached bitmap or starts an ImageLoadTask, which reads disk or
 * network off the UI thread and then caches the result. The view tag lets a late result skip a
 * view that now wants another image, and every loadImage call postpones a purge of both memory
 * caches.
 */
package com.evdavel.zsight.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evdavel.zsight.activity.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private static final int MAX_CAPACITY = 10;
	private static final long DELAY_BEFORE_PURGE = 10 * 1000;
	
	private int defaultImageId;
	
	/**
	 * Access-ordered map (third constructor argument true). When an insert brings it to 11
	 * entries, the least recently used entry moves to mSecondLevelCache as a soft reference
	 * instead of being dropped.
	 */
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(MAX_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > MAX_CAPACITY) {
				mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Soft references may be cleared by the garbage collector under memory pressure;
	 * getFromSecondLevelCache then removes the stale key.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(MAX_CAPACITY / 2);
	
	private Runnable mClearCache = new Runnable() {
		@Override
		public void run() {
			clear();
		}};
	/**
	 * A Handler built with no Looper argument binds to the constructing thread's Looper, which
	 * must exist; clear runs on that thread.
	 */
	private Handler mPurgeHandler = new Handler();
	
	/**
	 * Removing before posting keeps a single pending purge, so the caches empty 10 seconds after
	 * the latest loadImage call.
	 */
	private void resetPurgeTimer() {
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}
	
	private void clear() {
		mFirstLevelCache.clear();
		mSecondLevelCache.clear();
	}
	
	public Bitmap getBitmapFromCache(String key) {
		Bitmap bitmap = getFromFirstLevelCache(key);
		if (bitmap == null) {
			bitmap = getFromSecondLevelCache(key);
		}
		return bitmap;
	}
	
	private Bitmap getFromSecondLevelCache(String key) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> reference = mSecondLevelCache.get(key);
		if (reference != null) {
			bitmap = reference.get();
			if (bitmap == null) {
				mSecondLevelCache.remove(key);
			}
		}
		return bitmap;
	}
	
	private Bitmap getFromFirstLevelCache(String key) {
		synchronized (mFirstLevelCache) {
			final Bitmap bitmap = mFirstLevelCache.get(key);// 如果找到的话，把元素重新放入linkedhashmap，使其成为最近使用的元素
			if (bitmap != null) {
				mFirstLevelCache.remove(key);
				mFirstLevelCache.put(key, bitmap);
			}
			return bitmap;
		}
	}
	
	public void setDefaultImageRes(int aImageId) {
		this.defaultImageId = aImageId;
	}
	
	/**
	 * The key is aUrl with "_" plus aPercent inserted before its last ".jpg", so "img/a.jpg" with
	 * "50" gives "img/a_50.jpg"; a URL without ".jpg" is kept as is. A null URL gives an empty
	 * key, which shows the default image and starts no task, since only keys longer than 5
	 * characters are fetched.
	 */
	public void loadImage(String aUrl, ImageView aCtlImage,String aPercent) {
		String lPath = "";
		if (aUrl == null) {
			lPath = "";
		}else{
			int lExtIndex = aUrl.lastIndexOf(".jpg");
			lPath = lExtIndex < 0 ? aUrl : aUrl.substring(0, lExtIndex) + "_" + aPercent + aUrl.substring(lExtIndex);
		}
		resetPurgeTimer();
		// The tag is set before any lookup so that ImageLoadTask.onPostExecute can compare it with
		// the key it holds and skip a view that was reused for another image.
		aCtlImage.setTag(lPath);
		Bitmap bitmap = getBitmapFromCache(lPath);
		if (bitmap == null) {
			aCtlImage.setImageResource(defaultImageId);
			if (lPath.length() > 5) {
				ImageLoadTask task = new ImageLoadTask();
				task.execute(lPath, aCtlImage);
			}
		} else {
			if(aCtlImage.getTag().equals(lPath)) {
				aCtlImage.setImageBitmap(bitmap);
				final ProgressBar pb = (ProgressBar)aCtlImage.getTag(R.id.image_pb_tag);
				if (pb != null) {
					pb.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void addImage2Cache(String aUrl,Bitmap value){
		
		if (value == null || aUrl == null) {
			return;
		}
		synchronized (mFirstLevelCache) {
			mFirstLevelCache.put(aUrl, value);
		}
		
	}
	
	
	
	
	// 从本地缓存加载图片
	private Bitmap loadImageFromSDCard(String url) {
		String fileName = Utils.DIR_IMAGE_CACHE + MD5Utils.MD5(url);
		File file = new File(fileName); 
		if(!file.exists())
			return null;
		
		return Utils.decodeFile(fileName,-1, -1, false);
	}
	
	private boolean saveBitmap(Bitmap aBmp,String aUrl){
		String lFileName = Utils.DIR_IMAGE_CACHE + MD5Utils.MD5(aUrl);
		return Utils.savePic(lFileName, aBmp, null);
	}
	

	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		ImageView imageView;
		@Override
		protected Bitmap doInBackground(Object... aParams) {
			url = (String)aParams[0];
			imageView = (ImageView)aParams[1];
			Bitmap bitmap = null;
			// Disk is tried before the network, and a downloaded bitmap is written back to disk so
			// a later memory miss avoids the download.
			bitmap = loadImageFromSDCard(url);
			if (bitmap == null)
			{
				bitmap = loadImageFromInternet(url);
				saveBitmap(bitmap, url);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap aResult) {
			if (aResult == null) {
				return;
			}
			if (aResult != null) {
				addImage2Cache(url, aResult);
				if(imageView.getTag().equals(url)){
					imageView.setImageBitmap(aResult);
					final ProgressBar pb = (ProgressBar)imageView.getTag(R.id.image_pb_tag);
					if (pb != null) {
						pb.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Each call opens its own AndroidHttpClient and closes it in the outer finally, whether the
	 * call ends in success, a non-200 status or an exception. A status other than 200 is logged
	 * and yields null; an exception is printed and the method returns the bitmap as it stands,
	 * usually null.
	 */
	public Bitmap loadImageFromInternet(String url) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		HttpParams params = httpClient.getParams();
		// Connection timeout is 5000 ms; the next setting is a socket buffer size in bytes, not a
		// read timeout.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSocketBufferSize(params, 5000);
		HttpResponse response;
		InputStream inputStream = null;
		Bitmap bitmap = null;
		HttpGet httpRequest = null;
		try {
			httpRequest = new HttpGet(url);
			response = httpClient.execute(httpRequest);
			int stateCode = response.getStatusLine().getStatusCode();
			if (stateCode != 200) {
				LogUtils.e(String.format("%s func [loadImage] stateCode=%s", TAG,stateCode));
				return null;
			}
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					inputStream = entity.getContent();
					bitmap = BitmapFactory.decodeStream(inputStream);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (ClientProtocolException ex) {
			httpRequest.abort();
			ex.printStackTrace();
		} catch (Exception ex) {
			// the request is null when the url could not be parsed
			if (httpRequest != null) {
				httpRequest.abort();
			}
			ex.printStackTrace();
		} finally {
			httpClient.close();
		}
		return bitmap;
	}
}
