/*
 * Shows every row of the ProviderConstants.Media content as a thumbnail grid. Queries run
 * asynchronously through QueryHandler. startQuery shows the progress bar, and onQueryComplete puts
 * the cursor into MediaAdapter and then shows either the grid or the empty text. A
 * ContentObserver, registered in onStart and removed in onStop, runs the query again on any change
 * under the media URI, and onResume also starts a query. Thumbnails load through one ImageFetcher
 * that is paused in onPause and resumed in onResume.
 */
package com.evdavel.zsight.ui.fragment;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.ui.activity.ImageDetailActivity;
import com.evdavel.zsight.ui.activity.MainActivity;
import com.evdavel.zsight.ui.adapter.MediaAdapter;
import com.evdavel.zsight.ui.view.PictureVideoView;
import com.evdavel.zsight.utils.ImageCache;
import com.evdavel.zsight.utils.ImageFetcher;
import com.evdavel.zsight.utils.ImageResizer;
import com.evdavel.zsight.utils.Utils;

public class StorageFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private static final int QUERY_ALL_MEDIA = 0;
	
	private MainActivity mActivity;
	private GridView mGridView = null;
	private ProgressBar mProgressBar = null;
	private TextView mEmpty = null;
	
	private int mImageThumbSize;
	private QueryHandler mQueryHandler;
	private MediaAdapter mAdapter;
	private ImageResizer mImageWorker;
	
	/**
	 * A Handler is supplied, so onChange runs on that handler's thread; each change starts a full
	 * new query.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {  
	    @Override
	    public void onChange(boolean selfChange) {
	    	startQuery();
	    };  
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity, or this cast throws.
		mActivity = (MainActivity) getActivity();
		Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int margin = res.getDimensionPixelSize(R.dimen.image_thumbnail_margin);
        int space = res.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        // Thumbnail side: screen width minus two margins and two spacings, split three ways, minus
        // 10. For example, width 1080, margin 8 and spacing 4 give (1080 - 16 - 8) / 3 - 10 = 342.
        mImageThumbSize = dm.widthPixels - margin * 2 - space * 2;
        mImageThumbSize /= 3;
        mImageThumbSize -= 10;
        mQueryHandler = new QueryHandler(mActivity);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
        // Memory cache bytes are 1 MiB times the value from Utils.getMemoryClass, divided by 3; a
        // value of 48 gives 16 MiB.
        cacheParams.memCacheSize = 1048576 * Utils.getMemoryClass(mActivity) / 3;
		mImageWorker = new ImageFetcher(mActivity, mImageThumbSize);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(mActivity, cacheParams));
    	// Starts without a cursor, which onQueryComplete supplies; the flag makes the adapter
    	// watch its cursor for content changes.
    	mAdapter = new MediaAdapter(mActivity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, mImageThumbSize);
    	mAdapter.setImageWorker(mImageWorker);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_grid_fragment, container, false);
		mGridView = (GridView) view.findViewById(R.id.picture_video);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it is not also delivered as an item
				// click.
				return true;
			}
		});
		mGridView.setAdapter(mAdapter);
		mProgressBar = (ProgressBar) view.findViewById(R.id.picture_video_loading);
		mEmpty = (TextView) view.findViewById(R.id.picture_video_empty);
		// Tapping the activity's title scrolls the grid back to the first item.
		mActivity.setListener(R.id.title_content, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGridView.setSelection(0);
			}
		});
		return view;
	}
	
	@Override
	public void onStart() {
		// Re-query whenever the media content changes
		mActivity.getContentResolver().registerContentObserver(ProviderConstants.Media.CONTENT_URI, true, mObserver);
		super.onStart();
	}
	
    @Override
	public void onResume() {
		super.onResume();
		startQuery();
		// Lets the ImageFetcher run thumbnail loads again after onPause stopped them.
		mImageWorker.setExitTasksEarly(false);
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}
    
	@Override
	public void onPause() {
		super.onPause();
		mImageWorker.setExitTasksEarly(true);
	}
	
	@Override
	public void onStop() {
		// Drops the cursor while stopped; CursorAdapter.changeCursor closes the old one, and the
		// next resume or observer query refills the grid.
		mAdapter.changeCursor(null);
		mActivity.getContentResolver().unregisterContentObserver(mObserver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cancels a pending query so onQueryComplete does not touch views after destruction.
		mQueryHandler.cancelOperation(QUERY_ALL_MEDIA);
		if (mAdapter != null) {
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}
	
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Any exception while swapping the cursor or updating the views is printed and then
			// swallowed.
			try {
				mAdapter.changeCursor(cursor);
				if (mAdapter.getCount() > 0) {
					mGridView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					mEmpty.setVisibility(View.GONE);
				} else {
					mGridView.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					mEmpty.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onQueryComplete(token, cookie, cursor);
		}

	}
	
	private void startQuery() {
		// The QUERY_ALL_MEDIA token lets onDestroy cancel the query; with no selection or sort
		// order, every row comes back in the provider's default order.
		mQueryHandler.startQuery(QUERY_ALL_MEDIA, null, ProviderConstants.Media.CONTENT_URI,
				new String[] { "_id", "type", "picture", "video" }, null, null, null);
		mGridView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.GONE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only PictureVideoView cells open the detail screen; clicks on any other view do nothing.
		if (v instanceof PictureVideoView) {
			PictureVideoView view = (PictureVideoView) v;
			final Intent intent = new Intent(mActivity, ImageDetailActivity.class);
			intent.putExtra("picture_video_position", position);
			intent.putExtra("picture_video_type", view.isVideo);
			intent.putExtra("picture_video_picture", view.picture);
			intent.putExtra("picture_video_video", view.video);
			// The total count is sent along with the position, so the detail screen knows the size
			// of the set it is placed in.
			intent.putExtra("picture_video_count", mAdapter.getCount());
			startActivity(intent);
		}
	}
}
