/*
 * Checks the download screen. For a saved user who is not new, it obtains the user's id, and both
 * its CSV and VCF buttons open the server's download address for that id. With nothing saved, or
 * with a new user, it finishes at once.
 */
package cloud.obrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadActivityTest extends AppTest {

    private DownloadActivity start() {
        return Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class)).setup().get();
    }

    @Test
    public void buttonsOpenTheUsersBackupAsCsv() throws Exception {
        savedUser(false);
        server("insertar_contacts3.php?name0=Anna&phone0=111&email=" + email + "&progress=1&nbd=27");
        // The expected id is taken from the first object of comprova_user2.php's JSON reply.
        int id = new JSONArray(server("comprova_user2.php?email=" + email)).getJSONObject(0).getInt("id");
        DownloadActivity activity = start();
        // The id arrives asynchronously, so the buttons are tapped only once it is set.
        idleUntil(() -> activity.id != 0);

        activity.findViewById(R.id.btnCSV).performClick();
        Intent csv = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.btnVCF).performClick();
        Intent vcf = shadowOf(activity).getNextStartedActivity();

        assertFalse(activity.isFinishing());
        // Both buttons lead to the same address; fetching it here shows the backup itself, one
        // "name,phone" line per contact.
        String url = "https://backup-contacts.example/easy_backup_contacts/download_contacts.php?param1=" + id;
        assertEquals(Intent.ACTION_VIEW, csv.getAction());
        assertEquals(url, csv.getDataString());
        assertEquals(url, vcf.getDataString());
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("Anna,111\n", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void closesWhenNothingIsSavedOrTheUserIsNew() throws Exception {
        assertTrue(start().isFinishing());

        savedUser(true);
        assertTrue(start().isFinishing());
    }
}
