/*
 * Holds Android permission name strings as constants in a nested permission class.
 */
package com.swrve.sdk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.kongregate.mobile.pocketpolitics.google.permission.C2D_MESSAGE";
    public static final java.lang.String ReadSharedData2 = "com.kongregate.permission.ReadSharedData2";
  }
}
