/*
 * A contacts provider that answers queries by path. Phone lookups match when the looked-up digits
 * are a suffix of the stored number's digits. Contact queries return one contact with a phone. Any
 * other path returns the stored number.
 */
package com.dorvovo.twilioid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** A contacts provider holding one contact, for name lookups and contact picks. */
public class Contacts extends ContentProvider {
    static final String NAME = "Ada Lovelace";
    /**
     * Lookups compare digits only, so 5550100, 15550100 and +1 555 0100 all match this number.
     */
    static final String NUMBER = "+1 555 0100";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        if (path.startsWith("/phone_lookup/")) {
            MatrixCursor names = new MatrixCursor(new String[]{"_id", "display_name"});
            // Non-digits are stripped, and a segment with no digits is rejected rather than
            // matching every number.
            String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
            if (!digits.isEmpty() && NUMBER.replaceAll("[^0-9]", "").endsWith(digits)) {
                names.addRow(new Object[]{1, NAME});
            }
            return names;
        } else if (path.startsWith("/contacts")) {
            MatrixCursor contact = new MatrixCursor(new String[]{"_id", "has_phone_number"});
            // has_phone_number 1 marks the contact as having numbers to fetch.
            contact.addRow(new Object[]{1, "1"});
            return contact;
        }
        // Any other path gets the single number under data1.
        MatrixCursor phones = new MatrixCursor(new String[]{"data1"});
        phones.addRow(new Object[]{NUMBER});
        return phones;
    }

    @Override
    public boolean onCreate() {
        // Returns true with no setup, since all data is fixed.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
