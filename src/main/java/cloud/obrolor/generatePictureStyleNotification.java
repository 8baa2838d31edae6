/*
 * Background task that posts one notification, titled with the app name and carrying the
 * Titol_actualitza text; tapping it opens menu. JobUpdate creates and runs it on Saturdays. The
 * constructor reads both strings from the context. doInBackground builds the tap intent, registers
 * the channel again on API 26 and up, and posts under ID 6000.
 */
package cloud.obrolor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

class generatePictureStyleNotification extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    /**
     * The constructor replaces 105 with 6000, so every posting uses 6000 and replaces any earlier
     * one still shown.
     */
    int notificationID = 105;
    String title, missatge;

    public generatePictureStyleNotification(Context context) {
        super();
        this.mContext =    context;

        title =  mContext.getString(R.string.app_name);
        missatge = mContext.getString(R.string.Titol_actualitza);
        notificationID = 6000;

    }


    @Override
    protected Void doInBackground(Void... params) {

        // menu receives the extra "notificationID" with value 6000.
        Intent myIntent = new Intent(mContext, menu.class);
        myIntent.putExtra("notificationID", notificationID);
        // Request code 100 with FLAG_ONE_SHOT: the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 100, myIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        Bitmap picture;
        picture = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cercle_morat);

        // Channels exist from API 26; below that, the builder takes no channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "4009";
            String descriptionText = "NOTIFICATION " + title;

            // The channel is looked up, so it must already exist. menu.onCreate creates it with
            // this same ID "4009". It is registered again below with the changes.
            NotificationChannel mChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            mChannel.enableLights(true);

            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setDescription(descriptionText);
            mChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(mChannel);

            notification = new Notification.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(missatge)
                    .setSmallIcon(R.drawable.cercle_morat)
                    .setLargeIcon(picture)
                    .build();
            // Auto-cancel removes the notification from the shade once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

        } else {
            notification = new Notification.Builder(mContext)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(missatge)
                    .setSmallIcon(R.drawable.cercle_morat)
                    .setLargeIcon(picture)
                    .build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

        }

        // Posting under a fixed ID means repeated runs update a single notification instead of
        // stacking new ones.
        notificationManager.notify(notificationID, notification);

        return null;
    }

}
