/*
 * Binds a cursor of pictures and videos to grid cells, each a PictureVideoView of full width and
 * the fixed height given at construction. newView only creates and styles a cell; bindView copies
 * the row's _id, type, picture and video columns onto it and asks the ImageResizer to load the
 * picture. setImageWorker must be called before any binding, or bindView throws.
 */
package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.view.PictureVideoView;
import com.evdavel.zsight.utils.ImageResizer;

public class MediaAdapter extends CursorAdapter {

    private final Context mContext;
    private ImageResizer mImageWorker;
    /**
     * One LayoutParams instance is shared by every view this adapter creates.
     */
    private final AbsListView.LayoutParams mImageViewLayoutParams;

    /**
     * Constructor
     * 
     * @param context The {@link Context}
     * @param c The cursor from which to get the data.
     * @param flags Flags used to determine the behavior of the adapter.
     * @param size Height of each item view.
     */
    public MediaAdapter(Context context, Cursor c, int flags, int size) {
        super(context, c, flags);
        mContext = context;
        mImageViewLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, size);
    }

    /**
     * Sets the ImageWorker object that is used to load images.
     * 
     * @param imageWorker
     */
    public void setImageWorker(ImageResizer imageWorker) {
        mImageWorker = imageWorker;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        PictureVideoView imageView = new PictureVideoView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(mImageViewLayoutParams);
        // Every cell is given btn_play2 as its video drawable.
        imageView.setVideoDrawable(R.drawable.btn_play2);

        return imageView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views of any other type are left unbound.
        if (view instanceof PictureVideoView) {
            if (mImageWorker == null) {
                throw new NullPointerException(
                        "ImageWorker not set, must call setImageWorker() first.");
            }
            if (null != cursor) {
                final PictureVideoView imageView = (PictureVideoView) view;
                imageView.id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Type 0 marks a video; any other value is treated as a picture.
                imageView.isVideo = cursor.getInt(cursor.getColumnIndex("type")) == 0 ? true
                        : false;
                imageView.picture = cursor.getString(cursor.getColumnIndex("picture"));
                imageView.video = cursor.getString(cursor.getColumnIndex("video"));
                // The thumbnail is loaded from the picture column for videos as well as pictures.
                mImageWorker.loadImage(imageView.picture, imageView);
            }
        }

    }
}
