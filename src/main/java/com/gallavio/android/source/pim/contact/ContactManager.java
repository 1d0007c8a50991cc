package com.gallavio.android.source.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes contacts into the device address book (ContactsContract) under one account, which the
 * subclass names. Added contacts are queued as provider operations and applied in batches.
 */
public abstract class ContactManager {

    private static final String TAG_LOG = ContactManager.class.getSimpleName();

    protected static final Uri RAW_CONTACT_URI = RawContacts.CONTENT_URI;

    protected Context context;
    protected AndroidCustomization customization;
    protected ContentResolver resolver;

    /** The operations not applied yet. */
    protected ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    /** The index in ops of each queued raw contact insert. */
    protected List<Integer> rawContactIdx = new ArrayList<Integer>();
    /** The index in ops of the last raw contact insert, which its data rows refer to. */
    protected int lastAddBackReferenceId = -1;
    /** The cached count of contacts, Integer.MIN_VALUE when not known. */
    protected int allItemsCount = Integer.MIN_VALUE;

    private final boolean isCallerSyncAdapter;

    public ContactManager(Context context) {
        this(context, false);
    }

    /**
     * @param isCallerSyncAdapter true if the changes are made as the account's sync adapter, so
     * that they are not marked for sync and deletes are final
     */
    public ContactManager(Context context, boolean isCallerSyncAdapter) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.isCallerSyncAdapter = isCallerSyncAdapter;
    }

    public abstract String getAccountName();

    public abstract String getAccountType();

    protected Uri addCallerIsSyncAdapterFlag(Uri uri) {
        if (!isCallerSyncAdapter) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * @return the ids of the raw contacts of the account that are not deleted
     */
    protected Cursor getContactsCursor() {
        // DELETED<>1 leaves out raw contacts that are marked deleted but still in the table, so
        // they are not counted.
        return resolver.query(RAW_CONTACT_URI, new String[] {RawContacts._ID},
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
                        + RawContacts.DELETED + "<>1",
                new String[] {getAccountName(), getAccountType()}, null);
    }

    /**
     * Queues the contact for insertion under the account; it is written at the next batch.
     *
     * @return null, as the key is known only once the batch is applied
     */
    public String add(Contact item) throws IOException {
        // The raw contact insert must be queued before its data rows, because they refer to it by
        // its index in ops.
        ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterFlag(RAW_CONTACT_URI))
                .withValue(RawContacts.ACCOUNT_NAME, getAccountName())
                .withValue(RawContacts.ACCOUNT_TYPE, getAccountType())
                .build());
        // For example, with 5 operations already queued the insert sits at index 5, and the data
        // rows of this contact take RAW_CONTACT_ID from result 5.
        lastAddBackReferenceId = ops.size() - 1;
        rawContactIdx.add(lastAddBackReferenceId);
        // A null rawContactId makes every data row back-reference the insert queued just above.
        prepareAllFields(item, null, ops);
        // Nothing is written here. The contact reaches the address book only when
        // commitSingleBatch runs, and add leaves the cached count as it is.
        return null;
    }

    public int getAllCount() throws IOException {
        // Integer.MIN_VALUE means the count is not known. Once read, the count is kept until
        // deleteAll or a commit resets it.
        if (allItemsCount == Integer.MIN_VALUE) {
            Cursor c = getContactsCursor();
            // ContentResolver.query can return null, for example when the provider cannot be
            // reached.
            if (c == null) {
                throw new IOException("Cannot count contacts");
            }
            try {
                allItemsCount = c.getCount();
            } finally {
                c.close();
            }
        }
        return allItemsCount;
    }

    /**
     * Deletes every raw contact of the account type.
     */
    public void deleteAll() throws IOException {
        // With no account type nothing is deleted and the cached count is kept.
        if (getAccountType() == null) {
            return;
        }
        // This selects by account type only, so raw contacts of every account name of this type
        // are deleted.
        int count = resolver.delete(addCallerIsSyncAdapterFlag(RAW_CONTACT_URI),
                RawContacts.ACCOUNT_TYPE + "=?", new String[] {getAccountType()});
        if (count < 0) {
            throw new IOException("Cannot delete contacts");
        }
        allItemsCount = Integer.MIN_VALUE;
    }

    /**
     * Queues the data rows (name, phone numbers, email addresses) of the contact.
     *
     * @param rawContactId the raw contact whose rows are replaced, or null for the raw contact
     * inserted last in ops
     */
    protected void prepareAllFields(Contact contact, Long rawContactId, List<ContentProviderOperation> ops) {
        // When an existing raw contact is updated, its name, phone and email rows are deleted
        // first, in the same batch, so the inserts below replace them instead of adding to them.
        // Rows of other mime types are kept.
        if (rawContactId != null) {
            ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterFlag(Data.CONTENT_URI))
                    .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?,?)",
                            new String[] {String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE,
                                    Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE})
                    .build());
        }
        ops.add(dataRow(rawContactId, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
                .withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
                .withValue(StructuredName.FAMILY_NAME, contact.getLastName())
                .build());
        for (String[] phone : contact.getPhones()) {
            ops.add(dataRow(rawContactId, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone[0])
                    .withValue(Phone.TYPE, Integer.valueOf(phone[1]))
                    .build());
        }
        for (String[] email : contact.getEmails()) {
            ops.add(dataRow(rawContactId, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email[0])
                    .withValue(Email.TYPE, Integer.valueOf(email[1]))
                    .build());
        }
    }

    private ContentProviderOperation.Builder dataRow(Long rawContactId, String mimeType) {
        ContentProviderOperation.Builder b = ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterFlag(Data.CONTENT_URI))
                .withValue(Data.MIMETYPE, mimeType);
        // The provider fills RAW_CONTACT_ID from the result at that index. This only holds while
        // the index still points at the raw contact insert, that is, before ops is cleared.
        if (rawContactId == null) {
            b.withValueBackReference(Data.RAW_CONTACT_ID, lastAddBackReferenceId);
        } else {
            b.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        return b;
    }

    /**
     * Applies the queued operations in one batch.
     */
    protected void commitSingleBatch() throws IOException {
        // With an empty queue no batch is applied, and the cached count is kept.
        if (ops.isEmpty()) {
            return;
        }
        try {
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Committed " + rawContactIdx.size() + " contacts in "
                        + results.length + " operations");
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot commit contacts", e);
            // Any failure of applyBatch reaches the caller as an IOException.
            throw new IOException("Cannot commit contacts: " + e);
        } finally {
            // The queue is cleared whether the batch succeeded or failed, so the operations of a
            // failed batch are not applied again. The count is reset because the provider may have
            // changed.
            ops.clear();
            rawContactIdx.clear();
            lastAddBackReferenceId = -1;
            allItemsCount = Integer.MIN_VALUE;
        }
    }
}
