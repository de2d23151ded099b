/*
 * Follows a city from the downloaded list to its data. It starts Main and the city screen, waits
 * for the list, checks the only city, downloads its zip through URLRequestTest's Request helper,
 * unpacks the single .db3 entry and compares its version table with the list's version. It then
 * asks for a snapshot for each camera id in that database, decodes each one as a 320 by 240 image,
 * and expects an error for an id one past the largest.
 */
package ru.quabenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.quabenia.android.Controllers.CityController;
import ru.quabenia.android.CustomItems.City;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;

/** Issue 5: the stub update and camera servers, reached through the proxy setting by the app's URLRequest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateServiceTest {

	@Test
	public void listParsesIntoCitiesWhoseZipHoldsThatVersion() throws Exception {
		Main main = AppFixture.startMain("update-service");
		AppFixture.startCityActivity(main);
		// The list size alone is not enough; the wait also requires the controller's
		// CityListLoader field to be null before the city is read.
		AppFixture.waitFor(() -> main.CityArray.size() > 0 && CityController.cityController.CityListLoader == null);
		assertEquals(1, main.CityArray.size());
		City city = main.CityArray.get(0);
		assertEquals(1, city.idnum);
		assertEquals("Примерск", city.name);
		assertEquals("primersk", city.DBName);
		assertEquals("46", city.gpsZone);
		assertEquals("http://updates.citymap.example/android/1/primersk.zip", city.DownloadLink);
		assertNotNull(city.NewVersion);

		File zip = new File(main.DocPath, "download.zip");
		// Two arguments send the body to the file, so the result is the byte count, which must
		// match the zip's size on disk.
		URLRequestTest.Request download = new URLRequestTest.Request().run(city.DownloadLink, zip.getPath());
		assertNull(download.error);
		assertEquals((int) zip.length(), ((Integer) download.result).intValue());
		File db3 = new File(main.DocPath, city.DBName + ".db3");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry = in.getNextEntry();
			assertEquals(city.DBName + ".db3", entry.getName());
			// ZipInputStream ends the stream at the end of the current entry, so this copies only
			// the database; Files.copy with no options refuses an existing target, so the file
			// must not be there yet.
			Files.copy(in, db3.toPath());
			assertNull(in.getNextEntry());
		}
		SQLiteDatabase db = new SQLiteDatabase(db3.getPath());
		assertEquals(city.NewVersion, db.executeString("SELECT ver FROM version"));
		assertEquals(1, db.executeInt("SELECT rev FROM version").intValue());

		// Each camera of the city gives a snapshot in a colour of its own; an unknown one an error.
		SQLiteCursor cameras = db.query("SELECT id FROM Cameras ORDER BY id");
		// Starts at 0, the ARGB value of fully transparent black, so the first snapshot must
		// differ from it; later snapshots are compared only with the one before, so neighbours
		// must differ, not all three.
		int previousColour = 0;
		int count = 0;
		while (cameras.next()) {
			URLRequestTest.Request snapshot = new URLRequestTest.Request().run("http://cameras.example/live/?c=" + cameras.intValue("id"));
			assertNull(snapshot.error);
			byte[] png = ((ByteArrayBuffer) snapshot.result).toByteArray();
			Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
			assertEquals(320, image.getWidth());
			assertEquals(240, image.getHeight());
			assertNotEquals(previousColour, image.getPixel(5, 5));
			previousColour = image.getPixel(5, 5);
			count++;
		}
		cameras.dispose();
		assertEquals(3, count);
		// max(id) + 1 is a camera id absent from the table, so this request must end in onError
		// with a FileNotFoundException.
		URLRequestTest.Request unknown = new URLRequestTest.Request().run("http://cameras.example/live/?c=" + (db.executeInt("SELECT max(id) FROM Cameras") + 1));
		assertTrue(unknown.error instanceof FileNotFoundException);
		db.close();
	}
}
