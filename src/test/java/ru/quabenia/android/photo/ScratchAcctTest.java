package ru.quabenia.android.photo;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import ru.quabenia.android.AppFixture;
import ru.quabenia.android.server.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchAcctTest {
	@Test
	public void t() throws Exception {
		AppFixture.proxy();
		ServerInterface s = ServerInterface.getInterface(RuntimeEnvironment.getApplication());
		String email = "x" + System.nanoTime() + "@mail.example";
		s.register(email, "secret", "x", null, 0, null, null, null);
		Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		System.out.println("JPEG " + out.size());
		s.addFirmPhoto(email, "secret", 77, out.toByteArray(), "t");
		PhotoInfo info = s.getFirmPhotos(77).get(0);
		System.out.println("URL " + info.mPreviewImageUrl);
		Bitmap b = PhotoCache.getBitmap(RuntimeEnvironment.getApplication(), info.mPreviewImageUrl);
		System.out.println("BMP " + b.getWidth());
		b = PhotoCache.getBitmap(RuntimeEnvironment.getApplication(), info.mPreviewImageUrl);
		System.out.println("BMP2 " + b.getWidth());
	}
}
