/*
 * Reports zero rows, so a list given this adapter draws nothing and never asks for a view; the
 * observer calls drop their argument because the data never changes.
 */
package ru.quabenia.android.stuff;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter with no rows, used to clear a list.
 */
public class EmptyAdapter implements ListAdapter {
	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return false;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		// Kept at one because a ListView's recycler refuses a view type count below one, even with
		// no rows.
		return 1;
	}

	public boolean isEmpty() {
		return true;
	}
}
