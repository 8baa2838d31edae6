/*
 * Checks what opening the menu activity sets up: the drawer and save screen fragments,
 * notification channel "4009", the scheduled update job and an interstitial ad. It also checks
 * that the share button and the page button each start their intent.
 */
package cloud.obrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends AppTest {

    @Test
    public void startShowsSaveScreenCreatesChannelSchedulesJobAndAsksForAd() {
        menu activity = Robolectric.buildActivity(menu.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof class_save);
        assertNotNull(activity.findViewById(R.id.btnSave));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("4009"));
        assertTrue(menu.isJobServiceOn(app));
        assertNotNull(activity.interstitialAd);
    }

    @Test
    public void shareAndFacebookButtonsSendTheirIntents() throws Exception {
        // With a user already stored, the menu does not first ask for an email.
        savedUser(false);
        menu activity = Robolectric.buildActivity(menu.class).setup().get();

        activity.findViewById(R.id.fabcompartir).performClick();
        // Each click starts one activity, taken in order from the queue of started intents.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=cloud.obrolor", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.fab).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("fb://page/000000000000000", facebook.getDataString());
    }
}
