/*
 * Drives the directory screens through Robolectric: firm search by what and where, the rubric
 * picker, the firm card with its row taps and long-press menu, favourites and recent lists, and
 * the search suggestion provider. Most tests start a city through AppFixture, start a screen, and
 * turn each list into text with rows() so a whole list is checked in one comparison. started()
 * turns the intent a screen just fired into a live activity, so each step of a flow runs on the
 * same intents the app sends. Static state that would outlive a test is reset before each one.
 */
package ru.quabenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quabenia.android.Controllers.BookmarkController;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.search.SearchResultAdapter;
import ru.quabenia.android.sqlite.SQLiteDatabase;

/** Jobs 8 to 11 and 21: firm search, categories, the firm card, bookmarks, search suggestions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTest {

	/** Bookmarks live in a static; each test starts as a new process would. */
	@Before
	public void freshProcess() {
		// The recent-search log checked through mLast lives in this static, so a search logged by
		// one test would otherwise still be there in the next.
		BookmarkController.bookmarks = new BookmarkController();
		// The current-place test sets this static flag to true, and it would stay true for every
		// test after it.
		SearchOptionsActivity.gps = false;
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, so a second call returns the one
	 * after it. setup() then runs the whole lifecycle with that intent, so its extras are read in
	 * onCreate.
	 */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * ShowSearch only fires the intent, and started() builds the activity from it.
	 */
	static SearchOptionsActivity openSearch(Main main) {
		main.ShowSearch();
		return started(main, SearchOptionsActivity.class);
	}

	/**
	 * Each row is built fresh from the adapter with no recycled view. Its texts are joined by
	 * their list string, so a row with two text views reads as [name, rubric] and an empty row as
	 * [].
	 */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(AppFixture.texts(list.getAdapter().getView(i, null, list)).toString());
		return out;
	}

	/**
	 * A position at or past getCount is clicked with no row view, but getItemId is still asked for
	 * it.
	 */
	static void tapRow(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		View row = position < a.getCount() ? a.getView(position, null, list) : null;
		list.performItemClick(row, position, a.getItemId(position));
	}

	/**
	 * The decor view is drawn into an ARGB bitmap, which native graphics mode fills with real
	 * pixels, and written as a PNG under target/. That directory must already exist, or
	 * FileOutputStream throws.
	 */
	static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void typedWhatAndWhereListFirmsAndATapOpensTheCardForThatPlace() throws Exception {
		Main main = AppFixture.mainWithSampleCity();
		SearchOptionsActivity search = openSearch(main);
		search.mWhatEdit.setText("кафе");
		// Results arrive later, so the test waits until the adapter has become a
		// SearchResultAdapter.
		AppFixture.waitFor(() -> search.mListAdapter instanceof SearchResultAdapter);
		assertEquals("[[Кафе Ромашка], [Бистро Вкусно], [Ёлочка]]", rows(search.mListView).toString());
		search.mWhereEdit.setText("Ленина");
		// The where text narrows the three firms to the two that have an office on that street.
		AppFixture.waitFor(() -> search.mListView.getAdapter().getCount() == 2);
		assertEquals("[[Кафе Ромашка], [Ёлочка]]", rows(search.mListView).toString());
		screenshot(search, "directory-search");

		tapRow(search.mListView, 0);
		// peek leaves the intent queued, so started() can still take it below.
		Intent open = shadowOf(search).peekNextStartedActivity();
		// The tapped row passes its firm id and the where text, so the card can pick the matching
		// office.
		assertEquals(2, open.getIntExtra(BranchInfoActivity.BRANCH_ID, 0));
		assertEquals("Ленина", open.getStringExtra(BranchInfoActivity.BRANCH_WHERE_STRING));
		BranchInfoActivity card = started(search, BranchInfoActivity.class);
		// Only the office on Ленина is shown, with a row that loads the others.
		assertEquals("[[Кафе Ромашка, Кафе, Рестораны], [Адрес], [улица Ленина д. 12], [т. 7(391)2223344], "
				+ "[круглосуточно, без выходных], [], [Показать ещё адреса], [Email], [info@romashka.example], "
				+ "[Сайт], [www.romashka.example]]", rows(card.mListView).toString());
		// This row opens the firm's other offices within the same list.
		tapCardRow(card, "Показать ещё адреса");
		assertTrue(rows(card.mListView).contains("[проспект Мира д. 12 корп. 1]"));
	}

	@Test
	public void currentPlaceListsTheFirmsAroundTheGpsPosition() {
		Main main = AppFixture.mainWithSampleCity();
		// The fix of SAMPLE_CITY.md, on улица Садовая, as the map keeps it.
		GLRenderer.MapViewGL.GpsLocation = new PointF(998.28f, 499.81f);
		SearchOptionsActivity search = openSearch(main);
		search.findViewById(R.id.set_current_place).performClick();
		AppFixture.waitFor(() -> search.mListAdapter instanceof SearchResultAdapter);
		assertTrue(SearchOptionsActivity.gps);
		assertEquals("[[Кафе Ромашка], [Банк Сибирь], [Бистро Вкусно]]", rows(search.mListView).toString());
		// Touching the where field turns current-place mode back off.
		search.mWhereEdit.performClick();
		assertFalse(SearchOptionsActivity.gps);
	}

	@Test
	public void keyboardSearchIsLoggedAndTheLogEntryRepeatsIt() {
		Main main = AppFixture.mainWithSampleCity();
		SearchOptionsActivity search = openSearch(main);
		search.mWhatEdit.setText("ромашка");
		// The search action runs the search and logs it. The log key is a number, an underscore
		// and the text typed; a what/where search joins the two with "!!!".
		search.mWhatEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("[[Кафе Ромашка]]", rows(search.mListView).toString());
		assertTrue(BookmarkController.bookmarks.mLast.containsKey("1_ромашка"));

		// Back on a filled screen clears it and shows the log instead of leaving.
		search.onBackPressed();
		// The screen stays open, which shows that back was handled.
		assertFalse(search.isFinishing());
		assertEquals("[[ромашка]]", rows(search.mListView).toString());
		// Tapping the log entry puts its text back in the what field and runs the search again.
		tapRow(search.mListView, 0);
		assertEquals("ромашка", search.mWhatEdit.getText().toString());
		assertEquals("[[Кафе Ромашка]]", rows(search.mListView).toString());

		// The log is looked up by the words typed, a quote among them taken as text.
		Cursor log = search.logHelper.logSearch(search.getDatabase(), "\"Ром", null);
		assertEquals(1, log.getCount());
		log.close();
	}

	@Test
	public void whereWithoutAnAddressShowsNothingFoundAndKeepsNoRecent() {
		Main main = AppFixture.mainWithSampleCity();
		SearchOptionsActivity search = openSearch(main);
		search.mWhatEdit.setText("кафе");
		search.mWhereEdit.setText("Гагарина");
		search.mWhereEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No office lies on that street, so the list stays empty, the empty view shows, and
		// nothing is logged.
		assertEquals(0, search.mListView.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.mEmptyView.getVisibility());
		assertFalse(BookmarkController.bookmarks.mLast.containsKey("6_кафе!!!Гагарина"));
	}

	/**
	 * Opens the rubric picker for a result and keeps the request, so its answer can be handed back
	 * to the search screen. The filter is typed first. Each name is then tapped in turn, a parent
	 * before its child, and the picker must finish after the last tap.
	 */
	static SearchOptionsActivity pickRubric(String filter, String... taps) {
		Main main = AppFixture.mainWithSampleCity();
		SearchOptionsActivity search = openSearch(main);
		search.findViewById(R.id.categoryBtn).performClick();
		Intent asked = shadowOf(search).peekNextStartedActivityForResult().intent;
		CategoryActivity category = started(search, CategoryActivity.class);
		ListView list = category.getListView();
		// These four top rubrics are shown before any filter is typed.
		assertEquals("[[Медицина], [Питание], [Транспорт], [Финансы]]", rows(list).toString());
		((EditText) category.findViewById(R.id.searchEdit)).setText(filter);
		for (String name : taps)
			tapRow(list, rows(list).indexOf("[" + name + "]"));
		assertTrue(category.isFinishing());
		shadowOf(search).receiveResult(asked, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		return search;
	}

	@Test
	public void aRubricPickedInTheFilteredTreeListsItsFirms() {
		SearchOptionsActivity search = pickRubric("Каф", "Кафе");
		assertEquals("Кафе", search.mWhatEdit.getText().toString());
		assertEquals("[[Кафе Ромашка], [Бистро Вкусно], [Ёлочка]]", rows(search.mListView).toString());
	}

	@Test
	public void anEmptyRubricShowsNothingFound() {
		// The test goes down into Медицина and picks a rubric that has no firms.
		SearchOptionsActivity search = pickRubric("", "Медицина", "Поликлиники");
		assertEquals(0, search.mListView.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.mEmptyView.getVisibility());
	}

	/**
	 * Only the firm id is passed, with no where text, unlike a card opened from a search result.
	 */
	static BranchInfoActivity openCard(int idf) {
		Intent intent = new Intent(Main.cApplication, BranchInfoActivity.class).putExtra(BranchInfoActivity.BRANCH_ID, idf);
		return Robolectric.buildActivity(BranchInfoActivity.class, intent).setup().get();
	}

	/**
	 * Returns the intent the tap started, or null if it started none.
	 */
	static Intent tapCardRow(BranchInfoActivity card, String text) {
		tapRow(card.mListView, rows(card.mListView).indexOf("[" + text + "]"));
		return shadowOf(card).getNextStartedActivity();
	}

	@Test
	public void cardShowsOfficeDetailsAndItsTapsDialWriteAndBrowse() throws Exception {
		AppFixture.mainWithSampleCity();
		BranchInfoActivity card = openCard(1);
		assertEquals("[[Аптека Здоровье, Аптеки], [Адрес], [улица Ленина д. 10], [т. 7(391)2123456], [ф. 7(391)2123457], "
				+ "[пн-пт: 9:00 - 20:00 обед 13:00 - 14:00], [сб: 10:00 - 18:00], [вс: выходной], [Email], "
				+ "[apteka@zdorovie.example], [Сайт], [www.zdorovie.example]]", rows(card.mListView).toString());
		screenshot(card, "directory-card");

		Intent dial = tapCardRow(card, "т. 7(391)2123456");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:7(391)2123456", dial.getDataString());
		assertEquals("tel:7(391)2123457", tapCardRow(card, "ф. 7(391)2123457").getDataString());
		Intent mail = tapCardRow(card, "apteka@zdorovie.example");
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:apteka@zdorovie.example", mail.getDataString());
		assertEquals("http://www.zdorovie.example", tapCardRow(card, "www.zdorovie.example").getDataString());
		Intent map = tapCardRow(card, "улица Ленина д. 10");
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		assertEquals(1001, map.getIntExtra("uuid_extra", 0));

		// The long-press menu's "Скопировать всё" (item 3) on the address row copies the office.
		assertTrue(card.onContextItemSelected(menuItem(3, rows(card.mListView).indexOf("[улица Ленина д. 10]"))));
		// The address row, its phone rows and its hours rows are copied, each followed by a
		// newline.
		assertEquals("улица Ленина д. 10\nт. 7(391)2123456\nф. 7(391)2123457\nпн-пт: 9:00 - 20:00 обед 13:00 - 14:00\n"
				+ "сб: 10:00 - 18:00\nвс: выходной\n",
				((ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// "Добавить в контакты" (item 4) on the fax: a new contact, or the one already named so.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		int fax = rows(card.mListView).indexOf("[ф. 7(391)2123457]");
		assertTrue(card.onContextItemSelected(menuItem(4, fax)));
		Intent insert = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Аптека Здоровье", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("7(391)2123457", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
				insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
		// Once the firm's name matches, the query returns id 42, and the card edits that contact
		// at CONTENT_URI/42.
		Contacts.named = "Аптека Здоровье";
		assertTrue(card.onContextItemSelected(menuItem(4, fax)));
		Intent edit = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/42", edit.getDataString());
	}

	/**
	 * Only getItemId and getMenuInfo answer. Any other method returns null, so one with a
	 * primitive result would throw NullPointerException on unboxing. The menu info carries the row
	 * as its position.
	 */
	static MenuItem menuItem(int id, int row) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, 0);
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(p, m, a) -> m.getName().equals("getItemId") ? (Object) id : m.getName().equals("getMenuInfo") ? info : null);
	}

	/** The device's contacts, as far as ContactsHelper asks: contact 42 bears the name set here. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so a test can change the answer after Robolectric has created the provider.
		 */
		static String named;

		public boolean onCreate() { return true; }

		/**
		 * Only the first selection argument is compared, so args must be non-null. The cursor
		 * takes the caller's projection as its columns, and the single value 42L fits only a
		 * one-column projection; MatrixCursor rejects a row of the wrong width.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			if (args[0].equals(named))
				c.addRow(new Object[] { 42L });
			return c;
		}

		/**
		 * The rest of the provider does nothing and returns null or 0.
		 */
		public String getType(Uri uri) { return null; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void daysWithoutHoursRowsAreLeftOut() throws Exception {
		Main main = AppFixture.mainWithSampleCity();
		// The city database file is edited directly before any card is opened, so the cards read
		// the changed rows.
		SQLiteDatabase db = new SQLiteDatabase(main.DocPath + "/" + main.CurrentCity.DBName + ".db3");
		// With day 3 gone, the days left group as 1–2 and 4–5, shown as пн-вт then чт-пт. Days 6
		// and 7 get no row.
		db.execute("DELETE FROM db_rejime WHERE id_service = 4 AND day IN (3, 6, 7)");
		// Бистро Вкусно: no Monday row, and phones without a type list.
		db.execute("DELETE FROM db_rejime WHERE id_service = 5 AND day = 1");
		// With no type list, the phone still shows with its т. prefix.
		db.execute("UPDATE db_service SET type = NULL WHERE id_service = 5");
		db.close();
		List<String> rows = rows(openCard(3).mListView);
		assertTrue(rows.toString(), rows.contains("[пн-вт: 9:00 - 18:00]"));
		assertEquals("[чт-пт: 9:00 - 18:00]", rows.get(rows.indexOf("[пн-вт: 9:00 - 18:00]") + 1));
		rows = rows(openCard(4).mListView);
		// Without a Monday row, the hours for this firm run from Tuesday to Sunday.
		assertTrue(rows.toString(), rows.contains("[т. 7(391)2445566]") && rows.contains("[вт-вс: 8:00 - 20:00]"));
	}

	@Test
	public void favouriteAndRecentSurviveARestartAndOpenTheCard() {
		Main main = AppFixture.mainWithSampleCity();
		BranchInfoActivity card = openCard(1);
		card.findViewById(R.id.favotiteButton).performClick();
		assertEquals("Фирма добавлена в закладки", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Main is destroyed and the bookmarks object replaced before Main is rebuilt on the same
		// DocPath. The favourite and recent lists below must therefore be reloaded from storage.
		AppFixture.mainController.pause().stop().destroy();
		BookmarkController.bookmarks = new BookmarkController();
		main = AppFixture.buildMain(main.DocPath).get();

		main.ShowFavorites();
		BookmarkActivity bookmarks = started(main, BookmarkActivity.class);
		ListView list = bookmarks.BookmarksList;
		assertEquals("[[Аптека Здоровье]]", rows(list).toString());
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(1, started(bookmarks, BranchInfoActivity.class).mBranchInfo.idf);

		// The recent tab shows each entry after a "Информация:" text.
		bookmarks.findViewById(R.id.Last).performClick();
		assertEquals("[[Информация:, Аптека Здоровье]]", rows(list).toString());
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(1, started(bookmarks, BranchInfoActivity.class).mBranchInfo.idf);
		// On the recent tab this button clears the list.
		bookmarks.findViewById(R.id.BookmarkButton).performClick();
		assertEquals(0, list.getAdapter().getCount());

		// Edit mode on the favourites: rename through the dialog, then delete.
		bookmarks.findViewById(R.id.Favorites).performClick();
		// On favourites the same button turns on edit mode, where a row click opens the rename
		// dialog instead of the card.
		bookmarks.findViewById(R.id.BookmarkButton).performClick();
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(rename).getView()).setText("Аптека у дома");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rename is applied in work posted for later, so the looper runs it before the rows
		// are read.
		AppFixture.idle();
		assertEquals("[[Аптека у дома]]", rows(list).toString());
		list.getAdapter().getView(0, null, list).findViewById(R.id.DeleteButton).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void providerSuggestsFirmsOfAPlaceAndAChosenOneOpensTheCard() {
		AppFixture.mainWithSampleCity();
		Robolectric.setupContentProvider(SuggestionProvider.class, SuggestionProvider.AUTHORITY);
		// The query as SearchManager builds it from xml/searchable (searchSuggestSelection " ?").
		Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/search_suggest_query?limit=50");
		// The place goes in as the single argument of the " ?" selection.
		Cursor c = Main.cApplication.getContentResolver().query(uri, null, " ?", new String[] { "Ленина" }, null);
		List<String> names = new ArrayList<String>();
		while (c.moveToNext())
			names.add(c.getString(c.getColumnIndex("suggest_text_1")));
		assertEquals("[Кафе Ромашка, Аптека Здоровье, Ёлочка]", names.toString());
		c.moveToFirst();
		assertEquals(SuggestionProvider.VIEW_BRANCH_ACTION, c.getString(c.getColumnIndex("suggest_intent_action")));
		// The framework appends the row's data id to its data URI.
		Intent chosen = new Intent(c.getString(c.getColumnIndex("suggest_intent_action")), Uri.parse(
				c.getString(c.getColumnIndex("suggest_intent_data")) + "/" + c.getString(c.getColumnIndex("suggest_intent_data_id"))));
		// An intent with the branch action makes the search screen open the card and finish
		// itself.
		SearchOptionsActivity search = Robolectric.buildActivity(SearchOptionsActivity.class, chosen).setup().get();
		assertTrue(search.isFinishing());
		assertEquals("Кафе Ромашка", started(search, BranchInfoActivity.class).mBranchInfo.name);
	}
}
