/*
 * Builds and launches contacts-app intents that add a work postal address or a work phone or fax
 * number to a contact. The private lookup queries the contacts provider for a matching display
 * name. It returns an edit intent for the first match, or an insert intent when nothing matches.
 * The public methods add their own data extras to that intent and start the activity.
 */
package ru.quabenia.android.stuff;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

public class ContactsHelper {
	private static Intent getIntent(Context ctx, String name) {
		String where = Contacts.DISPLAY_NAME + " = ?";
		String projection[] = new String[] { Contacts._ID };
		// Only the _ID column is fetched; if several contacts share the name, moveToFirst picks
		// whichever row the provider returns first.
		Cursor cur = ctx.getContentResolver().query(Contacts.CONTENT_URI,  projection, where, new String[] { name }, null);
		try {
			Intent res;
			if(cur.moveToFirst()) {
				long id = cur.getLong(0);
				Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
				res = new Intent(Intent.ACTION_EDIT,  contact);
			} else {
				res = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
			}
			// The name goes into both the name and company extras, so a new contact form is
			// prefilled either way.
			res.putExtra(ContactsContract.Intents.Insert.NAME,  name);
			res.putExtra(ContactsContract.Intents.Insert.COMPANY,  name);
			return res;
		} finally {
			// The cursor is closed even if building the intent throws.
			cur.close();
		}
	}

	public static void addAddressToContact(Context ctx, String name, String address) {
		Intent res = getIntent(ctx, name);
		res.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
		res.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		ctx.startActivity(res);
	}

	public static void addPhoneToContact(Context ctx, String name, String phone, boolean isFax) {
		Intent res = getIntent(ctx, name);
		res.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		res.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, isFax
				? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
				: ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		ctx.startActivity(res);
	}
}
