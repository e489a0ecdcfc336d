package com.valravik.android.inapp.dto;

import java.io.Serializable;

/**
 * The caller's look for the in-app messages dialog.
 */
public class CustomMessage implements Serializable
{
  /**
   * Serializable so it can travel in the dialog's arguments under "customMsg".
   */
  public String navigationBarColor;
}
