/*
 * Image source that opens a chooser for any app offering image content. It turns the returned URI
 * into a file path by asking the content resolver for the DATA column. If that finds nothing, it
 * falls back to the URI's own path component. A result that is not OK yields null.
 */
package ru.quabenia.android.imagetaker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class DeviceGallerySourceType extends SourceType {

	public DeviceGallerySourceType() {
		super("Галерея");
	}

	@Override
	public void requestItem(Activity context, int requestType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		intent.setType("image/*");

		context.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestType);
	}

	@Override
	public Object getImageObject(Activity context, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			final Uri selectedImageUri = intent.getData();
			final String selectedImagePath = getPathByUriForGallery(context, selectedImageUri);
			// The fallback is only the path part of the URI, without its scheme or authority.
			return selectedImagePath != null ? selectedImagePath : selectedImageUri.getPath();
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the query returns no cursor or no rows. getColumnIndexOrThrow throws if
	 * the provider has no DATA column, and the finally block still closes the cursor.
	 */
	public static String getPathByUriForGallery(Activity activity, Uri uri) {
		String result = null;
		final String[] projection = { MediaStore.MediaColumns.DATA };
		// A plain query, not tied to the activity's lifecycle, since the cursor is closed below.
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				// Only the first row is read; any further rows are ignored.
				if (cursor.moveToFirst()) {
					result = cursor.getString(column_index);
				}
			} finally {
				cursor.close();
			}
		}

		return result;
	}
}
