/*
 * Fetches photo bitmaps by URL and keeps a PNG copy in the app cache directory at the URL's file
 * part, so later calls decode from disk. Full images and previews each go through their own lock,
 * so one of each can load at once while loads of the same kind run one after another. Any
 * exception makes the public getters return null.
 */
package ru.quabenia.android.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import ru.quabenia.android.server.PhotoInfo;

public class PhotoCache
{
    private static final Object mPreviewLockObject = new Object();
    private static final Object mLockObject = new Object();

    /**
     * Returns the URL's file part, path plus any query, the same key getBitmap uses under the
     * cache directory.
     */
    static String makePreviewPath(final PhotoInfo info)
            throws MalformedURLException
    {
        URL imageUrl = new URL(info.mPreviewImageUrl);

        return imageUrl.getFile();
    }

    static Bitmap getBitmap(final Context context, final String url)
            throws MalformedURLException, IOException
    {
        System.gc();

        String fileName = new URL(url).getFile();

        // get local application cache directory
        final File cacheDir = context.getCacheDir();
        final File file = new File(cacheDir, fileName);
        // Only paths that resolve inside the cache directory are read or written; a file part
        // whose ".." segments escape it is fetched without caching.
        final boolean cacheable = isInside(cacheDir, file);

        final Bitmap bitmap;
        if (cacheable && file.exists())
            bitmap = BitmapFactory.decodeFile(file.getPath());
        else
        {
            final InputStream in = new URL(url).openStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }

            final File parent = file.getParentFile();
            if (cacheable && (parent.exists() ||
                    parent.mkdirs()))
            {
                // createNewFile returns false when the file already exists, so an existing copy is
                // not overwritten.
                if (file.createNewFile())
                {
                    FileOutputStream out = new FileOutputStream(file);
                    boolean stored = false;
                    try {
                        stored = bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                    } finally {
                        out.close();
                        // Data that did not decode leaves no empty file for later loads to read.
                        if (!stored)
                            file.delete();
                    }
                }
            }

            System.gc();
        }

        return bitmap;
    }

    private static boolean isInside(final File dir, final File file)
            throws IOException
    {
        // The separator suffix stops a sibling directory such as cache2 from matching the prefix
        // cache.
        final String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public static BitmapDrawable getFullImage(final Context context,
                                      final PhotoInfo info)   {
        try {
            synchronized (mLockObject)   {
                Bitmap bmp = getBitmap(context, info.mImageUrl);

                return new BitmapDrawable(context.getResources(), bmp);
            }
        }
        catch (Exception ex)   {
            return null;
        }
    }

    public static BitmapDrawable getPreviewImage(final Context context,
                                          final PhotoInfo info) {
        try {
            synchronized (mPreviewLockObject)   {
                Bitmap bmp = getBitmap(context, info.mPreviewImageUrl);

                return new BitmapDrawable(context.getResources(), bmp);
            }
        }
        catch (Exception ex)   {
            return null;
        }
    }
}
