package com.valravik.android.inapp.templates.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows which message of how many is on screen, as "1 of 3".
 */
public class MessageCountTextView extends TextView
{
  public MessageCountTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * setMessageCount(2, 3) shows "2 of 3".
   */
  public void setMessageCount(int current, int total)
  {
    setText(current + " of " + total);
  }
}
