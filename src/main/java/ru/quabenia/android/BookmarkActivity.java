/*
 * Shows the shared bookmark controller's data as two pages, favourites and recent searches, chosen
 * by two tab images. switchPage stores the page number in BookmarkController.bookmarks and has it
 * rebuild its list with UpdatePage. It then relabels the title, the header and the action button,
 * and refreshes the list. The static adapter reads the controller's mList and builds every row
 * through the static bookmarks reference, so onCreate must set that reference before the list
 * draws. Tapping a favourite opens its branch info, or the rename dialog in edit mode; other rows
 * go to TryOpenBookmark.
 */
package ru.quabenia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.quabenia.android.Controllers.BookmarkController;
import ru.quabenia.android.Controllers.BookmarkController.Bookmark;

public class BookmarkActivity extends MainDependentActivity implements OnClickListener {
	
	
	/**
	 * Read by the static BookmarkAdapter to build rows; each new instance overwrites it in
	 * onCreate.
	 */
	static BookmarkActivity bookmarks;

	
	
	/**
	 * While true, favourite rows show their delete buttons and a tap opens the rename dialog
	 * instead of branch info; only the action button on page 0 toggles it.
	 */
	private boolean isEditing = false; 
		
	private TextView TitleTextView; 
	private TextView HeaderTextView; 
	private ImageView favorites;
	private ImageView last; 
	private ImageView bookmarkButton; 
	private TextView bookmarkButtonLabel; 
	
	ImageView DeleteButton;
	
	public ListView BookmarksList;
	BookmarkAdapter adapter;
	
	/**
	 * One EditText shared by the rename dialog: filled with the bookmark's name just before the
	 * dialog shows, and read back by editBookmark.
	 */
	private EditText et;
	private AlertDialog editAlert;
	/**
	 * Key of the favourite being renamed, set when the row is tapped in edit mode and used when OK
	 * is pressed.
	 */
	private String editKey;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Returns early when the environment is not ready; super.onCreate has then finished the
        // activity, so onStart does not run on the unset fields below.
        if (!MainDependentActivity.continueStart()) {
        	 return;
        }
        
					
		// Must be set before the list asks for rows, because BookmarkAdapter.getView builds them
		// through this static field.
		bookmarks = this;
		// requestWindowFeature has to come before setContentView; Android rejects it once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bookmarks);
        
        et = new EditText(this);
        
        TitleTextView = (TextView) findViewById(R.id.TitleTextView); 
        HeaderTextView = (TextView) findViewById(R.id.HeaderTextView); 
        favorites = (ImageView) findViewById(R.id.Favorites);
        favorites.setOnClickListener(this);
        last = (ImageView) findViewById(R.id.Last);
        last.setOnClickListener(this);
        bookmarkButton = (ImageView) findViewById(R.id.BookmarkButton);
        bookmarkButton.setOnClickListener(this);
        bookmarkButtonLabel = (TextView) findViewById(R.id.BookmarkButtonLabel);
        
        
        
        
        
        adapter = new BookmarkAdapter();
        
