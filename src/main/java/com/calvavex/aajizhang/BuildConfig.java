package com.calvavex.aajizhang;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
