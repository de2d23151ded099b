/*
 * Exercises URLRequest against a local HTTP server that returns a fixed 300 KiB body. It downloads
 * the body into memory, downloads it into a file while counting progress calls, and tries a port
 * with no listener; a last test checks the seeded config table. The server is started once for the
 * class and shared by every test. The Request subclass turns the asynchronous callbacks into
 * fields and blocks until one of them is set.
 */
package ru.quabenia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download every city and snapshot rests on, and the config row Main reads. */
@RunWith(RobolectricTestRunner.class)
public class URLRequestTest {
	static HttpServer server;
	/**
	 * Filled with (byte)(i * 7), so neighbouring bytes differ and a lost, repeated or reordered
	 * chunk fails the array comparison; index 37 gives 259, stored as 3.
	 */
	static final byte[] BODY = new byte[300 * 1024];

	@BeforeClass
	public static void serve() throws Exception {
		for (int i = 0; i < BODY.length; i++)
			BODY[i] = (byte) (i * 7);
		// Port 0 lets the system choose a free port, which url() reads back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", ex -> {
			// Passing the exact length sends a Content-Length header, so the client can know the
			// total size before reading.
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static class Request extends URLRequest {
		Object result;
		Exception error;
		int progressCalls;

		protected void onProgress(int done, int total) {
			progressCalls++;
		}

		protected void onComplete(Object r) {
			result = r;
		}

		protected void onError(Exception e) {
			error = e;
		}

		/**
		 * One argument downloads into memory and gives a ByteArrayBuffer; a second argument, a
		 * file path, makes the result the number of bytes written, as the tests below show.
		 */
		Request run(Object... args) {
			execute(args);
			AppFixture.waitFor(() -> result != null || error != null);
			return this;
		}
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
	}

	@Test
	public void downloadsIntoMemory() {
		Request r = new Request().run(url());
		assertNull(r.error);
		assertArrayEquals(BODY, ((ByteArrayBuffer) r.result).toByteArray());
	}

	@Test
	public void downloadsIntoFileAndCountsBytes() throws Exception {
		File f = new File(AppFixture.docPath("urlrequest"), "data.bin");
		Request r = new Request().run(url(), f.getPath());
		assertEquals(BODY.length, ((Integer) r.result).intValue());
		assertArrayEquals(BODY, Files.readAllBytes(f.toPath()));
		// 300 KB crosses the 256 KB step once.
		assertEquals(1, r.progressCalls);
	}

	@Test
	public void unreachableAddressReachesOnError() {
		// Port 1 on loopback normally has no listener, so the connection fails and only onError
		// runs.
		Request r = new Request().run("http://127.0.0.1:1/nothing");
		assertNotNull(r.error);
		assertNull(r.result);
	}

	@Test
	public void databaseHelperSeedsTheConfigRow() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT City, Zoom, PosX, PosY, APILogin FROM config", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 1 is Zoom and column 2 is PosX; a fresh database holds both as -1.
		assertEquals(-1, c.getInt(1));
		assertEquals(-1f, c.getFloat(2), 0);
		c.close();
	}
}
