/*
 * Checks restoring a backup. savedOnServer writes name and phone pairs to the user's backup in one
 * server call. openSaved adds a stored user and granted contacts, and tapRestore opens the list of
 * saved contacts in the container. The tests cover the list and its error text, and the restore
 * that follows a grant at the prompt, which adds only contacts whose phone is missing and then
 * shows a rating dialog. They also cover the request for the email when nothing is stored, and the
 * fetch counter.
 */
package cloud.obrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RestoreTest extends AppTest {

    private void savedOnServer(String... namesAndPhones) throws Exception {
        StringBuilder call = new StringBuilder("insertar_contacts3.php?");
        // Pairs are indexed from 0: ("Anna", "111", "Pere", "222") gives
        // name0=Anna&phone0=111&name1=Pere&phone1=222&; an odd trailing argument is dropped by the
        // integer division.
        for (int i = 0; i < namesAndPhones.length / 2; i++) {
            call.append("name").append(i).append('=').append(namesAndPhones[2 * i])
                    .append("&phone").append(i).append('=').append(namesAndPhones[2 * i + 1]).append('&');
        }
        // progress is the number of pairs sent; only the email is URL-encoded, so names and phones
        // must need no encoding.
        server(call + "email=" + URLEncoder.encode(email, "UTF-8") + "&progress=" + namesAndPhones.length / 2 + "&nbd=27");
    }

    /** The save screen of a saved user whose backup holds these names and phones, contacts permitted. */
    private menu openSaved(String... namesAndPhones) throws Exception {
        savedUser(false);
        savedOnServer(namesAndPhones);
        grantContacts();
        return Robolectric.buildActivity(menu.class).setup().get();
    }

    private static LlistaFragment tapRestore(menu activity) {
        activity.findViewById(R.id.btnRestore).performClick();
        // Idling lets the fragment transaction commit before the container is read.
        shadowOf(activity.getMainLooper()).idle();
        return (LlistaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String status(menu activity) {
        return ((TextView) activity.findViewById(R.id.infEstat)).getText().toString();
    }

    @Test
    public void restoreButtonListsTheSavedContacts() throws Exception {
        LlistaFragment llista = tapRestore(openSaved("Anna", "111", "Pere", "222"));
        // The adapter is set only after the background fetch succeeds.
        idleUntil(() -> llista.getListAdapter() != null);

        ListAdapter adapter = llista.getListAdapter();
        assertEquals(2, adapter.getCount());
        // Row 1 is the second pair saved, so this relies on the server replying in insertion
        // order.
        TextView name = adapter.getView(1, null, llista.getListView()).findViewById(android.R.id.text1);
        TextView phone = adapter.getView(1, null, llista.getListView()).findViewById(android.R.id.text2);
        assertEquals("Pere", name.getText().toString());
        assertEquals("222", phone.getText().toString());
    }

    @Test
    public void listShowsTheServerError() throws Exception {
        Dades_App dades = savedUser(false);
        // The phone now holds database 99 while the server registered 27, so the list's fetch
        // fails.
        dades.Data[Dades_App.DATO_INT_DB] = "99";
        new utils().Guarda_JSON(app, dades);
        grantContacts();

        LlistaFragment llista = tapRestore(Robolectric.buildActivity(menu.class).setup().get());
        // The empty view shows only after setListShown(true) runs for the failed fetch.
        idleUntil(() -> llista.getListView().getEmptyView() != null && llista.getListView().getEmptyView().isShown());

        TextView error = (TextView) llista.getListView().getEmptyView();
        assertEquals(app.getString(R.string.error_servidor), error.getText().toString());
    }

    @Test
    public void grantingContactsRestoresThoseNotOnThePhoneThenAsksForARating() throws Exception {
        // A "+" must be URL-encoded as %2B to reach the server unchanged; the test later compares
        // the screen's nbd with the server's id for this address.
        email = "user+" + System.nanoTime() + "@example.com";
        savedUser(false);
        savedOnServer("Anna", "111", "Pere", "222", "Rosa", "333");
        // The phone already holds 111 under another name, so only Pere and Rosa are added and
        // "Anna B 111" stays as it is.
        addContact("Anna B", "111");
        menu activity = Robolectric.buildActivity(menu.class).setup().get();

        grantAtPrompt(activity);
        idleUntil(() -> status(activity).equals(app.getString(R.string.InfoRecuperat_correcte))
                && ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(Arrays.asList("Anna B 111", "Pere 222", "Rosa 333"), phoneContacts());
        class_save save = (class_save) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        String id = new JSONArray(server("comprova_user2.php?email=" + URLEncoder.encode(email, "UTF-8"))).getJSONObject(0).getString("id");
        assertEquals(id, "" + save.nbd);
        // No cursor is left managed by the activity after the restore.
        assertTrue(shadowOf(activity).getManagedCursors().isEmpty());
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        assertEquals(app.getString(R.string.CincEstrelles), shadowOf(rating).getMessage().toString());
    }

    @Test
    public void grantingContactsWithNothingSavedAsksForTheEmailAgain() {
        menu activity = Robolectric.buildActivity(menu.class).setup().get();

        grantAtPrompt(activity);
        // With nothing stored, the grant leads the menu to request the email screen.
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(EmailActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void restoreOf100AndTheCountOfFetches() throws Exception {
        menu activity = openSaved("Anna", "111", "Pere", "222");
        class_save save = (class_save) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        save.Rec_contactes_server_100();
        // Waits for the status prefix that Rec_contactes_server_100 leaves when it has finished.
        idleUntil(() -> status(activity).startsWith("101 (contacts) "));
        assertEquals(Arrays.asList("Anna 111", "Pere 222"), phoneContacts());

        // Two more fetches from elsewhere: the server counts 3, the screen 1.
        server("recupera_contacts2.php?email=" + email + "&nbd=27");
        server("recupera_contacts2.php?email=" + email + "&nbd=27");
        // Rec_intents updates nIntents asynchronously, so the count is awaited rather than read at
        // once.
        save.Rec_intents();
        idleUntil(() -> save.nIntents == 3);
    }
}
