/*
 * Host the adapter uses for its activity and to report the info-list result.
 */
package ru.quabenia.android.photo;

import android.app.Activity;

public interface ImageAdapterContext
{
    void infoListLoaded(final Exception ex);
    Activity getActivity();
}
