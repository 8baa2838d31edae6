package cloud.obrolor;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.Calendar;

public class JobUpdate extends JobService {

    /**
     * Posts the update notification only on Saturday. Returning false
     * tells the system the work is finished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if(day == Calendar.SATURDAY){
            generatePictureStyleNotification pic = new generatePictureStyleNotification(getApplicationContext());
            pic.execute();
        }

        return false;
    }

    /**
     * false: the job is not rescheduled when stopped.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
