/*
 * Names the three outcomes of opening an in-app button's deep link.
 */
package com.valravik.android.constants;

public class Constants
{
  public enum DeeplinkStatus
  {
    PyzeDeepLinkCallSuccessfull, PyzeDeepLinkCallFailed, PyzeDeepLinkNotProvided
  }
}
