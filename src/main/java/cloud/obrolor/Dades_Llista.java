/*
 * Serializable record of two string fields keyed DATO_NOM and DATO_NOMBRE_TEL, both set to "0"
 * when built; the DATO_INT_ constants index Data, and sCamps holds the key names in the same
 * order.
 */
package cloud.obrolor;

import java.io.Serializable;

public class Dades_Llista  implements Serializable {
    public static final String DATO_NOM = "DATO_NOM";
    public static final String DATO_NOMBRE_TEL = "DATO_NOMBRE_TEL";


    public static final  int DATO_INT_NOM = 0;
    public static final  int DATO_INT_NOMBRE_TEL = 1;

    public static final int MAX_DATA = 2;

    public String[] Data;

    public String sCamps[] = {DATO_NOM, DATO_NOMBRE_TEL};

    Dades_Llista() {
        try{
            Data = new String[MAX_DATA];
            for(int i = 0; i < MAX_DATA; i++){
                Data[i] = "0";
            }

        }catch(Exception e){}
    }

}
