/*
 * Static form of menu's job scheduling, usable with any Context, as MyStartServiceReceiver does.
 * It reads JOB_ID and INTERVAL_HALF_DAY from menu, so both schedulers stay in step.
 */
package cloud.obrolor;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class UtilRam {

    /**
     * Unlike menu.onCreate, this does not check for a pending job first, so each call replaces the
     * job under JOB_ID and restarts its 12-hour wait.
     */
    public static void scheduleJobUpdate(Context context) {

        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService( Context.JOB_SCHEDULER_SERVICE  );
        ComponentName jobServiceComponent =
                new ComponentName(context, JobUpdate.class);
        JobInfo myJobInfo;

        // Crea la tarea. En Milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up, this is a one-shot job that runs no sooner than 12 hours later and
            // then stops being pending.
            myJobInfo = new JobInfo.Builder(
                    menu.JOB_ID,
                    jobServiceComponent)
                    .setMinimumLatency(menu.INTERVAL_HALF_DAY)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();

        }else{
            // Below API 24, the job repeats every 12 hours and stays pending between runs.
            myJobInfo = new JobInfo.Builder(
                    menu.JOB_ID,
                    jobServiceComponent)
                    .setPeriodic(menu.INTERVAL_HALF_DAY)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
        }

        jobScheduler.schedule(myJobInfo);

    }
}
