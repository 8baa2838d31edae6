/*
 * Passes one message, built from a Bundle, straight to MyFirebaseMessagingService and checks the
 * three lines it logs under its own tag: sender, data payload and notification body.
 */
package cloud.obrolor;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class MessagingTest extends AppTest {

    private boolean logged(String text) {
        return ShadowLog.getLogsForTag("MyFirebaseMessagingService").stream().anyMatch(log -> log.msg.equals(text));
    }

    @Test
    public void dataAndNotificationMessagesAreLogged() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle message = new Bundle();
        message.putString("from", "backup");
        message.putString("copy", "weekly");
        // The gcm.n. keys form the notification part and "from" is the sender, so only "copy" is
        // left as data and is logged as {copy=weekly}.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Save your contacts");

        service.onMessageReceived(new RemoteMessage(message));

        assertTrue(logged("From: backup"));
        assertTrue(logged("Message data payload: {copy=weekly}"));
        assertTrue(logged("Message Notification Body: Save your contacts"));
    }
}
