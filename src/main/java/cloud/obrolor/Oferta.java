/*
 * Holds one offer record as a fixed array of thirteen strings in Data, addressed by the DATO_INT_
 * index constants, with a matching DATO_ name string for each slot. The constructor fills every
 * slot with "0", and the class implements Serializable so a record can be written with Java
 * serialization.
 */
package cloud.obrolor;

import java.io.Serializable;

public class Oferta implements Serializable {
    /**
     * Indexes into Data, 0 through 12; each pairs with the DATO_ string of the same suffix.
     */
    public static final int DATO_INT_egressUrl = 0;
    public static final int DATO_INT_reviewRating = 1;
    public static final int DATO_INT_primaryImage = 2;
    public static final int DATO_INT_maxPercentOff = 3;
    public static final int DATO_INT_reviewAsin = 4;
    public static final int DATO_INT_description = 5;
    public static final int DATO_INT_title = 6;
    public static final int DATO_INT_maxBAmount = 7;
    public static final int DATO_INT_minCurrentPrice = 8;
    public static final int DATO_INT_maxCurrentPrice = 9;
    public static final int DATO_INT_totalReviews = 10;
    public static final int DATO_INT_minDealPrice = 11;
    public static final int DATO_INT_href = 12;

    /**
     * Key names, one per index constant, each equal to its own identifier.
     */
    public static final String DATO_egressUrl = "DATO_egressUrl";
    public static final String DATO_reviewRating = "DATO_reviewRating";
    public static final String DATO_primaryImage = "DATO_primaryImage";
    public static final String DATO_maxPercentOff = "DATO_maxPercentOff";
    public static final String DATO_reviewAsin = "DATO_reviewAsin";
    public static final String DATO_description = "DATO_description";
    public static final String DATO_title = "DATO_title";
    public static final String DATO_maxBAmount = "DATO_maxBAmount";
    public static final String DATO_minCurrentPrice = "DATO_minCurrentPrice";
    public static final String DATO_maxCurrentPrice = "DATO_maxCurrentPrice";
    public static final String DATO_totalReviews = "DATO_totalReviews";
    public static final String DATO_minDealPrice = "DATO_minDealPrice";
    public static final String DATO_href = "DATO_href";

    /**
     * Array length, one more than the highest index, so adding a slot needs a new index, a new
     * name and a larger value here.
     */
    public static final int MAX_DATA = 13;
    public String[] Data;

    Oferta(){
        try {
            Data = new String[MAX_DATA];
            // ****** En principi tot el contingut es "0"
            for (int Row = 0; Row < MAX_DATA; Row++) {
                // Every slot starts as "0" and never as null, so callers can use equals on any
                // slot.
                Data[Row] = "0";
            }
        } catch (Exception er) {

        }
    }
}
