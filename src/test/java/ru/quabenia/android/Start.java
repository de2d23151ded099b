package ru.quabenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start (README): Robolectric creates Main as the launcher would, and each
 * screen the app opens is written as a PNG under target/screens/ with its texts printed. Not a
 * test of a job; run on its own with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppFixture.proxy();
		File docs = new File("target/start");
		docs.mkdirs();
		Main main = AppFixture.buildMain(docs.getAbsolutePath()).get();
		show("main", main);
		// The city list is shown too, but only when Main has started another screen.
		if (shadowOf(main).peekNextStartedActivity() != null) {
			CityActivity cities = AppFixture.startCityActivity(main);
			// Either rows arrive or the alert says the list could not be loaded; both are worth a
			// picture.
			AppFixture.waitFor(() -> cities.CitySelector.getChildCount() > 0 || cities.Alert.isShowing());
			show("city", cities);
		}
	}

	/** Writes the activity's window as target/screens/name.png and prints its texts. */
	public static void show(String name, Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A fixed 480x800 whatever the window's size, so every run gives pictures of one size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[" + name + "] " + AppFixture.texts(decor));
	}
}
