/*
 * Integer ids of bindable properties, which the binding mapper maps back to names.
 */
package com.dalnolio.truedx.android;

public class BR {
  public static final int _all = 0;

  public static final int channel = 1;

  public static final int isSelected = 2;

  public static final int position = 3;
}
