/*
 * Runs a two-field business search screen, with a "what" box and a "where" box, and shows either
 * past-query suggestions or search results in one list. While the user types, each edit with at
 * least three characters in either box starts a worker thread. That thread posts the query to the
 * UI thread, where it runs only if the boxes still hold the same text. Pressing the keyboard
 * search action logs the query and runs it at once, and so do picking a suggestion, a category
 * result or a launch intent. The `mSelfUpdate` flag stops code-driven text changes from starting
 * typed searches. The static `gps` flag makes every search ignore the where text.
 */
package ru.quabenia.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quabenia.android.Controllers.BookmarkController;
import ru.quabenia.android.search.SearchLogHelper;
import ru.quabenia.android.search.SearchResultAdapter;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.stuff.BaseTextWatcher;
import ru.quabenia.android.stuff.Disposable;
import ru.quabenia.android.stuff.EmptyAdapter;
import ru.quabenia.android.stuff.StringUtils;

public class SearchOptionsActivity extends MainDependentActivity {

	EditText mWhatEdit;
	EditText mWhereEdit;
	View mHeaderView;
	View mEmptyView;
	ListView mListView;
	ListAdapter mListAdapter;
	SQLiteDatabase logDatabase;
	/**
	 * Holds the most recent typing worker, so a new keystroke or a direct search can interrupt it
	 * before starting its own work.
	 */
	Thread asyncSeatchThread;
	// Activity result codes
	static final int CATEGORY_REQUEST_CODE = 10;
	/**
	 * Static, so it is shared by every instance of this screen. The current-location button sets
	 * it; a click on the where box or the where box's search action clears it. While it is set,
	 * searches call `whatWhere(what)` without the where text.
	 */
	public static boolean gps = false;

	public static final String WHAT_QUERY = "what_query";
	public static final String WHERE_QUERY = "where_query";
	public static final String ADDRESS_ID = "address_id";
	public static final String CATEGORY_ID = "category_id";

	final SearchLogHelper logHelper = new SearchLogHelper();
	/**
	 * Lock shared by the worker threads and the four-argument `updateSearchResults`. A worker
	 * holds it only while posting its runnable, not while the posted search runs.
	 */
	Integer SyncObject = new Integer(0);
	/**
	 * Stays true unless the screen opened with a query. Only then does Back first empty the boxes
	 * instead of leaving.
	 */
	boolean clearStart = true;

	/**
	 * Hides the soft keyboard using the root view's window token, then drops focus from whichever
	 * view holds it.
	 */
	void clearFocus() {
		View v = mListView.getRootView();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		View fv = v.findFocus();
		if (fv != null) {
			fv.clearFocus();
		}
	}

	/**
	 * Returns an intent for `BranchInfoActivity` carrying the same data when the action is the
	 * suggestion provider's branch-view action, otherwise null.
	 */
	Intent isBranchView(Intent i) {
		Intent ie = null;
		if (SuggestionProvider.VIEW_BRANCH_ACTION.equals(i.getAction())) {
			ie = new Intent(this, BranchInfoActivity.class);
			ie.setData(i.getData());
		}
		return ie;
	}

