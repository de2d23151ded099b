/*
 * Tests the app's start under Robolectric. A first run with no city leads to the city list, and a
 * downloaded city is shown on Main with its six-item menu. Settings must survive a restart. A
 * changed or old database is offered for update and replaced, while a failed unpack and an
 * unreachable list server are handled. Each test builds state through AppFixture, often with its
 * own documents folder, then drives Main, CityActivity or About and checks started intents, row
 * texts and files on disk. Background work is awaited with waitFor or idle before asserting.
 */
package ru.quabenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quabenia.android.Controllers.CityController;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.sqlite.SQLiteDatabase;

/** Jobs 1, 2 and 22: the start, choosing and downloading a city, the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Reads one view of row 0 only; the tests here work with a single listed city.
	 */
	static String rowText(CityActivity cities, int id) {
		return ((TextView) cities.CitySelector.getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void firstRunOpensTheCityListWithADownloadButton() {
		Main main = AppFixture.startMain("first-run");
		// With no city yet, Main starts CityActivity with load = 1.
		Intent next = shadowOf(main).peekNextStartedActivity();
		assertEquals(CityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("load", 0));
		CityActivity cities = AppFixture.startCityActivity(main);
		// Rows appear after the list download: one city, with a download label.
		AppFixture.waitFor(() -> cities.CitySelector.getChildCount() > 0);
		assertEquals(1, cities.CitySelector.getChildCount());
		assertEquals(main.CityArray.get(0).name, rowText(cities, R.id.CityName));
		assertEquals("Скачать", rowText(cities, R.id.up_text));
	}

	@Test
	public void downloadedCityIsChosenAndShownOnMain() {
		Main main = AppFixture.mainWithSampleCity();
		assertNotNull(main.CurrentCity);
		assertEquals(main.CurrentCity.name, main.CityName.getText().toString());
		assertTrue(new java.io.File(main.DocPath + "/" + main.CurrentCity.DBName + ".db3").exists());
		// The archive is removed once the database has been unpacked.
		assertFalse(new java.io.File(main.DocPath + "/" + main.CurrentCity.DBName + ".zip").exists());
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals(6, grid.getAdapter().getCount());
		// The sample city has transport, so the path-finding button is not dimmed.
		ImageView pathButton = (ImageView) grid.getAdapter().getView(2, null, grid);
		assertEquals(255, pathButton.getImageAlpha());
		// Without transport it is dimmed and does nothing.
		main.CurrentCity.TransportExist = false;
		assertEquals(125, ((ImageView) grid.getAdapter().getView(2, null, grid)).getImageAlpha());
		shadowOf(main).clearNextStartedActivities();
		grid.performItemClick(null, 2, 2);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void restartRestoresCityZoomAndLogin() {
		Main main = AppFixture.mainWithSampleCity();
		// The zoom set on the renderer is read back as DefaultZoom and must survive the restart.
		GLRenderer.MapViewGL.SetZoom(2);
		int zoom = main.DefaultZoom;
		main.APILogin = "user@mail.example";
		main.APIPass = "secret";
		String docs = main.DocPath;
		int city = main.CurrentCity.idnum;
		// The old Main is paused, stopped and destroyed before a new one opens the same documents
		// folder.
		AppFixture.mainController.pause().stop().destroy();
		Main again = AppFixture.buildMain(docs).get();
		assertEquals(city, again.CurrentCity.idnum);
		assertEquals(zoom, again.DefaultZoom);
		assertEquals("user@mail.example", again.APILogin);
		assertEquals("secret", again.APIPass);
		assertEquals(again.CurrentCity.name, again.CityName.getText().toString());
	}

	@Test
	public void changedVersionOffersUpdateAndTheDownloadReplacesTheDatabase() throws Exception {
		Main main = AppFixture.mainWithSampleCity();
		String served = main.CurrentCity.Version;
		String file = main.DocPath + "/" + main.CurrentCity.DBName + ".db3";
		SQLiteDatabase db = new SQLiteDatabase(file);
		// Marking the local database as older makes it differ from the served version.
		db.execute("UPDATE version SET ver = ?", "older");
		db.close();
		main.onClick(main.CityButton);
		CityActivity cities = AppFixture.startCityActivity(main);
		// The row switches to the update label once the versions are compared.
		AppFixture.waitFor(() -> "Обновить".equals(rowText(cities, R.id.up_text)));
		assertTrue(main.CurrentCity.NeedUpdate);
		cities.CitySelector.getChildAt(0).findViewById(R.id.DownLoadButton).performClick();
		// When the download ends the status shows the served version, and the file now holds it.
		AppFixture.waitFor(() -> ("от " + served).equals(rowText(cities, R.id.StatusLabel)));
		db = new SQLiteDatabase(file);
		assertEquals(served, db.executeString("SELECT ver FROM version"));
		db.close();
	}

	@Test
	public void cityWhoseArchiveCannotBeUnpackedStaysNotDownloaded() {
		Main main = AppFixture.startMain("unpack-fails");
		CityActivity cities = AppFixture.startCityActivity(main);
		AppFixture.waitFor(() -> cities.CitySelector.getChildCount() > 0);
		// The database cannot be written: a folder stands where it goes.
		new java.io.File(main.DocPath, main.CityArray.get(0).DBName + ".db3").mkdir();
		// The download ends with no city downloading; the city keeps no version and the status
		// shows no date.
		cities.CitySelector.getChildAt(0).findViewById(R.id.DownLoadButton).performClick();
		AppFixture.waitFor(() -> CityController.cityController.DownloadingCity == null);
		assertNull(main.CityArray.get(0).Version);
		assertFalse(rowText(cities, R.id.StatusLabel).startsWith("от"));
	}

	@Test
	public void oldRevisionIsRemovedAndMarkedForUpdate() throws Exception {
		Main main = AppFixture.mainWithSampleCity();
		String file = main.DocPath + "/" + main.CurrentCity.DBName + ".db3";
		SQLiteDatabase db = new SQLiteDatabase(file);
		// Revision 0 marks the database as old, so LoadConfig removes it and flags the city for
		// update.
		db.execute("UPDATE version SET rev = 0");
		db.close();
		main.LoadConfig();
		assertTrue(main.CityArray.get(0).NeedUpdate);
		// The old database is gone; SetCity's open of the current city leaves only an empty file.
		assertEquals(0, new java.io.File(file).length());
	}

	@Test
	public void menuButtonsOptionsMenuAndSearchKeyOpenTheirScreens() {
		Main main = AppFixture.mainWithSampleCity();
		shadowOf(main).clearNextStartedActivities();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		List<String> opened = new ArrayList<String>();
		// Each grid item starts one activity; Map with the PathFindig extra is written as "+path".
		for (int i = 0; i < 6; i++) {
			grid.performItemClick(null, i, i);
			Intent intent = shadowOf(main).getNextStartedActivity();
			opened.add(intent.getComponent().getShortClassName() + (intent.hasExtra("PathFindig") ? "+path" : ""));
		}
		assertEquals("[.Map, .SearchOptionsActivity, .Map+path, .BookmarkActivity, .SettingsActivity, .About]",
				opened.toString());

		About about = Robolectric.buildActivity(About.class).setup().get();
		RoboMenu menu = new RoboMenu(about);
		about.onCreateOptionsMenu(menu);
		List<String> fromMenu = new ArrayList<String>();
		// About's options menu must open the same six screens in the same order. An item's own
		// intent is used when it has one; otherwise the activity its click started.
		for (int i = 0; i < menu.size(); i++) {
			((org.robolectric.fakes.RoboMenuItem) menu.getItem(i)).click();
			Intent intent = menu.getItem(i).getIntent() != null ? menu.getItem(i).getIntent()
					: shadowOf(about).getNextStartedActivity();
			fromMenu.add(intent.getComponent().getShortClassName() + (intent.hasExtra("PathFindig") ? "+path" : ""));
		}
		assertEquals(opened.toString(), fromMenu.toString());

		// The search key opens the search screen from About as well.
		about.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(".SearchOptionsActivity", shadowOf(about).getNextStartedActivity().getComponent().getShortClassName());
	}

	@Test
	public void unreachableListServerShowsTheMessageAndClosesTheApp() {
		AppFixture.proxy();
		// Port 1 on the proxy makes the city list download fail.
		System.setProperty("http.proxyPort", "1");
		Main main = AppFixture.buildMain(AppFixture.docPath("offline")).get();
		CityActivity cities = AppFixture.startCityActivity(main);
		AppFixture.waitFor(() -> cities.Alert.isShowing());
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The error is shown in CityActivity's own Alert.
		assertSame(cities.Alert, alert);
		assertEquals("Не удалось загрузить список городов. Проверьте ваше подключение к интернету",
				shadowOf(alert).getMessage().toString());
		// Dismissing it finishes both CityActivity and Main.
		alert.dismiss();
		AppFixture.idle();
		assertTrue(cities.isFinishing());
		assertTrue(main.isFinishing());
	}
}
