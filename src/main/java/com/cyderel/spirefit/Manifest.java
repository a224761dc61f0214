/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.cyderel.spirefit;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.cyderel.spirefit.permission.C2D_MESSAGE";
  }
}
