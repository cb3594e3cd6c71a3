/*
 * Exposes one integer resource identifier as a compile-time constant.
 */
package app.sipcall;

public final class ResourceIds {
  public static final int resourceId = 2131689711;
}
