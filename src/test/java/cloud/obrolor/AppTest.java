/*
 * Shared base for the Robolectric tests. Before each test it registers ContactsProvider under the
 * contacts authority, grants the notification policy permission and builds a fresh email from
 * System.nanoTime(). Subclasses then use its helpers: they grant contacts permissions directly or
 * at the activity's prompt, run the main looper until a condition holds, and call the server
 * directly. They can also store a registered user the way the email screen does, and add or read
 * phone contacts through the content resolver.
 */
package cloud.obrolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import contacts.ContactsProvider;

/**
 * The phone (contacts replacement registered, a new email for each test) and the backup server
 * replacement, which the build starts, as the tests use them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Base of every direct server call; the call string is appended as it is, so it must begin
     * with the script name.
     */
    static final String SERVER = "https://contacts-backup.example/easy_backup_contacts/";

    Application app;
    String email;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the real contacts authority, so the app's ContactsContract queries and
        // inserts reach ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // A normal permission: the phone grants it when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        // A different email for each test keeps one test's backup on the server out of another's;
        // RestoreTest replaces it before calling savedUser when it needs a "+" in the address.
        email = "user" + System.nanoTime() + "@example.com";
    }

    void grantContacts() {
        // Granting directly skips the runtime prompt; grantAtPrompt is for tests in which the
        // activity must receive the answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** The user grants the contacts permissions at the prompt that the activity shows. */
    void grantAtPrompt(Activity activity) {
        // Granted before the answer is delivered, so the activity's own permission check after the
        // result already sees them.
        grantContacts();
        ShadowActivity.IntentForResult prompt = startedForResult(activity,
                intent -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, answer);
    }

    /** The newest of the requests that the activity started for a result that is the wanted one. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Predicate<Intent> wanted) {
        ShadowActivity.IntentForResult started;
        // Requests before the wanted one are consumed and dropped, so a later call sees only the
        // requests after it.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!wanted.test(started.intent));
        return started;
    }

    /** Runs the main looper and its clock until the condition holds, for 30 s of real time at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, while each round advances the looper's clock by 500 ms; a
        // wait of 30 s real time therefore covers many simulated minutes.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The real sleep lets background threads such as AsyncTask work progress; idleFor only
            // advances the simulated clock.
            Thread.sleep(10);
        }
    }

    static String server(String call) throws IOException {
        try (InputStream in = new URL(SERVER + call).openStream()) {
            // Read as ISO-8859-1 and trimmed, as LlistaFragment reads replies, so short answers
            // such as "MAL" compare exactly.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).trim();
        }
    }

    /** The email registered on the server and saved on the phone, as the email screen leaves them. */
    Dades_App savedUser(boolean nou) throws IOException {
        // Registers the email with database 27, the value EmailActivityTest expects for a new
        // address; the email is URL-encoded here, so a "+" is sent as %2B.
        server("mail_6.php?&email=" + URLEncoder.encode(email, "UTF-8") + "&num_bd=27");
        Dades_App dades = new Dades_App();
        dades.Data[Dades_App.DATO_INT_EMAIL] = email;
        // BackupTest expects a save to turn "1" into "0", and DownloadActivityTest expects the
        // download screen to close while it is "1".
        dades.Data[Dades_App.DATO_INT_USER_NOU] = nou ? "1" : "0";
        dades.Data[Dades_App.DATO_INT_DB] = "27";
        // Stores the record that the app reads back with Llig_JSON.
        new utils().Guarda_JSON(app, dades);
        return dades;
    }

    void addContact(String name, String phone) {
        // An empty raw contact row supplies the id that both data rows point to.
        long raw = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insertData(raw, StructuredName.CONTENT_ITEM_TYPE, name);
        insertData(raw, Phone.CONTENT_ITEM_TYPE, phone);
    }

    private void insertData(long raw, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        // DATA1 holds the name for StructuredName rows and the number for Phone rows.
        values.put(ContactsContract.Data.DATA1, data1);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** "name phone" of each phone on the phone. */
    List<String> phoneContacts() {
        List<String> contacts = new ArrayList<>();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // Only phone rows are read, sorted by number, so tests can compare with a fixed list such
        // as "Anna B 111".
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME, Phone.NUMBER},
                ContactsContract.Data.MIMETYPE + "=?", new String[]{Phone.CONTENT_ITEM_TYPE}, Phone.NUMBER)) {
            while (cursor.moveToNext()) {
                contacts.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return contacts;
    }
}