	@Override
	public void onBackPressed() {
		// Example: the screen opened empty and the user typed "pizza". The first Back clears both
		// boxes and shows the suggestions, and the second Back leaves. `mSelfUpdate` keeps the two
		// `setText("")` calls from reaching the text watcher.
		if (clearStart && (mWhatEdit.getText().length() != 0 || mWhereEdit.getText().length() != 0)) {
			try {
				mSelfUpdate = true;
				mWhatEdit.setText("");
				mWhereEdit.setText("");
				updateSuggestions(null, null);
			} finally {
				mSelfUpdate = false;
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A branch intent opens the branch screen but keeps this one alive. A search intent puts
		// its query in the where box with an empty what.
		Intent ie = isBranchView(intent);
		if (ie != null) {
			startActivity(ie);
		}
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			updateSearchResults("", query);
		}
	}

	/**
	 * Reopens the log database whenever the cached handle is missing or has been closed.
	 */
	SQLiteDatabase getDatabase() {
		if (logDatabase == null || !logDatabase.isOpen()) {
			logDatabase = Main.cApplication.DBHelper.getWritableDatabase();
		}
		return logDatabase;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final TextView.OnEditorActionListener actionListener;
		final TextView.OnEditorActionListener actionListenerWhere;
		final TextWatcher textWatcher;
		
		super.onCreate(savedInstanceState);
		if (!continueStart()) {
			finish();
			return;
		}
		final Intent intent = getIntent();
		Intent ie = isBranchView(intent);
		if (ie != null) { // check for suggested action
			startActivity(ie);
			finish();
			return;
		}

		// Android requires window features to be requested before `setContentView`.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_options);
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(mOnClickListener);

		mWhatEdit = (EditText) findViewById(R.id.whatEdit);
		mWhatEdit.clearFocus();
		mWhereEdit = (EditText) findViewById(R.id.whereEdit);
		mWhereEdit.clearFocus();

		mEmptyView = findViewById(R.id.emptyView);

		// Returning false lets the touch still reach the EditText, so it gains focus and places
		// the cursor.
		mWhatEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.ImageWhere).setSelected(false);
				findViewById(R.id.ImageWhat).setSelected(true);
				return false;
			}
		});
		mWhereEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				findViewById(R.id.ImageWhere).setSelected(true);
				findViewById(R.id.ImageWhat).setSelected(false);
				return false;
			}
		});
		findViewById(R.id.BookmarksButton3).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SearchOptionsActivity.this, BookmarkActivity.class);
				startActivity(i);
			}
		});

		findViewById(R.id.set_current_place).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This `setText` fires the text watcher before `gps` is set. The worker's runnable
				// runs later on the UI thread, so it already sees `gps` true and searches by the
				// what text alone.
				mWhereEdit.setText("Текущее местоположение", TextView.BufferType.NORMAL);
				gps = true;

			}
		});
		// обрабатываем клик на кнопку поиска на клавиатуре
		actionListener = new TextView.OnEditorActionListener() {

			// The action is consumed even when both boxes have fewer than three characters, so
			// nothing else handles it. The query is logged before it runs.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String what = mWhatEdit.getText().toString();
				String where = mWhereEdit.getText().toString();
				
				if (what.length() >= 3 || where.length() >= 3)
				{
					clearFocus();
					logHelper.logSearchQuery(getDatabase(), where, what);
					updateSearchResults(what, where);
					
				}
				return true;
			}
		};

		mWhereEdit.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
			    gps = false;
			  }
			});
			
		
		// Unlike the what-box listener, this one clears `gps`, so searching from the where box
		// always uses the typed place.
		actionListenerWhere = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String what = mWhatEdit.getText().toString();
				String where = mWhereEdit.getText().toString();
				
				if (what.length() >= 3 || where.length() >= 3) {
					gps = false;
					clearFocus();
					logHelper.logSearchQuery(getDatabase(), where, what);
					updateSearchResults(what, where);
					
				}
				return true;
			}
		};

		// Shared by both boxes, and it checks both of them. Typing one letter in what still
		// searches when where already holds three or more.
		textWatcher = new BaseTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (mSelfUpdate) {
					return;
				}
				String what = mWhatEdit.getText().toString();
				String where = mWhereEdit.getText().toString();
				if (what.length() >= 3 || where.length() >= 3) {

					performAsyncSearch(what, where);

				}
			}
		};

		mWhatEdit.addTextChangedListener(textWatcher);
		mWhereEdit.addTextChangedListener(textWatcher);
		mWhatEdit.setOnEditorActionListener(actionListener);
		mWhereEdit.setOnEditorActionListener(actionListenerWhere);

		View categoryBtn = findViewById(R.id.categoryBtn);
		categoryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent cIntent = new Intent(SearchOptionsActivity.this, CategoryActivity.class);
				startActivityForResult(cIntent, CATEGORY_REQUEST_CODE);
			}
		});

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			clearStart = false;
			updateSearchResults("", query);
		} else {
			String askWhat = intent.getStringExtra(WHAT_QUERY);
			String askWhere = intent.getStringExtra(WHERE_QUERY);
			int addressId = intent.getIntExtra(ADDRESS_ID, -1);
			int categoryId = intent.getIntExtra(CATEGORY_ID, -1);
			// An intent extra counts only when its string is non-empty or its id is positive. The
			// -1 defaults mean absent, so with no extras at all the suggestions are shown instead.
			if (!(StringUtils.isEmpty(askWhat) && StringUtils.isEmpty(askWhere) && addressId <= 0 && categoryId <= 0)) {
				clearStart = false;
				updateSearchResults(askWhat, askWhere, addressId, categoryId);
			} else {
				updateSuggestions(null, null);
			}
		}

		// Covers the case where a search or suggestion load threw before any adapter was
		// installed.
		if (mListAdapter == null) {
			updateListAdapter(new EmptyAdapter());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CATEGORY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				String askWhat = data.getStringExtra(WHAT_QUERY);
				int categoryId = data.getIntExtra(CATEGORY_ID, -1);
				// Searches by the chosen category with the returned what text. A null where
				// empties the where box.
				updateSearchResults(askWhat, null, -1, categoryId);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * `changeCursor(null)` closes the old adapter's cursor. Passing a null adapter, as `onDestroy`
	 * does, just detaches the list.
	 */
	void updateListAdapter(ListAdapter adapter) {
		ListAdapter oldAdapter = mListAdapter;
		if (oldAdapter != null && oldAdapter instanceof Disposable) {
			((Disposable) oldAdapter).dispose();
		}
		if (oldAdapter != null && oldAdapter instanceof CursorAdapter) {
			((CursorAdapter) oldAdapter).changeCursor(null);
		}
		mListAdapter = adapter;
		mListView.setAdapter(mListAdapter);
	}

	// Set while the edit fields are changed from code, so the text watcher does not start a search
	boolean mSelfUpdate = false;

	/**
	 * Records the search as a last search only when a cursor came back. Example: what "cafe" and
	 * where "center" are stored as "cafe!!!center" with kind 6; what alone uses kind 1 and where
	 * alone kind 2. Two empty strings record nothing.
	 */
	void updateSearchResults(String what, String where) {
		if (updateSearchResults(what, where, -1, -1)) {
			if (StringUtils.isEmpty(what) == false && StringUtils.isEmpty(where) == false) {
				BookmarkController.bookmarks.AddLastSearch(String.format("%s!!!%s", what, where), 6, new ArrayList<>());
			} else if (StringUtils.isEmpty(what) == false
					&& StringUtils.isEmpty(where) == true) {
				BookmarkController.bookmarks.AddLastSearch( what, 1,new ArrayList<>());
			} else if (StringUtils.isEmpty(what) == true
					&& StringUtils.isEmpty(where) == false) {
				BookmarkController.bookmarks.AddLastSearch ( where,2, new ArrayList<>());
			}
		}
	}

	/**
	 * Each keystroke that passes the length check replaces the previous worker thread. The
	 * interrupt only asks the old thread to stop; its posted UI work still runs, but searches only
	 * while its text is still the text of the fields.
	 */
	public void performAsyncSearch(String what, String where) {
		if(asyncSeatchThread!=null&&asyncSeatchThread.isAlive())
			asyncSeatchThread.interrupt();
		asyncSeatchThread = new Thread(new AsyncWhatWhereSearch(what, where,this));
		asyncSeatchThread.start();
		
	}
	public class AsyncWhatWhereSearch implements Runnable {
		public String what;
		public String where;
		SearchOptionsActivity activ;

		/**
		 * Captures the box text as it was when this keystroke's search was started.
		 */
		AsyncWhatWhereSearch(String wh, String we, SearchOptionsActivity act) {
			this.what = wh;
			this.where = we;
			activ = act;
		}

		@Override
		public void run() {
			synchronized (SyncObject) {
				try {
					
					
					activ.runOnUiThread(new Runnable() {
						public void run() {

							// Drops stale work. If "pizz" and then "pizza" were typed, the
							// runnable for "pizz" finds "pizza" in the box and returns without
							// searching.
							if (!what.equals(mWhatEdit.getText().toString()) || !where.equals(mWhereEdit.getText().toString()))
								return;
							SQLiteCursor cur = null;
	
							if(gps)
								try {
									cur = ApplicationContext.getSearchClass().whatWhere(what);
								} catch (SQLiteException e) {
									e.printStackTrace();
									// A failed search keeps the list as it is, as updateSearchResults does.
									return;
								}
							else
							try {
								cur= ApplicationContext.getSearchClass().whatWhere(what,where);
							} catch (SQLiteException e) {
								e.printStackTrace();
								return;
							}
							
							// Suggestion mode removes the empty view, so a result search puts it
							// back before a list that may be empty.
							mListView.setEmptyView(mEmptyView);
							if (cur == null) {
								updateListAdapter(new EmptyAdapter());
							} else {
								updateListAdapter(new SearchResultAdapter(getLayoutInflater(), cur));
							}
						}
					});
				} catch (Exception e) {
					Log.e("quabenia", "search failed", e);
				}

			}
		}

	}
	/**
	 * Chooses the query in this order: address id, then category id, then the `gps` flag, then the
	 * what/where text. It returns true only when a cursor came back. On an exception it logs,
	 * keeps the current list and returns false.
	 */
	boolean updateSearchResults(String what, String where, int addressId, int categoryId) {
		// Interrupting before taking the lock stops the worker from posting another typing search
		// once this search begins.
		if(asyncSeatchThread!=null&&asyncSeatchThread.isAlive())
			asyncSeatchThread.interrupt();
		synchronized (SyncObject) {
			// Set around the `setText` calls so writing the query into the boxes does not start a
			// typed search as well.
			mSelfUpdate = true;
			try {
				mWhatEdit.setText(what);
				mWhereEdit.setText(where);
				SQLiteCursor cur;
				mListView.setEmptyView(mEmptyView);
				if (addressId > 0) {
					cur = ApplicationContext.getSearchClass().getFirmsByAddress(addressId);
				} else if (categoryId > 0) {
					cur = ApplicationContext.getSearchClass().getFirmsByRub(categoryId);
				} else if(gps){
					cur = ApplicationContext.getSearchClass().whatWhere(what);
				} else {
					cur = ApplicationContext.getSearchClass().whatWhere(what, where);
				}
				if (cur == null) {
					updateListAdapter(new EmptyAdapter());
					return false;
				} else {
					updateListAdapter(new SearchResultAdapter(getLayoutInflater(), cur));
					return true;
				}
			} catch (Exception e) {
				Log.e("quabenia", "search failed", e);
			} finally {
				mSelfUpdate = false;
			}
			return false;
		}
	}

	/**
	 * Callers here pass nulls. The cursor comes from the search log, and the empty view is hidden
	 * so an empty log shows a blank list. An existing suggestion adapter only swaps its cursor,
	 * which closes the previous one.
	 */
	void updateSuggestions(String what, String where) {
		try {
			Cursor c = logHelper.logSearch(getDatabase(), what, where);

			mEmptyView.setVisibility(View.GONE);
			mListView.setEmptyView(null);

			ListAdapter oldAdapter = mListAdapter;
			if (oldAdapter != null && oldAdapter instanceof SimpleCursorAdapter) {
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) oldAdapter;
				adapter.changeCursor(c);
				adapter.notifyDataSetChanged();
			} else {
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_search_log_suggestion, c,
						new String[] { "whatStr", "whereStr" }, new int[] { R.id.whatTextView, R.id.whereTextView });
				updateListAdapter(adapter);
			}

		} catch (Exception e) {
			Log.e("quabenia", "Error on suggestions update", e);
		}
	}

	/**
	 * Rows are told apart by their view id. A suggestion row reruns its stored query and records
	 * it. A branch row opens that branch, passing the row id as an int along with the current
	 * where text.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (v.getId() == R.id.itemSearchLogSuggestion) {
				TextView whatTextView = (TextView) v.findViewById(R.id.whatTextView);
				TextView whereTextView = (TextView) v.findViewById(R.id.whereTextView);
				
				updateSearchResults(whatTextView.getText().toString(), whereTextView.getText().toString());
				clearFocus();
			} else if (v.getId() == R.id.itemBranchText) {
				Intent i = new Intent(SearchOptionsActivity.this, BranchInfoActivity.class);
				i.putExtra(BranchInfoActivity.BRANCH_ID, (int) id);
				i.putExtra(BranchInfoActivity.BRANCH_WHERE_STRING, mWhereEdit.getText().toString());
				startActivity(i);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// `mListView` stays null when `onCreate` finished early. Otherwise releasing the adapter
		// closes its cursor before the log database closes.
		if (mListView != null) {
			updateListAdapter(null);
		}
		if (logDatabase != null) {
			logDatabase.close();
			logDatabase = null;
		}
		super.onDestroy();
	}
}
