/*
 * Drives the save screen's save button against the server, then checks what arrived there and what
 * the phone stored. save() grants contacts, starts the menu activity and taps save. It then waits
 * until the status shows success with the restore button visible, or shows the server error. Each
 * test then reads the backup back from the server or reads the stored Dades_App.
 */
package cloud.obrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BackupTest extends AppTest {

    private TextView save() throws Exception {
        grantContacts();
        menu activity = Robolectric.buildActivity(menu.class).setup().get();
        activity.findViewById(R.id.btnSave).performClick();
        TextView estat = activity.findViewById(R.id.infEstat);
        String error = app.getString(R.string.error_servidor);
        // Both end states stop the wait, so a failing save returns quickly and the caller's
        // assertions report it, instead of waiting out the 30 s limit.
        idleUntil(() -> estat.getText().toString().equals(app.getString(R.string.InfoDesat_correcte))
                && activity.findViewById(R.id.btnRestore).getVisibility() == View.VISIBLE
                || estat.getText().toString().startsWith(error));
        return estat;
    }

    @Test
    public void contactsWithAPhoneAreSentInGroupsOf31AndTheCountAndDayAreSaved() throws Exception {
        savedUser(true);
        // Phones run from 600000100 to 600000139, so every contact is distinct and the last is
        // "Contact 39 600000139".
        for (int i = 0; i < 40; i++) {
            addContact("Contact " + i, "600000" + (100 + i));
        }

        save();

        JSONArray saved = new JSONArray(server("recupera_contacts2.php?email=" + email + "&nbd=27"));
        Set<String> contacts = new TreeSet<>();
        for (int i = 0; i < saved.length(); i++) {
            contacts.add(saved.getJSONObject(i).getString("name") + " " + saved.getJSONObject(i).getString("phone"));
        }
        assertEquals(40, saved.length());
        // Comparing the set size with the raw length shows that no contact was stored twice.
        assertEquals(40, contacts.size());
        assertTrue(contacts.contains("Contact 39 600000139"));
        Dades_App dades = new Dades_App();
        new utils().Llig_JSON(app, dades);
        assertEquals("40", dades.Data[Dades_App.DATO_INT_NOMBRE_TEL]);
        assertEquals("0", dades.Data[Dades_App.DATO_INT_USER_NOU]);
        // The stored day is compared with today's day of the month.
        assertEquals("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH), dades.Data[Dades_App.DATO_INT_DIA_DESAT]);
    }

    @Test
    public void oldCopyIsDeletedBeforeTheNewOneIsSent() throws Exception {
        savedUser(false);
        // Puts an "Old" contact in the backup first; only "222" left after the save shows that the
        // old copy was replaced, not added to.
        server("insertar_contacts3.php?name0=Old&phone0=111&email=" + email + "&progress=1&nbd=27");
        addContact("New", "222");

        save();

        JSONArray saved = new JSONArray(server("recupera_contacts2.php?email=" + email + "&nbd=27"));
        assertEquals(1, saved.length());
        assertEquals("222", saved.getJSONObject(0).getString("phone"));
    }

    @Test
    public void failingReplyShowsServerError() throws Exception {
        Dades_App dades = savedUser(false);
        // The phone now holds database 99 while the server registered 27, and the test expects the
        // save to end with the server error text.
        dades.Data[Dades_App.DATO_INT_DB] = "99";
        new utils().Guarda_JSON(app, dades);
        addContact("Anna", "333");

        TextView estat = save();

        assertTrue(estat.getText().toString().startsWith(app.getString(R.string.error_servidor)));
    }
}
