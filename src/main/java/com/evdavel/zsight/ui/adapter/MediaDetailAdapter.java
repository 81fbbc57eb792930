/*
 * Supplies a view pager with one ImageDetailFragment per media entry. While a cursor is open, each
 * page reads its type, picture and video columns from that cursor; otherwise mSize pages are all
 * built from the defaults given to setDefault. Fragments created by getItem are kept in a sparse
 * array keyed by position, so callers can reach them and so clear() and destroyItem can cancel
 * their work. changeCursor swaps in a new cursor and closes the old one, and getItemPosition makes
 * every page rebuild after notifyDataSetChanged. The cursor-based lookups move the shared cursor,
 * so each call changes its row for any other reader.
 */
package com.evdavel.zsight.ui.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evdavel.zsight.ui.fragment.ImageDetailFragment;
import com.evdavel.zsight.utils.LogUtils;

public class MediaDetailAdapter extends FragmentStatePagerAdapter {

    private Cursor mCursor;
    /**
     * Page count used only while there is no open cursor; changeCursor overwrites it with the new
     * cursor's row count.
     */
    private int mSize;
    private boolean mIsVideo;
    private String mPicture;
    private String mVideo;
    /**
     * Pages created by getItem, keyed by position; destroyItem, clear(int) and clear() remove
     * entries so stale fragments are not returned.
     */
    private SparseArray<Fragment> mArray = new SparseArray<Fragment>();

    public MediaDetailAdapter(FragmentManager fm, int size) {
        super(fm);
        mSize = size;
    }

    /**
     * Must run before getItem is used without an open cursor, otherwise getItem throws when both
     * picture and video are empty.
     */
    public void setDefault(boolean isVideo, String picture, String video) {
        mIsVideo = isVideo;
        mPicture = picture;
        mVideo = video;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public Fragment getFragment(int position) {
        return mArray.get(position);
    }

    /**
     * Closes the cursor but keeps the reference, so getCount falls back to mSize afterwards and
     * the cursor lookups use the defaults.
     */
    public void clear() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        int size = mArray.size();
        Fragment fragment = null;
        for (int i = 0; i < size; i++) {
            fragment = getFragment(mArray.keyAt(i));
            if (fragment instanceof ImageDetailFragment) {
                ((ImageDetailFragment) fragment).cancelWork();
            }
        }
        mArray.clear();
    }

    /**
     * Removes the entry only when it is an ImageDetailFragment; a missing or other fragment is
     * left in place.
     */
    public void clear(int position) {
        Fragment f = getFragment(position);
        if (f instanceof ImageDetailFragment) {
            ((ImageDetailFragment) f).cancelWork();
            mArray.remove(position);
        }
    }

    /**
     * Same-cursor calls do nothing, not even a refresh. The old cursor is closed here, so callers
     * must not keep using it. A null cursor leaves mSize at its last value, so the page count
     * stays at the old row count.
     */
    public void changeCursor(Cursor cursor) {
        if (mCursor != cursor) {
            Cursor old = mCursor;
            mCursor = cursor;
            if (old != null) {
                old.close();
            }
            
            if (mCursor != null && !mCursor.isClosed()) {
                mSize = mCursor.getCount();
            }
            notifyDataSetChanged();
        }
    }

    public boolean isVideo(int position) {
        boolean ret = false;
        // Positions out of range, or no open cursor, fall back to the mIsVideo default instead of
        // failing; a type value of 0 counts as video, as in getItem.
        if (position >= 0 && mCursor != null && !mCursor.isClosed() && position < getCount()) {
            mCursor.moveToPosition(position);
            int type = mCursor.getInt(mCursor.getColumnIndex("type"));
            ret = (type == 0);
        } else {
            ret = mIsVideo;
        }
        return ret;
    }

    public int getId(int position) {
        int id = -1;
        // Returns -1 for positions out of range or when no open cursor exists.
        if (position >= 0 && mCursor != null && !mCursor.isClosed() && position < getCount()) {
            mCursor.moveToPosition(position);
            id = mCursor.getInt(mCursor.getColumnIndex("_id"));
        }
        return id;
    }

    /**
     * Scans rows from the first, comparing _id; for ids 7, 3, 9 a search for 9 returns 2. Returns
     * -1 when no row matches, the cursor is empty or not open. The cursor is left on the matched
     * row or past the end.
     */
    public int getPosition(int id) {
        if (mCursor != null && !mCursor.isClosed()) {
            if (mCursor.moveToFirst()) {
                int size = mCursor.getCount();
                int temp = -1;
                for (int i = 0; i < size; i++) {
                    temp = mCursor.getInt(mCursor.getColumnIndex("_id"));
                    if (temp == id) {
                        return i;
                    }
                    mCursor.moveToNext();
                }
            }
            
        }
        return -1;
    }

    public String getPicture(int position) {
        String picture = null;
        if (position >= 0 && mCursor != null && !mCursor.isClosed() && position < getCount()) {
            mCursor.moveToPosition(position);
            picture = mCursor.getString(mCursor.getColumnIndex("picture"));
        } else {
            picture = mPicture;
        }
        return picture;
    }

    @Override
    public int getCount() {
        return (mCursor == null || mCursor.isClosed()) ? mSize : mCursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
        // which is what lets a new cursor show new content at the same positions.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        LogUtils.e(true, " position = " + position);
        Fragment fragment = null;
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.moveToPosition(position);
            boolean isVideo = mCursor.getInt(mCursor.getColumnIndex("type")) != 0 ? false
                    : true;
            String picture = mCursor.getString(mCursor
                    .getColumnIndex("picture"));
            String video = mCursor.getString(mCursor
                    .getColumnIndex("video"));
            fragment = ImageDetailFragment.newInstance(position, isVideo, picture, video);
            mArray.put(position, fragment);
        } else {
            if (TextUtils.isEmpty(mPicture) && TextUtils.isEmpty(mVideo)) {
                throw new IllegalArgumentException(
                        "the default mPicture or mVideo must be set, must call setDefault() first.");
            }
            fragment = ImageDetailFragment.newInstance(position, mIsVideo, mPicture, mVideo);
            mArray.put(position, fragment);
        }
        return fragment;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        LogUtils.e(true, " position = " + position );
        if (object instanceof ImageDetailFragment) {
            ImageDetailFragment f = (ImageDetailFragment) object;
            // The cache entry is removed and work cancelled before super releases the fragment, so
            // getFragment no longer hands out a destroyed page.
            mArray.remove(position);
            f.cancelWork();
        }
        super.destroyItem(container, position, object);
    }
}
