/*
 * Shows media rows (pictures and videos) from the media content provider in a swipeable pager,
 * where the user can play videos and delete entries. onCreate builds the pager and adapter from
 * intent extras, then an AsyncQueryHandler loads the rows into MediaDetailAdapter, and a
 * ContentObserver re-queries when the provider changes. Buttons are forwarded to the current
 * page's ImageDetailFragment through callAction. A delete goes from the confirmation dialog to
 * startDelete to onDeleteComplete, and mDeleteItem and mCurrentId carry the page to restore across
 * each asynchronous re-query. isPlaying blocks swiping, defers re-queries and changes what back
 * does.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.ui.adapter.MediaDetailAdapter;
import com.evdavel.zsight.ui.fragment.ImageDetailFragment;
import com.evdavel.zsight.utils.ImageCache;
import com.evdavel.zsight.utils.ImageFetcher;
import com.evdavel.zsight.utils.ImageResizer;
import com.evdavel.zsight.utils.ImageWorker;
import com.evdavel.zsight.utils.LogUtils;

/**
 * The OnLocalPlayListener methods that take a page position act only when that position equals the
 * pager's current item.
 */
public class ImageDetailActivity extends BaseFragmentActivity implements View.OnClickListener, OnLocalPlayListener {
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Token for startQuery and cancelOperation; onQueryComplete treats every result the same,
	 * whatever its token.
	 */
	private static final int QUERY_ALL_MEDIA = 0;
	private static final int DELETE_MEDIA = 1;
	/**
	 * Values for dialog(which); any other value makes dialog() return without showing anything.
	 */
	private static final int DIALOG_WIHCH_DELETE = 2;
	private static final int DIALOG_WIHCH_SYNCERROR = 3;
	private ViewPager mPager;
	private LinearLayout mPlayAction;
	private ProgressBar mLoading;
	/**
	 * When non-empty, queries return only rows whose video column equals this path; it is cleared
	 * after a successful delete of an item with a picture path.
	 */
	private String mPath = null;
	public View top_Title;
	public View bottom_Button;
	/**
	 * True while the current page plays a video: the pager swallows touches, the observer skips
	 * re-queries, and back leaves playback instead of the activity.
	 */
	public boolean isPlaying = false;
	/**
	 * The first query result only reveals the pager; later results also choose the page to show.
	 */
	private boolean isFirst = true;
	/**
	 * Set by insert() during playback, so that leaving playback triggers a re-query.
	 */
	private boolean hasChange = false;
	private QueryHandler mQueryHandler;
	private MediaDetailAdapter mAdapter;
	/**
	 * Pager index of the item pending deletion or to restore after a re-query; -1 means none.
	 */
	private int mDeleteItem = -1;
	/**
	 * Row _id of the page shown when playback ended with changes; onQueryComplete maps it back to
	 * a position because inserts can shift indices.
	 */
	private int mCurrentId = -1;
	private ImageResizer mImageWorker;
	/**
	 * A sync error reported for a page that was not current waits here until onPageSelected
	 * reaches that page.
	 */
	private boolean mSyncError = false;
	private int mSyncErrorPosition = -1;
	private Dialog mDialog;
	/**
	 * new Handler() binds to the thread that constructs the activity, so onChange runs there,
	 * alongside the query callbacks.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Changes made during playback are picked up later through hasChange and
			// onBackPressed.
			if (!isPlaying) {
				startQueryMedia();
			}
		};
	};

	private Button mDelete;
	private Button mSna;
	private Button mStop;
	private Button mVoice;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.image_detail_pager);
		super.onCreate(savedInstanceState);
		mQueryHandler = new QueryHandler(this);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("live_video_path")) {
				mPath = intent.getStringExtra("live_video_path");
			}
		}
		// initView can create the adapter from the count extra, so the pager has its size before
		// the asynchronous query returns.
		initView(intent);
		startQueryMedia();
		initImageWorker();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void initView(Intent intent) {
		setTitleStatus(R.id.back, View.VISIBLE);
		mLoading = (ProgressBar) findViewById(R.id.media_detail_loading);
		mPager = (ViewPager) findViewById(R.id.picture_pager);
		mLoading.setVisibility(View.VISIBLE);
		mPager.setVisibility(View.GONE);
		mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.image_detail_pager_margin));
		if (intent != null) {
			boolean isVideo = intent.getBooleanExtra("picture_video_type", false);
			if (isVideo) {
				this.setTitleContent(R.string.view_video);
			} else {
				this.setTitleContent(R.string.view_img);
			}
			// The count extra defaults to -1 when absent; the adapter is then created in
			// onQueryComplete instead.
			int size = intent.getIntExtra("picture_video_count", -1);
			if (size != -1) {
				if (mAdapter == null) {
					mAdapter = new MediaDetailAdapter(getSupportFragmentManager(), size);
				}
			}
			String picture = intent.getStringExtra("picture_video_picture");
			String video = intent.getStringExtra("picture_video_video");
			if (mAdapter != null) {
				// Seeds the adapter with the opened item's type and paths before any cursor
				// exists.
				mAdapter.setDefault(isVideo, picture, video);
			}
			mPager.setAdapter(mAdapter);
		}
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// setCurrentItem can fire this before the query completes, so the pager is
				// revealed here as well.
				if (mLoading.getVisibility() != View.GONE) {
					mLoading.setVisibility(View.GONE);
				}
				if (mPager.getVisibility() != View.VISIBLE) {
					mPager.setVisibility(View.VISIBLE);
				}
				// Changing page ends the play state and hides the playback controls.
				isPlaying = false;
				if (mPlayAction != null) {
					mPlayAction.setVisibility(View.GONE);
				}
				LogUtils.e(true, " position = " + position);
				if (mAdapter.isVideo(position)) {
					setTitleContent(R.string.view_video);
				} else {
					setTitleContent(R.string.view_img);
				}
				// Shows a sync error that was reported while this page was off screen.
				if (mSyncError && mSyncErrorPosition == position) {
					showWhichDialog(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Swallow touches (no paging) while a video is playing
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return isPlaying;
			}
		});
		// This listener is set before the jump, so moving to the start position goes through
		// onPageSelected.
		int postion = intent.getIntExtra("picture_video_position", -1);
		if (postion != -1) {
			mPager.setCurrentItem(postion);
		}
		
		mDelete = (Button) findViewById(R.id.btn_delete);
		mDelete.setOnClickListener(this);
		mPlayAction = (LinearLayout)findViewById(R.id.btn_play_action);
		mSna = (Button) findViewById(R.id.btn_sna);
		mSna.setOnClickListener(this);
		mStop = (Button) findViewById(R.id.btn_stop);
		mStop.setOnClickListener(this);
		mVoice = (Button) findViewById(R.id.btn_voice);
		mVoice.setOnClickListener(this);
		// Snapshot and voice stay disabled until startPlay reports that the current video is
		// playing.
		mSna.setEnabled(false);
		mVoice.setSelected(false);
		mVoice.setEnabled(false);
		top_Title = findViewById(R.id.top_layout);
		top_Title.setVisibility(View.VISIBLE);
		bottom_Button = findViewById(R.id.bottom_layout);
		bottom_Button.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The observer is active only between onStart and onStop; onStart does not re-query, so
		// changes made while stopped are not reloaded on return.
		getContentResolver().registerContentObserver(ProviderConstants.Media.CONTENT_URI, true, mObserver);
	}

	private void startQueryMedia() {
		String where = null;
		String[] args = null;
		// With no path, all media rows are loaded, in the provider's default order.
		if (!TextUtils.isEmpty(mPath)) {
			where = "video = ?";
			args = new String[] { mPath };
		}
		mQueryHandler.startQuery(QUERY_ALL_MEDIA, null, ProviderConstants.Media.CONTENT_URI, new String[] { "_id", "type",
				"picture", "video" }, where, args, null);
	}
	
	private void initImageWorker(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int height = metrics.heightPixels;
		final int width = metrics.widthPixels;
		// Sizing to the longest screen side lets one decoded image fit either orientation.
		final int longest = (height > width ? height : width);
		mImageWorker = new ImageFetcher(this, longest);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);
	}
	
	@Override
	public ImageWorker getImageWorker(){
	    return mImageWorker;
	}

	@Override
	protected void onStop() {
		super.onStop();
		getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	protected void onDestroy() {
		// Restores the shared audio flag to on for the next playback.
		ZsightApp.mIsOpenLocalPlaybackAudio = true;
		// Cancels a query not yet started, so onQueryComplete is not posted to a destroyed
		// activity.
		mQueryHandler.cancelOperation(QUERY_ALL_MEDIA);
		if (mAdapter != null) {
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			mAdapter.changeCursor(null);
			mAdapter.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Two switches run in turn: the first forwards snapshot and delete to the fragment, and
		// the second handles the rest, so delete both notifies the fragment and opens the dialog.
		final int id = v.getId();
		switch (id) {
		case R.id.btn_sna:
		case R.id.btn_delete:
			callAction(id, false, false);
			break;
		}
		
		switch (id) {
		case R.id.btn_delete:
			dialog(DIALOG_WIHCH_DELETE);
			break;
		// Only the delete dialog routes OK here; the sync error dialog's OK has its own listener.
		case R.id.okbt:
			isPlaying = false;
			callAction(id, false, true);
			deleteMedia();
			closeDialog();
			break;
		case R.id.btn_play:
		case R.id.btn_stop:
			// isVoice is the inverse of the shared audio flag, and isPause is true when stop was
			// not yet selected; after the toggle, snapshot and voice are enabled only while not
			// stopped.
			callAction(id, !ZsightApp.mIsOpenLocalPlaybackAudio, !mStop.isSelected());
			mStop.setSelected(!mStop.isSelected());
			mSna.setEnabled(!mStop.isSelected());
			mVoice.setEnabled(!mStop.isSelected());
			break;
		case R.id.btn_voice:
			// The shared audio flag follows the button: selected becomes off, unselected becomes
			// on.
			ZsightApp.mIsOpenLocalPlaybackAudio =  !mVoice.isSelected();
			callAction(id, ZsightApp.mIsOpenLocalPlaybackAudio, false);
			mVoice.setSelected(ZsightApp.mIsOpenLocalPlaybackAudio);
			break;
		case R.id.cancelbt:
			// Cancelling drops the pending index, so a later re-query keeps the current page.
			mDeleteItem = -1;
			callAction(id, false, false);
			closeDialog();
			break;
		}

	}

	private void closeDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Replaces any showing dialog, inflates the shared layout and configures its texts and buttons
	 * according to which.
	 */
	private void dialog(int which) {
		this.closeDialog();
		mDialog = new Dialog(this, R.style.CustomrTheme);
		mDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
		View view = LayoutInflater.from(this).inflate(R.layout.exit_dlg, null);
		mDialog.setContentView(view);
		TextView nTitle = (TextView) view.findViewById(R.id.title);
		TextView nMsg = (TextView) view.findViewById(R.id.message);
		Button nOkBt = (Button) view.findViewById(R.id.okbt);
		Button nCancelBt = (Button) view.findViewById(R.id.cancelbt);
		switch (which) {
		case DIALOG_WIHCH_DELETE:
			// The index is captured when the dialog opens; OK later deletes this item through
			// deleteMedia.
			mDeleteItem = mPager.getCurrentItem();
			boolean isVideo = mAdapter.isVideo(mDeleteItem);
			if (isVideo) {
				nTitle.setText(R.string.delete_video_title);
				nMsg.setText(R.string.delete_video_message);
			} else {
				nTitle.setText(R.string.delete_picture_title);
				nMsg.setText(R.string.delete_picture_message);
			}
			nOkBt.setText(R.string.ok);
			nOkBt.setOnClickListener(this);
			nCancelBt.setText(R.string.cancel);
			nCancelBt.setOnClickListener(this);
			mDialog.setCanceledOnTouchOutside(true);
			// Back or an outside touch counts as pressing cancel.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mDeleteItem = -1;
					callAction(R.id.cancelbt, false, false);
				}
			});
			break;
		case DIALOG_WIHCH_SYNCERROR:
			// The sync error dialog has a single OK that finishes the activity, and an outside
			// touch does not dismiss it.
			nCancelBt.setVisibility(View.GONE);
			view.findViewById(R.id.split).setVisibility(View.GONE);
			nTitle.setText(R.string.picture_video_loaded_error_title);
			nMsg.setText(R.string.picture_video_loaded_error_msg);
			nOkBt.setText(R.string.ok);
			nOkBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					finish();
				}
			});
			mDialog.setCanceledOnTouchOutside(false);
			break;
		default:
			return;
		}

		mDialog.show();
	}

	private void deleteMedia() {
		// Out-of-range indices, including -1 after a cancel, delete nothing.
		if (mDeleteItem < mAdapter.getCount() && mDeleteItem >= 0) {
			LogUtils.e(true, " mDeleteItem = " + mDeleteItem);
			int id = mAdapter.getId(mDeleteItem);
			// Deletes by row _id, so the row goes even if the cursor order changes first.
			mQueryHandler.startDelete(DELETE_MEDIA, null, ProviderConstants.Media.CONTENT_URI, "_id =?", new String[] { id + "" });
		}
	}

	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Any exception while applying the result is printed and the result is dropped.
			try {
				LogUtils.e(true, " ========================== mDeleteItem = " + mDeleteItem);
				int size = 0;
				if (cursor != null) {
					size = cursor.getCount();
				}

				if (mAdapter == null) {
					mAdapter = new MediaDetailAdapter(getSupportFragmentManager(), size);
					mPager.setAdapter(mAdapter);
				}
				mAdapter.changeCursor(cursor);
				if (size == 0) {
					// An empty result leaves the activity; callers reset isPlaying before
					// querying, so this reaches the default back handling.
					onBackPressed();
				}
				else {
					if (mLoading.getVisibility() != View.GONE) {
						mLoading.setVisibility(View.GONE);
					}
					if (mPager.getVisibility() != View.VISIBLE) {
						mPager.setVisibility(View.VISIBLE);
					}
					if (isFirst) {
						isFirst = false;
					}
					else {
						// Example: if row _id 17 is now at position 2 after inserts, mDeleteItem
						// becomes 2 and page 2 is shown.
						if (mCurrentId != -1) {
							mDeleteItem = mAdapter.getPosition(mCurrentId);
							mCurrentId = -1;
						}
						int postion = mDeleteItem;
						// Keep the same index after a delete. If the last item was deleted, go
						// back one: with 5 items, deleting index 4 gives size 4, so page 3 is
						// shown. With no pending index the current page is kept. Any other value
						// goes to page 0.
						if (mDeleteItem >= 0 && mDeleteItem < size) {
							mPager.setCurrentItem(mDeleteItem);
						} else if (mDeleteItem == size) {
							mPager.setCurrentItem(mDeleteItem - 1);
							postion = mDeleteItem - 1;
						} else if (mDeleteItem == -1) {
							postion = Math.min(mPager.getCurrentItem(), size - 1);
							mPager.setCurrentItem(postion);
						} else {
							mPager.setCurrentItem(0);
							postion = 0;
						}
						if (mAdapter.isVideo(postion)) {
							setTitleContent(R.string.view_video);
						} else {
							setTitleContent(R.string.view_img);
						}
						// Clears the pending index so the next observer-driven query keeps the
						// current page.
						mDeleteItem = -1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			LogUtils.e(true, " ************************* " );
			if (result > 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				// The picture path is read before clear() removes that slot.
				String path = mAdapter.getPicture(mDeleteItem);
				LogUtils.e(true, " path = " + path);
				mAdapter.clear(mDeleteItem);
				if (!TextUtils.isEmpty(path)) {
					mImageWorker.deleteCache(path);
					// Later queries then cover all media instead of the single-video filter.
					mPath = null;
				}
			}
			super.onDeleteComplete(token, cookie, result);
		}
	}

	@Override
	public void onBackPressed() {
		// During playback, back exits playback: it restores portrait, the title and action bars
		// and the fragment state, and re-queries only if inserts happened.
		if (isPlaying) {
			ZsightApp.mIsOpenLocalPlaybackAudio = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mPlayAction.setVisibility(View.GONE);
			cancelAnimation(false, top_Title, bottom_Button);
			callAction(R.id.back, false, false);
			isPlaying = false;
			if (hasChange) {
				if (mLoading.getVisibility() != View.VISIBLE) {
					mLoading.setVisibility(View.VISIBLE);
				}
				if (mPager.getVisibility() != View.INVISIBLE) {
					mPager.setVisibility(View.INVISIBLE);
				}
				// Saves the row id instead of the index, because the re-query may reorder rows.
				mCurrentId = mAdapter.getId(mPager.getCurrentItem());
				hasChange = false;
				startQueryMedia();
			}
		} else {
			super.onBackPressed();
		}
	}
	private void callAction(int id, boolean isVoice, boolean isPause){
		int item = mPager.getCurrentItem();
		// Actions go to the fragment only while playing or when the current page is a video, and
		// only if it is an ImageDetailFragment.
		if(isPlaying || mAdapter.isVideo(item)){
			Fragment fragment = mAdapter.getFragment(item);
			if(fragment instanceof ImageDetailFragment){
				((ImageDetailFragment)fragment).doAction(id, isVoice, isPause);
			}
		}
	}

	@Override
	public Uri insert(int id, Object... args) {
		hasChange = true;
		return super.insert(id, args);
	}

	@Override
	public void startPlay(int position, int status) {
		boolean play = (status == ImageDetailFragment.PLAY ? true : false);
		int item = mPager.getCurrentItem();
		LogUtils.d(true, " item =" + item + " ****** position = " + position + " ****** play = " + play );
		// Reports from pages other than the current one are ignored.
		if (position == item) {
			mSna.setEnabled(play);
			mVoice.setEnabled(play);
			mVoice.setSelected(ZsightApp.mIsOpenLocalPlaybackAudio);
			mStop.setSelected(play ? false : true);
			
			// Once playing, a later pause report leaves isPlaying true, so the pager stays locked
			// until back or a page change clears it.
			if (!isPlaying) {
				isPlaying = play;
				mPlayAction.setVisibility(play ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public View getTitleView() {
		return top_Title;
	}

	@Override
	public View getActionView() {
		return bottom_Button;
	}

	@Override
	public void setRequestedOrientation(int position, int requestedOrientation) {
		// Orientation requests are honoured only from the current page; mPager is checked because
		// this can be called before initView runs.
		if (mPager != null) {
			int item = mPager.getCurrentItem();
			LogUtils.d(true, " item =" + item + " ****** position = " + position);
			if (position == item) {
				setRequestedOrientation(requestedOrientation);
			}
		}
	}

	@Override
	public int getCurrentItem() {
		return mPager.getCurrentItem();
	}

	@Override
	public void showWhichDialog(int position) {
		// The error is stored first; if the page is current, the dialog shows now and the stored
		// error is cleared, otherwise onPageSelected shows it later.
		mSyncError = true;
		mSyncErrorPosition = position;
		int item = mPager.getCurrentItem();
		if (position == item) {
			mDelete.setEnabled(false);
			dialog(DIALOG_WIHCH_SYNCERROR);
			mSyncError = false;
			mSyncErrorPosition = -1;
		}
	}
	
	@Override
	public void startAnimation(boolean isPlayView, View... args){
		if(isPlayView){
			super.startAnimation(isPlayView, args);
		}
		else{
			if (args != null) {
				for (View arg : args) {
					if (arg.getVisibility() != View.VISIBLE) {
						arg.setVisibility(View.VISIBLE);
					} else {
						arg.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
