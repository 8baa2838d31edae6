/*
 * Main screen that hosts the navigation drawer and sets up background work and ads at each start.
 * On API 26 and up, it creates notification channel "4009", which generatePictureStyleNotification
 * later looks up. It schedules the JobUpdate job under JOB_ID only when none is pending. At start
 * it shows a Facebook interstitial, falling back to a Unity placement if that one fails to load.
 * Results from started activities are passed on to the fragment tagged "myFragmentTag".
 */
package cloud.obrolor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public  class   menu
        extends     AppCompatActivity
        implements  NavigationDrawerFragment.NavigationDrawerCallbacks, IUnityAdsListener {

    public static final long INTERVAL_ONE_MINUTES = DateUtils.MINUTE_IN_MILLIS;
    /**
     * 12 × 3,600,000 = 43,200,000 ms; used as the delay or period by both scheduleJobUpdate here
     * and UtilRam.
     */
    public static final long INTERVAL_HALF_DAY = DateUtils.HOUR_IN_MILLIS * 12;
    public static final long INTERVAL_ONE_HOUR = DateUtils.HOUR_IN_MILLIS;

    /**
     * Shared by isJobServiceOn, scheduleJobUpdate and UtilRam; a job already scheduled under an
     * earlier value would not be found by isJobServiceOn.
     */
    public static final int JOB_ID = 3008;
    public static final int REQUEST_CODE = 3008;

    /**
     * Messaging token that MyFirebaseMessagingService compares with a message's recipient.
     */
    public static String token;

    /**
     * Kept in a field so onAdLoaded can show it and onDestroy can destroy it.
     */
    InterstitialAd interstitialAd;
    String TAG = "Facebook_ads";

    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    private String placementId = "BackupContacts"; // Your Ad Unit ID

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;

    /**
     * Limits the Unity ad to one showing per activity instance; a recreated activity starts again
     * at false.
     */
    boolean bIntersitialMostrat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu);

        // Initialized at start so that MostraUnityAds can load the placement later, if the
        // Facebook ad fails.
        UnityAds.initialize(this, unityGameID, testMode);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));

        // Runs on every start; re-creating a channel under the same ID does not reset settings the
        // user has already changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel1 = new NotificationChannel("4009", "NOTIFICATION BACKUP CONTACTS", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel1);
        }

        // Scheduling under the same JOB_ID replaces the pending job and restarts its 12-hour wait,
        // so a start schedules it only when none is pending.
        if (!isJobServiceOn(this)) scheduleJobUpdate();

        MostraAnunciFace();

    }


    //---------------------------------------------------------------------------------
    private void scheduleJob() {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!appPreferences.getBoolean("firstRunComplete", false)) {

            scheduleJobUpdate();

            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putBoolean("firstRunComplete", true);
            editor.commit();
        }
    }

    //---------------------------------------------------------------------------------
    private void scheduleJobUpdate() {

        JobScheduler jobScheduler =
                (JobScheduler) getApplicationContext().getSystemService( Context.JOB_SCHEDULER_SERVICE  );
        ComponentName jobServiceComponent =
                new ComponentName(this, JobUpdate.class);
        JobInfo myJobInfo;

        // Crea la tarea. En Milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up, a one-shot job that runs after at least 12 hours; once it has run
            // it is no longer pending, so the next start schedules it again.
            myJobInfo = new JobInfo.Builder(
                    JOB_ID,
                    jobServiceComponent)
                    .setMinimumLatency(INTERVAL_HALF_DAY)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();

        }else{
            // Below API 24, the job repeats every 12 hours and stays pending, so later starts skip
            // scheduling.
            myJobInfo = new JobInfo.Builder(
                    JOB_ID,
                    jobServiceComponent)
                    .setPeriodic(INTERVAL_HALF_DAY)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
        }

        jobScheduler.schedule(myJobInfo);
    }

    //---------------------------------------------------------------------------------
    public static boolean isJobServiceOn( Context context ) {
        // Scans every pending job of this app and stops at the first one with JOB_ID; an empty
        // list gives false.
        JobScheduler scheduler = (JobScheduler) context.getSystemService( Context.JOB_SCHEDULER_SERVICE ) ;

        boolean hasBeenScheduled = false ;

        for ( JobInfo jobInfo : scheduler.getAllPendingJobs() ) {
            if ( jobInfo.getId() == JOB_ID ) {
                hasBeenScheduled = true ;
                break ;
            }
        }

        return hasBeenScheduled ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Only drawer position 0 changes the content, replacing it with class_save.newInstance(1);
        // other positions do nothing.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // update the main content by replacing fragments
        if(position == 0){
            fragmentManager.beginTransaction()
                    .replace(R.id.container, class_save.newInstance(position + 1))
                    .commit();
        }

    }

    // s'activa quan es torna al fragment anterior desde un activity.startActivityForResult
    // es necessari que reccepti el resultat per a que el fragment s'activi de nou.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on only if a fragment with exactly this tag is attached; otherwise
        // it is dropped after the super call.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("myFragmentTag");
        if (fragment != null) {
            Log.e("onActivityResult", "onActivityResult");
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Loads a Facebook interstitial and shows it as soon as it loads; a load error hands over to
     * MostraUnityAds.
     */
    private void MostraAnunciFace() {
        interstitialAd = new InterstitialAd(this, getString(R.string.facebook_anunci_intersitial_id));
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                // Fallback: a failed Facebook load starts the Unity placement load.
                MostraUnityAds();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });

        interstitialAd.loadAd();
    }


    @Override
    protected void  onDestroy() {
        // Destroy the interstitial ad
        if (interstitialAd != null) {
            // Released before super.onDestroy so the ad holds no listener tied to the finished
            // activity.
            interstitialAd.destroy();
        }

        super.onDestroy();
    }

    //---------------------------------------------------------------------------------
    public void MostraUnityAds(){

        // The listener is set before load(), so the ready callback for this placement reaches
        // DisplayInterstitialAd; the other three callbacks do nothing.
        UnityAds.setListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {
                DisplayInterstitialAd();
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

            }

            @Override
            public void onUnityAdsStart(String s) {

            }
        });

        UnityAds.load( placementId );
    }

    @Override
    public void onUnityAdsReady(String placementId) {

    }

    @Override
    public void onUnityAdsStart(String placementId) {

    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {

    }


    public void DisplayInterstitialAd() {
        // Shows only when the placement is ready and nothing has been shown yet; the flag set
        // after show() blocks later ready callbacks.
        if(UnityAds.isReady(placementId) && !bIntersitialMostrat) {

            UnityAds.show(this);
            bIntersitialMostrat = true;
        }
    }

}
