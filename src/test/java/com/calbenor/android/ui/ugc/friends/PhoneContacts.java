/*
 * Serves the contacts provider for tests, under the contacts authority. install() replaces the
 * static contact list and registers the provider. query() answers two kinds of request. A phones
 * query returns one row per number of the contact named in the selection. Any other query returns
 * one row per contact, in install order. row() fills each requested column by its name.
 */
package com.calbenor.android.ui.ugc.friends;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.calbenor.android.QueryOnlyProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider as the app reads it: contacts sorted by name, and each contact's
 * phone numbers. Installed for the test with {@link #install}.
 */
public class PhoneContacts extends QueryOnlyProvider {

    /**
     * The list is static, so the provider instance that Robolectric creates reads what install()
     * last stored. Each element is {id, entry}.
     */
    private static final List<Object[]> contacts = new ArrayList<>();

    /** Serves the given contacts: each entry is a name followed by its numbers. */
    public static void install(String[]... entries) {
        // Clearing first makes each install replace the previous contacts. Ids are 1-based in
        // entry order, so the third entry gets id 3.
        contacts.clear();
        for (int i = 0; i < entries.length; i++) {
            contacts.add(new Object[]{(long) i + 1, entries[i]});
        }
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Any URI other than the phones URI gets every contact, and its selection and sort order
        // are ignored. A phones query matches only a selection string exactly equal to CONTACT_ID
        // + "=" + id. Its selection arguments are ignored, and a contact with no numbers yields no
        // rows.
        boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        for (Object[] contact : contacts) {
            long id = (long) contact[0];
            String[] entry = (String[]) contact[1];
            if (!phones) {
                cursor.addRow(row(projection, id, entry[0], null));
            } else if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id).equals(selection)) {
                for (int n = 1; n < entry.length; n++) {
                    cursor.addRow(row(projection, id, entry[0], entry[n]));
                }
            }
        }
        return cursor;
    }

    /**
     * _ID gets the id and NUMBER gets the number, which is null for contact rows. LOOKUP_KEY gets
     * "lookup-" plus the id, for example "lookup-3". Every other column, such as the display name,
     * gets the name.
     */
    private static Object[] row(String[] projection, long id, String name, String number) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case ContactsContract.Contacts._ID:
                    row[i] = id;
                    break;
                case ContactsContract.CommonDataKinds.Phone.NUMBER:
                    row[i] = number;
                    break;
                case ContactsContract.Contacts.LOOKUP_KEY:
                    row[i] = "lookup-" + id;
                    break;
                default:
                    row[i] = name;
            }
        }
        return row;
    }
}
