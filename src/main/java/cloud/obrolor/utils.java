package cloud.obrolor;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class utils {

	// copy every byte from input to output
	public static void CopyStream (InputStream Entrada, OutputStream Sortida) throws IOException {
		// Neither stream is closed here; the caller owns both. A failed read or write reaches the caller.
		byte[] buffer=new byte[1024];
		int len;
		while ((len = Entrada.read(buffer, 0, buffer.length)) != -1)
			Sortida.write(buffer,0,len);
	}


	// Retorna data i hora en format dd/MM/yyyy HH:mm:ss
	public String Dataihora () {
		// Uses the default locale and time zone, with a 24-hour clock.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}



	/* Comprova si la memoria externa es accessible en mode només lectura */
	public static boolean isExternalStorageReadOnly() {
		String state = Environment.getExternalStorageState();
		// Unmounted storage also returns false here, so writeFile checks availability too.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Log.e("isExternalStorageReadOnly","Memoria només de lectura");
			return true;
		}
		return false;
	}

	/* Comprova si la memoria externa es accessible per a la lectura o l'escriptura*/
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		Log.e("isExternalStorageAvailable","Memoria externa no disponible");
		return false;
	}


	// Escriu un text en un fitxer de la memoria externa
	public boolean writeFile(String NomArxiu, String strBuffer) {
		try {
			if ( isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
				File fitxer =new File(Environment.getExternalStorageDirectory(),NomArxiu);
				// FileOutputStream without append replaces any earlier content of the file.
				try (OutputStreamWriter fout=new OutputStreamWriter( new FileOutputStream(fitxer))) {
					fout.write(strBuffer);
				}
				Log.e("writeFile","Guardant ->" + strBuffer);
				return true;
			}
			else {
				Log.e("writeFile","Memoria només lectura");
				return false;
			}
		} catch (Exception ex) {
			Log.e("writeFile",ex.toString());
			return false;
		}
	}

	// Llig la primera linia d'un fitxer de la memoria externa
	public String readFile(String NomArxiu) {
		try {
			if ( isExternalStorageAvailable() ) {
				File fitxer=new File(Environment.getExternalStorageDirectory(),NomArxiu);
	            
				// Only the first line is returned; an empty file gives null, while unavailable
				// storage or an error gives "".
				String strBuffer;
				try (BufferedReader in = new BufferedReader(new InputStreamReader (new FileInputStream(fitxer)))) {
					strBuffer = in.readLine();
				}
				Log.e("readFile","Recuperant ->" + strBuffer );
				return strBuffer;
			}
			else {
				Log.e("readFile","Memoria no disponible");
				return "";
			}
		} catch (Exception ex) {
			Log.e("readFile", ex.toString());
			return "";
		}
	}


	// carrega les dades del fitxer dades_App.json en DadesApp
	public int Llig_JSON (Context context, Dades_App DadesApp) {

		BufferedReader br = null;
		Log.d("Llig_JSON", "Comença ...");

		File dir = context.getFilesDir();

		try {
			br = new BufferedReader(new FileReader(dir.toString() + Dades_App.DATO_FILE_STORE));
			Log.d("Llig_JSON", dir.toString() + Dades_App.DATO_FILE_STORE);

			String sbJSON = "";
			String sLinia;

			while( (sLinia = br.readLine()) != null){
				sbJSON += sLinia + "\n";
			}

			br.close();

			JSONObject jObjecte;
			// Llegeix la información amb sbJSON.

			try {
				jObjecte = new JSONObject(sbJSON);
				// All MAX_DATA entries of sCamps and Data are read, so both arrays need at
				// least that many; a key missing from the file makes getString throw JSONException.
				for (int i = 0; i < Dades_App.MAX_DATA; i++){
					DadesApp.Data[i] = jObjecte.getString(DadesApp.sCamps[i]);
				}
				Log.d("Llig_JSON", DadesApp.Data[Dades_App.DATO_INT_EMAIL]);
				Log.d("Llig_JSON", DadesApp.Data[Dades_App.DATO_INT_DB]);
				Log.d("Llig_JSON", DadesApp.Data[Dades_App.DATO_INT_USER_NOU]);

				return R.string.ResultOk;

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("Llig_JSON", e.toString());
				return R.string.ErrorExcepcio;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Llig_JSON", e.toString());
		} finally {
			// br was already closed on the normal path; closing a BufferedReader again does
			// nothing.
			if (br != null){
				try { br.close();} catch (IOException e){
					e.printStackTrace();
					Log.e("Llig_JSON", e.toString());
					return R.string.ErrorExcepcio;
				}
			}
		}
		// Reached only after an IOException, including a missing dades_App.json.
		return  R.string.ErrorExcepcio;

	}


	// Genera el fitxer dades_App.json amb els camps de DadesApp
	public int Guarda_JSON (Context context, Dades_App DadesApp){

		JSONObject jMapa = new JSONObject();
		try{
			Log.d("Guarda_JSON", "Comença ...");

			for (int i = 0; i < Dades_App.MAX_DATA; i++ ){
				// org.json drops a key when its value is null, so a later Llig_JSON would fail on
				// that field.
				jMapa.put(DadesApp.sCamps[i], DadesApp.Data[i]);
			}

			File dir = context.getFilesDir();
			try (FileWriter fw = new FileWriter(dir.toString() + Dades_App.DATO_FILE_STORE)) {
				Log.d("Guarda_JSON", dir.toString() + Dades_App.DATO_FILE_STORE);

				fw.write(jMapa.toString());

				fw.flush();
			}
			return R.string.ResultOk;
		} catch (IOException e){
			e.printStackTrace();
			// Toast needs a thread with a Looper, so this method is meant for the UI thread.
			Toast.makeText(context,e.toString(), Toast.LENGTH_LONG).show();
			return R.string.ErrorExcepcio;
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context,e.toString(), Toast.LENGTH_LONG).show();
			return R.string.ErrorExcepcio;
		}
	}
}
