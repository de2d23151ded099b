/*
 * Shows rows of a search cursor as a list, reading them in portions rather than all at once. The
 * constructor reads the first portion without notifying anyone. When the list view asks for the
 * last loaded row, the next portion is read and a posted run() calls notifyDataSetChanged, so the
 * list grows. Once the cursor runs out or fails, no more reads happen, and dispose releases the
 * cursor.
 */
package ru.quabenia.android.search;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.quabenia.android.R;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.stuff.Disposable;

public class SearchResultAdapter extends BaseAdapter implements Disposable, Runnable {
	static final int LOAD_STEP = 20;
	
	final Handler mHandler = new Handler();
	LayoutInflater mInflater;
  final SQLiteCursor mSearchResultCursor;
  boolean cursorEnded = false;

  final List<FoundEntry> preloadList;
	
  public SearchResultAdapter(LayoutInflater inflater, SQLiteCursor searchResultCursor) {
  	mSearchResultCursor = searchResultCursor;
  	mInflater = inflater;
  	preloadList = new ArrayList<FoundEntry>();
  	loadStep(true);
  }
  
  void loadStep(boolean dontPostHandler) {
		if (!cursorEnded) {
			try {
				boolean haveNext = false;
				// The bound is inclusive, so each step reads up to LOAD_STEP + 1 rows, 21 with the
				// value 20.
				for(int i = 0; i <= LOAD_STEP; i++) {
					haveNext = mSearchResultCursor.next();
					if (haveNext) {
						final int id = mSearchResultCursor.intValue("idf");
						final String name = mSearchResultCursor.stringValue("name");
						final FoundEntry entry = new FoundEntry(id, name);
						preloadList.add(entry);
					}
					else {
						break;
					}
				}
				// haveNext is false only when the loop broke on an exhausted cursor; a full step
				// leaves it true, so the next step tries again.
				cursorEnded = !haveNext;
			}
			catch(SQLiteException ignored) {
				// A read error ends loading for good; rows already read stay in the list.
				cursorEnded = true;
			}
			// The constructor passes true; later steps post run() to the handler, so the change is
			// announced on the handler's thread rather than inside getView.
			if (!dontPostHandler) {
				mHandler.post(this);
			}
		}
	}
	

	@Override
	public boolean isEnabled(int pos) {
		return true;
	}
	
	@Override
	public int getCount() {
		return preloadList.size();
	}

	@Override
	public Object getItem(int pos) {
		return preloadList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return preloadList.get(pos).idf;
	}

	@Override
	public int getItemViewType(int pos) {
		return 0;

	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
	      // Reaching the last loaded item triggers loading of the next portion
	      if (pos == preloadList.size() - 1) {
	        loadStep(false);
	      }
	      // A recycled view is reused only if it has the item text id; otherwise a new item_branch
	      // row is inflated, whose root is cast to TextView.
	      if (convertView == null || convertView.getId() != R.id.itemBranchText) {
	      	convertView = mInflater.inflate(R.layout.item_branch, parent, false);
	      }
	      final TextView tv = (TextView)convertView;
	      final FoundEntry entry = preloadList.get(pos);
	      tv.setText(entry.name);
	      return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public void dispose() {
		mSearchResultCursor.dispose();
	}
	
	@Override
	public void run() {
		notifyDataSetChanged();
	}
  
  
	class FoundEntry {
		final public int idf;
		final public String name;
		public FoundEntry(int _idf, String _name) {
			idf = _idf;
			name = _name;
		}
		public String type() {
			return "branch";
		}
	}
}
