/*
 * Drives ServerInterface against the SOAP service reached through the JVM's HTTP proxy properties.
 * It covers registration and sign-in, a failed connection, firm reviews with paging and deletion,
 * and firm photos with their images. The last two tests go through the screens: the settings
 * screen opens the register form, which sends the account and shows a refusal for a repeated
 * e-mail, and the zoom screen loads a photo's full image. Each test makes its own accounts and
 * firm id from System.nanoTime, so it is unlikely to meet data left by another test on the same
 * service.
 */
package ru.quabenia.android.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.quabenia.android.AppFixture;
import ru.quabenia.android.R;
import ru.quabenia.android.RegisterActivity;
import ru.quabenia.android.SettingsActivity;
import ru.quabenia.android.ZoomActivity;
import ru.quabenia.android.photo.PhotoCache;

/**
 * The web service client against the stub server's service, reached through the JVM proxy setting;
 * then the register and zoom screens on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerInterfaceTest {
	/**
	 * 85 characters long: enough to be accepted as a review, and repeated below to build a text
	 * too long to be accepted.
	 */
	static final String LONG_TEXT = "Хорошая фирма: приняли быстро, всё объяснили, цены честные. Рекомендую всем знакомым.";

	@BeforeClass
	public static void proxy() {
		// Runs once before all tests of the class; serviceOutOfReachIsAnError later swaps
		// http.proxyPort and puts it back.
		AppFixture.proxy();
	}

	static ServerInterface service() {
		return ServerInterface.getInterface(RuntimeEnvironment.getApplication());
	}

	/** A new account with a unique e-mail; returns the e-mail. */
	static String register(String name) throws Exception {
		// The nanoTime suffix keeps the e-mail unused, so the registration is not refused as a
		// repeat; every account gets the password secret and the same second name, which the
		// review nick below ends with.
		String email = name + System.nanoTime() + "@mail.example";
		service().register(email, "secret", name, "Петров", 1, "Город", "ул. Ленина, 1", "Завод");
		return email;
	}

	/**
	 * Builds a single-colour bitmap of the given size and compresses it to JPEG at quality 70; the
	 * size survives the round trip, so callers can check the decoded width and height.
	 */
	static byte[] jpeg(int width, int height, int color) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
		return jpeg.toByteArray();
	}

	@Test
	public void registerThenLogIn() throws Exception {
		String email = register("ivan");
		Integer id = service().getSiteUser(email, "secret");
		assertNotNull(id);
		// A wrong password gives null rather than an exception.
		assertNull(service().getSiteUser(email, "wrong"));
		try {
			service().register(email, "other", "Иван", "", 0, "", "", "");
			fail();
		} catch (MessageToAlreadyUsedMail expected) {
		}
		try {
			service().register("not-an-address", "secret", "Иван", "", 0, "", "", "");
			fail();
		} catch (MessageToIncorrectMail expected) {
		}
		try {
			// A fresh e-mail is used so that the empty password, not a repeated address, is the
			// reason for the refusal.
			service().register("new" + System.nanoTime() + "@mail.example", "", "Иван", "", 0, "", "", "");
			fail();
		} catch (MessageToErrorReg expected) {
		}
		// the refused registrations stored nothing: the first password still works
		assertEquals(id, service().getSiteUser(email, "secret"));
	}

	@Test
	public void serviceOutOfReachIsAnError() throws Exception {
		// Binding a socket and closing it gives a loopback port with nothing listening; pointing
		// the proxy there makes the call fail at the connection.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			service().getSiteUser("ivan@mail.example", "secret");
			fail();
		} catch (ServerException expected) {
			// A connection failure must be a plain ServerException, not the validation subclass
			// used for refusals.
			assertFalse(expected instanceof ServerValidateException);
		} finally {
			// Restores the proxy port so that later tests in this class still reach the service.
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void reviewReadBackAndDeletedByAuthorOnly() throws Exception {
		String author = register("anna");
		String other = register("oleg");
		// A firm id taken from the clock, for example 123456789 gives 56789 + 1 = 56790, so
		// reviews left by other tests are unlikely to share it.
		int firmId = (int) (System.nanoTime() % 100000) + 1;
		try {
			service().addFirmResponse(author, "secret", firmId, "Коротко", 4, null);
			fail();
		} catch (MessageTooShortException expected) {
		}
		StringBuilder tooLong = new StringBuilder();
		// Appends 85 characters at a time until the text is past 4000: 47 copies make 3995, so a
		// 48th copy makes 4080.
		while (tooLong.length() <= 4000)
			tooLong.append(LONG_TEXT);
		try {
			service().addFirmResponse(author, "secret", firmId, tooLong.toString(), 4, null);
			fail();
		} catch (MessageTooLongException expected) {
		}
		// Rating 3 is sent first and rating 5 second, so the second review is the newest and leads
		// page 1.
		service().addFirmResponse(author, "secret", firmId, "Первый отзыв. " + LONG_TEXT, 3, null);
		service().addFirmResponse(author, "secret", firmId, LONG_TEXT, 5, null);

		// one per page: the newest first, and a second page to load
		FirmResponses first = service().getFirmResponses(firmId, 1, 1);
		assertEquals(1, first.getLoadedResponseCount());
		assertTrue(first.haveMoreResponses());
		FirmResponses.Response newest = first.getResponses().get(0);
		assertEquals(LONG_TEXT, newest.getText());
		assertEquals(5, newest.getRating());
		// The nick is the first name, a space and the second name given in register.
		assertEquals("anna Петров", newest.getUserNick());
		assertEquals((int) service().getSiteUser(author, "secret"), newest.getUserId());
		// Allows a minute of difference, since the date comes from the service's clock, which
		// stores whole seconds.
		assertTrue(Math.abs(newest.getDate().getTime() - System.currentTimeMillis()) < 60000);

		FirmResponses second = service().getFirmResponses(firmId, 2, 1);
		assertFalse(second.haveMoreResponses());
		assertEquals(3, second.getResponses().get(0).getRating());

		try {
			// Another signed-in user may not delete the review; the refusal is a ServerException
			// but not a validation one.
			service().deleteFirmResponse(other, "secret", newest.getResponseId());
			fail();
		} catch (ServerException expected) {
			assertFalse(expected instanceof ServerValidateException);
		}
		service().deleteFirmResponse(author, "secret", newest.getResponseId());
		// Ten per page shows everything left, which is only the older review with rating 3.
		FirmResponses left = service().getFirmResponses(firmId, 1, 10);
		assertEquals(1, left.getLoadedResponseCount());
		assertEquals(3, left.getResponses().get(0).getRating());
	}

	@Test
	public void photoAddedIsListedAndItsImagesDecode() throws Exception {
		String email = register("maria");
		int firmId = (int) (System.nanoTime() % 100000) + 1;
		byte[] jpeg = jpeg(64, 48, Color.RED);
		service().addFirmPhoto(email, "secret", firmId, jpeg, "Вход");

		ArrayList<PhotoInfo> photos = service().getFirmPhotos(firmId);
		assertEquals(1, photos.size());
		Context ctx = RuntimeEnvironment.getApplication();
		// PhotoCache builds both drawables from the PhotoInfo; the full image must keep the
		// uploaded 64 by 48 size.
		BitmapDrawable full = PhotoCache.getFullImage(ctx, photos.get(0));
		BitmapDrawable preview = PhotoCache.getPreviewImage(ctx, photos.get(0));
		assertEquals(64, full.getBitmap().getWidth());
		assertEquals(48, full.getBitmap().getHeight());
		assertNotNull(preview.getBitmap());
		// A firm with no photos gives an empty list, not null.
		assertTrue(service().getFirmPhotos(firmId + 1).isEmpty());

		try {
			service().addFirmPhoto(email, "wrong", firmId, jpeg, "Вход");
			fail();
		} catch (ServerException expected) {
		}
		// The upload refused for its wrong password added nothing.
		assertEquals(1, service().getFirmPhotos(firmId).size());
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void registerScreenFromSettingsSendsTheForm() throws Exception {
		AppFixture.startMain("register");
		// startMain above must run first; the settings screen's register button then starts the
		// next activity, and its intent is reused to build the form twice.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.register_button).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		String email = "olga" + System.nanoTime() + "@mail.example";
		type(form, R.id.EmailEditText, email);
		type(form, R.id.PasswordEditText, "secret");
		type(form, R.id.FirstName, "Ольга");
		form.findViewById(R.id.register_button).performClick();
		// Waits for the form to close itself, then checks through the client that the account
		// exists.
		AppFixture.waitFor(() -> form.isFinishing());
		assertNotNull(service().getSiteUser(email, "secret"));

		// the same e-mail again: the refusal is shown and the screen stays
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(again, R.id.EmailEditText, email);
		type(again, R.id.PasswordEditText, "other");
		type(again, R.id.FirstName, "Ольга");
		again.findViewById(R.id.register_button).performClick();
		TextView refusal = (TextView) again.findViewById(R.id.text);
		// The refusal appears later, so the test waits for the text view to become visible before
		// reading it.
		AppFixture.waitFor(() -> refusal.getVisibility() == View.VISIBLE);
		assertEquals("Пользователь с таким E-mail уже зарегистрирован", refusal.getText().toString());
		assertFalse(again.isFinishing());
	}

	@Test
	public void zoomScreenShowsTheFullPhoto() throws Exception {
		AppFixture.startMain("zoom");
		String email = register("lena");
		int firmId = (int) (System.nanoTime() % 100000) + 1;
		service().addFirmPhoto(email, "secret", firmId, jpeg(40, 30, Color.BLUE), "Зал");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomActivity.class);
		// The full-image URL of the uploaded photo goes to the screen under the image extra.
		intent.putExtra("image", service().getFirmPhotos(firmId).get(0).mImageUrl);
		ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
		ImageView view = (ImageView) zoom.findViewById(R.id.zoomview);
		// The image arrives later, so the test waits for the view to get a drawable, then checks
		// that it is the 40-pixel-wide upload.
		AppFixture.waitFor(() -> view.getDrawable() != null);
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}
}
