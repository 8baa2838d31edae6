// Stand-in for the in-app billing helper, which is not part of this repository: nothing is bought
// through it, so the app stays unpaid. The app only declares a field of this type.
package cloud.obrolor.util;

public class IabHelper {
}
