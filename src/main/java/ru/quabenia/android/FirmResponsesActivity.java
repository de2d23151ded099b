/*
 * Shows a paged list of responses for the one firm given by the firm_id extra. A ResponsesAdapter
 * owns the loaded list and starts a LoadResponsesTask for page 1 when built; each further page is
 * requested when the list draws the trailing progress row. The adapter outlives the activity
 * through static lastDataAdapter: onDestroy detaches the activity and stores the adapter, and
 * getAdapter reuses it for the same firm. Adding a response through AddResponseActivity, or
 * deleting one from the context menu with DeleteResponseTask, replaces the adapter with a new one
 * that reloads from page 1.
 */
package ru.quabenia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.quabenia.android.server.FirmResponses;
import ru.quabenia.android.server.FirmResponses.Response;
import ru.quabenia.android.server.ServerInterface;
import ru.quabenia.android.stuff.RatingImageSelector;
import ru.quabenia.android.stuff.StringUtils;

public class FirmResponsesActivity extends ListActivity {
	/**
	 * Adapter kept from the last destroyed instance, so a recreated activity for the same firm
	 * shows already loaded pages without reloading them.
	 */
	static ResponsesAdapter lastDataAdapter;
	ResponsesAdapter currentAdapter;
	public static String FIRM_ID_EXTRA = "firm_id";
	private static int FIRM_ADD_REQUEST = 1;
	private static int LOAD_PER_PAGE = 10;
	
	private static int CONTEXT_MENU_DELETE = 1;
	private static int CONTEXT_MENU_CANCEL = 2;
	
