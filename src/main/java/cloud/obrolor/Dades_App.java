/*
 * Serializable record of nine string fields, all set to "0" when built. Each DATO_INT_ constant is
 * an index into Data, and sCamps holds the matching DATO_ key at that same index, so a key and its
 * value share a position. EmailActivity fills the email, DATO_INT_USER_NOU and DATO_INT_DB slots
 * and passes the record to Util.Guarda_JSON.
 */
package cloud.obrolor;

import java.io.Serializable;

public class Dades_App  implements Serializable {
    public static final String DATO_EMAIL = "DATO_EMAIL";
    public static final String DATO_NOMBRE_TEL = "DATO_NOMBRE_TEL";
    public static final String DATO_DATA = "DATO_DATA";
    public static final String DATO_USER_NOU = "DATO_USER_NOU";
    public static final String DATO_DB = "DATO_DB";
    public static final String DATO_DIA_DESAT = "DATO_DIA_DESAT";
    public static final String DATO_ID = "DATO_ID";
    public static final String DATO_ESTRELLES = "DATO_ESTRELLES";
    public static final String DATO_FACEBOOK = "DATO_FACEBOOK";

    public static final  int DATO_INT_EMAIL = 0;
    public static final  int DATO_INT_NOMBRE_TEL = 1;
    public static final  int DATO_INT_DATA = 2;
    public static final  int DATO_INT_USER_NOU= 3;
    public static final  int DATO_INT_DB= 4;
    public static final  int DATO_INT_DIA_DESAT = 5;
    public static final  int DATO_INT_ID = 6;
    public static final  int DATO_INT_ESTRELLES = 7;
    public static final  int DATO_INT_FACEBOOK = 8;

    /**
     * Must stay equal to the length of sCamps and to the highest DATO_INT_ index plus one (8 + 1 =
     * 9), since the constructor fills exactly this many slots.
     */
    public static final int MAX_DATA = 9;

    public static final String DATO_FILE_STORE =  "/dades_App.json";
    public String[] Data;

    public String sCamps[] = {DATO_EMAIL, DATO_NOMBRE_TEL, DATO_DATA, DATO_USER_NOU, DATO_DB, DATO_DIA_DESAT, DATO_ID, DATO_ESTRELLES, DATO_FACEBOOK};

    Dades_App() {
        try{
            Data = new String[MAX_DATA];
            for(int i = 0; i < MAX_DATA; i++){
                Data[i] = "0";
            }

        }catch(Exception e){}
    }

}
