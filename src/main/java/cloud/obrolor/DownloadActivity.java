/*
 * Shows a screen with two download buttons for the signed-in user's saved contacts. On create it
 * reads the stored app data and closes unless an email is stored and the user is not marked new.
 * Otherwise it starts a background POST that looks up the numeric user id by email, plus a
 * 50-second timer that keeps copying the status text onto the screen. The background task and the
 * timer share the id and sInfo fields, and the buttons open a browser URL built from id.
 */
package cloud.obrolor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends Activity {
    // ***** Constants
    final String dir = "backup-contacts.example/easy_backup_contacts";

    // ***** Variables
    String sInfo = "";
    Dades_App Dades;
    /**
     * True from onPreExecute until onPostExecute of the lookup task.
     */
    boolean enExecucio = false;
    /**
     * User id from the server; it stays 0 until the lookup parses a non-empty reply, so a button
     * pressed earlier sends param1=0.
     */
    int id = 0;
    MyCount counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);

        utils util = new utils();
        Dades = new Dades_App();

        //****** Si l'usuari no s'ha identificat, surtim ...
        int result = util.Llig_JSON(getApplicationContext(),Dades);
        // Leaves when the stored data can't be read or the email slot holds "0".
        if ((result != R.string.ResultOk) || (Dades.Data[Dades_App.DATO_INT_EMAIL].equals("0"))) {
            // finish() does not end onCreate, so the button listeners below are still attached
            // before the activity closes.
            finish();
        } else {
            if (Dades.Data[Dades_App.DATO_INT_USER_NOU].equals("1")) {
                finish();
            } else {
                id_user();
                // 50 000 ms with a tick every 500 ms gives about 100 refreshes of the status line;
                // the timer is started only when the lookup runs.
                counter = new MyCount(50 * 1000, 500);
                counter.start();
            }
        }

        // **** BTN CSV
        CircularProgressButton BCSV = this.findViewById(R.id.btnCSV);
        BCSV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BtnCSV_Onclick();
            }
        });

        // **** BTN VCF
        CircularProgressButton BVCF = this.findViewById(R.id.btnVCF);
        BVCF.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BtnVCF_Onclick();
            }
        });
    };

    public void BtnCSV_Onclick() {
        Intent iCSV = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://" + dir + "/download_contacts.php?param1=" + id));
        startActivity(iCSV);
    }

    public void BtnVCF_Onclick() {
        // Builds the same form of URL as the CSV button, passing only id.
        Intent iVCF = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://" + dir + "/download_contacts.php?param1=" + id));
        startActivity(iVCF);
    }

    /**
     * Runs the email lookup once on AsyncTask's worker thread; any failure returns early with
     * sInfo set and leaves id untouched.
     */
    private void id_user(){
        AsyncTask<Void, Void, Void> mIdUserTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                enExecucio = true;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                enExecucio = false;
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("id_user","doInBack()");
                // ***** Comprovem si el compte existeix a la BBDD
                ArrayList<NameValuePair> nameValuePairs = new  ArrayList<NameValuePair>();
                // The stored email is the only form field sent, URL-encoded as email=<address>.
                nameValuePairs.add(new BasicNameValuePair("email",Dades.Data[Dades_App.DATO_INT_EMAIL]));
                Log.d("id_user", Dades.Data[Dades_App.DATO_INT_EMAIL]);

                // Agafem el resultat
                InputStream is = null;
                try{
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost("https://" + dir + "/comprova_user2.php");
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                }catch(Exception e){
                    Log.e("id_user", "Error in http connection "+e.toString());
                    // Any connection or protocol exception ends the task with the generic
                    // server-error message.
                    sInfo=getString(R.string.error_servidor);
                    return null;
                }

                //convertir resultats en un String
                String result="";
                try{
                    // The reply is decoded as ISO-8859-1 through an 8-character buffer, and each
                    // line is rejoined with "\n".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();

                    // All spaces are removed before the check, so a reply holding "MAL" anywhere,
                    // even as "M AL", ends the task without changing sInfo or id.
                    result = result.replace(" ", "");
                    Log.d("id_user", "1 Ha tornat--> " + result + "," + result.indexOf("MAL"));
                    if (result.indexOf("MAL") != -1) return null;
                }catch(Exception e){
                    Log.e("id_user", "Error converting result "+e.toString());
                    sInfo=getString(R.string.error_servidor);
                    return null;
                }

                //parsejar dades del resultat
                try{
                    // Expects a JSON array of objects and uses only the first element's "id"
                    // string, e.g. [{"id":"42"}] sets id to 42.
                    JSONArray jArray = new JSONArray(result);
                    if (jArray.length()>0){
                        JSONObject json_data = jArray.getJSONObject(0);
                        id = Integer.parseInt(json_data.getString("id"));
                        Log.d("id_user", "Si existeix");
                    }else{
                        Log.i("id_user",getString(R.string.InfoRecuperat_incorrecte));
                        // An empty array [] means the email is not known: sInfo gets the
                        // wrong-password message and id stays 0.
                        sInfo = getString(R.string.InfoSenyaIncorrecta);
                    }
                }catch(JSONException e){
                    Log.e("id_user", "Error parsing data "+e.toString());
                    // Text that is not a JSON array, once past the "MAL" check, gives the
                    // server-error message.
                    sInfo=getString(R.string.error_servidor);
                    return null;
                }
                return null;
            }
        };
        // execute() returns at once; results arrive later through the shared fields, which the
        // timer picks up.
        mIdUserTask.execute();
    }

    // ************************** Temporitzador que mostra l'estat
    public class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Does nothing, so after 50 s the status line keeps its last value.
         */
        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {

			Log.d("onTick", "comença ..." );

            // ***** Presentem l'estat ...
            TextView tv = findViewById(R.id.infEstat);
            // Re-reads sInfo on every tick, so a message set later by the background task shows
            // within 500 ms while the timer runs.
            tv.setText(sInfo);
        }
    }
}
