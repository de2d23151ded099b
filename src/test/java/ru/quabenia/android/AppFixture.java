package ru.quabenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.stub.StubServer;

/**
 * What the host does for the app in tests: the stub server behind the JVM proxy setting, Main
 * built by Robolectric with its DocPath under target/, the waits for background work, and the GL
 * thread's calls into the renderer.
 */
public class AppFixture {

	/** Starts the stub server once and points the JVM's http proxy at it. */
	public static StubServer proxy() {
		StubServer server = StubServer.start();
		// The app's HttpURLConnection requests go through this proxy, so they reach the stub
		// whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** A fresh, empty folder target/docs/name. */
	public static String docPath(String name) {
		File dir = new File("target/docs/" + name);
		// Cleared first, so no file from an earlier run remains.
		deleteTree(dir);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		// Children are deleted first, because delete fails without notice on a directory that is
		// not empty.
		f.delete();
	}

	/** Main as the launcher starts it, with DocPath set on the constructed activity before create(). */
	public static ActivityController<Main> mainController;

	public static ActivityController<Main> buildMain(String docPath) {
		mainController = Robolectric.buildActivity(Main.class);
		// get() returns the constructed activity before any lifecycle call, so DocPath is set
		// before onCreate reads it.
		mainController.get().DocPath = docPath;
		return mainController.setup();
	}

	public static Main startMain(String docPathName) {
		proxy();
		return buildMain(docPath(docPathName)).get();
	}

	/**
	 * A first run through the app's own screens: Main opens CityActivity, the list loads from the
	 * stub server, the first city is downloaded and tapped, and Main shows it.
	 */
	public static Main mainWithSampleCity() {
		Main main = startMain("sample-" + System.nanoTime());
		CityActivity cities = startCityActivity(main);
		// The city list is filled from the stub server in the background.
		waitFor(() -> cities.CitySelector.getChildCount() > 0);
		View row = cities.CitySelector.getChildAt(0);
		row.findViewById(R.id.DownLoadButton).performClick();
		// The status begins with "от" once the download has finished.
		waitFor(() -> "от".equals(statusWord(cities)));
		cities.CitySelector.getChildAt(0).performClick();
		idle();
		return main;
	}

	static String statusWord(CityActivity cities) {
		TextView status = (TextView) cities.CitySelector.getChildAt(0).findViewById(R.id.StatusLabel);
		String text = status.getText().toString();
		// Cuts a status that begins with "от " down to that one word, so the wait compares a fixed
		// value.
		return text.startsWith("от ") ? "от" : text;
	}

	/** Builds the CityActivity that Main asked for, with the intent Main started. */
	public static CityActivity startCityActivity(Main main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CityActivity.class, intent).setup().get();
	}

	/** Runs the main looper, letting background tasks and timers finish, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// Every wait is limited to 30 seconds. The 10 ms sleep gives background threads time to
		// post their results.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		// Advances the clock 50 ms so due timers fire, then runs whatever is queued.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of every visible TextView under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collectTexts(view, out);
		return out;
	}

	static void collectTexts(View view, List<String> out) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	/** A GL10 that answers defaults and records the name of each call. */
	public static class RecordingGL {
		public final List<String> calls = new ArrayList<String>();
		/**
		 * Texture names start at 1 because GL never hands out 0 as a texture name.
		 */
		private int nextName = 1;
		public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					// glGenTextures(n, names, offset) fills n slots from the offset, so every call
					// gets distinct names.
					if (method.getName().equals("glGenTextures"))
						for (int i = 0; i < (Integer) args[0]; i++)
							((int[]) args[1])[(Integer) args[2] + i] = nextName++;
					Class<?> r = method.getReturnType();
					// Every call answers with a zero-like default; void and object returns get
					// null.
					if (r == boolean.class) return false;
					if (r == int.class) return 0;
					if (r == float.class) return 0f;
					if (r == String.class) return "";
					return null;
				});

		public int count(String name) {
			int n = 0;
			for (String c : calls)
				if (c.equals(name))
					n++;
			return n;
		}
	}

	/** Does the GL thread's part once: surface created and sized, then one frame. */
	public static RecordingGL drawFrame(int width, int height) {
		RecordingGL gl = new RecordingGL();
		// Called in the GL thread's order: created, then sized, then one frame, all on the static
		// MapViewGL.
		GLRenderer.MapViewGL.onSurfaceCreated(gl.gl, null);
		GLRenderer.MapViewGL.onSurfaceChanged(gl.gl, width, height);
		GLRenderer.MapViewGL.onDrawFrame(gl.gl);
		return gl;
	}
}