	/**
	 * Returns null when the extra is absent or not positive (the default is -1), which makes
	 * onCreate finish. For firm_id 42, lastDataAdapter is reused only if it was built for 42;
	 * otherwise a new adapter starts loading page 1 at once.
	 */
	ResponsesAdapter getAdapter() {
		Intent i = getIntent();
		int firmId = i.getIntExtra(FIRM_ID_EXTRA, -1);		
		return (firmId > 0)?
				(lastDataAdapter != null && lastDataAdapter.sameFirm(firmId)?
						lastDataAdapter :
							new ResponsesAdapter(firmId, this)) :
			null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// When MainDependentActivity.continueStart returns false, the activity closes before any
		// layout or adapter is set up.
		if (!MainDependentActivity.continueStart()) {
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		currentAdapter = getAdapter();
		if (currentAdapter != null) {
			// A reused adapter had its activity cleared in onDestroy; reattaching lets getView
			// inflate rows and loadFailed show its dialog again.
			currentAdapter.newContext(this);
			setContentView(R.layout.firm_responses);
			this.setListAdapter(currentAdapter);
			findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adding needs the site login stored in Main.cApplication; without it only an
					// alert is shown.
					if (StringUtils.isEmpty(Main.cApplication.APILogin)) {
						Main.cApplication.showAlert(getString(R.string.app_name),
								"Для добавления отзывов укажите логин и пароль от сайта в настройках", FirmResponsesActivity.this);
					} else {
						Intent intent = new Intent(FirmResponsesActivity.this,
								AddResponseActivity.class);
						intent.putExtra(FIRM_ID_EXTRA, currentAdapter.getFirmId());
						// The result comes back in onActivityResult, and only RESULT_OK reloads
						// the list.
						startActivityForResult(intent, FIRM_ADD_REQUEST);
					}					
				}
			});
			registerForContextMenu(getListView());
		} else
			finish();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Asks the registered observer, if any, to redraw from the adapter's current state.
	    if (currentAdapter != null)
	    	currentAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Drops the loaded pages by building a new adapter for the same firm, which fetches page 1
	 * again. The old adapter is detached first so a pending load on it neither redraws this list
	 * nor shows a dialog here.
	 */
	void updateResponseList() {
		int firmId = currentAdapter.getFirmId();
		currentAdapter.clearContext(this);
		currentAdapter = new ResponsesAdapter(firmId, this);
		setListAdapter(currentAdapter);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FIRM_ADD_REQUEST && resultCode == Activity.RESULT_OK) {
			updateResponseList();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, "Удалить отзыв");
		menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, "Отмена");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if (item.getItemId() == CONTEXT_MENU_DELETE) {
			new DeleteResponseTask().execute((int) info.id);
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching before storing keeps the static field from holding this destroyed activity;
		// the next instance reattaches through newContext.
		if (currentAdapter != null) {
			currentAdapter.clearContext(this);
			lastDataAdapter = currentAdapter;
		}
	}

	/**
	 * Inner task that uses the activity for the server interface and its toasts, and reports a
	 * failure by returning the caught exception instead of throwing.
	 */
	class DeleteResponseTask extends AsyncTask<Integer, Void, Exception> {
		@Override
		protected Exception doInBackground(Integer... params) {
			Exception occuredExcetion = null;
			try {
				int id = params[0];
				ServerInterface.getInterface(FirmResponsesActivity.this)
					.deleteFirmResponse(Main.cApplication.APILogin, Main.cApplication.APIPass, id);
			} catch (Exception e) {
				occuredExcetion = e;
			}
			return occuredExcetion;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			if (result == null) {
				Toast.makeText(FirmResponsesActivity.this, "Отзыв успешно удален", Toast.LENGTH_SHORT).show();
				// A successful delete reloads from page 1 so the removed response disappears.
				updateResponseList();
			} else {
				Toast.makeText(FirmResponsesActivity.this, "Не удалось удалить отзыв", Toast.LENGTH_SHORT).show();
			}
		}
	
	}

	/**
	 * Static and holding only the application context rather than an activity; the result goes to
	 * the adapter it was created for.
	 */
	static class LoadResponsesTask extends AsyncTask<Integer, Integer, FirmResponses> {
		final Context mCurrentContext;
		final ResponsesAdapter mCurrentAdapter;
		Exception occuredExcetion = null;

		public LoadResponsesTask(Context context, ResponsesAdapter currentAdapter) {
			mCurrentContext = context.getApplicationContext();
			mCurrentAdapter = currentAdapter;
		}

		@Override
		protected FirmResponses doInBackground(Integer... params) {
			FirmResponses firmResponses = null;
			try {
				int firmId = params[0];
				// Page defaults to 1 when only the firm id is passed; for example execute(7, 3)
				// asks for page 3 of firm 7 with LOAD_PER_PAGE (10) items.
				int page = 1;
				if (params.length > 1)
					page = params[1];
				firmResponses =
						ServerInterface.getInterface(mCurrentContext).getFirmResponses(firmId, page, LOAD_PER_PAGE);
			} catch (Exception e) {
				occuredExcetion = e;
			}
			return firmResponses;
		}
		
		@Override
		protected void onPostExecute(FirmResponses result) {
			// The exception is kept in a field because the return value carries only the result; a
			// cancelled task delivers nothing.
			if (!isCancelled()) {
				if (occuredExcetion != null)
					mCurrentAdapter.loadFailed(occuredExcetion);
				else
					mCurrentAdapter.dataLoaded(result);
			}
		}

	}


	/**
	 * ListAdapter with a single observer slot. Positions 0 to size-1 are loaded responses. While
	 * more data exists, one progress row follows them; when nothing was loaded and no more exists,
	 * one empty row is shown instead. At most one load runs at a time, tracked by mCurrentTask.
	 */
	static class ResponsesAdapter implements ListAdapter {
		static final int PROGRESS_VIEW = 0;
		static final int RESPONSE_VIEW = 1;
		static final int EMPTY_VIEW = 2;
		
		static class ViewReferenceHolder {
			public TextView nickView;
			public TextView messageView;
			public TextView dateView;
			public ImageView imageView;
		}

		DataSetObserver mListener;
		final ArrayList<Response> mLoadedList;
		final int mFirmId;
		/**
		 * Last page received; the next request asks for lastLoadedPage + 1.
		 */
		int lastLoadedPage = 0;
		boolean moreDataExists = true;
		FirmResponsesActivity mContext;
		LoadResponsesTask mCurrentTask;
		
		public ResponsesAdapter(int firmId, FirmResponsesActivity context) {
			mFirmId = firmId;
			mLoadedList = new ArrayList<Response>();
			lastLoadedPage = 0;
			moreDataExists = true;
			mContext = context;
			mCurrentTask = new LoadResponsesTask(mContext, this);
			mCurrentTask.execute(firmId, 1);
		}
		
		/**
		 * Clears only when the given activity is still the attached one, so a late call from an
		 * old activity cannot detach a newer one.
		 */
		public void clearContext(FirmResponsesActivity firmResponsesActivity) {
			if (mContext == firmResponsesActivity) {
				mContext = null;
				mListener = null;
			}
		}
		
		public void newContext(FirmResponsesActivity context) {
			assert(context != null);
			mContext = context;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mListener = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (mListener == observer)
				mListener = null;
		}
		
		private void notifyDataSetChanged() {
			if (mListener != null)
				mListener.onChanged();
		}
		
		/**
		 * True only for position 0 once the server reports no more pages and nothing was loaded.
		 */
		boolean isEmptyPosition(int pos) {
			return pos == 0 && mLoadedList.isEmpty() && !moreDataExists;
		}
		
		@Override
		public int getCount() {
			int s = mLoadedList.size();
			// Examples: 10 loaded with more pending gives 11, the last being the progress row; 0
			// loaded with none pending gives 1, the empty row; 10 loaded with none pending gives
			// 10.
			return moreDataExists? s + 1: Math.max(s, 1);
		}

		@Override
		public Object getItem(int position) {
			// Loaded rows get a fixed placeholder and other rows null; the response id comes from
			// getItemId instead.
			return (position < mLoadedList.size()? "Отзыв": null);
		}

		@Override
		public long getItemId(int position) {
			return (position < mLoadedList.size()? mLoadedList.get(position).getResponseId(): 0);
		}

		@Override
		public int getItemViewType(int position) {
			return isEmptyPosition(position)? EMPTY_VIEW: (position < mLoadedList.size()? RESPONSE_VIEW: PROGRESS_VIEW);
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only rows holding the current user's own responses are enabled; progress and empty
			// rows never are.
			return (mLoadedList.size() > position?
					isSameUserResponse(mLoadedList.get(position)): false);
		}
		
		static boolean isSameUserResponse(Response r) {
			Integer currentUserId = Main.cApplication.APIId;
			// The null check comes first because APIId is unset when no user id is known; for
			// example APIId 5 matches a response whose user id is 5.
			return currentUserId != null && r.getUserId() == currentUserId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mContext == null)		//No activity attached (it is shutting down), nothing to build
				return convertView;
			LayoutInflater inflater = mContext.getLayoutInflater();
 
			if (isEmptyPosition(position)) {
				if (convertView == null)
					convertView = inflater.inflate(R.layout.firm_responses_empty_item, parent, false);
				return convertView;
			}
			
			// Drawing the trailing progress row triggers the next page, and the null check keeps a
			// second task from starting while one is running.
			if (moreDataExists && position == mLoadedList.size()) {
				if (mCurrentTask == null) {
					mCurrentTask = new LoadResponsesTask(mContext, this);
					mCurrentTask.execute(mFirmId, lastLoadedPage + 1);
				}
			}

			if (position < mLoadedList.size()) {
				ViewReferenceHolder referenceHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.firm_response_item, parent, false);
					
					referenceHolder = new ViewReferenceHolder();
					referenceHolder.nickView = (TextView) convertView.findViewById(R.id.userNick);
					referenceHolder.messageView = (TextView) convertView.findViewById(R.id.messageText);
					referenceHolder.dateView = (TextView) convertView.findViewById(R.id.dateText);
					referenceHolder.imageView = (ImageView) convertView.findViewById(R.id.ratingImg);
					convertView.setTag(referenceHolder);
				} else
					referenceHolder = (ViewReferenceHolder) convertView.getTag();
				
				Response r = mLoadedList.get(position);				
				String nickString = r.getUserNick();
				if (isSameUserResponse(r))
					nickString += " (это ваш отзыв)";
				referenceHolder.nickView.setText(nickString);
				referenceHolder.messageView.setText(r.getText());
				referenceHolder.dateView.setText(r.getDate().toLocaleString());
				referenceHolder.imageView.setImageResource(RatingImageSelector.select(r.getRating()));
				return convertView;
			} else {
				if (convertView == null)
					convertView = inflater.inflate(R.layout.progress_item, parent, false);
				return convertView;							
			}
		}

		public int getFirmId() {
			return mFirmId;
		}

		public void dataLoaded(FirmResponses result) {
			// Clearing the task lets the next render of the progress row request the following
			// page; the page number and the more flag come from the server result.
			mCurrentTask = null;
			moreDataExists = result.haveMoreResponses();
			lastLoadedPage = result.getPage();
			mLoadedList.addAll(result.getResponses());
			notifyDataSetChanged();
		}

		public void loadFailed(Exception occuredExcetion) {
			Log.e("quabenia", occuredExcetion.getMessage(), occuredExcetion);

			// Clearing the task before redrawing lets a later render of the progress row retry the
			// load.
			mCurrentTask = null;
			notifyDataSetChanged();

			// The activity may already be gone; no dialog can be shown then
			if (mContext != null) {
				final Activity context = mContext;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Ошибка подключения");
				builder.setTitle(R.string.app_name);
				builder.setCancelable(false);
				builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK closes the activity, since its list could not be loaded.
						context.finish();
					}
				});
				builder.create().show();
			}

			// This adapter shows no further dialog until newContext attaches an activity again.
			mContext = null;
		}

		public boolean sameFirm(int firmId) {
			return mFirmId == firmId;
		}

	}

	
}
