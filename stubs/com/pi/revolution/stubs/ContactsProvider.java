/*
 * Stand-in for the device's contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric lacks: answers queries on Contacts and CommonDataKinds.Phone rows from contacts that
 * a run adds with addContact. Register it under ContactsContract.AUTHORITY, e.g. with Robolectric's
 * setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 * Selections: "column = value" or "column = ?" terms joined by AND; sort order: "column [ASC|DESC]".
 */
package com.pi.revolution.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContactsProvider extends ContentProvider {
    private static final String[] CONTACT_COLUMNS = {
            Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER,
            Contacts.PHOTO_THUMBNAIL_URI};
    private static final String[] PHONE_COLUMNS = {
            Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.MIMETYPE};

    private static final List<Map<String, Object>> contacts = new ArrayList<>();
    private static final List<Map<String, Object>> phones = new ArrayList<>();

    /**
     * Adds a phone number (of a Phone.TYPE_* type) to the contact with this name, creating the contact
     * when there is none; a null number adds a contact without phone. Returns the contact's id.
     */
    public static synchronized long addContact(String name, String number, int type) {
        Map<String, Object> contact = null;
        for (Map<String, Object> row : contacts) {
            if (Objects.equals(row.get(Contacts.DISPLAY_NAME), name)) contact = row;
        }
        if (contact == null) {
            contact = new LinkedHashMap<>();
            long id = contacts.size() + 1;
            contact.put(Contacts._ID, id);
            contact.put(Contacts.LOOKUP_KEY, "lookup-" + id);
            contact.put(Contacts.DISPLAY_NAME, name);
            contact.put(Contacts.HAS_PHONE_NUMBER, 0);
            contact.put(Contacts.PHOTO_THUMBNAIL_URI, null);
            contacts.add(contact);
        }
        long contactId = (Long) contact.get(Contacts._ID);
        if (number != null) {
            Map<String, Object> phone = new LinkedHashMap<>();
            phone.put(Phone._ID, (long) phones.size() + 1);
            phone.put(Phone.CONTACT_ID, contactId);
            phone.put(Phone.DISPLAY_NAME, name);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, type);
            phone.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phones.add(phone);
            contact.put(Contacts.HAS_PHONE_NUMBER, 1);
        }
        return contactId;
    }

    public static synchronized void clear() {
        contacts.clear();
        phones.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> table;
        String[] columns;
        synchronized (ContactsProvider.class) {
            // Only the whole Contacts and Phone tables are served; unlike the real provider, an
            // item URI such as a contact id appended to Contacts.CONTENT_URI throws here.
            if (uri.getPath().equals(Contacts.CONTENT_URI.getPath())) {
                table = new ArrayList<>(contacts);
                columns = CONTACT_COLUMNS;
            } else if (uri.getPath().equals(Phone.CONTENT_URI.getPath())) {
                table = new ArrayList<>(phones);
                columns = PHONE_COLUMNS;
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        if (projection == null) projection = columns;
        for (String column : projection) require(columns, column);

        if (selection != null && !selection.trim().isEmpty()) {
            int argument = 0;
            // Unlike the real provider, which runs selections as SQL, each term here only tests
            // string equality with the row value, so OR, LIKE or IN are rejected or misread.
            for (String term : selection.trim().split("(?i)\\s+AND\\s+")) {
                String[] sides = term.split("=", -1);
                if (sides.length != 2) throw new IllegalArgumentException("Unsupported selection " + selection);
                String column = require(columns, sides[0].trim());
                String value = sides[1].trim();
                if (value.equals("?")) {
                    if (selectionArgs == null || argument >= selectionArgs.length) {
                        throw new IllegalArgumentException("Missing selection argument for " + column);
                    }
                    value = selectionArgs[argument++];
                } else if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1).replace("''", "'");
                }
                String wanted = value;
                table.removeIf(row -> !wanted.equals(String.valueOf(row.get(column))));
            }
        }

        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] parts = sortOrder.trim().split("\\s+");
            String column = require(columns, parts[0]);
            // Rows are ordered by one column's text, case-insensitively, so numbers sort as
            // strings ("10" before "9"), unlike SQL ORDER BY.
            Comparator<Map<String, Object>> order = Comparator.comparing(
                    row -> String.valueOf(row.get(column)), String.CASE_INSENSITIVE_ORDER);
            if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC")) order = order.reversed();
            table.sort(order);
        }

        MatrixCursor cursor = new MatrixCursor(projection, table.size());
        for (Map<String, Object> row : table) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static String require(String[] columns, String column) {
        for (String known : columns) {
            if (known.equals(column)) return column;
        }
        throw new IllegalArgumentException("Unknown column " + column);
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPath().equals(Contacts.CONTENT_URI.getPath())) return Contacts.CONTENT_TYPE;
        if (uri.getPath().equals(Phone.CONTENT_URI.getPath())) return Phone.CONTENT_TYPE;
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the real provider, writes throw here; use addContact and clear.
        throw new UnsupportedOperationException("Add contacts with ContactsProvider.addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Remove contacts with ContactsProvider.clear");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Contacts are read-only here");
    }
}
