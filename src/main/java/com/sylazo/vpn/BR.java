/*
 * Maps data-binding variable names to fixed int ids used by setVariable and change notification;
 * _all, at 0, signals that every property changed.
 */
package com.sylazo.vpn;

/**
 * Data-binding variable ids, as the data-binding compiler would generate them.
 */
public class BR {
  public static final int _all = 0;

  public static final int adapter = 1;

  public static final int count = 2;

  public static final int item = 3;

  public static final int country = 4;

  public static final int index = 5;

  public static final int viewModel = 6;

  public static final int isRtl = 7;

  public static final int statusText = 8;

  public static final int title = 9;
}
