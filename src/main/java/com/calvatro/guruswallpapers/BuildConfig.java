package com.calvatro.guruswallpapers;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
