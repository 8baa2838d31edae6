/*
 * Backs up the phone-number rows of the device's contacts to a remote HTTPS service, keyed by the
 * stored email and database number, and restores them into the device's contacts. A save runs in
 * two steps: BtnDesar_Onclick starts Esborra_contactes_server, and once that task sets isOk, the
 * MyCount timer starts Desa_contactes_server, which uploads the rows in batches. A restore either
 * opens LlistaFragment or runs Rec_contactes_server, which downloads a JSON array and inserts only
 * the phones the device lacks. The background tasks and the UI-thread timer share plain fields:
 * sInfo for status text, nEstat for the state, isOk for success and enExecucio for "busy". Each
 * tick copies the status to the screen and moves the state forward. After a task ends, a chain of
 * rating and Facebook prompts ends in a Facebook interstitial ad, with Unity Ads as the fallback.
 */
package cloud.obrolor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.obrolor.util.IabHelper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also takes Unity Ads callbacks. Of those callbacks on the fragment itself, only
 * onUnityAdsReady does anything: it starts the Facebook interstitial chain.
 */
public class class_save extends Fragment implements IUnityAdsListener{
    /**
     * Bundle key under which newInstance stores the section number in the fragment arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    public IabHelper mHelper;

    /**
     * Restore and save buttons. MyCount.onTick disables both while enExecucio is true and enables
     * them again on the first tick after it turns false.
     */
    private Button BRecuperar;
    private Button BDesar;


    //anuncis
    private InterstitialAd interstitial;

    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private AdRequest adRequestI;
    private AdView mAdView;


    boolean bOferta = true;

    // display
    View rootView;
    /**
     * Stored settings and flags, read with util.Llig_JSON and written with util.Guarda_JSON.
     * Values are strings indexed by Dades_App constants, and flags use "1" and "0", for example
     * DATO_INT_USER_NOU equal to "1" for a user who has never saved.
     */
    Dades_App Dades;
    utils util;
    /**
     * Holds the last return value of util.Guarda_JSON. Nothing in the save path branches on it.
     */
    int result;
    /**
     * Base address of the backup service. Every request appends a script path and a query string
     * to it, and the restore button also hands it to LlistaFragment.
     */
    final String dir = "https://contacts-backup.example/easy_backup_contacts";
    /**
     * Status text shown to the user. Background tasks and handlers write it, and MyCount.onTick
     * copies it into tv on every tick, so a message appears on screen only at the next tick.
     */
    String sInfo = "";

    /**
     * Number of phone rows found by the last upload query. After a fully successful upload, nCount
     * is set equal to it.
     */
    int num_contactes = 0;
    int nCount = 0;
    /**
     * Numeric user id returned by id_user, or 9 when the service answers with MAL. It goes to
     * LlistaFragment and into the web page link. The nbd query parameter sent in requests comes
     * from Dades.Data[DATO_INT_DB] instead.
     */
    int nbd = 0;
    /**
     * Polling timer that drives the state machine. Every place that starts a new one cancels the
     * old one first, or the old one is already cancelled.
     */
    MyCount counter;
    TextView tv;
    /**
     * During an upload, the number of rows in the current batch, reset to 0 after each batch is
     * sent. During a restore, the index of the last JSON element handled.
     */
    int progress;
    /**
     * Current step of the state machine read by onTick. It starts at ESTAT_NONE, which matches no
     * case, so the timer only refreshes the status until a task or caller sets a real state.
     */
    int nEstat = ESTAT_NONE;
    /**
     * Restore result: the index of the last restored element, raised to progress by the
     * ESTAT_RECUPERANT tick when progress is larger.
     */
    int nNumContacts;
    /**
     * Incremented on every download attempt. Rec_intents overwrites it with the count the service
     * reports.
     */
    int nIntents;
    /**
     * Success flag for the task that ran last. Each task clears it in onPreExecute and sets it
     * only on its success path, and onTick uses it to choose the next step.
     */
    boolean isOk;
    /**
     * Set by onDestroy so that an upload in progress stops at its next batch boundary. Tasks clear
     * it when they start.
     */
    boolean bSortir = false;
    private boolean bIntersinstitial = false;
    boolean bComprat = false;
    /**
     * Values of nEstat handled in MyCount.onTick. ESTAT_COMPROVANT and ESTAT_ESPERANT are idle
     * states that the switch leaves unchanged.
     */
    static final int ESTAT_ESBORRANT = 0;
    static final int ESTAT_DESANT = 1;
    static final int ESTAT_RECUPERANT = 2;
    static final int ESTAT_COMPROVANT = 3;
    static final int ESTAT_ESPERANT = 4;
    static final int ESTAT_RECUPERA_100 = 5;
    static final int ESTAT_RECUPERA_PAGO = 6;
    static final int ESTAT_NONE = 7;
    /**
     * True while a background task runs; onTick then skips all state changes. Tasks set it in
     * onPreExecute and clear it in onPostExecute, except Rec_contactes_server_100, which clears it
     * from its background thread.
     */
    boolean enExecucio;
    ///// NATIU ////////
    NativeAd nativeAd;

