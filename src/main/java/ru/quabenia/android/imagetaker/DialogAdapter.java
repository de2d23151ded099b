/*
 * Lists the image sources in a dialog and routes clicks and activity results between them. onClick
 * turns the clicked position into request code 0x0200 + index. getImage subtracts the same base to
 * find the source that issued the request, so the array order ties the list, the request codes and
 * the result handling together.
 */
package ru.quabenia.android.imagetaker;

import android.app.Activity;
import android.content.Intent;
import android.widget.ArrayAdapter;

import ru.quabenia.android.R;

public final class DialogAdapter extends ArrayAdapter<SourceType> {

	private static final int SELECT_PICTURE_REQUST_TYPE = 0x0200;

	/**
	 * These instances are static and shared, so the camera source's temporary file is shared by
	 * every adapter.
	 */
	private static final SourceType[] mSourceTypes = {
		      new DeviceGallerySourceType(),
		      new CameraSourceType(),
		};
	
	private DialogAdapter(Activity context) {
		// Each row shows the item's toString, which is the source's display name, in text_item.
		super(context, R.layout.list_dialog_item, R.id.text_item, mSourceTypes);
	}
		
	public static void onClick(Activity activity, int clickedItem) {
		final SourceType sourceType = mSourceTypes[clickedItem];
		sourceType.requestItem(activity, SELECT_PICTURE_REQUST_TYPE + clickedItem);
	}
	
	public static Object getImage(Activity activity, int requestCode, int resultCode, Intent data) {
		final int index = requestCode - SELECT_PICTURE_REQUST_TYPE;
		Object result = null;
		// A request code of 0x0201 gives index 1, the camera source. Codes outside 0x0200..0x0201
		// come from other requests and yield null.
		if (index >= 0 && index < mSourceTypes.length) {
			final SourceType sourceType = mSourceTypes[index];
			result = sourceType.getImageObject(activity, resultCode, data);
		}
		return result;
	}
	
	public static DialogAdapter getAdapter(Activity activity) {
		return new DialogAdapter(activity);
	}
}
