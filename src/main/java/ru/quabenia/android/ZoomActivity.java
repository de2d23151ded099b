/*
 * Downloads the photo named by the "image" extra with URLRequest and shows it decoded in the zoom
 * view. A failed download is logged and reported with a short toast. When continueStart returns
 * false, nothing is set up.
 */
package ru.quabenia.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Shows one photo at full size. The extra "image" is the photo's full-size URL; the image is
 * downloaded with URLRequest.
 */
public class ZoomActivity extends MainDependentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!continueStart())
			return;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zoom_photo);
		final ImageView zoomView = (ImageView) findViewById(R.id.zoomview);

		String url = getIntent().getStringExtra("image");
		new URLRequest() {
			@Override
			protected void onProgress(int done, int total) {
			}

			@Override
			protected void onComplete(Object result) {
				ByteArrayBuffer data = (ByteArrayBuffer) result;
				// Only the first length() bytes are decoded, because the buffer's backing array
				// may be larger than the data it holds.
				Bitmap bmp = BitmapFactory.decodeByteArray(data.buffer(), 0, data.length());
				zoomView.setImageBitmap(bmp);
			}

			@Override
			protected void onError(Exception e) {
				Log.e("quabenia", e.getMessage(), e);
				Toast.makeText(ZoomActivity.this, "Не удалось загрузить фотографию", Toast.LENGTH_SHORT).show();
			}
		}.execute(url);
	}
}
