/*
 * Reschedules the update job whenever this receiver gets a broadcast, through
 * UtilRam.scheduleJobUpdate.
 */
package cloud.obrolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyStartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UtilRam.scheduleJobUpdate(context);
    }

}
