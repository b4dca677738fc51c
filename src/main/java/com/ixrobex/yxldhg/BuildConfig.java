package com.ixrobex.yxldhg;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
