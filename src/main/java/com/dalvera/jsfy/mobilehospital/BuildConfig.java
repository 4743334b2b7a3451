package com.dalvera.jsfy.mobilehospital;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
