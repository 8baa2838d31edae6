/*
 * Fetches the contacts saved on the server for a query string and shows each one as a two-line row
 * with its name and phone. newInstance stores the query in the arguments, and onViewCreated reads
 * it back and starts a background task. That task requests recupera_contacts2.php with the query
 * and parses the JSON array into the shared llista field. Back on the main thread, it either sets
 * an adapter over llista or shows the server error as the empty text. A reply of exactly "0", any
 * exception, or a detached fragment ends the load without a list.
 */
package cloud.obrolor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the contacts saved on the server for one user, name and phone of each, kept as
 * Dades_Llista records. The save screen's restore button opens it with "email=...&nbd=...".
 */
public class LlistaFragment extends ListFragment {
    /**
     * Bundle key for the query string given to newInstance; onViewCreated reads it from the
     * arguments rather than from a field, so it survives the fragment being re-created.
     */
    private static final String ARG_DATA = "data";

    int nbd;
    String dir;
    /**
     * Filled on the background thread and then handed to the adapter on the main thread; it is
     * never cleared, so a second load in the same instance appends to the rows already held.
     */
    ArrayList<Dades_Llista> llista = new ArrayList<Dades_Llista>();

    public static LlistaFragment newInstance(String sData) {
        LlistaFragment fragment = new LlistaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, sData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started once the view exists, because onPostExecute calls setEmptyText and setListShown,
        // which need the list view that ListFragment creates.
        Llig_contactes_server(getArguments().getString(ARG_DATA));
    }

    private void Llig_contactes_server(final String sData) {
        new AsyncTask<Void, Void, Boolean>() {

            protected Boolean doInBackground(Void... params) {
                try {
                    // sData is appended unchanged after "?", so encoding its values is left to the
                    // caller.
                    URL url = new URL(dir + "/recupera_contacts2.php?" + sData);
                    HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
                    InputStream is = http.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are trimmed and joined with no separator, so a JSON array spread
                        // over several lines still parses, and a "0" followed by a newline still
                        // matches the check below.
                        sb.append(line.trim());
                    }
                    is.close();
                    // A bare "0" is not JSON; it is reported as a failure, so it leads to the
                    // error text rather than to an empty list.
                    if (sb.toString().equals("0")) {
                        return false;
                    }
                    JSONArray jArray = new JSONArray(sb.toString());
                    // Each element needs "name" and "phone"; a missing key throws, the catch
                    // returns false, and any rows added before it stay in llista.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        Dades_Llista contacte = new Dades_Llista();
                        contacte.Data[Dades_Llista.DATO_INT_NOM] = json_data.getString("name");
                        contacte.Data[Dades_Llista.DATO_INT_NOMBRE_TEL] = json_data.getString("phone");
                        llista.add(contacte);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("Llig_contactes_server", e.toString());
                    return false;
                }
            }

            protected void onPostExecute(Boolean bOk) {
                // The fragment may have been detached while the request ran; without an activity,
                // getString and the adapter's context would fail, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (!bOk) {
                    setEmptyText(getString(R.string.error_servidor));
                    // setListShown(true) replaces the progress indicator with the list area, so
                    // the empty text becomes visible; RestoreTest waits for this empty view.
                    setListShown(true);
                    return;
                }
                // ArrayAdapter fills text1 with each item's toString; getView then overwrites
                // text1 with the name and fills text2 with the phone.
                setListAdapter(new ArrayAdapter<Dades_Llista>(getActivity(),
                        android.R.layout.simple_list_item_2, android.R.id.text1, llista) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        Dades_Llista contacte = getItem(position);
                        ((TextView) view.findViewById(android.R.id.text1)).setText(contacte.Data[Dades_Llista.DATO_INT_NOM]);
                        ((TextView) view.findViewById(android.R.id.text2)).setText(contacte.Data[Dades_Llista.DATO_INT_NOMBRE_TEL]);
                        return view;
                    }
                });
            }
        }.execute();
    }
}
