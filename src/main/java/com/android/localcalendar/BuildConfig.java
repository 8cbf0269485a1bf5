package com.android.localcalendar;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
