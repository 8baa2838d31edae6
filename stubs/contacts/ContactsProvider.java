// Small working replacement of the phone's contacts provider (ContactsContract.AUTHORITY), which
// Robolectric does not have. It keeps raw contacts and their data rows in SQLite and answers the
// queries and inserts the app makes. It is the phone's, not the app's: the start and the tests
// register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                // A data row's display_name is the name of its raw contact's StructuredName row.
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, (SELECT name.data1 FROM data name"
                        + " WHERE name.raw_contact_id = data.raw_contact_id AND name.mimetype = '"
                        + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        + "') AS display_name FROM data");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return helper.getReadableDatabase().query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: table = "raw_contacts"; break;
            case DATA: table = "data"; break;
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(table, "_id", values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
