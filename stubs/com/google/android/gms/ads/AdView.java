// Stand-in for Google Mobile Ads, which is not served here: the app only declares fields of this type.
package com.google.android.gms.ads;

public class AdView {
}
