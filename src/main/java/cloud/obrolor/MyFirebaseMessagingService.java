/*
 * Receives Firebase Cloud Messaging messages and writes their sender, data payload and
 * notification body to the debug log.
 */
package cloud.obrolor;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("MyFirebaseMessagingService", "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            // The whole data map is logged in its string form, so every key and value appears in
            // one entry.
            Log.d("MyFirebaseMessagingService", "Message data payload: " + message.getData());


            if(message.getTo() != null && message.getTo().equals(menu.token)){

            }


        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            // A notification without a body logs the text null, because string concatenation
            // renders a null reference that way.
            Log.d("MyFirebaseMessagingService", "Message Notification Body: " + message.getNotification().getBody());
        }
    }
}
