/*
 * Helpers that read the Android contacts provider. They list phone numbers not yet chosen, filter
 * email entries by a prefix, and resolve emails or display names from a contact URI or an email
 * address. Phone numbers are checked against the shared static selectedContact map. Methods that
 * read a cursor themselves close it in a finally block. getEmailAddressList and
 * getContactsCursorFromEmail instead return open cursors that the caller must close.
 * getContactsPhoneNumbers, getSingleEmailAddress and getEmailContact catch failures, which give an
 * empty, partial or null result.
 */
package com.gallavio.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class ContactUtil {
	private static final String TAG_LOG = ContactUtil.class.getSimpleName();
	
	/**
	 * Keys are phone numbers, and a number counts as selected when it maps to a non-null value;
	 * being static, the map is shared by every caller.
	 */
	public static HashMap<String, String> selectedContact = new HashMap<String, String>();

	/**
	 * @return phone number contacts that are not already selected
	 */
	public static Vector<ContactShareViaService> getContactsPhoneNumbers(
			Context context, boolean addAllConatct) {
		// Gets one entry per phone row whose number is not a key of selectedContact, so a contact
		// with two unselected numbers yields two entries.
		Vector<ContactShareViaService> unselectedContacts = new Vector<ContactShareViaService>();
		Cursor phones = null;
		try {
			// No selection or sort order is passed, so every phone row in the provider is read in
			// its default order.
			phones = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone._ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					null,
					null,
					null);

			while (phones.moveToNext()) {
				// Created empty, then given the display name and, as its attribute, the phone
				// number.
				ContactShareViaService contactShareViaService = new ContactShareViaService(
						null, null);
				contactShareViaService
						.setName(phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
				contactShareViaService
						.setAttribute(phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				// Skips numbers already chosen: if "555" maps to a name in selectedContact, a row
				// with number "555" is left out.
				if (selectedContact.get(contactShareViaService.getAttribute()) == null) {
					unselectedContacts.add(contactShareViaService);
				}
			}
		} catch (Exception e) {
			// The phones cursor is closed in the finally block on both paths.
			e.printStackTrace();
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		// Logs the count of unselected contacts, also after a failure, when it covers only the
		// rows read before the exception.
		Log.info("contactLength",
				String.valueOf(unselectedContacts.size()));
		return unselectedContacts;
	}

	public static Cursor getEmailAddressList(Context context, String constrain) {

		String select;
		String[] selectArgs;

		// With no constraint, no filter is applied and the query returns all email rows.
		if (constrain == null) {
			select = null;
			selectArgs = null;
		} else {
			String like = "LIKE ?";
			select = Email.DISPLAY_NAME + " " + like + " OR "
					+ ContactsContract.CommonDataKinds.Email.DATA + " " + like;
			// The same prefix is used for the name and the address, so "an" matches a display name
			// or an address that starts with "an".
			selectArgs = new String[] { constrain + "%", constrain + "%" };
		}

		ContentResolver cr = context.getContentResolver();
		// Rows are sorted by display name, ascending; the cursor is returned open and closing it
		// is the caller's duty.
		Cursor cursor = cr.query(Email.CONTENT_URI, new String[] {
		Email._ID, Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA }, select,
				selectArgs, Email.DISPLAY_NAME + " ASC");
		return cursor;
	}

	/**
	 * gets selected Single email address for current contact
	 * 
	 * @param context
	 * @param contactData
	 * @return
	 */
	public static String getSingleEmailAddress(Context context, Uri contactData) {

		String emailContact = null;
		Cursor emails = null;

		try {
			// The last URI segment is matched against the email row _ID, so a URI ending in "/42"
			// selects the data row with id 42 and at most one address.
			String id = contactData.getLastPathSegment();
			emails = context.getContentResolver().query(
					Email.CONTENT_URI, null,
					Email._ID + "=?", new String[] { id }, null);
			int emailIdx = emails.getColumnIndex(Email.DATA);

			// Only the first row is read; with no row, or on any exception, null is returned.
			if (emails.moveToFirst()) {
				emailContact = emails.getString(emailIdx);
				Log.debug(TAG_LOG, "Got email: " + emailContact);
			} else {
				Log.debug(TAG_LOG, "No results");
			}
		} catch (Exception e) {
			Log.debug(TAG_LOG, "Failed to get email data " + e.getMessage());
		} finally {
			if (emails != null) {
				emails.close();
			}
		}

		return emailContact;
	}

	public static Vector<ContactShareViaService> getEmailContact(
			Context context, Uri contactData) {

		Vector<ContactShareViaService> emailContact = new Vector<ContactShareViaService>();
		Cursor emailCur = null;
		try {
			// Here the segment is matched against CONTACT_ID, so every email row of that contact
			// is returned, each paired with its display name.
			String id = contactData.getLastPathSegment();
			emailCur = context.getContentResolver().query(
					Email.CONTENT_URI, null,
					Email.CONTACT_ID + "=?", new String[] { id }, null);

			int nameId = emailCur.getColumnIndex(Email.DISPLAY_NAME);
			int emailIdx = emailCur.getColumnIndex(Email.DATA);
			while (emailCur.moveToNext()) {
				String email = emailCur.getString(emailIdx);
				String name = emailCur.getString(nameId);
				ContactShareViaService contactShareViaService = new ContactShareViaService(
						name, email);
				emailContact.add(contactShareViaService);
			}
		} catch (Exception e) {
			// Errors are logged only at trace level, and the method returns the entries added
			// before the failure.
			if (Log.isLoggable(Log.TRACE)) {
				Log.error(TAG_LOG, "Failed to get email data", e);
			}
		} finally {
			if (emailCur != null) {
				emailCur.close();
			}
		}
		return emailContact;
	}

	/**
	 * Get the contacts cursor from the email address.
	 * 
	 * @param email
	 * @return
	 */
	public static Cursor getContactsCursorFromEmail(Context context, String email) {
		// Obtain a lookup url using ContactsContract from an email.
		Uri uri = Uri.withAppendedPath(
				Email.CONTENT_FILTER_URI,
				Uri.encode(email));
	
		// Issue the query and return the cursor.
		
		ContentResolver contentResolver = context.getContentResolver();
		// The filter URI carries the encoded email, so the provider does the matching; the cursor
		// is returned open for the caller to close.
		Cursor contactLookup = contentResolver.query(
				uri,
				// Ask for the first column to be the contact_id and the second to be
				// the display name.
				new String[] {
						Email.CONTACT_ID, Email.DISPLAY_NAME },
				null, // No need for a where filter
				null, // No where filter implies no arguments either.
				null // No need for sorting.
				);			
		return contactLookup;
	}
	
	/**
	 * Get the display name matching the email address.
	 * 
	 * @param email
	 * @return Null if the name does not exist.
	 */
	public static String getDisplayNameFromEmail(Context context, String email) {
		String result = null;
		Cursor contactLookup = getContactsCursorFromEmail(context, email);
		try {
			// A null or empty cursor leaves the result null; otherwise only the display name of
			// the first matching row is taken.
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				result = contactLookup.getString(contactLookup.getColumnIndex(Email.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		return result;
	}
	
	/**
	 * Falls back to backup when no display name is found, so an unknown address with backup
	 * "guest" returns "guest".
	 */
	public static String getDisplayNameFromEmail(Context cxt, String email, String backup) {
		String result = getDisplayNameFromEmail(cxt, email);
		if (result == null) {
			result = backup;
		}
		return result;
	}
}