    ////////////////
    TextView WindowEmail;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static class_save newInstance(int sectionNumber) {
        class_save fragment = new class_save();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        // Only the section number goes into the arguments. Callers set fields such as nEstat
        // directly on the returned instance afterwards.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the screen and wires all buttons, then loads the stored settings. With a usable email
     * it starts the polling timer; without one it sends the user to EmailActivity. Missing contact
     * permissions are requested each time the view is created.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.d("onCreateView", "Comença ...");
        rootView = inflater.inflate(R.layout.save, container, false);
        super.onCreate(savedInstanceState);
        // unityGameID and testMode are declared near the end of the class, but their initialisers
        // run when the fragment is constructed, so they already hold their values here.
        UnityAds.initialize(getActivity(), unityGameID,testMode);

        // Requests the notification policy permission only when it is not granted yet.
        if (ContextCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.ACCESS_NOTIFICATION_POLICY }, 112);

        }

        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Dismisses the notification whose id came in the launching intent's extras. With no
        // extras the chained call throws, and the empty catch ignores it.
        try {

            notificationManager.cancel(getActivity().getIntent().getExtras().getInt("notificationID"));
        }catch(Exception e){

        }

        tv = rootView.findViewById(R.id.infEstat);
        WindowEmail = rootView.findViewById(R.id.TxtEmail);
        // Tapping the email label reopens EmailActivity with request code 1. onActivityResult then
        // rereads the stored settings whatever the result.
        WindowEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EmailActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        BDesar = rootView.findViewById(R.id.btnSave);
        // Starts a backup only when READ_CONTACTS is already granted. Otherwise it requests that
        // permission with code 111, and onRequestPermissionsResult handles the answer.
        BDesar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED)
                    BtnDesar_Onclick();
                else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_CONTACTS}, 111);
                }
            }
        });

        BRecuperar = rootView.findViewById(R.id.btnRestore);
        // When bComprat is false, restore opens the list screen instead of restoring directly. It
        // passes the email and stored database number as a query string, plus nbd and dir as
        // fields.
        BRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( bComprat == false) {
                    // The email is URI-encoded here; the database number is only trimmed, so it is
                    // expected to need no encoding.
                    String sData = "email=" + Uri.encode(Dades.Data[Dades_App.DATO_INT_EMAIL]);
                    sData = sData + "&nbd=" + Dades.Data[Dades_App.DATO_INT_DB].trim();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    LlistaFragment myFragment =  LlistaFragment.newInstance(sData);
                    myFragment.nbd = nbd;
                    myFragment.dir = dir;
                    fragmentTransaction.add(R.id.container, myFragment, "myFragmentTag");
                    fragmentTransaction.addToBackStack("myFragmentTag");
                    fragmentTransaction.replace(R.id.container, myFragment).commit();
                    // The timer is cancelled because this fragment is replaced and must stop
                    // polling and touching its views.
                    if( counter != null )
                        counter.cancel();
                }
                else
                    BtnRecuperar_Onclick();
            }
        });
        // Opens the Facebook page. It builds an app-scheme intent first and builds a web intent
        // only if that construction throws.
        FloatingActionButton fabfacebook = rootView.findViewById(R.id.fab);
        fabfacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = null;
                try{
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                }catch(Exception e){
                    i = new
                            Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/000000000000000"));
                }
                startActivity(i);
            }
        });
        // Shares the app's store link as plain text through the system chooser flow for
        // ACTION_SEND.
        FloatingActionButton fabCompartir  = rootView.findViewById(R.id.fabcompartir);
        fabCompartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=cloud.obrolor");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });
        util =new utils();
        Dades = new Dades_App();
        // A user counts as registered only when the settings load returns ResultOk and the stored
        // email is not the marker "0".
        if( util.Llig_JSON(getActivity(), Dades) == R.string.ResultOk && !Dades.Data[Dades_App.DATO_INT_EMAIL].equals("0"))
        {
            // A user who has never saved has nothing to restore, so the restore button stays
            // hidden. Otherwise the button is shown and id_user fetches the numeric id.
            if( Dades.Data[Dades_App.DATO_INT_USER_NOU].equals("1")) {
                BRecuperar.setVisibility(View.INVISIBLE);
            }
            else
            {
                BRecuperar.setVisibility(View.VISIBLE);
                id_user();
            }
            // Polls for 5,000,000 ms at 1,000 ms intervals, about 5,000 ticks or roughly 83
            // minutes. onFinish is empty, so the state machine stops advancing after that.
            counter = new MyCount(5000000, 1000);
            counter.start();
            }
        else {
            // Without usable settings the timer is not started. onActivityResult starts it after
            // EmailActivity returns with a valid email.
            Intent intent = new Intent(getActivity(), EmailActivity.class);
            startActivityForResult(intent, 1);
        }
        // Read and write contact permissions are requested separately, with codes 111 and 112, and
        // each only when it is missing.
        if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    111);
            Log.d("setOnClickListener","request read permission");
        }
        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                    112);
            Log.d("setOnClickListener","request write permission");
        }
        return rootView;
    }
   public void onStart() {
        super.onStart();
    }
    /**
     * Any grant that leaves both contact permissions in place replaces this fragment with a fresh
     * one in ESTAT_RECUPERA_PAGO. That fragment's first tick then calls BtnRecuperar_Onclick, so a
     * grant leads into a restore.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111:
                // An empty grantResults array (an interrupted request) is treated the same as a
                // denial and only logged.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Load the fragment if we have contacts permission
                    if (getActivity().checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The old timer is cancelled before the swap so it stops ticking against
                        // the discarded fragment's views.
                        if( counter != null )
                            counter.cancel();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        class_save myFragment = class_save.newInstance(1);
                        myFragment.nEstat = ESTAT_RECUPERA_PAGO;
                        fragmentTransaction.replace(R.id.container, myFragment).commit();

                    }
                    else
                    {
                        // With read granted but write missing, write is requested with code 112.
                        // Its grant goes through the 112 branch, which does the same replacement.
                        getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                                112);
                        Log.d("onRequestPermissionsResult","request read permission");
                    }
                } else {

                    Log.d("onRequestPermissionsResult","permission read denied");
                }
                return;
            // Write granted: the fragment is replaced without checking read again.
            case 112:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    class_save myFragment = class_save.newInstance(1);
                    myFragment.nEstat = ESTAT_RECUPERA_PAGO;
                    fragmentTransaction.replace(R.id.container, myFragment).commit();

                } else {
                    Log.d("onRequestPermissionsResult","permission write denied");
                }
                return;
        }
    }
    /**
     * Ignores requestCode and resultCode and always reloads the stored settings. It mirrors the
     * setup in onCreateView, but cancels any running timer first so two timers never poll at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);

        int result = util.Llig_JSON(getActivity(),Dades);
        Log.d("onActivityResult",Dades.Data[Dades_App.DATO_INT_USER_NOU]);
        if( result == R.string.ResultOk && !Dades.Data[Dades_App.DATO_INT_EMAIL].equals("0"))
        {
            if( Dades.Data[Dades_App.DATO_INT_USER_NOU].equals("1")) {
                BRecuperar.setVisibility(View.INVISIBLE);
            }
            else
            {
                BRecuperar.setVisibility(View.VISIBLE);
                id_user();
            }
            if( counter != null )
                counter.cancel();
            // Polls at 500 ms here, half the interval used in onCreateView: 5,000,000 / 500 gives
            // 10,000 ticks.
            counter = new MyCount(5000000, 500);
            counter.start();
        }
        else {
            // Without a valid email, EmailActivity is started again, so the user cannot leave that
            // loop without entering one.
            Intent intent = new Intent(getActivity(), EmailActivity.class);
            startActivityForResult(intent, 1);
        }
    }
    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first

    }

    /**
     * Stops polling and sets bSortir. An upload still running sees the flag after its current
     * batch and ends without reporting success.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( counter != null )
            counter.cancel();
        bSortir = true;
    }
    /**
     * Starts a backup. When offline it only sets the message and leaves nEstat unchanged.
     * Otherwise it saves the current day and starts the server-side delete, and the timer launches
     * the upload once the delete succeeds.
     */
    private void BtnDesar_Onclick() {

        try {

            if(!isOnline())
            {
                sInfo = getString(R.string.InfoNotOnline);
                return;
            }
            // datació
            Calendar calendar = Calendar.getInstance();
            // Only the day of the month is stored, for example "14" on the 14th of any month.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            Dades.Data[Dades_App.DATO_INT_DATA] = day + "";
            result = util.Guarda_JSON(getActivity(), Dades);

            Esborra_contactes_server();

        }
        catch( Exception e){
            Log.e("BrnDesar_Onclick",e.toString());
            sInfo = getString(R.string.InfoDesat_incorrecte);
        }

    }
    /**
     * Needs an active network that reports both available and connected. On failure it also sets
     * sInfo to the offline message, so callers that set it again only repeat it.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        sInfo = getString(R.string.InfoNotOnline);
        return false;
    }

    /**
     * Builds the same share intent as the share button.
     */
    public void btnCompartir(){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=cloud.obrolor");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);


    }
    /**
     * Uploads every phone row of the device's contacts as GET requests of up to 31 name and phone
     * pairs each. isOk is set only after the last batch is accepted.
     */
    public void Desa_contactes_server(){

        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                Log.d("Desa_contactes_server","onPreExecute()");
                // Runs on the UI thread before the background work. It marks the task as running
                // and sets the state to ESTAT_DESANT, so the timer reacts only after onPostExecute
                // clears enExecucio.
                bSortir = false;
                isOk = false;
                enExecucio = true;
                sInfo = getString(R.string.InfoDesant);
                nEstat = ESTAT_DESANT;
            }

            protected Void doInBackground(Void... params)
            {

                try {
                    ContentResolver cr2 = getActivity().getContentResolver();
                    Log.d("doInBackground","nbd ->" + Dades.Data[Dades_App.DATO_INT_DB]);
                    // Selects Data rows of the phone MIME type with a non-null number, sorted by
                    // display name. A contact with two numbers therefore yields two rows and is
                    // uploaded twice, once per number.
                    Cursor contacts = cr2.query(ContactsContract.Data.CONTENT_URI,
                            new String[]{
                                    ContactsContract.Data._ID,
                                    ContactsContract.Data.DISPLAY_NAME,
                                    ContactsContract.Data.DATA1,
                                    ContactsContract.Data.DATA2},
                            ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " +
                                    ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL", null,
                            ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                    // The row count is saved to the settings before any row is sent.
                    Dades.Data[Dades_App.DATO_INT_NOMBRE_TEL] = "" + contacts.getCount();
                    result = util.Guarda_JSON(getActivity(), Dades);
                    Log.d("BrnDesar_Onclick","Files ->" + Dades.Data[Dades_App.DATO_INT_NOMBRE_TEL]);
                    sInfo = "Check password and number phone";

                    num_contactes = contacts.getCount();
                    sInfo = getString(R.string.InfoDesant) + " ...";
                    String Nom = "";
                    String Phone = "";
                    String sData = "";
                    // Batch counters restart for this run, so leftovers from an earlier restore do
                    // not shift the parameter numbering.
                    progress = 0;
                    nCount = 0;
                    if (contacts.moveToFirst()) {
                        do {
                            try {

                                // Quotes, parentheses and commas are stripped from the name and
                                // number. A row with a null name or number throws here and is
                                // skipped by continue, which still advances the cursor, and that
                                // row is left out of nCount.
                                Nom = contacts.getString(1).replace("'", "").replace(")", "").replace("(", "").replace(",", "");
                                Phone = contacts.getString(2).replace("'", "").replace(")", "").replace("(", "").replace(",", "");
                            }
                            catch( Exception e){
                                Log.e("BrnDesar_Onclick",e.toString());
                                continue;
                            }
                            Log.d("Desa_contactes_server","doInBackground() -- " + Dades.Data[Dades_App.DATO_INT_EMAIL] + "," + String.valueOf(progress) );

                            // Parameters are numbered by position within the batch. The first pair
                            // has no leading ampersand, giving for example
                            // name0=A&phone0=1&name1=B&phone1=2.
                            if (sData.equals(""))
                                sData = sData + "name" + String.valueOf(progress) + "=" + URLEncoder.encode(Nom, "UTF-8");
                            else
                                sData = sData + "&name" + String.valueOf(progress) + "=" + URLEncoder.encode(Nom, "UTF-8");
                            sData = sData + "&phone" + String.valueOf(progress) + "=" + URLEncoder.encode(Phone, "UTF-8");

                            progress = progress + 1;
                            // The check comes after the increment, so a batch is sent when it
                            // holds 31 pairs. Rows 0 to 30 produce progress 31, and the request
                            // carries progress=31.
                            if( progress > 30) {
                                // enmagatzemem el grup
                                InputStream is4 = null;
                                try {

                                    // Email, batch size and database number follow the pairs, so
                                    // the service can read how many numbered pairs to expect.
                                    sData = sData + "&email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL], "UTF-8");
                                    sData = sData + "&progress=" + String.valueOf(progress);
                                    sData = sData + "&nbd=" + Dades.Data[Dades_App.DATO_INT_DB].trim();
                                    // The whole batch travels in the query string of a single GET.
                                    URL url2 = new URL(dir + "/insertar_contacts3.php?" + sData);
                                    HttpsURLConnection http2 = (HttpsURLConnection) url2.openConnection();
                                    is4 = http2.getInputStream();
                                    Log.d("Desa_contactes_server",dir + "/insertar_contacts3.php?" + sData);
                                    // Reset right after the connection opens, so the next batch
                                    // numbers its pairs from 0 again.
                                    progress = 0;

                                } catch (Exception e) {
                                    Log.e("Desa_contactes_server", "Error in http connection " + e.toString());
                                    sInfo = getString(R.string.error_servidor);
                                    return null;
                                }
                                //convert response to string
                                try {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(is4, "UTF-8"), 8);
                                    StringBuilder sb = new StringBuilder();
                                    String line = null;

                                    // Reads the reply as UTF-8 and joins its lines with newlines;
                                    // the spaces are then removed before the check.
                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line + "\n");
                                    }

                                    is4.close();
                                    String Result = sb.toString().replace(" ", "");
                                    // A reply containing the character 0 anywhere is treated as a
                                    // rejection. The whole upload stops with isOk false, and
                                    // batches sent earlier stay on the server.
                                    if (Result.contains("0")) {
                                        sInfo = getString(R.string.error_servidor);
                                        Log.e("BrnDesar_Onclick", "Reseult --> " +Result);
                                        return null;

                                    }
                                } catch (Exception e) {
                                    Log.e("BrnDesar_Onclick", "Error converting result " + e.toString());
                                    sInfo = getString(R.string.error_servidor);
                                    return null;
                                }
                                // bSortir is checked only after a batch has been accepted, so a
                                // stop request waits for the batch in flight.
                                if( bSortir)
                                {
                                    sInfo = "";
                                    return null;
                                }
                                // Cleared so the next batch starts with no leading ampersand.
                                sData = "";

                            }
                            nCount++;
                            // nCount counts rows added to a batch, not rows confirmed by the
                            // server.
                            sInfo = nCount + " " + getString(R.string.InfoDesat_correcte);

                        } while(contacts.moveToNext());
                        // Sends the partial last batch. With 70 rows, batches of 31 and 31 leave
                        // progress 8 for this request. With exactly 62 rows, progress is 0 here
                        // and no extra request is made.
                        if( progress != 0) {
                            // enmagatzemem el grup
                            InputStream is4 = null;
                            try {

                                sData = sData + "&email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL], "UTF-8");
                                sData = sData + "&progress=" + String.valueOf(progress);
                                sData = sData + "&nbd=" + Dades.Data[Dades_App.DATO_INT_DB].trim();
                                URL url2 = new URL(dir + "/insertar_contacts3.php?" + sData);
                                HttpsURLConnection http2 = (HttpsURLConnection) url2.openConnection();
                                is4 = http2.getInputStream();

                            } catch (Exception e) {
                                Log.e("Desa_contactes_server", "Error in http connection " + e.toString());
                                sInfo = getString(R.string.error_servidor);
                                return null;
                            }
                            //convert response to string
                            try {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(is4, "UTF-8"), 8);
                                StringBuilder sb = new StringBuilder();
                                String line = null;

                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }

                                is4.close();
                                String Result = sb.toString().replace(" ", "");
                                if (Result.contains("0")) {
                                    sInfo = getString(R.string.error_servidor) + "(" + Result + ")";
                                    Log.e("BrnDesar_Onclick", "Reseult --> " + Result);
                                    return null;

                                }
                            } catch (Exception e) {
                                Log.e("BrnDesar_Onclick", "Error converting result " + e.toString());
                                sInfo = getString(R.string.error_servidor);
                                return null;
                            }
                        }
                        // Reached only when the cursor had at least one row. An empty contact list
                        // skips the whole block, leaving isOk false and the success message unset.
                        nCount = num_contactes;
                        isOk = true;
                        sInfo = getString(R.string.InfoDesat_correcte);
                    }

                } catch (Exception e) {
                    Log.e("BrnDesar_Onclick",e.toString());
                    sInfo = getString(R.string.InfoDesat_incorrecte);
                }

                return null;
            }

            // Runs on the UI thread after the background work, on both success and failure.
            // Clearing enExecucio lets the next tick read isOk in ESTAT_DESANT, and an
            // interstitial ad is then loaded.
            protected void onPostExecute(Void result) {
                Log.d("Desa_contactes_server", "onPostExecute()");
                enExecucio = false;

                if (this.isCancelled()) {
                    return;
                }
                MostraAnunciFace();
            }
        }.execute();

    }
    /**
     * Clears the user's stored copy on the server before a new upload. It is the first half of a
     * save, and the timer chains the upload once isOk is true.
     */
    public void Esborra_contactes_server(){

        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                // Enters ESTAT_ESBORRANT with isOk false. If the delete fails, the state stays
                // ESBORRANT and the timer does nothing until the next save.
                bSortir = false;
                isOk = false;
                enExecucio = true;
                nEstat = ESTAT_ESBORRANT;
            }

            protected Void doInBackground(Void... params)
            {
                // A user who has never saved has nothing on the server, so the request is skipped
                // and the delete counts as done.
                if( Dades.Data[Dades_App.DATO_INT_USER_NOU].equals("1")) {
                    isOk = true;
                    return null;
                }

                sInfo = "Preparing contacts from database...";
                Log.d("Esborra_cont_server","doInBackground()");
                try {


                    String sData = "email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL],"UTF-8");
                    sData = sData + "&nbd=" + Dades.Data[Dades_App.DATO_INT_DB].trim();
                    URL url2 = new URL(dir + "/esborrar_contacts2.php?" + sData);
                    HttpsURLConnection http2 = (HttpsURLConnection) url2.openConnection();
                    // Asks for an uncompressed reply.
                    http2.setRequestProperty("Accept-Encoding", "identity");
                    // Opening the stream sends the request. The reply body is discarded, so only
                    // an exception counts as failure.
                    http2.getInputStream().close();
                    Log.d("Esborra_cont_server",dir + "/esborrar_contacts2.php?" + sData);
                } catch (Exception e) {
                    Log.e("Esborra_cont_server", "Error in http connection " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                isOk = true;
                return null;
            }

            protected void onPostExecute(Void result) {
                Log.d("Esborra_cont_server", "onPostExecute()");
                enExecucio = false;
            }
        }.execute();

    }
    /**
     * Callback on the fragment itself. It starts the Facebook interstitial, whose own error path
     * may fall back to Unity Ads.
     */
    public void onUnityAdsReady(String s) {
        MostraAnunciFace();
    }

    /**
     * Countdown timer used as a polling loop. Its callbacks run on the thread that started it,
     * here the UI thread, so it may touch views and start tasks.
     */
    public class MyCount extends CountDownTimer {
        /**
         * Not read anywhere in this class.
         */
        boolean bcolorNegre = false;
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {

        }
        @Override
        public void onTick(long millisUntilFinished) {


            // Copies the shared status text on every tick, which is how background progress
            // reaches the screen.
            tv.setText(sInfo);
            Log.i("onTick",nEstat + "");

            // While a task runs, both buttons stay disabled and the state switch is skipped, so
            // each step waits for the previous task's onPostExecute.
            if (enExecucio) {
                BDesar.setEnabled(false);
                BRecuperar.setEnabled(false);
                return;
            }
            else {
                BDesar.setEnabled(true);
                BRecuperar.setEnabled(true);
            }

            switch (nEstat) {
                // The delete succeeded, so the upload starts. Its onPreExecute sets ESTAT_DESANT
                // at once, so this case does not fire twice.
                case ESTAT_ESBORRANT:
                    if( isOk )
                    {
                        Desa_contactes_server();
                    }
                    break;
                // Runs once after the upload finishes. On success the user stops being new and the
                // day of the save is stored. Either way the state moves to ESTAT_ESPERANT.
                case ESTAT_DESANT:
                    Log.i("onTick","nCount " + nCount + ", nNumContacts" + num_contactes);
                    if( isOk) {
                        BRecuperar.setVisibility(View.VISIBLE);
                        Dades.Data[Dades_App.DATO_INT_USER_NOU] = "0";
                        Calendar calendar = Calendar.getInstance();
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        Dades.Data[Dades_App.DATO_INT_DIA_DESAT] = day + "";
                        util.Guarda_JSON(getContext(),Dades);
                        // Refreshes the numeric id, now that the server holds data for this email.
                        id_user();
                    }
                    nEstat = ESTAT_ESPERANT;

                    break;
                // Keeps the larger of the task's progress and the recorded count, then idles.
                case ESTAT_RECUPERANT:
                    Log.i("onTick","Progress " + progress + ", nNumContacts" + nNumContacts);
                    if( progress > nNumContacts)
                        nNumContacts = progress;
                    nEstat = ESTAT_ESPERANT;
                    break;

                case ESTAT_COMPROVANT:
                    break;
                case ESTAT_ESPERANT:
                    break;
                // Retries on every tick while offline, because the state is left unchanged. Once
                // online, the task's onPreExecute moves the state to ESTAT_RECUPERANT.
                case  ESTAT_RECUPERA_100:
                    if(!isOnline())
                    {
                        sInfo = getString(R.string.InfoNotOnline);
                        return;
                    }
                    Rec_contactes_server_100();
                    break;
                // Set by the permission handler on a fresh fragment. If BtnRecuperar_Onclick
                // returns because the device is offline, the state stays and it retries on the
                // next tick.
                case ESTAT_RECUPERA_PAGO:
                    BtnRecuperar_Onclick();
                    break;
            }

        }
    }
    ///////////// Comprovar id usuari ////////////
    private void id_user()

    {
        // Looks up the numeric id for the stored email. The reply is either text containing MAL,
        // which gives nbd 9, or a JSON array whose first element's "id" becomes nbd. An empty
        // array leaves nbd unchanged and shows the wrong-password message.
        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                // Setting enExecucio makes the timer hold the state machine and keep the buttons
                // disabled until the lookup ends.
                enExecucio = true;
            }
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                enExecucio = false;
            }
            protected Void doInBackground(Void... params)
            {
                Log.d("id_user","doInBack()");
                Log.d("id_user",Dades.Data[Dades_App.DATO_INT_EMAIL]);
                InputStream is3 = null;
                try {

                    URL url2 = new URL( dir + "/comprova_user2.php?email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL], "UTF-8") );
                    HttpsURLConnection http2 = (HttpsURLConnection) url2.openConnection();
                    is3 = http2.getInputStream();
                } catch (Exception e) {
                    Log.e("id_user", "Error in http connection " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                //convert response to string
                String result;
                try
                {
                    // Reads as ISO-8859-1, joins lines with newlines and then removes all spaces.
                    // A reply such as [{"id": "42"}] becomes [{"id":"42"}] and sets nbd to 42.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is3, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is3.close();
                    result = sb.toString().replace(" ","");
                    Log.d("id_user","1 Ha tornat--> " + result + "," +result.indexOf("MAL"));
                    // The MAL check runs before JSON parsing, so any reply containing that text,
                    // even inside valid JSON, gives nbd 9.
                    if( result.indexOf("MAL") != -1) {
                        nbd = 9;
                        return null;
                    }
                } catch (Exception e) {
                    Log.e("id_user", "Error converting result " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                try {
                    JSONArray jArray = new JSONArray(result);
                    if( jArray.length() > 0) {
                        JSONObject json_data = jArray.getJSONObject(0);
                        nbd = Integer.parseInt(json_data.getString("id"));
                        Log.d("id_user","Si existeix");
                        return null;
                    }
                    Log.i("id_user", getString(R.string.InfoRecuperat_incorrecte));
                    sInfo = getString(R.string.InfoSenyaIncorrecta);
                    return null;
                } catch (JSONException e) {
                    Log.e("id_user", "Error parsing data " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
            }

        }.execute();

    }
    ////////////////// Recuperar //////////////////
    public void BtnRecuperar_Onclick(){
        // Checks connectivity and then restores. When offline, nEstat is left as it is, so a timer
        // state that called this method calls it again on the next tick.
        if(!isOnline())
        {
            sInfo = getString(R.string.InfoNotOnline);
            return;
        }
        Rec_contactes_server();
    }

    /**
     * Downloads the user's stored pairs and adds each one whose phone number is not already on the
     * device as a new local contact. Every stored pair is processed, with no upper limit.
     */
    public void Rec_contactes_server(){

        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                bSortir = false;
                isOk = false;
                // Restore reuses progress as the index of the current element, so it starts at 0.
                progress= 0; //metre el progress
                enExecucio = true;
                sInfo = getString(R.string.InfoRecuperant) + " " + Dades.Data[Dades_App.DATO_INT_EMAIL] + "...";
                nEstat = ESTAT_RECUPERANT;
            }

            protected Void doInBackground(Void... params)
            {
                Log.d("Rec_contactes_server","doInBackground() -- Here is the download");
                sInfo = getString(R.string.InfoRecuperant) + " ...";
                nIntents++;
                InputStream is4 = null;
                try {


                    String sData = "email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL], "UTF-8");
                    sData = sData + "&nbd=" + Dades.Data[Dades_App.DATO_INT_DB].trim();
                    Log.d("Rec_contactes_server",dir + "/recupera_contacts2.php?" + sData);
                    URL url2 = new URL(dir + "/recupera_contacts2.php?" + sData);
                    HttpsURLConnection http2 = (HttpsURLConnection) url2.openConnection();
                    is4 = http2.getInputStream();

                } catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error in http connection " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                String Result;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is4, "ISO-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // Lines are trimmed and concatenated without separators, so a JSON reply split
                    // over several lines still parses.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line.trim());
                        Log.i("Rec_contactes_server",line + "\n");
                    }
                    is4.close();
                    Result = sb.toString();
                    // Only a reply that is exactly 0 is treated as a server error. Anything else
                    // must parse as a JSON array, or the JSONException path below reports the
                    // error.
                    if (Result.equals("0") ) {
                        sInfo = getString(R.string.error_servidor);
                        Log.e("BrnDesar_Onclick", "Reseult --> " +Result);
                        return null;
                    }
                    Log.d("Rec_contactes_server",Result);

                } catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error converting result " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                try {
                    JSONArray jArray = new JSONArray(Result);

                    Log.d("Rec_contactes_server",jArray.length() + "");
                    for( int i = 0; i < jArray.length(); i++)
                    {
                        JSONObject json_data = jArray.getJSONObject(i);


                        ContentResolver cr2 = getActivity().getContentResolver();

                        // Looks for any Data row whose DATA1 equals the downloaded phone string
                        // exactly, whatever its MIME type. A hit means the number is already
                        // present.
                        Cursor contacts = cr2.query(ContactsContract.Data.CONTENT_URI,
                                new String[]{
                                        ContactsContract.Data._ID,
                                        ContactsContract.Data.DISPLAY_NAME,
                                        ContactsContract.Data.DATA1,
                                        ContactsContract.Data.DATA2},
                                ContactsContract.Data.DATA1 + "=?",
                                new String[]{json_data.getString("phone")},
                                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                        if (contacts != null) {
                            // only add the contact when no row has this phone yet
                            if (!contacts.moveToFirst()) {

                                // The raw contact is inserted first because its id is needed by
                                // both data rows. The null account makes it a local contact, and
                                // disabled aggregation keeps it from being merged with existing
                                // contacts.
                                ContentValues values = new ContentValues();
                                values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
                                values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
                                values.put(ContactsContract.RawContacts.AGGREGATION_MODE,
                                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

                                final Uri rawContactUri = getActivity().getContentResolver().insert(
                                        ContactsContract.RawContacts.CONTENT_URI, values);

                                // The new row id is parsed from the URI returned by the insert.
                                final long rawContactId = ContentUris.parseId(rawContactUri);

                                values.clear();
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                // The decoded name is stored both as the structured name's DATA1
                                // (display name) and DATA3 (family name).
                                values.put(ContactsContract.Contacts.Data.DATA1, decode_html(json_data.getString("name")));
                                values.put(ContactsContract.Contacts.Data.DATA3, decode_html(json_data.getString("name")));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                values.clear();
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                                // Phone row linked to the same raw contact, holding the number
                                // exactly as received.
                                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.getString("phone"));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                sInfo = getString(R.string.InfoRecuperant) + "-->" + json_data.getString("name");
                            }
                            else
                            {
                                Log.e("Rec_contactes_server","El telèfon ->" + json_data.getString("phone") + " Ja existeix.");
                                sInfo = getString(R.string.InfoRecuperant);
                            }
                            // Each lookup cursor is closed before the next element.
                            contacts.close();
                        }
                        // Holds the index, not a count: ten elements leave progress, and so
                        // nNumContacts, at 9. An empty array leaves them at 0 and still sets isOk.
                        progress = i;
                        Log.d("Rec_contactes_server",i + "");

                    }

                    sInfo = getString(R.string.InfoRecuperat_correcte);
                    nNumContacts = progress;
                    isOk = true;
                } catch (JSONException e) {
                    Log.e("Rec_contactes_server", "Error parsing data " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                }
                return null;
            }

            // Runs after every restore, successful or not. With DATO_INT_ESTRELLES and
            // DATO_INT_FACEBOOK both "1" it loads the ad. With only the first it asks about
            // Facebook. Otherwise it asks for a rating first.
            protected void onPostExecute(Void result) {
            Log.d("Rec_contactes_server", "onPostExecute()");
                enExecucio = false;
                if(Dades.Data[Dades_App.DATO_INT_ESTRELLES].equals("1")) {
                    if (Dades.Data[Dades_App.DATO_INT_FACEBOOK].equals("1"))
                        MostraAnunciFace();
                    else
                        PreguntaFacebook();
                }
                else
                    PreguntaCincEstrelles();
            }
        }.execute();

    }
    ///////////////////// recuperar 100 ///////////////////
    public void Rec_contactes_server_100(){

        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                bSortir = false;
                isOk = false;
                progress= 0; //metre el progress
                enExecucio = true;
                sInfo = getString(R.string.InfoRecuperant) + " " + Dades.Data[Dades_App.DATO_INT_EMAIL] + "...";
                // Also enters ESTAT_RECUPERANT, so the next idle tick copies progress into
                // nNumContacts and idles.
                nEstat = ESTAT_RECUPERANT;
            }

            protected Void doInBackground(Void... params)
            {
                Log.d("Rec_contactes_server","doInBackground() -- Here is the download");
                sInfo = getString(R.string.InfoRecuperant) + " ...";
                nIntents++;
                InputStream is4 = null;
                try {


                    String sData = "email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL], "UTF-8");
                    sData = sData + "&nbd=" + Dades.Data[Dades_App.DATO_INT_DB].trim();
                    Log.d("Rec_contactes_server",dir + "/recupera_contacts2.php?" + sData);
                    URL url2 = new URL(dir + "/recupera_contacts2.php?" + sData);
                    HttpsURLConnection http2 = (HttpsURLConnection) url2.openConnection();
                    is4 = http2.getInputStream();

                } catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error in http connection " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                String Result;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is4, "ISO-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line.trim());
                        Log.i("Rec_contactes_server",line + "\n");
                    }
                    is4.close();
                    Result = sb.toString();
                    if (Result.equals("0") ) {
                        sInfo = getString(R.string.error_servidor);
                        Log.e("BrnDesar_Onclick", "Reseult --> " +Result);
                        return null;
                    }
                    Log.d("Rec_contactes_server",Result);

                } catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error converting result " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                try {
                    JSONArray jArray = new JSONArray(Result);

                    Log.d("Rec_contactes_server",jArray.length() + "");
                    for( int i = 0; i < jArray.length(); i++)
                    {
                        JSONObject json_data = jArray.getJSONObject(i);


                        ContentResolver cr2 = getActivity().getContentResolver();

                        Cursor contacts = cr2.query(ContactsContract.Data.CONTENT_URI,
                                new String[]{
                                        ContactsContract.Data._ID,
                                        ContactsContract.Data.DISPLAY_NAME,
                                        ContactsContract.Data.DATA1,
                                        ContactsContract.Data.DATA2},
                                ContactsContract.Data.DATA1 + "=?",
                                new String[]{json_data.getString("phone")},
                                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                        if (contacts != null) {
                            // only add the contact when no row has this phone yet
                            if (!contacts.moveToFirst()) {

                                ContentValues values = new ContentValues();
                                values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
                                values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
                                values.put(ContactsContract.RawContacts.AGGREGATION_MODE,
                                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

                                final Uri rawContactUri = getActivity().getContentResolver().insert(
                                        ContactsContract.RawContacts.CONTENT_URI, values);

                                final long rawContactId = ContentUris.parseId(rawContactUri);

                                values.clear();
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.Contacts.Data.DATA1, decode_html(json_data.getString("name")));
                                values.put(ContactsContract.Contacts.Data.DATA3, decode_html(json_data.getString("name")));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                values.clear();
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.getString("phone"));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                Log.i("Rec_contactes_server",
                                        "id: " + json_data.getInt("id") +
                                                ", name: " + decode_html(json_data.getString("name")) +
                                        ", phone: " + json_data.getString("phone") +
                                       ", email: " + json_data.getString("email") );
                                sInfo = getString(R.string.InfoRecuperant) + "-->" + json_data.getString("name");
                            }
                            else
                            {
                                Log.e("Rec_contactes_server","El telèfon ->" + json_data.getString("phone") + " Ja existeix.");
                                sInfo = getString(R.string.InfoRecuperant);
                            }
                            contacts.close();
                        }
                        progress = i;
                        Log.d("Rec_contactes_server",i + "");
                        // First true at i = 101, after that element has been handled. The loop
                        // then returns early with the same success values as a shorter list.
                        if( i > 100)
                        {
                            sInfo = "101 (contacts) " + getString(R.string.InfoRecuperat_correcte);
                            nNumContacts = progress;
                            isOk = true;
                            // enExecucio is cleared here on the background thread because this
                            // task's onPostExecute only logs. The timer may therefore resume
                            // slightly before the task finishes.
                            enExecucio = false;
                            return null;
                        }
                    }
                    // A list shorter than the cut-off ends here, with the same fixed 101 text in
                    // the message.
                    sInfo = "101 (contacts) " + getString(R.string.InfoRecuperat_correcte);
                    nNumContacts = progress;
                    isOk = true;
                    enExecucio = false;
                    return null;
                } catch (JSONException e) {
                    Log.e("Rec_contactes_server", "Error parsing data " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
            }

            // Unlike the full restore, this path shows no prompts or ads.
            protected void onPostExecute(Void result) {
                Log.d("Rec_contactes_server", "onPostExecute()");
                if( this.isCancelled() )
                    return;
            }
        }.execute();

    }
    /**
     * Asks the service how many attempts are recorded for the email and stores the answer in
     * nIntents. Only the email is sent, not the database number.
     */
    public void Rec_intents(){
        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                bSortir = false;
                isOk = false;
                progress= 0;
                enExecucio = true;
                nEstat = ESTAT_RECUPERANT;
            }

            protected Void doInBackground(Void... params)
            {
                Log.d("Rec_contactes_server","doInBackground() -- Here is the download");
                sInfo = getString(R.string.InfoRecuperant) + " ...";
                nIntents++;
                InputStream is4 = null;
                try {

                    String sData = "email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL], "UTF-8");
                    Log.d("Rec_intents",dir + "/recupera_intents.php?" + sData);
                    URL url2 = new URL(dir + "/recupera_intents.php?" + sData);
                    HttpsURLConnection http2 = (HttpsURLConnection) url2.openConnection();
                    is4 = http2.getInputStream();

                } catch (Exception e) {
                    Log.e("Rec_intents", "Error in http connection " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is4, "ISO-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line.trim());
                        Log.i("Rec_intents",line + "\n");
                    }
                    is4.close();
                    String Result = sb.toString();
                    // The trimmed, concatenated reply must be a bare integer, for example "3"
                    // giving 3. Anything else throws, and the catch sets the server error message.
                    nIntents = Integer.valueOf(Result);
                    Log.d("Rec_intents",Result);

                } catch (Exception e) {
                    Log.e("Rec_intents", "Error converting result " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                Log.d("Rec_intents", "onPostExecute()");
                enExecucio = false;
            }
        }.execute();

    }
    /**
     * Offers to open the service's contact page for the numeric id in a browser. Cancel does
     * nothing.
     */
    private void PreguntaObrirWeb() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ShowContacts);
        builder.setMessage(R.string.PreguntaObriWeb);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(dir + "/consulta_phone_id.php?id=" + nbd)));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    /**
     * Asks for a store rating. OK opens the store app and, if no app handles the market scheme,
     * the web store page. It then records DATO_INT_ESTRELLES as "1" so later restores skip this
     * prompt. Only Cancel goes on to the ad.
     */
    private void PreguntaCincEstrelles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Titol_cinc_estrelles);
        builder.setMessage(R.string.CincEstrelles);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cloud.obrolor")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cloud.obrolor")));
                }
                Dades.Data[Dades_App.DATO_INT_ESTRELLES] = "1";
                util.Guarda_JSON(getContext(),Dades);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MostraAnunciFace();
            }
        });
        builder.show();
    }
    /**
     * Asks the user to visit the Facebook page. OK opens it and records DATO_INT_FACEBOOK as "1",
     * so the next restore goes straight to the ad. Cancel loads the ad instead.
     */
    private void PreguntaFacebook() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Facebook");
        builder.setMessage(R.string.titolFacebook);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = null;
                try {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                } catch (Exception e) {
                    i = new
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/000000000000000"));
                }
                startActivity(i);
                Dades.Data[Dades_App.DATO_INT_FACEBOOK] = "1";
                util.Guarda_JSON(getContext(),Dades);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MostraAnunciFace();
            }
        });
        builder.show();

    }
    /**
     * Applied to every downloaded name before it is stored in the name row and written to the log.
     */
    private String decode_html(String sN)
    {
        sN = sN.replace("á","á");
        sN = sN.replace("é","é");
        sN = sN.replace("í","í");
        sN = sN.replace("ó","ó");
        sN = sN.replace("ú","ú");
        sN = sN.replace("Á","Á");
        sN = sN.replace("É","É");
        sN = sN.replace("Í","Í");
        sN = sN.replace("Ó","Ó");
        sN = sN.replace("ñ","ñ");
        sN = sN.replace("Ñ","Ñ");
        return sN;

    }

    /**
     * Loads a Facebook native ad and, once it arrives, renders it into native_ad_container2,
     * replacing whatever that container held.
     */
    private void MostraAnunciFaceBanner() {
        nativeAd= new NativeAd(getContext(), getString(R.string.facebook_anunci_natiu));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

                // The load finishes asynchronously, so the fragment may already be detached. A
                // null context ends the callback.
                Context context = getContext();
                if( context == null )
                    return;

                // Create native UI using the ad metadata.
                View adView = NativeAdView.render(context, nativeAd);

                // The container is looked up in the activity layout, and the ad is dropped when
                // that layout lacks it.
                LinearLayout nativeAdContainer2 = getActivity().findViewById(R.id.native_ad_container2);

                // Add the Ad view into the ad container.
                if( nativeAdContainer2 == null )
                    return;
                nativeAdContainer2.removeAllViews();
                // Full width and 800 pixels high, because LayoutParams sizes are in raw pixels.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,800);
                nativeAdContainer2.addView(adView,lp);


            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }
    String TAG = "Facebook_ads";
    /**
     * Kept in a field so the load callback can show this same instance. Each call to
     * MostraAnunciFace replaces it.
     */
    com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Loads a Facebook interstitial and shows it as soon as it has loaded. A load error hands over
     * to Unity Ads. It runs after an upload, after the restore prompts, and when Unity reports an
     * ad ready to the fragment.
     */
    private void MostraAnunciFace()
    {

        interstitialAd = new com.facebook.ads.InterstitialAd(getContext(),getString(R.string.facebook_anunci_intersitial_id));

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
                // Ad error callback, falls back to Unity Ads
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                // Fallback path: the Unity ad is loaded here and shown by UnityBannerListener once
                // ready.
                MostraUnityAds();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                if( interstitialAd != null && interstitialAd.isAdLoaded() )
                    interstitialAd.show();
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


    /**
     * Unity Ads settings: the game id and test flag go to UnityAds.initialize in onCreateView, and
     * the placement id is used for both load and show.
     */
    private String unityGameID = "0000000";
    private Boolean testMode = false;
    private String placementId = "BackupContacts";

    /**
     * Replaces the global Unity Ads listener with a UnityBannerListener before loading, so the
     * ready callback shows the ad instead of starting the Facebook chain again.
     */
    private void MostraUnityAds()
    {
        class_save.UnityBannerListener myUnityBannerListener = new class_save.UnityBannerListener();
        UnityAds.setListener(myUnityBannerListener);
        UnityAds.load(placementId);
    }
    @Override
    public void onUnityAdsStart(String placementId) {

    }
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }
    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {

    }
    /**
     * Unity listener used on the fallback path. Readiness shows the interstitial, and errors are
     * only logged.
     */
    private class UnityBannerListener implements IUnityAdsListener{

        @Override
        public void onUnityAdsReady(String s) {
            Log.d("onUnityAdsReady", s);
            DisplayInterstitialAd();

        }
        @Override
        public void onUnityAdsStart(String s) {

        }
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.d("onUnityBannerError", s);
        }
        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

        }
    }
    /**
     * Limits the Unity interstitial to one showing per fragment instance. The flag is never
     * cleared.
     */
    boolean bIntersitialMostrat = false;
    /**
     * Shows the Unity ad only when the placement is ready and nothing has been shown yet. If it is
     * not ready, this call does nothing and waits for the next ready callback.
     */
    public void DisplayInterstitialAd() {
        // Check if ready before loading.
        if(UnityAds.isReady(placementId) && !bIntersitialMostrat) {

            UnityAds.show(getActivity());
            bIntersitialMostrat = true;

        }
    }

    static final String ID_PRODUCTE = "anual";
    TrustManager trustAllCerts[] = new TrustManager[]{
            new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(
                        X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(
                        X509Certificate[] certs, String authType) {
                }
            }
    };
}
