/*
 * Drives the account screens end to end under Robolectric against the stub server that AppFixture
 * puts behind the JVM http proxy: settings and login, registration, firm reviews and firm photos.
 * Every test starts Main first, sets up accounts, reviews or photos straight through
 * ServerInterface, then walks the activities by reading the intent each one started and building
 * the next from it. Background work is pumped with AppFixture.waitFor and idle, and results are
 * read from views, alert dialogs, toasts, Main's config table and the service itself. Network
 * failures come from pointing http.proxyPort at a silent or closed loopback socket, and
 * AppFixture.proxy restores the stub afterwards.
 */
package ru.quabenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quabenia.android.photo.PhotoCache;
import ru.quabenia.android.server.PhotoInfo;
import ru.quabenia.android.server.ServerInterface;

/** Jobs 15 to 20: settings and login, registration, reviews, adding a review, photos, adding a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
	/**
	 * Long enough to pass AddResponseActivity's length check, which the short text in
	 * addedReviewIsReadBackAndAShortOneRefused fails.
	 */
	static final String TEXT = "Отличное место: вежливый персонал, быстрое обслуживание и честные цены. Приду ещё не раз.";

	/**
	 * The application's ServerInterface, used to prepare server data without going through any
	 * screen.
	 */
	static ServerInterface service() {
		return ServerInterface.getInterface(Main.cApplication);
	}

	/** Main without a city, its first-run request for the city screen dropped. */
	static Main main(String name) {
		Main main = AppFixture.startMain("account-" + name);
		// Without this the first next(main, ...) would read the city-screen intent and fail its
		// class check.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	/** A new account made through the service; answers its e-mail (password "secret"). */
	static String account(String name) throws Exception {
		// nanoTime makes each address new to the stub server, so registering it is never refused
		// as already used.
		String email = name + System.nanoTime() + "@mail.example";
		service().register(email, "secret", name, null, 0, null, null, null);
		return email;
	}

	static void logIn(String email) throws Exception {
		// Sets the login on the application's fields directly instead of through SettingsActivity;
		// APIId is fetched from the service so the screens see a known user.
		Main.cApplication.APILogin = email;
		Main.cApplication.APIPass = "secret";
		Main.cApplication.APIId = service().getSiteUser(email, "secret");
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Null when nothing was started, in which case getComponent below stops the test with a
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from the very intent that was started, so its extras reach
		// onCreate as they would on a device.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type, int firmId) {
		// Opens a firm screen directly with its firm_id extra instead of through the firm card.
		return Robolectric.buildActivity(type, new Intent().putExtra("firm_id", firmId)).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** The message of the dialog on screen, or null. */
	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert dialog is checked, and only while it is showing, so a dismissed
		// one reads as null.
		return d != null && d.isShowing() ? message(d) : null;
	}

	static void waitDialog(String message) {
		// Fails after AppFixture.waitFor's thirty seconds if that exact message never becomes the
		// latest dialog.
		AppFixture.waitFor(() -> message.equals(dialog()));
	}

	/** The messages of the dialogs on screen. */
	static List<String> dialogs() {
		List<String> out = new ArrayList<String>();
		// Unlike dialog(), this sees dialogs several activities show at once, as the offline test
		// needs when four screens fail together.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog)
				out.add(message(d));
		return out;
	}

	static byte[] jpeg(int color) {
		// 160 by 120 pixels of one colour at JPEG quality 90; photosAreListedAndOneZoomed expects
		// the 160 back as the preview width.
		Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static void snap(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		// Sized from the decor view so the PNG under target/ holds the whole window as laid out.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/" + name)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static BranchInfoActivity card(int firmId) {
		// The sample city is downloaded and shown first so the card can load firmId from its data.
		AppFixture.mainWithSampleCity();
		return Robolectric.buildActivity(BranchInfoActivity.class,
				new Intent().putExtra(BranchInfoActivity.BRANCH_ID, firmId)).setup().get();
	}

	@Test
	public void registeredAccountLogsInThroughSettings() {
		Main main = main("register");
		main.ShowSettings();
		SettingsActivity settings = next(main, SettingsActivity.class);
		String email = "new" + System.nanoTime() + "@mail.example";
		// Three attempts: a malformed address is refused, a fresh one is accepted, and the same
		// one again is refused as already used; null marks the accepted attempt.
		String[] refusals = { RegisterActivity.REG_INCORRECT_MAIL, null, RegisterActivity.REG_ALREADY_USED_MAIL };
		String[] emails = { "new-at-mail.example", email, email };
		for (int i = 0; i < 3; i++) {
			settings.findViewById(R.id.register_button).performClick();
			RegisterActivity register = next(settings, RegisterActivity.class);
			type(register, R.id.EmailEditText, emails[i]);
			type(register, R.id.PasswordEditText, "pass1");
			type(register, R.id.FirstName, "Иван");
			register.findViewById(R.id.register_button).performClick();
			String refusal = refusals[i];
			// An accepted registration finishes the activity while a refused one shows its reason
			// in the text view, so the wait ends on whichever this attempt expects.
			AppFixture.waitFor(() -> refusal == null ? register.isFinishing()
					: register.findViewById(R.id.text).getVisibility() == View.VISIBLE);
			if (refusal != null)
				assertEquals(refusal, text(register, R.id.text));
		}
		type(settings, R.id.EmailEditText, email);
		type(settings, R.id.PasswordEditText, "pass1");
		// Going back is what checks and saves the login; the screen finishes only after the server
		// accepts it, hence the wait.
		settings.onBackPressed();
		AppFixture.waitFor(settings::isFinishing);
		assertEquals(email, main.APILogin);
		assertEquals("pass1", main.APIPass);
		assertNotNull(main.APIId);
		// The login is persisted in the config table as well as held on Main.
		Cursor c = main.DBHelper.getReadableDatabase().rawQuery("SELECT APILogin, APIId FROM config", null);
		assertTrue(c.moveToFirst());
		assertEquals(email, c.getString(0));
		assertEquals(main.APIId.intValue(), c.getInt(1));
		c.close();
		main.ShowSettings();
		// A reopened settings screen is filled from the saved login.
		SettingsActivity again = next(main, SettingsActivity.class);
		assertEquals(email, text(again, R.id.EmailEditText));
		assertEquals("pass1", text(again, R.id.PasswordEditText));
	}

	@Test
	public void settingsRefuseAWrongPassword() throws Exception {
		Main main = main("wrong");
		String email = account("wrong");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		type(settings, R.id.EmailEditText, email);
		type(settings, R.id.PasswordEditText, "not-secret");
		settings.onBackPressed();
		waitDialog("Введенные логин и пароль некорректны");
		// A refused login keeps settings open and leaves Main's login fields unset.
		assertFalse(settings.isFinishing());
		assertNull(main.APILogin);
		assertNull(main.APIId);
	}

	@Test
	public void emptyEmailLogsOutAndAddingThenAsksToLogIn() throws Exception {
		Main main = main("logout");
		logIn(account("logout"));
		// A search history row, so the clear-cache button has something to remove and the count
		// below can prove search_log emptied.
		SQLiteDatabase db = main.DBHelper.getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("cityid", "1");
		row.put("whatStr", "кафе");
		row.put("whereStr", "");
		db.insert("search_log", null, row);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.ClearSearchCacheButton).performClick();
		Cursor c = main.DBHelper.getReadableDatabase().rawQuery("SELECT count(*) FROM search_log", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		// An empty address counts as logging out: settings finishes at once, with no wait for the
		// server, clearing login and password to empty strings and APIId to null.
		type(settings, R.id.EmailEditText, "");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals("", main.APILogin);
		assertEquals("", main.APIPass);
		assertNull(main.APIId);

		FirmResponsesActivity responses = start(FirmResponsesActivity.class, 300001);
		// Without a login the add button shows a dialog and starts no activity; the gallery below
		// behaves the same.
		responses.findViewById(R.id.addButton).performClick();
		assertEquals("Для добавления отзывов укажите логин и пароль от сайта в настройках", dialog());
		assertNull(shadowOf(responses).getNextStartedActivity());
		FirmVertGalleryActivity gallery = start(FirmVertGalleryActivity.class, 300001);
		gallery.findViewById(R.id.addButton).performClick();
		assertEquals("Для добавления фотографий укажите логин и пароль от сайта в настройках", dialog());
	}

	@Test
	public void unreachableServiceShowsTheConnectionErrors() throws Exception {
		Main main = main("offline");
		logIn(account("offline"));
		// a proxy that takes connections and never answers; closing it breaks them all
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Only the port changes; the host AppFixture.proxy set stays on loopback, so every request
		// now reaches the silent socket.
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			// A changed password makes back run a login check, which hangs on the silent proxy.
			type(settings, R.id.PasswordEditText, "other");
			settings.onBackPressed();
			// The reviews list, the gallery and, once its form is filled, the review upload each
			// start a request that hangs the same way.
			start(FirmResponsesActivity.class, 300002);
			start(FirmVertGalleryActivity.class, 300002);
			AddResponseActivity add = start(AddResponseActivity.class, 300002);
			type(add, R.id.messageEdit, TEXT);
			View rating = add.findViewById(R.id.ratingSelector);
			// A touch near the right edge of the rating bar picks a rating, so the form passes
			// validation and the upload is really sent.
			rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rating.getWidth() - 1, 5, 0));
			add.findViewById(R.id.addButton).performClick();
			// The requests must be in flight before the socket closes; closing then breaks all
			// four connections together.
			AppFixture.idle();
			silent.close();
			// One failure dialog per screen, in the order the screens were opened.
			AppFixture.waitFor(() -> dialogs().size() == 4);
			assertEquals(Arrays.asList(
					"Не удалось проверить ваш логин и пароль. Убедитесь, что соединение с интернетом доступно",
					"Ошибка подключения", "Не удалось загрузить фотографии", "Не удалось добавить отзыв"),
					dialogs());
			// The failed check leaves the old password in place.
			assertEquals("secret", main.APIPass);
			assertFalse(add.isFinishing());
			// The positive button on the settings failure dialog keeps the new password without a
			// check, after which settings saves it and finishes.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && message(d).startsWith("Не удалось проверить"))
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppFixture.idle();
			assertEquals("other", main.APIPass);
			assertTrue(settings.isFinishing());
		} finally {
			// Closed again for the case where an assertion failed first; closing twice does
			// nothing, and the stub proxy is restored for later tests.
			silent.close();
			AppFixture.proxy();
		}
	}

	@Test
	public void reviewsArePagedAndOnesOwnIsDeletable() throws Exception {
		BranchInfoActivity card = card(3);
		String mine = account("mine"), other = account("other");
		// The own review goes in first and ten others after it, so with newest first it is the
		// eleventh and lands on page two.
		service().addFirmResponse(mine, "secret", 3, "Мой отзыв. " + TEXT, 5, null);
		for (int i = 0; i < 10; i++)
			service().addFirmResponse(other, "secret", 3, i + ". " + TEXT, i % 5 + 1, null);
		logIn(mine);
		card.findViewById(R.id.reviewButton).performClick();
		FirmResponsesActivity responses = next(card, FirmResponsesActivity.class);
		ListView list = responses.getListView();
		// Ten reviews fill the first page; row eleven is the progress item that asks for the next
		// one.
		AppFixture.waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals(FirmResponsesActivity.ResponsesAdapter.PROGRESS_VIEW, list.getAdapter().getItemViewType(10));
		// Scrolling to the progress row loads page two, whose single review takes that row,
		// leaving eleven rows and no progress item.
		list.setSelection(10);
		AppFixture.waitFor(() -> list.getAdapter().getItemViewType(10) == FirmResponsesActivity.ResponsesAdapter.RESPONSE_VIEW);
		assertEquals(11, list.getAdapter().getCount());
		list.setSelection(0);
		AppFixture.idle();
		View first = list.getChildAt(0);
		// Newest first: the tenth review by the other account heads the list.
		assertEquals("other", ((TextView) first.findViewById(R.id.userNick)).getText().toString());
		assertEquals("9. " + TEXT, ((TextView) first.findViewById(R.id.messageText)).getText().toString());
		// Another user's review cannot be selected, so no context menu opens on it.
		assertFalse(list.getAdapter().isEnabled(0));
		snap(responses, "account-reviews.png");

		list.setSelection(10);
		AppFixture.idle();
		// The child index is the adapter position minus the first visible one, since a ListView
		// keeps children only for rows on screen.
		View own = list.getChildAt(10 - list.getFirstVisiblePosition());
		// The own review is marked in its nick and enabled, so it can take the context menu.
		assertEquals("mine (это ваш отзыв)", ((TextView) own.findViewById(R.id.userNick)).getText().toString());
		assertTrue(list.getAdapter().isEnabled(10));
		list.showContextMenuForChild(own);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first menu item deletes the review; the list drops to ten rows once the toast
		// confirms it.
		shadowOf(menu).clickOnItem(0);
		AppFixture.waitFor(() -> "Отзыв успешно удален".equals(ShadowToast.getTextOfLatestToast())
				&& list.getAdapter().getCount() == 10);
		// Page two of size ten is now empty on the server, so the delete really reached it.
		assertEquals(0, service().getFirmResponses(3, 2, 10).getLoadedResponseCount());
	}

	@Test
	public void addedReviewIsReadBackAndAShortOneRefused() throws Exception {
		main("add");
		logIn(account("author"));
		FirmResponsesActivity responses = start(FirmResponsesActivity.class, 300003);
		// EMPTY_VIEW at row zero means the load finished and found no reviews for this unused firm
		// id.
		AppFixture.waitFor(() -> responses.getListAdapter().getItemViewType(0) == FirmResponsesActivity.ResponsesAdapter.EMPTY_VIEW);
		responses.findViewById(R.id.addButton).performClick();
		// The add screen is started for a result, so its request is kept to answer later.
		ShadowActivity.IntentForResult request = shadowOf(responses).getNextStartedActivityForResult();
		AddResponseActivity add = Robolectric.buildActivity(AddResponseActivity.class, request.intent).setup().get();

		type(add, R.id.messageEdit, "Коротко и ясно.");
		// The short text is refused before the missing rating is looked at.
		add.findViewById(R.id.addButton).performClick();
		assertEquals(AddResponseActivity.VALIDATE_TOO_SHORT, dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(add, R.id.messageEdit, TEXT);
		add.findViewById(R.id.addButton).performClick();
		// Robolectric calls onPrepareDialog only when a managed dialog is created, so the second
		// refusal is read where onPrepareDialog takes it from
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(AddResponseActivity.VALIDATE_NO_RATING, add.validateMsg);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		ImageView rating = (ImageView) add.findViewById(R.id.ratingSelector);
		// A touch at 0.7 of the bar's width lands on the fourth rating image, which the saved
		// review's row must show as well.
		rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rating.getWidth() * 0.7f, 5, 0));
		assertEquals(R.drawable.rating_4, shadowOf(rating.getDrawable()).getCreatedFromResId());
		add.findViewById(R.id.addButton).performClick();
		AppFixture.waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// Handing RESULT_OK back makes the reviews screen reload, so the new review replaces the
		// empty row.
		shadowOf(responses).receiveResult(request.intent, Activity.RESULT_OK, null);
		AppFixture.waitFor(() -> responses.getListAdapter().getItemViewType(0) == FirmResponsesActivity.ResponsesAdapter.RESPONSE_VIEW);
		View row = responses.getListView().getChildAt(0);
		assertEquals(TEXT, ((TextView) row.findViewById(R.id.messageText)).getText().toString());
		assertEquals("author (это ваш отзыв)", ((TextView) row.findViewById(R.id.userNick)).getText().toString());
		assertEquals(R.drawable.rating_4,
				shadowOf(((ImageView) row.findViewById(R.id.ratingImg)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void photosAreListedAndOneZoomed() throws Exception {
		BranchInfoActivity card = card(4);
		String email = account("photo");
		// Red first and blue second, so index one is blue in the grid and in getFirmPhotos alike.
		service().addFirmPhoto(email, "secret", 4, jpeg(Color.RED), "Вход");
		service().addFirmPhoto(email, "secret", 4, jpeg(Color.BLUE), "Зал");
		card.findViewById(R.id.photoButton).performClick();
		FirmVertGalleryActivity gallery = next(card, FirmVertGalleryActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.grid);
		// Previews load in the background, so the wait needs both cells and a decoded bitmap in
		// the second.
		AppFixture.waitFor(() -> grid.getChildCount() == 2 && grid.getChildAt(1) instanceof ImageView
				&& ((ImageView) grid.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
		Bitmap preview = ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap();
		assertEquals(160, preview.getWidth());
		assertEquals(View.GONE, gallery.findViewById(R.id.loading).getVisibility());
		snap(gallery, "account-photos.png");

		// Clicking cell one starts the zoom screen with that photo's full image URL as the image
		// extra.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		Intent zoom = shadowOf(gallery).getNextStartedActivity();
		assertEquals(service().getFirmPhotos(4).get(1).mImageUrl, zoom.getStringExtra("image"));
		ZoomActivity zoomed = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
		ImageView image = (ImageView) zoomed.findViewById(R.id.zoomview);
		AppFixture.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// The centre of the 160 by 120 picture; JPEG shifts colours a little, so the check allows
		// a range rather than pure blue.
		int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(80, 60);
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);

		// a photo whose data does not decode leaves no file in the cache for later loads to read
		service().addFirmPhoto(email, "secret", 4, new byte[] { 1, 2, 3 }, "Битое");
		PhotoInfo broken = service().getFirmPhotos(4).get(2);
		assertNull(PhotoCache.getPreviewImage(gallery, broken));
		// URL.getFile gives the path with any query, which the check looks for under the app's
		// cache folder.
		assertFalse(new File(gallery.getCacheDir(), new URL(broken.mPreviewImageUrl).getFile()).exists());
	}

	@Test
	public void photosFromTheGalleryAndTheCameraAreUploadedAndListed() throws Exception {
		main("upload");
		logIn(account("uploader"));
		ActivityController<FirmVertGalleryActivity> controller = Robolectric.buildActivity(
				FirmVertGalleryActivity.class, new Intent().putExtra("firm_id", 300004)).setup();
		FirmVertGalleryActivity gallery = controller.get();
		// The empty view appears once the first load has found no photos for this unused firm id.
		AppFixture.waitFor(() -> gallery.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		File file = new File(AppFixture.docPath("account-pick"), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(Color.GREEN));
		}
		Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// Item zero answers with the file's URI, as a gallery pick does, and item one with a
		// bitmap in the data extra, as a camera does.
		Intent[] results = { new Intent().setData(Uri.fromFile(file)), new Intent().putExtra("data", shot) };
		String[] actions = { Intent.ACTION_CHOOSER, MediaStore.ACTION_IMAGE_CAPTURE };
		for (int i = 0; i < 2; i++) {
			gallery.findViewById(R.id.addButton).performClick();
			AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(i == 0 ? "Галерея" : "Сфотографировать", sources.getListView().getAdapter().getItem(i).toString());
			shadowOf(sources).clickOnItem(i);
			ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
			assertEquals(actions[i], pick.intent.getAction());
			shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, results[i]);
			// Either source leads to a dialog whose view is an EditText for the photo's title.
			AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(title).getView()).setText("Витрина " + i);
			if (i == 1) {
				// the first upload of the camera's picture finds no service; the retry sends it
				ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				// A port just closed on loopback refuses connections, so the upload fails at once
				// instead of hanging.
				closed.close();
				System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
				title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				waitDialog("Не удалось добавить фотографию");
				AppFixture.proxy();
				// The failure dialog is now the latest one, and its positive button sends the
				// upload again.
				title = ShadowAlertDialog.getLatestAlertDialog();
			}
			title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitDialog("Фотография успешно добавлена");
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			GridView grid = (GridView) gallery.findViewById(R.id.grid);
			// A lambda can capture only an effectively final local, which the loop index is not.
			int count = i + 1;
			AppFixture.waitFor(() -> grid.getChildCount() == count && grid.getChildAt(count - 1) instanceof ImageView);
		}
		// Two photos on the server: the failed camera upload added none, and the retry added
		// exactly one.
		assertEquals(2, service().getFirmPhotos(300004).size());
		// another firm's photos asked for: a relaunch (rotation) builds the screen from this intent
		controller.newIntent(new Intent().putExtra("firm_id", 300001));
		assertEquals(300001, gallery.getIntent().getIntExtra("firm_id", 0));
	}
}