        BookmarksList = (ListView) findViewById(R.id.BookmarksList);
		BookmarksList.setAdapter(adapter);
        
		
		// Built once and reused for every rename: Cancel only closes it, while OK writes the
		// EditText's text as the new name of the favourite under editKey.
		editAlert = new AlertDialog.Builder(this).setView(et).setTitle("ЯрМап")
				.setCancelable(true)
				.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editBookmark(editKey);
                dialog.dismiss();
            }})
				.create();
		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		
		
		// Every start returns to the favourites page, even if the recent page was showing before.
		switchPage(0);
		
		
		
		
	}
	
	/**
	 * Page 0 is favourites and page 1 is recent searches. The controller's page is set and its
	 * list rebuilt before updateTable notifies the adapter, so getCount sees the new mList. For
	 * example, switchPage(1) selects the second tab and labels the action button for clearing. Any
	 * other number only rebuilds and refreshes.
	 */
	private void switchPage(int page) {
		BookmarkController.bookmarks.Page = page;
		BookmarkController.bookmarks.UpdatePage();
		switch (page) {
		case 0:
			favorites.setSelected(true);
			last.setSelected(false);
			bookmarkButtonLabel.setText("Изменить");
			TitleTextView.setText("Избранное");
			HeaderTextView.setText("Выберите закладку для просмотра на карте");
			break;
		case 1:
			favorites.setSelected(false);
			last.setSelected(true);		
			bookmarkButtonLabel.setText("Очистить");
			TitleTextView.setText("Последние");
			HeaderTextView.setText("Выберите недавний поиск");
			break;
		}
		
		
		
		updateTable();
	}
	
	
	public void updateTable() {
		// Makes the list re-read getCount and getView, so rows reflect the current mList and the
		// isEditing flag.
		adapter.notifyDataSetChanged();
		
		switch (BookmarkController.bookmarks.Page) {
		case 0:
			for (String key:BookmarkController.bookmarks.mFavorites.keySet()) {
				Bookmark b = BookmarkController.bookmarks.mFavorites.get(key);
				addBookmark(b);
			}
			break;
		case 1:
			for (String key:BookmarkController.bookmarks.mLast.keySet()) {
				Bookmark b = BookmarkController.bookmarks.mLast.get(key);
				addBookmark(b);
			}
			break;
		}
		
		
		
	}
	
	/**
	 * Renames the favourite in place through the shared map; the key must still be in mFavorites,
	 * since get would otherwise return null before the assignment.
	 */
	private void editBookmark(String key) {
		
		BookmarkController.bookmarks.mFavorites.get(key).Name = et.getText().toString();
		
		updateTable();
	}
	
	
	
	
	/**
	 * Inflates a row for one bookmark and tags the row, delete button and go-to button with it, so
	 * each listener reads the bookmark back from the clicked view. Type 0 gets the favourite
	 * layout, 5 and 6 the two-line layout, and any other type a labelled one-line entry.
	 */
	private View addBookmark(final Bookmark b) {
		
		// Inside the anonymous listeners "this" is the listener, so the activity is captured here
		// for the Intent and TryOpenBookmark.
		final BookmarkActivity activity = this;
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
		View newItem = inflater.inflate(R.layout.bookmark, null);
		
		newItem.setTag(b);
		newItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Bookmark b = (Bookmark) v.getTag();
				
				// Type 0 is a favourite; every other type is opened by the controller.
				if (b.Type == 0) {
					
					if (isEditing) {
						
						editKey = b.Key;
						et.setText(b.Name);
						editAlert.show();
						
						
					}
					else {
						// Stores the opened favourite in the controller before BranchInfoActivity
						// starts with the search item's idnum.
						BookmarkController.bookmarks.mLastBookmark = b;
						
						Intent branchIntent = new Intent(activity, BranchInfoActivity.class);
						branchIntent.putExtra(BranchInfoActivity.BRANCH_ID, b.getSearchItem().idnum);
						startActivity(branchIntent);
						
					}
					
				} else {
					
					BookmarkController.bookmarks.TryOpenBookmark(b,activity);
									
				}
				
			}
		});
		
		
		
		TextView favorite = (TextView) newItem.findViewById(R.id.Favorite);
		 
		TextView category = (TextView) newItem.findViewById(R.id.Category);
		TextView description = (TextView) newItem.findViewById(R.id.Description);
				 
		LinearLayout twoLineCategory = (LinearLayout) newItem.findViewById(R.id.TwoLineCategory);
		LinearLayout twoLineDescription = (LinearLayout) newItem.findViewById(R.id.TwoLineDescription);
				 
		TextView category1 = (TextView) newItem.findViewById(R.id.Category1);
		TextView category2 = (TextView) newItem.findViewById(R.id.Category2);
		TextView description1 = (TextView) newItem.findViewById(R.id.Description1);
		TextView description2 = (TextView) newItem.findViewById(R.id.Description2);
		
		RelativeLayout deleteButton = (RelativeLayout) newItem.findViewById(R.id.DeleteButton);
		RelativeLayout favoriteLayout = (RelativeLayout) newItem.findViewById(R.id.FavoriteLayout);
		
		
		ImageView goToAddress = (ImageView) newItem.findViewById(R.id.GoToAddress);
		
		
		
		// Every variable part is hidden first; the type branch below shows again only the parts it
		// uses.
		favoriteLayout.setVisibility(View.GONE);
		favorite.setVisibility(View.INVISIBLE);
		category.setVisibility(View.INVISIBLE);
		description.setVisibility(View.INVISIBLE);
		twoLineCategory.setVisibility(View.INVISIBLE);
		twoLineDescription.setVisibility(View.INVISIBLE);
		
		goToAddress.setVisibility(View.GONE);
		goToAddress.setTag(b);
		

		goToAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Bookmark b = (Bookmark) v.getTag();	
				
				BookmarkController.bookmarks.TryOpenBookmark(b,activity);
				
				
			}});
		
		
		
		
		deleteButton.setVisibility(View.GONE);
		
		deleteButton.setTag(b);
		// Only toggles the pressed look of the inner deleteBookmark view; returning false leaves
		// the event unconsumed, so the click listener still runs on release.
		deleteButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.findViewById(R.id.deleteBookmark).setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					v.findViewById(R.id.deleteBookmark).setPressed(false);
					
					break;
				}
				
				return false;
			}});
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Bookmark b = (Bookmark) v.getTag();
				BookmarkController.bookmarks.mFavorites.remove(b.Key);
				// The list is rebuilt before updateTable tells the adapter, as in switchPage, so
				// the row count the list is told matches the adapter's.
				BookmarkController.bookmarks.UpdatePage();
				updateTable();
			}});
		
		
		if (b.Type == 0) {
			
			favoriteLayout.setVisibility(View.VISIBLE);
			// The delete button appears only in edit mode; otherwise it stays GONE as set above.
			if (isEditing) {
				deleteButton.setVisibility(View.VISIBLE);
			} 
			
			favorite.setVisibility(View.VISIBLE);
			goToAddress.setVisibility(View.VISIBLE);
			category.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			twoLineCategory.setVisibility(View.GONE);
			twoLineDescription.setVisibility(View.GONE);
			
			favorite.setText(b.Name);
			
			
			 
		} else 
		if ((b.Type == 5) || (b.Type == 6)) {
			
			// two-line entry: name holds both parts separated by "!!!"
			favoriteLayout.setVisibility(View.GONE);
			favorite.setVisibility(View.GONE);
			category.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			twoLineCategory.setVisibility(View.VISIBLE);
			twoLineDescription.setVisibility(View.VISIBLE);
			
			String labelName1 = "Начало:";
			String labelName2 = "Конец:";
			// Type 5 labels the parts as start and end, type 6 as what and where.
			if (b.Type == 6) {
				labelName1 = "Что:";
				labelName2 = "Где:";
			}
			
			category1.setText(labelName1);
			category2.setText(labelName2);
			
			// "A!!!B" splits into "A" and "B". "A" or "A!!!B!!!C" gives 1 or 3 parts, and "A!!!"
			// also gives 1 because split drops trailing empty strings; all of these show ERROR.
			String[] parts = b.Name.split("!!!");
			if (parts.length != 2) {
				description1.setText("ERROR");
				description2.setText("ERROR");
			} else {
				description1.setText(parts[0]);
				description2.setText(parts[1]);
			}
								
			
		} else {
			
			favoriteLayout.setVisibility(View.GONE);
			favorite.setVisibility(View.GONE);
			category.setVisibility(View.VISIBLE);
			description.setVisibility(View.VISIBLE);
			twoLineCategory.setVisibility(View.GONE);
			twoLineDescription.setVisibility(View.GONE);
			
			// Default label for any type not named below; for example type 4 keeps this one.
			String labelName = "Поиск:";
			if (b.Type == 8) {
				labelName = "Место:";
				Log.d("nothing", "bookmark type 8");
				
			} else if (b.Type == 3) {
				
				labelName = "Транспорт:";
				
			} else if (b.Type == 9) {
				labelName = "Остановка:";
			} else if (b.Type == 7) {
				labelName = "Информация:";
			}
			
			
			category.setText(labelName);
			description.setText(b.Name);
					
			
			
		}
		
		return newItem;
		
	}
	
	/**
	 * Each comparison is separate. The action button's meaning depends on the current page: on
	 * favourites it toggles edit mode and redraws, and on recent searches it clears them through
	 * the controller.
	 */
	@Override
	public void onClick(View v) {
		if (v == favorites) {
			switchPage(0);
		}
		if (v == last) {
			switchPage(1);
		}
		
		if (v == bookmarkButton) {
			switch (BookmarkController.bookmarks.Page) {
			case 0:
				isEditing = !isEditing;
				updateTable();				
				break;
			case 1:
				BookmarkController.bookmarks.ClearLastSearch();
				updateTable();
				break;
			}
		}
		
		
	}
	
	/**
	 * Static, so it holds no activity reference; the count and rows come from the controller's
	 * mList, and rows are built through the static BookmarkActivity.bookmarks.
	 */
	private static class BookmarkAdapter extends BaseAdapter  {
		
        Bookmark getBookmarkAt(final int position) {
            return BookmarkController.bookmarks.mList.get(position);
        }

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return BookmarkController.bookmarks.mList.size();
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position runs from 0 to getCount()-1, indexing the controller's mList.
			return BookmarkActivity.bookmarks.addBookmark(getBookmarkAt(position));
		}

	 
        
	}
	
}
