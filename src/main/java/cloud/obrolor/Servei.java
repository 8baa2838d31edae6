/*
 * Runs as a sticky background service that every 20 seconds counts the phone-number rows in the
 * contacts provider and compares that count with the one in the app's saved data. When the counts
 * differ, the day has changed since the last alert and a network is active, it posts a status-bar
 * notification that opens the menu screen. A Handler-driven Runnable repeats the check on the
 * service's looper. comprova_contacts, isOnline and the timer share diaF, nContacts and sInfo.
 */
package cloud.obrolor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class Servei extends Service {
    // variables
    String sInfo = "";
    static String strNumero;
    /**
     * Day of month of the last notification, kept only in memory; 0 never matches Calendar.DATE (1
     * to 31), so the first difference always notifies.
     */
    int diaF = 0;
    int result;
    MyCountDownTimer counter;
    /**
     * Fixed id, so each new notification replaces the previous one.
     */
    int notificationID = 1;
    int nContacts;
    String senya;
    /**
     * Built with the service, so it posts to the looper of the thread that constructs the service,
     * and every check runs there.
     */
    Handler handler = new Handler();

    public Servei() {
        Log.d("Servei", "Comença servei ...");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request creates and starts another repeating chain on the same handler;
        // START_STICKY asks the system to recreate the service after it is killed.
        counter = new MyCountDownTimer(20 * 1000);  // Cada 20 s. vegem si hi ha canvis en el directori de telèfons
        counter.Start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing all callbacks stops every chain, because each run re-posts itself only on this
        // handler.
        handler.removeCallbacksAndMessages(null);
    }

    private void comprova_contacts() {
        Log.d("comprova_contacts", "Comença ...");
        // *** Obtenim tots els contactes amb telèfon
        Uri mContactUri = ContactsContract.Data.CONTENT_URI;

        String[] mProjection = {
            ContactsContract.Data._ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
        };

        // Joined with the selection below, this gives MIMETYPE='<phone item type>' AND DATA1 IS
        // NOT NULL; the opening quote sits in the query call and the closing quote sits here.
        String onlyPhones = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
            + ContactsContract.Data.DATA1 + " IS NOT NULL";

        Cursor mCursor = getContentResolver().query(
            mContactUri,  // Desde quina TAULA (URI) voleu llegir (Contactes de la Agenda telefônica)
            mProjection,  // Quins camps voleu recuperar (Identificador, Descripció, Nº Telèfon i Tipus Telèfon)
            ContactsContract.Data.MIMETYPE + "='" + onlyPhones, // Condició per al SELECT (Si volèm només els telèfons mostrem aquesta condició
            null, // Arguments per a la condicióSELECT (Si no en volem segurament no necessitarem res més)
            ContactsContract.Data.DISPLAY_NAME + " ASC"); // Ordre (Volem ordenar-ho pel nom)

        // Counts data rows, one per stored phone number, so a contact with two numbers adds 2;
        // only the count is used and the cursor is closed right away.
        int nFiles = mCursor.getCount();
        mCursor.close();

        nContacts = nFiles;

        //****** vegem si tenim canvis respecte a l'anterior sincronització, per això es necessari que el usuari estigui regisrat
        utils util = new utils();
        Dades_App Dades = new Dades_App();

        //****** Si l'usuari no s'ha identificat, surtim ...
        result = util.Llig_JSON(this,Dades);
        // Without readable saved data nothing is compared.
        if (result == R.string.ResultOk){
            // ***** Aquí mirarem si ha desat o no i en que moment ... ****
            String sFilesG = Dades.Data[Dades_App.DATO_INT_NOMBRE_TEL];

            Log.d("comprova_contacts", "sFilesG-> " + sFilesG);

            // amb files desades ?
            if (!sFilesG.equals("") && !sFilesG.equals("0")) {
                // A blank or "0" saved count means no earlier upload, so no alert; a non-numeric
                // value throws here and the timer's catch logs it.
                int nFilesG = Integer.parseInt(sFilesG);

                Log.d("comprova_contacts", "nFilesG-> " + nFilesG + "- nFiles -> " + nFiles);

                // hi ha canvis ?
                if (nFilesG != nFiles){
                    Calendar calendar = Calendar.getInstance();
                    // Only the day of month is compared, so there is at most one alert per
                    // calendar day, e.g. after an alert on the 5th the next can come on the 6th.
                    int dia = calendar.get(Calendar.DATE);

                    // ha canviat el dia des de l'última notificació
                    if (diaF != dia) {
                        // comprovem si tenim conexió
                        if (!isOnline()){
                            // diaF is left unchanged when offline, so a later tick on the same day
                            // tries again.
                            sInfo= getString(R.string.InfoNotOnline);
                        }else {
                            // Si hi ha canvis i no ha desphés de les 0:00h., activem en el status bar el icono de canvis ...
                            Intent i = new Intent(this, menu.class);
                            i.putExtra("notificationID", notificationID);

                            //**** Notificacions ...
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            CharSequence ticker = getString(R.string.Actualitza);
                            CharSequence Titol = getString(R.string.Titol_actualitza);

                            // Only growth is shown as a number, e.g. saved 120 and now 123 gives
                            // "3 " plus the title text, while 118 keeps the plain title.
                            int nDiferencia = nFiles - nFilesG ;
                            if (nDiferencia > 0){
                                Titol = nDiferencia + " " + getString(R.string.Titol_actualitza);
                            }

                            // The vibration pattern is off 100 ms, on 250, off 100, on 500.
                            Notification noti = new NotificationCompat.Builder(this)
                                .setContentIntent(pendingIntent)
                                .setContentTitle(ticker)
                                .setContentText(Titol)
                                .setSmallIcon(R.drawable.cercle_morat)
                                .setVibrate(new long[]{100, 250, 100, 500})
                                .build();
                            nm.notify(notificationID, noti);
                            sInfo = getString(R.string.InfoDesant);

                            // Set only after a notification is posted.
                            diaF = dia;
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires an active network that reports both available and connected; when it returns false
     * it also sets sInfo to the offline message.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean enLinia = false;
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            enLinia = true;
        } else {
            sInfo = getString(R.string.InfoNotOnline);
        }
        return enLinia;
    }

    class MyCountDownTimer {
        private long countDownInterval;

        public MyCountDownTimer(long pCountDownInterval) {
            this.countDownInterval = pCountDownInterval;
        }

        public void Start() {
            Log.v("status", "starting");

            Runnable counter = new Runnable() {
                public void run() {
                    Log.d("Start", "" + countDownInterval);

                    // Re-posts itself before doing the work, so the loop keeps running even when
                    // comprova_contacts throws; the catch below only logs.
                    handler.postDelayed(this, countDownInterval);
                    try {
                        // procés a realitzar
                        comprova_contacts();
                    } catch (Exception e) {
                        Log.e("Start", e.toString());
                    }
                }
            };

            // The first check runs one interval (20 s) after Start, not at once.
            handler.postDelayed(counter, countDownInterval);
        }
    }
}
