/*
 * Image source that starts the camera app with ACTION_IMAGE_CAPTURE. requestItem asks the camera
 * to write to a temporary file. getImageObject returns the output path when the returned intent
 * carries it, otherwise the "data" extra, and null when the result is not OK.
 */
package ru.quabenia.android.imagetaker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class CameraSourceType extends SourceType {

	File tempFile = null;

	public CameraSourceType() {
		super("Сфотографировать");
	}

	@Override
	public Object getImageObject(Activity context, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			if (intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
				return intent.getStringExtra(MediaStore.EXTRA_OUTPUT);
			} else {
				return intent.getExtras().get("data");
			}
		}
		return null;
	}

	@Override
	public void requestItem(Activity context, int requestType) {
		try {
			// The file is created lazily on the first request and kept, so every later photo
			// targets the same path.
			if (tempFile == null) {
				tempFile = File.createTempFile("quabenia", "img");
			}
			Intent getPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			getPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFile.getPath());
			// The limit is 5 × 1024 × 1024 = 5,242,880 bytes; the 5L literal makes the product a
			// long.
			getPictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5L * 1024 * 1024);
			context.startActivityForResult(getPictureIntent, requestType);
        } catch (IOException e) {
            // The overridden method declares no checked exceptions, so the IOException is wrapped
            // in an unchecked one.
            throw new RuntimeException("Не могу создать временный файл для снимка", e);
        }
    }
}
