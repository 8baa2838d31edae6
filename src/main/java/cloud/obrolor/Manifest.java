/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package cloud.obrolor;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "cloud.obrolor.permission.C2D_MESSAGE";
  }
}
