/*
 * Checks the app's two notification paths and its boot scheduling. The update job posts one
 * notification on channel "4009" on Saturday and nothing on Friday. The tests choose the day by
 * shifting the default time zone, which is restored after each test. The contacts service starts
 * with a stored count. Within 21 s it posts "N" plus Titol_actualitza when the phone's count
 * differs, posts nothing more in the next 20 s, and posts nothing once destroyed. A boot broadcast
 * schedules the update job.
 */
package cloud.obrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NoticesTest extends AppTest {
    /**
     * Captured when the test object is built, before today() changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Shifts the phone's clock zone by whole days so that today is the given day of the week. */
    private static void today(int dayOfWeek) {
        // Days to add to UTC's weekday, kept in 0..6 by the +7 before %; for example, UTC Thursday
        // (5) to Saturday (7) gives (7 - 5 + 7) % 7 = 2, an offset of 172800000 ms; 6 days,
        // 518400000 ms, still fits in an int.
        int days = (dayOfWeek - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) + 7) % 7;
        TimeZone.setDefault(new SimpleTimeZone(days * 24 * 3600 * 1000, "day" + dayOfWeek));
    }

    /** The app has been opened (the job and its channel exist), then the system starts the job. */
    private void runUpdateJob() {
        Robolectric.buildActivity(menu.class).setup();
        // The job is started directly with null parameters rather than through the scheduler.
        Robolectric.setupService(JobUpdate.class).onStartJob(null);
    }

    @Test
    public void updateJobPostsThePictureNotificationOnSaturday() throws Exception {
        today(Calendar.SATURDAY);
        runUpdateJob();
        // The notification is posted asynchronously, hence the wait.
        idleUntil(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("4009", notification.getChannelId());
    }

    @Test
    public void updateJobPostsNothingOnOtherDays() throws Exception {
        today(Calendar.FRIDAY);
        runUpdateJob();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootBroadcastSchedulesTheUpdateJob() {
        // Nothing in this test has opened the activity, so the job is not yet scheduled before the
        // broadcast.
        assertFalse(menu.isJobServiceOn(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isJobServiceOn(app));
    }

    private ServiceController<Servei> startWatching(String savedCount) throws Exception {
        Dades_App dades = savedUser(false);
        dades.Data[Dades_App.DATO_INT_NOMBRE_TEL] = savedCount;
        new utils().Guarda_JSON(app, dades);
        addContact("Anna", "111");
        addContact("Pere", "222");
        addContact("Rosa", "333");
        // Flags 0 and start id 1.
        return Robolectric.buildService(Servei.class, new Intent(app, Servei.class)).create().startCommand(0, 1);
    }

    @Test
    public void contactsServiceNotifiesAChangedCountOnceADay() throws Exception {
        // Stored count "1" against three contacts on the phone gives a difference of 3 - 1 = 2,
        // hence the text "2 ...".
        startWatching("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(1, notifications().size());
        assertEquals("2 " + app.getString(R.string.Titol_actualitza), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        app.getSystemService(NotificationManager.class).cancelAll();
        // After cancelAll, 20 more seconds bring no new notification, though the count still
        // differs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void contactsServicePostsNothingWhenTheCountIsUnchanged() throws Exception {
        // "3" equals the three contacts added, so there is no change to report.
        startWatching("3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void stoppedContactsServiceChecksNoMore() throws Exception {
        // Destroyed right after starting, before any looper time passes.
        startWatching("1").destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(notifications().isEmpty());
    }
}
