/*
 * Holds permission name strings as constants so code can use them without repeating literals.
 */
package com.welmeria.app;

public final class Manifest {
  public static final class permission {
    public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
    /**
     * Named under this package's own prefix, unlike the platform permission above.
     */
    public static final String C2D_MESSAGE = "com.welmeria.app.permission.C2D_MESSAGE";
}
}
