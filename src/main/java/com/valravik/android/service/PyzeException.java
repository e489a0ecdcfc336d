/*
 * Checked error the SDK raises, such as for getMessage before initialize.
 */
package com.valravik.android.service;

public class PyzeException extends Exception
{
  public PyzeException(String message)
  {
    super(message);
  }
}
