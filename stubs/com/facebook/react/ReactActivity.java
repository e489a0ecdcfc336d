// Stand-in for React Native's ReactActivity: the React Native runtime is a native JavaScript engine
// that does not load on the JVM, so this shows the main component's name where the runtime would
// render that component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ReactActivity extends Activity
{
  protected String getMainComponentName()
  {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    TextView view = new TextView(this);
    view.setText(getMainComponentName());
    setContentView(view);
  }
}
