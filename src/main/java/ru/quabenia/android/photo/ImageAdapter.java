/*
 * Backs a photo grid and a full-size gallery for one firm from the same two drawable arrays, one
 * slot per photo. The constructor starts a LoadPhotosTask that fetches the photo info list and
 * hands it to infoListLoaded, which sizes both arrays. Views for empty slots show progress and
 * queue a load through postTask. The background task drains the queue via popTask and delivers
 * each image on the UI thread to previewImageLoaded or fullImageLoaded. One lock guards the queue,
 * the pending full task and the active loader, so a new loader starts only while none is recorded.
 */
package ru.quabenia.android.photo;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.quabenia.android.R;
import ru.quabenia.android.server.PhotoInfo;
import ru.quabenia.android.stuff.SingleListenerAdapter;

public class ImageAdapter extends SingleListenerAdapter
        implements ListAdapter
{
    /**
     * Null until the info list arrives; entry i matches slot i of both drawable arrays.
     */
    public ArrayList<PhotoInfo> photoInfoList;
    private Drawable logoImage;
    private final FullImageAdapter fullAdapter;
    /**
     * A null slot means not loaded yet; a failed load stores the logo or the preview instead, so
     * the slot is not requested again.
     */
    private Drawable [] previewArray;
    private Drawable [] fullArray;
    private ImageAdapterContext mContext;
    private final int mFirmId;
    private LoadPhotosTask activeLoader;

    /**
     * Set by recycle() and read by the load callbacks, which then free incoming bitmaps instead of
     * storing them.
     */
    volatile boolean recycled = false;

    /**
     * Guards singleTask, taskQueue and activeLoader, which both the UI thread and the loader
     * thread touch.
     */
    private final Lock taskLockObject = new ReentrantLock();
    /**
     * Only the latest full-image request is kept; a newer one replaces it before it runs.
     */
    private LoadPhotosTask.LoadTask singleTask = null;
    private final ArrayList<LoadPhotosTask.LoadTask> taskQueue =
            new ArrayList<LoadPhotosTask.LoadTask>();

    /**
     * Gallery view of the same photos: it shows the full image and falls back to the preview while
     * the full one loads.
     */
    class FullImageAdapter extends SingleListenerAdapter
            implements ListAdapter, SpinnerAdapter
    {
        @Override
        public void notifyDataSetChanged()    {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds()    {
            return ImageAdapter.this.hasStableIds();
        }

        @Override
        public long getItemId(int position)    {
            return ImageAdapter.this.getItemId(position);
        }

        @Override
        public int getCount()    {
            return ImageAdapter.this.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final LayoutInflater inflater =
                mContext.getActivity().getLayoutInflater();

            // A missing full image is requested each time this slot is drawn, and the preview
            // stands in meanwhile.
            Drawable img = fullArray[position];
            if (img == null)     {
                ImageAdapter.this.postLoadFullImage(position);
                img = previewArray[position];
            }

            final View view;
            if (img == null)     {
                if (convertView == null)     {
                    view = inflater.inflate(
                            R.layout.progress_item,
                            parent, false);
                } else  {
                    view = convertView;
                }
            }
            else {
                final ImageView imageView;
                if (convertView == null)    {
                    imageView = (ImageView) inflater.inflate(
                            R.layout.grid_photo_item,
                            parent, false);
                    view = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                else    {
                    view = convertView;
                    imageView = (ImageView) convertView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                imageView.setImageDrawable(img);
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // Progress only when neither image exists, the same test getView uses to pick its
            // layout, so a reused convertView has the right type.
            return fullArray[position] == null &&
                   previewArray[position] == null ?
                        PROGRESS_VIEW : IMAGE_VIEW;
        }

        @Override
        public int getViewTypeCount() {
            return ImageAdapter.this.getViewTypeCount();
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent)     {
            return null;
        }
    }

    public SpinnerAdapter getFullImageAdapter()     {
        return fullAdapter;
    }

    static final int PROGRESS_VIEW = 0;
    static final int IMAGE_VIEW =  1;

    public ImageAdapter(final int firmId, ImageAdapterContext context) {
        mContext = context;
        mFirmId = firmId;
        fullAdapter = new FullImageAdapter();
        logoImage = mContext.getActivity().getResources().getDrawable(
                R.drawable.quabenia_logo);

        // A null list makes the task fetch the photo info list first; it then keeps running to
        // drain any queued loads.
        activeLoader = new LoadPhotosTask(context.getActivity(), this, null);
        activeLoader.execute();
    }

    public int getCount() {
        // Zero until infoListLoaded has sized the arrays, and again after recycle() clears them.
        return previewArray == null ? 0 : previewArray.length;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        // Items can be picked only once their preview slot is filled, including the logo fallback.
        return previewArray[position] != null;
    }

    public boolean hasStableIds() {
        return true;
    }

    public long getItemId(int position) {
        return photoInfoList == null ? 0 : photoInfoList.get(position).mPhotoId;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position)    {
        // Must agree with getView's choice of layout so the list only hands back a convertView of
        // the matching type.
        return previewArray[position] == null ? PROGRESS_VIEW : IMAGE_VIEW;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final LayoutInflater inflater = mContext.getActivity().getLayoutInflater();

        Drawable img = previewArray[position];
        final View view;
        if (img == null)     {
            // Queues the preview load; the progress view stays until previewImageLoaded fills the
            // slot and notifies.
            postLoadPreviewImage(position);

            if (convertView == null)     {
                view = inflater.inflate(
                        R.layout.grid_progress_item,
                        parent, false);
            } else  {
                view = convertView;
            }
        }
        else {
            final ImageView imageView;
            if (convertView == null)    {
                imageView = (ImageView) inflater.inflate(
                        R.layout.grid_photo_item,
                        parent, false);
                view = imageView;
            }
            else    {
                imageView = (ImageView) convertView;
                view = convertView;
            }

            imageView.setImageDrawable(img);
        }

        return view;
    }

    /**
     * Runs on the UI thread once the loader has the list; the arrays are allocated before
     * notifying so getCount and getView see them.
     */
    public void infoListLoaded(final ArrayList<PhotoInfo> photoInfos) {
        photoInfoList = photoInfos;

        previewArray = new Drawable[photoInfoList.size()];
        fullArray = new Drawable[photoInfoList.size()];

        // A null exception tells the context the list loaded without error; loadFailed passes the
        // exception instead.
        mContext.infoListLoaded(null);

        notifyDataSetChanged();
        fullAdapter.notifyDataSetChanged();
    }

    void postLoadPreviewImage(final int position)   {
        postTask(new LoadPhotosTask.LoadPreviewTask(position), false);
    }

    void postLoadFullImage(final int positon)   {
        postTask(new LoadPhotosTask.LoadFullTask(positon), true);
    }

    public void fullImageLoaded(final int position, final BitmapDrawable bitmapImage) {
        // After recycle() the arrays are gone, so a late bitmap is freed rather than stored.
        if (recycled)   {
            if (bitmapImage != null)
                bitmapImage.getBitmap().recycle();
        }
        else    {
            // With no decoded image the preview, then the logo, fills the slot, so the gallery
            // stops requesting it.
            Drawable img = bitmapImage == null ? previewArray[position] : bitmapImage;
            if (mContext != null && img == null)
                img = logoImage;
            fullArray[position] = img;
            fullAdapter.notifyDataSetChanged();
        }
    }

    public void previewImageLoaded(final int position, final BitmapDrawable bitmapImage) {
        if (recycled)   {
            if (bitmapImage != null)
                bitmapImage.getBitmap().recycle();
        }
        else    {
            Drawable img = bitmapImage;
            if (mContext != null && img == null)
                img = logoImage;
            previewArray[position] = img;
            notifyDataSetChanged();
        }
    }

    public void loadFailed(final Exception ex) {
        mContext.infoListLoaded(ex);
    }

    /**
     * Clears only when the caller is the current context, so a stale owner cannot detach a newer
     * one set by newContext.
     */
    public void clearContext(ImageAdapterContext context) {
        if (mContext == context)    {
            mListener = null;
            mContext = null;
        }
    }

    /**
     * Drops the references without recycling the bitmaps; the next getView calls queue the loads
     * again.
     */
    public void recycleLoadedImages()   {
        if (previewArray != null)    {
            int len = previewArray.length;
            for (int i = 0; i < len; ++i)    {
                previewArray[i] = fullArray[i] = null;
            }
            notifyDataSetChanged();
            fullAdapter.notifyDataSetChanged();

            System.gc();
        }
    }

    public void newContext(ImageAdapterContext context)    {
        assert context != null;
        mContext = context;
        // Restarts the loader if queued previews are waiting, for example after popTask stopped it
        // while no context was set.
        checkLoader();
    }

    public boolean sameFirm(int firmId) {
        return mFirmId == firmId;
    }

    public int getFirmId()  {
        return mFirmId;
    }

    /**
     * Frees the native pixel memory of every bitmap-backed drawable in arr.
     */
    static void recycle(final Drawable[] arr)   {
        // nothing loaded yet
        if (arr == null)
            return;
        for (Drawable img : arr)   {
            if (img instanceof BitmapDrawable)   {
                BitmapDrawable bmp = (BitmapDrawable)img;
                bmp.getBitmap().recycle();
            }
        }
    }

    public void recycle()   {
        // Set before freeing so callbacks arriving afterwards recycle their own bitmaps instead of
        // writing into the nulled arrays.
        recycled = true;

        recycle(previewArray);
        recycle(fullArray);
        previewArray = fullArray = null;
    }

    void checkLoader()    {
        taskLockObject.lock();
        try {
            if (taskQueue.size() > 0 && activeLoader == null)    {
                activeLoader = new LoadPhotosTask(mContext.getActivity(),
                        this, photoInfoList);
                activeLoader.execute();
            }
        }
        finally {
            taskLockObject.unlock();
        }
    }

    /**
     * single marks a full-image load. Preview tasks go to the front after any equal earlier
     * request is removed: queue [3,2,1] plus a request for 1 becomes [1,3,2], so the most recently
     * shown cells load first.
     */
    void postTask(final LoadPhotosTask.LoadTask task, boolean single)   {
        taskLockObject.lock();
        try {
            if (single) singleTask = task;
            else
            {
                taskQueue.remove(task);
                taskQueue.add(0, task);
            }

            // A loader is started only when none is recorded; a running one picks this task up
            // through popTask.
            if (activeLoader == null)    {
                activeLoader = new LoadPhotosTask(mContext.getActivity(), this,
                        photoInfoList);
                activeLoader.execute();
            }
        }
        finally {
            taskLockObject.unlock();
        }
    }

    /**
     * Called on the loader thread; the pending full task is handed out before any queued preview.
     */
    public LoadPhotosTask.LoadTask popTask()    {
        LoadPhotosTask.LoadTask task = null;

        taskLockObject.lock();
        try {
            // With no context nothing is handed out and the loader stops; newContext later
            // restarts it via checkLoader.
            if (mContext != null)   {
                if (singleTask != null)    {
                    task = singleTask;
                    singleTask = null;
                }
                else
                if (taskQueue.size() > 0)    {
                    task = taskQueue.get(0);
                    taskQueue.remove(0);
                }
            }
            // no more work: the loader finishes
            if (task == null)
                activeLoader = null;
        }
        finally {
            taskLockObject.unlock();
        }

        return task;
    }
}
