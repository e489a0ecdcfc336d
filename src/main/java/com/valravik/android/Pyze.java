package com.valravik.android;

public class Pyze
{
  /**
   * What a click on an in-app message button did, handed to the caller's listener.
   */
  public static class InAppStatus
  {
    /**
     * buttonId counts from 1. status is false when the button's deep link could not be opened.
     */
    public String mId, cId;
    public int buttonId;
    public String title, deeplinkUrl;
    public boolean status;
  }
}
