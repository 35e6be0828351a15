/*
 * Holds one permission-name constant, a string scoped under the app's package.
 */
package com.telnemex;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.telnemex.permission.JPUSH_MESSAGE";
  }
}
