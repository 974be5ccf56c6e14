package com.ralrevex.fingerpaintfree;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
