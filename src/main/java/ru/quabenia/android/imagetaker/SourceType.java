/*
 * Base type for image sources. A subclass starts a request in requestItem and decodes the activity
 * result in getImageObject. toString returns the display name that the adapter shows as the list
 * label.
 */
package ru.quabenia.android.imagetaker;

import android.app.Activity;
import android.content.Intent;

abstract class SourceType
{
    private String mSourceName;

    protected SourceType(String sourceName)
    {
        mSourceName = sourceName;
    }

    /**
     * requestType is passed as the request code to startActivityForResult and comes back with the
     * activity result.
     */
    public abstract void requestItem(Activity activitiy, int requestType);

    public abstract Object getImageObject(Activity activity, int resultCode, Intent data);

    @Override
    public String toString()
    {
        return mSourceName;
    }
}
