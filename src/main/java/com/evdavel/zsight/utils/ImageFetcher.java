/*
 * Decodes bitmaps for the ImageResizer pipeline from files: each request key is turned into a
 * string and looked up in a disk cache under the http directory. The bitmap is decoded at the
 * fetcher's target size from the cached copy if the key is present, or else from the key used as a
 * local path. Missing or unreadable files yield null.
 */
package com.evdavel.zsight.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class ImageFetcher extends ImageResizer
{
    public static final String CACHE_DIR = "http";

    /**
     * 1024 * 1024 * 10 = 10,485,760, the size limit passed to openCache on every lookup.
     */
    private static final int CACHE_SIZE = 1024 * 1024 * 10;

    public ImageFetcher(Context context, int imageSize)
    {
        super(context, imageSize);
    }

    private Bitmap processBitmap(String data)
    {
        LogUtils.d(false, "processBitmap - " + data);

        File file = getFile(mContext, data);
        if(file != null && file.exists()
                && file.canRead())
        {
            return decodeBitmapFromFile(file.toString(), mImageWidth,
                    mImageHeight);
        }
        return null;
    }

    @Override
    protected Bitmap processBitmap(Object data)
    {
        return processBitmap(String.valueOf(data));
    }

    private static File getFile(Context context, String path)
    {
        File cacheDir = DiskLruCache.getDiskCacheDir(context, CACHE_DIR);
        DiskLruCache cache = DiskLruCache
                .openCache(context, cacheDir, CACHE_SIZE);

        // prefer the cached copy, otherwise fall back to the local path
        File retFile = new File(cache.createFilePath(path));
        if(cache.containsKey(path))
        {
            LogUtils.d(false, "getFile - found in cache - " + path);
        } else
        {
            LogUtils.d(false, "getFile - new file from local path - " + path);
            retFile = new File(path);
        }
        return retFile;
    }
}
