package ru.quabenia.android.stuff;

import android.database.DataSetObserver;
import android.widget.ListAdapter;

/**
 * Base of adapters that serve one view at a time: it keeps the single DataSetObserver that
 * view registers and tells it of changes.
 */
public abstract class SingleListenerAdapter implements ListAdapter {
	protected DataSetObserver mListener;

	/**
	 * A later registration replaces the earlier one, so only the latest observer hears of changes.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		mListener = observer;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// An observer that was already replaced is ignored, so the current one stays registered.
		if (mListener == observer)
			mListener = null;
	}

	public void notifyDataSetChanged() {
		if (mListener != null)
			mListener.onChanged();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public Object getItem(int position) {
		return null;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}
}
