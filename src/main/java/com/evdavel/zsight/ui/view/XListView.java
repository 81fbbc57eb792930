package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;

import java.util.Date;

/**
 * A ListView with a pull-to-refresh header (layout xlistview_header) as its position 0 and a
 * load-more footer (XListViewFooter). Pulling the header down further than its own height and
 * letting go calls onRefresh once, until stopRefresh. With loading more on, pulling up at the
 * end of the list or tapping the footer calls onLoadMore once, until stopLoadMore; nothing more
 * loads while isAllLoadFinish is set.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	/** The header follows the finger at this fraction of its move. */
	private static final float OFFSET_RATIO = 1.8f;
	/** How far, in px, the end of the list must be pulled up to load more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/** Set when every page is loaded: the footer then loads nothing more. */
	public boolean isAllLoadFinish = false;

	private IXListViewListener mListener;
	private float mLastY = -1;

	private LinearLayout mHeaderView;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderHeight;
	private int mHeaderVisible = 0;
	private boolean mRefreshing = false;
	private boolean mShowRefreshProgress = true;

	private XListViewFooter mFooterView;
	private boolean mFooterAdded = false;
	private boolean mPullLoadEnable = false;
	private boolean mLoading = false;
	private float mPullUp = 0;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The header's content keeps its height and is clipped by a holder whose height is the
		// part pulled into view.
		mHeaderView = new LinearLayout(context);
		mHeaderView.setGravity(Gravity.BOTTOM);
		View content = LayoutInflater.from(context).inflate(R.layout.xlistview_header, mHeaderView,
				false);
		mHeaderView.addView(content);
		int h = content.getLayoutParams().height;
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), h > 0
				? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = content.getMeasuredHeight();
		mHeaderArrow = content.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = content.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) content.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) content.findViewById(R.id.xlistview_header_time);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		setHeaderState(STATE_NORMAL);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new XListViewFooter(context);
		mFooterView.show(false);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in before the first adapter, as old ListViews require.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterView.show(enable);
		if (enable && !isAllLoadFinish) {
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/** The header shows no progress bar while refreshing. */
	public void setdisableProgessBar() {
		mShowRefreshProgress = false;
	}

	public void SetallLoadFinish(boolean finish) {
		isAllLoadFinish = finish;
	}

	public void setLoadFinishString(int resId) {
		mFooterView.getmHintView().setText(resId);
		mFooterView.getmHintView().setVisibility(View.VISIBLE);
	}

	public void setProgressBar(int visibility) {
		mFooterView.setProgressBarVisibility(visibility);
	}

	public XListViewFooter getmFooterView() {
		return mFooterView;
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderTime.setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
			setHeaderState(STATE_NORMAL);
			setHeaderVisible(0);
		}
	}

	public void stopLoadMore() {
		mLoading = false;
		if (isAllLoadFinish) {
			// Keeps the text the caller set for the end of the list.
			mFooterView.setProgressBarVisibility(View.GONE);
			mFooterView.getmHintView().setVisibility(View.VISIBLE);
		} else {
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	private void startLoadMore() {
		if (!mPullLoadEnable || mLoading || isAllLoadFinish) {
			return;
		}
		mLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderVisible(int height) {
		mHeaderVisible = Math.max(0, height);
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = mHeaderVisible;
		mHeaderView.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgress.setVisibility(state == STATE_REFRESHING && mShowRefreshProgress
				? View.VISIBLE : View.GONE);
		mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
				: state == STATE_REFRESHING ? R.string.xlistview_header_hint_loading
				: R.string.xlistview_header_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && (mHeaderVisible > 0 || deltaY > 0)) {
				setHeaderVisible(mHeaderVisible + (int) (deltaY / OFFSET_RATIO));
				if (!mRefreshing) {
					setHeaderState(mHeaderVisible > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				setSelection(0);
			} else if (mPullLoadEnable && !mLoading && !isAllLoadFinish
					&& getLastVisiblePosition() == getCount() - 1 && (mPullUp > 0 || deltaY < 0)) {
				mPullUp = Math.max(0, mPullUp - deltaY / OFFSET_RATIO);
				mFooterView.setState(mPullUp > PULL_LOAD_MORE_DELTA ? XListViewFooter.STATE_READY
						: XListViewFooter.STATE_NORMAL);
			}
			break;
		default:
			mLastY = -1;
			if (mHeaderVisible > 0) {
				if (!mRefreshing && mHeaderVisible > mHeaderHeight) {
					mRefreshing = true;
					setHeaderState(STATE_REFRESHING);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				setHeaderVisible(mRefreshing ? mHeaderHeight : 0);
			}
			if (mPullUp > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			mPullUp = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
