/**
 * The build configuration class the Android build generates for this library (release build).
 */
package com.ralverio.companionutil;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
