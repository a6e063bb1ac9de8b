package com.rallator.bsplay;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
