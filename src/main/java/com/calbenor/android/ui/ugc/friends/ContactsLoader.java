/*
 * Pages through the device's contacts in sort-key order and returns only those that have at least
 * one non-empty phone number. One contacts cursor is opened lazily and kept between calls, so each
 * loadContacts call resumes where the previous one stopped. The cursor is released once it runs
 * out, or when close is called. For each contact row a separate query on the phone data table
 * collects its numbers. hasMore tells the caller whether another call can yield rows, and getError
 * holds the exception from a failed load.
 */
package com.calbenor.android.ui.ugc.friends;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.calbenor.android.entity.firends.Contact;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ContactsLoader {
    private static final String TAG = "ContactsLoader";
    /**
     * Columns read per contact row; SORT_KEY_PRIMARY is only used in the debug log.
     */
    private static final String[] PROJECTION = new String[]{ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.SORT_KEY_PRIMARY
    };

    private ContentResolver resolver;
    /**
     * The cursor's position is the paging state shared by successive loadContacts calls; null
     * means no query is open.
     */
    private Cursor cursor;
    /**
     * Starts true so the first load queries, and is set from moveToNext, so it turns false once
     * the last row has been passed; nothing sets it back to true.
     */
    private boolean moreAvailable = true;
    /**
     * Set only by the catch in loadContacts and never cleared, so it keeps the latest failure.
     */
    private Throwable error;

    public ContactsLoader(Context context) {
        resolver = context.getContentResolver();
    }

    public boolean hasMore() {
        return moreAvailable;
    }

    /**
     * Leaves moreAvailable unchanged, so a later loadContacts while hasMore is true opens a new
     * cursor and starts again from the first contact.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Reuses the open cursor if there is one; returns null when the provider gives no cursor, and
     * then nothing is cached.
     */
    private Cursor queryContacts() {
        if (cursor == null) {
            String orderBy = "sort_key";
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    PROJECTION,
                    null, null, orderBy);
            if (cursor != null) {
                DebugLog.debug(TAG, "count = " + cursor.getCount());
            }
        }
        return cursor;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Returns up to limit contacts, an empty list when nothing is left or no cursor could be
     * opened, and null after an exception, with the exception kept in error. Contacts without
     * phone numbers do not count toward limit, so with limit 20 more than 20 rows may be read.
     */
    public List<Contact> loadContacts(int limit) {
        List<Contact> contacts = new ArrayList<Contact>();
        if (!moreAvailable) {
            return contacts;
        }
        if (queryContacts() != null) {
            try {
                while (true) {
                    // The size test comes first so moveToNext is not called once the page is full;
                    // calling it then would consume a row that no page ever returns.
                    if (contacts.size() >= limit || !(moreAvailable = cursor.moveToNext())) {
                        break;
                    }
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    List<String> phones = loadPhoneNumbers(id);
                    // Also skips contacts whose phone query failed, since loadPhoneNumbers then
                    // returns an empty list.
                    if (FP.isEmpty(phones)) {
                        continue;
                    }

                    String lookup = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    DebugLog.debug(TAG, "name = " + displayName + ",sortKey = " + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.SORT_KEY_PRIMARY)));

                    Contact contact = new Contact(id);
                    contact.lookup = lookup;
                    contact.displayName = displayName;
                    contact.phoneNumbers = phones;
                    contacts.add(contact);
                }

            } catch (Exception e) {
                DebugLog.error(TAG, "catch  Exception" + Log.getStackTraceString(e));
                error = e;
                // The cursor stays open if rows remain, so the next call continues after the row
                // that failed.
                return null;
            } finally {
                // Closing once exhausted frees the cursor; because moreAvailable is now false,
                // later calls return an empty list without querying again.
                if (!moreAvailable) {
                    cursor.close();
                    cursor = null;
                }
            }
            return contacts;
        }
        // Reached when no cursor could be opened; moreAvailable stays true, so the next call tries
        // the query again.
        return contacts;
    }

    /**
     * Queries the phone table filtered by CONTACT_ID. Any failure, including a null cursor, is
     * swallowed, and the numbers gathered so far are returned, which may be an empty list.
     */
    private List<String> loadPhoneNumbers(long contactId) {
        Cursor phoneCursor = null;
        List<String> phoneNumbers = new ArrayList<>();
        try {
            String[] columns = {
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    columns, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);

            while (phoneCursor.moveToNext()) {
                String phone = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Empty or null numbers are dropped, so a contact whose only numbers are empty is
                // treated as having none.
                if (!TextUtils.isEmpty(phone)) {
                    phoneNumbers.add(phone);
                }
            }
        } catch (Throwable e) {
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return phoneNumbers;
    }
}
