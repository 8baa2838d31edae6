/*
 * Checks the email screen. send() types an address, taps next and waits until the screen finishes
 * or writes to txtInfo. A new address is registered and stored as a new user with database 27. An
 * empty, @-less or server-rejected address keeps the screen open and stores nothing. An address
 * the server already knows keeps its database and is stored as not new.
 */
package cloud.obrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class EmailActivityTest extends AppTest {

    private EmailActivity send(String text) throws Exception {
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtEmail)).setText(text);
        activity.findViewById(R.id.BtnNext).performClick();
        TextView info = activity.findViewById(R.id.txtInfo);
        // Either outcome ends the wait: finishing on success, or a message on refusal or error.
        idleUntil(() -> activity.isFinishing() || info.getText().length() > 0);
        return activity;
    }

    private Dades_App saved() {
        Dades_App dades = new Dades_App();
        new utils().Llig_JSON(app, dades);
        return dades;
    }

    @Test
    public void newEmailIsRegisteredAndTheSaveScreenReadsIt() throws Exception {
        menu activity = Robolectric.buildActivity(menu.class).setup().get();
        // Captures the request the menu activity started for the email screen, so that a result
        // can be delivered to it later.
        ShadowActivity.IntentForResult request = startedForResult(activity, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(EmailActivity.class.getName()));

        send(this.email);
        Dades_App dades = saved();
        assertEquals(this.email, dades.Data[Dades_App.DATO_INT_EMAIL]);
        assertEquals("1", dades.Data[Dades_App.DATO_INT_USER_NOU]);
        assertEquals("27", dades.Data[Dades_App.DATO_INT_DB]);

        // With the stored user marked new, the cancelled result leaves the restore button
        // invisible.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRestore).getVisibility());
    }

    @Test
    public void emptyOrWithoutAtIsRefusedAndNothingIsSent() throws Exception {
        EmailActivity empty = send("");
        assertFalse(empty.isFinishing());
        assertEquals(app.getString(R.string.InfoNumTelBuit), ((TextView) empty.findViewById(R.id.txtInfo)).getText().toString());

        EmailActivity noAt = send(email.replace("@", ""));
        assertFalse(noAt.isFinishing());
        assertEquals("email incorrect", ((TextView) noAt.findViewById(R.id.txtInfo)).getText().toString());
        // The server still answers "MAL" for the @-less address, so the refused attempt registered
        // nothing.
        assertEquals("MAL", server("comprova_user2.php?email=" + email.replace("@", "")));
    }

    @Test
    public void serverErrorKeepsTheScreenOpenAndSavesNothing() throws Exception {
        // A lone "@" is not refused with "email incorrect"; the test expects the server error text
        // instead.
        EmailActivity activity = send("@");
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.error_servidor), ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
        // Llig_JSON returns R.string.ErrorExcepcio when nothing can be read, showing that the
        // failure stored no record.
        assertEquals(R.string.ErrorExcepcio, new utils().Llig_JSON(app, new Dades_App()));
    }

    @Test
    public void knownEmailKeepsItsDatabaseAndIsNotNew() throws Exception {
        // Registers the address beforehand with database 31, so the screen meets a known user.
        server("mail_6.php?&email=" + email + "&num_bd=31");

        send(email);
        Dades_App dades = saved();
        assertEquals("0", dades.Data[Dades_App.DATO_INT_USER_NOU]);
        assertEquals("31", dades.Data[Dades_App.DATO_INT_DB].trim());
    }
}
