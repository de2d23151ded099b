/*
 * Background worker for an ImageAdapter: it fetches the firm's photo info list when none was
 * given, then takes tasks from the adapter via popTask until it gets null. Each task decodes an
 * image through PhotoCache and publishes it with its position and kind, and onProgressUpdate
 * routes the list or the image to the adapter on the UI thread. An exception ends the run and is
 * passed to loadFailed in onPostExecute.
 */
package ru.quabenia.android.photo;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.util.ArrayList;

import ru.quabenia.android.server.PhotoInfo;
import ru.quabenia.android.server.ServerInterface;

public class LoadPhotosTask extends AsyncTask<Integer, Object, Exception>
{
    final Context mCurrentContext;
    final ImageAdapter mCurrentAdapter;
    ArrayList<PhotoInfo> photoInfoList;

    public LoadPhotosTask(final Context ctx,
                          final ImageAdapter adapter,
                          ArrayList<PhotoInfo> photos) {
        // The application context outlives the activity that started the task.
        mCurrentContext = ctx.getApplicationContext();
        mCurrentAdapter = adapter;
        photoInfoList = photos;
    }

    @Override
    protected Exception doInBackground(Integer ... args)    {
        try    {
            if (photoInfoList == null)    {
                int firmId = mCurrentAdapter.getFirmId();

                photoInfoList =
                    ServerInterface.getInterface(mCurrentContext).getFirmPhotos(
                            firmId);

                // The cast passes the array as the varargs array itself, so values[0] is the list.
                publishProgress((Object [])new ArrayList[]{photoInfoList});
            }

            LoadTask task = null;
            do {
                // A null from popTask has already cleared the adapter's active loader under its
                // lock, so work posted afterwards starts a new loader.
                task = mCurrentAdapter.popTask();

                if (task != null)
                    task.load(this);
            }
            while (task != null);

            return null;
        }
        catch (Exception ex)     {
            return ex;
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        Object obj = values[0];
        // The two payloads are told apart by type: the info list, or a triple of drawable,
        // position and full flag; a null drawable falls through to the image branch.
        if (obj instanceof ArrayList)     {
            mCurrentAdapter.infoListLoaded((ArrayList<PhotoInfo>)obj);
        }
        else    {  // Bitmap
            BitmapDrawable img = (BitmapDrawable)obj;
            Integer position = (Integer)values[1];
            Boolean fullImage = (Boolean)values[2];

            if (fullImage)
                mCurrentAdapter.fullImageLoaded(position, img);
            else
                mCurrentAdapter.previewImageLoaded(position, img);
        }
    }

    @Override
    protected void onPostExecute(Exception occuredExcetion)     {
        if (occuredExcetion != null)
            mCurrentAdapter.loadFailed(occuredExcetion);
    }

    /**
     * Base unit of work run on the loader thread; its load does nothing.
     */
    public static class LoadTask    {
        void load(final LoadPhotosTask task)   {
            // override it
        }
    }

    /**
     * Loads a preview by default; subclasses change the image source and the full flag.
     */
    public static class LoadImageTask extends LoadTask   {
        final int position;

        public LoadImageTask(final int pos)    {
            position = pos;
        }

        protected BitmapDrawable getImage(final Context ctx, final PhotoInfo info) {
            return PhotoCache.getPreviewImage(ctx, info);
        }

        protected boolean isFullImage() {
            return false;
        }

        /**
         * Any failure, out-of-memory included, still publishes a null image so the adapter stores
         * its fallback for the slot.
         */
        void load(final LoadPhotosTask task)  {
            try    {
                BitmapDrawable img = getImage(task.mCurrentContext,
                        task.photoInfoList.get(position));

                task.publishProgress(img, position, isFullImage());
            }
            catch (Throwable e)     {
                // IGNORE IT...
                task.publishProgress(null, position, isFullImage());
            }
        }
    }

    public static final class LoadFullTask extends LoadImageTask    {
        public LoadFullTask(int pos) {
            super(pos);
        }

        @Override
        protected boolean isFullImage() {
            return true;
        }

        @Override
        protected BitmapDrawable getImage(Context ctx, PhotoInfo info) {
            return PhotoCache.getFullImage(ctx, info);
        }

        @Override
        public int hashCode() {
            return -position;
        }

        /**
         * Equality by position within each task class lets postTask find and move an earlier
         * request for the same slot.
         */
        @Override
        public boolean equals(Object o)     {
            return this == o ? true :
                    o instanceof LoadFullTask ?
                    position == ((LoadFullTask)o).position :
                        false;
        }
    }

    public static final class LoadPreviewTask extends LoadImageTask    {
        public LoadPreviewTask(int pos) {
            super(pos);
        }

        @Override
        protected BitmapDrawable getImage(Context ctx, PhotoInfo info) {
            return PhotoCache.getPreviewImage(ctx, info);
        }

        @Override
        public int hashCode() {
            return position;
        }

        @Override
        public boolean equals(Object o) {
            return this == o ? true :
                o instanceof LoadPreviewTask ?
                        position == ((LoadPreviewTask)o).position :
                            false;
        }
    }
}
