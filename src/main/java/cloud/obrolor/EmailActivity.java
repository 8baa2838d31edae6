/*
 * Screen that takes an email address, sends it with a device description to a remote HTTPS
 * endpoint, stores the reply in a Dades_App record and closes itself. A tap checks the field,
 * builds a fresh record and starts Alta_User, whose background task writes the reply into Dades,
 * sInfo and bEnviat. The MyCount timer reads those shared fields on the UI thread every 500 ms,
 * shows sInfo, and once bEnviat is set saves the record and finishes. A native ad loads into its
 * own container, independent of this flow.
 */
package cloud.obrolor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class EmailActivity extends Activity {

    /**
     * Created anew on each accepted tap, then filled by the background task and passed to
     * Util.Guarda_JSON by both the task and the timer.
     */
    Dades_App Dades;

    /**
     * Message shown under the field; written by the click handler and the background task, copied
     * to the screen on every timer tick.
     */
    String sInfo = "";
    /**
     * Base address; the request goes to this value plus "/mail_6.php?" and the query string.
     */
    String dir = "https://backup-service.example/easy_backup_contacts";

    /**
     * Set true only after a reply has been parsed and saved; the timer finishes the screen when it
     * sees it, and onPostExecute re-enables the button while it is false.
     */
    boolean bEnviat = false;

    utils Util = new utils();

    TextView tv;
    MyCount counter;
    String sPublicacio;

    TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }
    };

    NativeAd nativeAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email);

        Button button = findViewById(R.id.BtnNext);
        tv = findViewById(R.id.txtInfo);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BtnDesar_Onclick();
            }
        });


        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(this, getString(R.string.facebook_anunci_natiu));


        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed

                // Render the Native Ad Template
                View adView = NativeAdView.render(EmailActivity.this, nativeAd);
                // Add the Ad view into the ad container.
                LinearLayout nativeAdContainer = findViewById(R.id.native_ad_container);
                // LayoutParams sizes are in pixels: the ad spans the container's width and is 800
                // pixels tall.
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 800);
                // Add the ad view to your activity layout
                nativeAdContainer.addView(adView, layoutParams);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeAd.loadAd();

        // The timer polls the UI. 5,000,000 ms is about 83 minutes at one tick per 500 ms, about
        // 10,000 ticks. It stops earlier only when the screen is destroyed.
        counter = new MyCount(5000000,500);
        counter.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks, which would otherwise keep calling findViewById and
        // setText on a destroyed screen.
        counter.cancel();
    }

    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
        }
        @Override
        public void onTick(long leftTimeInMilliseconds) {
            Log.d("onTick", "comença ..." );

            // Looks the view up again on every tick rather than relying on the tv set in onCreate.
            tv = findViewById(R.id.txtInfo);
            tv.setText(sInfo);

            if(bEnviat) {
                Util.Guarda_JSON(EmailActivity.this, Dades);
                Intent returnIntent = new Intent();

                // The caller receives RESULT_CANCELED with an empty intent, even after a
                // successful send.
                EmailActivity.this.setResult(RESULT_CANCELED, returnIntent);
                EmailActivity.this.finish();

                // finish() does not stop the timer at once; the reset keeps the next tick, before
                // onDestroy cancels it, from saving and finishing a second time.
                bEnviat = false;

            }
        }
    }


    public void BtnDesar_Onclick(){
        Log.d("BtnDesar_Onclick", "comença ..." );
        Button button = findViewById(R.id.BtnNext);
        // Disabled so a second tap cannot start a second request. Each early return turns it back
        // on, and so does a request that fails; after sending it stays off.
        button.setEnabled(false);
        EditText edtEmail = findViewById(R.id.edtEmail);

        // Only an empty string is rejected here; "   " passes on to the next check.
        if(edtEmail.getText().toString().equals("")){

            sInfo = getString(R.string.InfoNumTelBuit);
            button.setEnabled(true);
            return;
        }

        // Only the presence of "@" is checked: "a@" passes, "abc" is rejected.
        if(!edtEmail.getText().toString().contains("@")){
            sInfo = "email incorrect";
            button.setEnabled(true);
            return;
        }

        Log.d("BtnDesar_Onclick", "comença ...1" );

        // A new record holds "0" in every slot, so the num_contactes value sent below is "0".
        Dades = new Dades_App();
        Dades.Data[Dades_App.DATO_INT_EMAIL] = edtEmail.getText().toString();
        Log.d("BtnDesar_Onclick", "comença ...2" );
        Alta_User();
    }


    private void Alta_User() {
        // Hyphen-joined model, device, manufacturer, release, codename and SDK level, for example
        // "M-D-F-9-REL-28".
        sPublicacio = Build.MODEL +"-"+
                Build.DEVICE +"-"+
                Build.MANUFACTURER +"-"+
                Build.VERSION.RELEASE +"-"+
                Build.VERSION.CODENAME +"-"+
                Build.VERSION.SDK_INT ;

        // Runs the network request off the main thread. doInBackground only sets fields and never
        // touches views; onPostExecute runs on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {

                InputStream is = null;
                String result = "";

                try {

                    Log.d("Alta_User" , Dades.Data[Dades_App.DATO_INT_EMAIL]);
                    Log.d("Alta_User" , sPublicacio);
                    Log.d("Alta_User" , Dades.Data[Dades_App.DATO_INT_NOMBRE_TEL]);

                    String sURL = "";

                    sURL = sURL+ "&email=" + URLEncoder.encode(Dades.Data[Dades_App.DATO_INT_EMAIL], "UTF-8");
                    sURL = sURL + "&info=" + URLEncoder.encode(sPublicacio, "UTF-8");
                    sURL = sURL + "&num_bd=" + "27";
                    sURL = sURL + "&num_contactes=" + Dades.Data[Dades_App.DATO_INT_NOMBRE_TEL];

                    Log.d("Alta_User" , dir+"/mail_6.php?" + sURL);

                    URL url = new URL(dir + "/mail_6.php?" + sURL);
                    // getInputStream sends the GET; any failure in opening or reading the response
                    // lands in the catch below.
                    HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();

                    is = myConnection.getInputStream();

                } catch (
                        Exception e) {
                    Log.e("Alta_User", "Error in http connection " + e.toString());
                    sInfo = getString(R.string.error_servidor);

                }
                // Runs even after the request failed; with is still null, constructing the reader
                // throws, this block's catch sets the same error text, and bEnviat stays false.
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();
                    // Removes every space but keeps the "\n" added after each line.
                    result = result.replace(" ", "");
                    Log.e("Alta_User", "Reseult --> " + result);

                    // A reply of just "0" counts as a server error: nothing is saved and the
                    // button comes back.
                    if (result.trim().equals("0")) {
                        sInfo=getString(R.string.error_servidor);
                        return null;
                    }

                    if (result.contains("OK")) {
                        Dades.Data[Dades_App.DATO_INT_USER_NOU] = "1";
                        // Keeps every digit anywhere in the reply: "OK 27\n" becomes "OK27\n" and
                        // then "27"; "OK1 id 2" would give "12".
                        String sNum = result.replaceAll("[^0-9]+", "");
                        Dades.Data[Dades_App.DATO_INT_DB] = sNum;
                        Log.e("Alta_User", Dades.Data[Dades_App.DATO_INT_DB]);
                    } else {
                        // A reply without "OK" is stored whole, including its trailing newline.
                        Dades.Data[Dades_App.DATO_INT_DB] = result;
                        Log.e("Alta_User", Dades.Data[Dades_App.DATO_INT_DB]);
                    }

                    // The save happens before bEnviat is set, so the timer only acts after the
                    // record is written.
                    Util.Guarda_JSON(getApplicationContext(), Dades);
                    bEnviat = true;

                    return null;

                } catch (Exception e) {
                    Log.e("Alta_User", "Error converting result " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                // Re-enables the button after any outcome that did not send: a server error, a
                // failed request, or an unreadable reply.
                if (!bEnviat) findViewById(R.id.BtnNext).setEnabled(true);
            }
        }.execute();
    }

}
