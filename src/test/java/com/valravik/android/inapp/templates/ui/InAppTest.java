package com.valravik.android.inapp.templates.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneno.axcessa.AppTest;
import com.alneno.axcessa.NotificationActivity;
import com.valravik.android.Pyze;
import com.valravik.android.PyzeManager;
import com.valravik.android.R;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class InAppTest
{
  private static int sMessages = 0;

  private Backend backend;

  private final List<Pyze.InAppStatus> statuses = new ArrayList<>();

  private ActivityController<NotificationActivity> controller;

  @Before
  public void setUp() throws Exception
  {
    backend = Backend.start();
    PyzeManager.onButtonClickListener = new InAppNotificationTemplateDialogFragment.OnButtonClickListener()
    {
      @Override
      public void onButtonClicked(Pyze.InAppStatus status)
      {
        statuses.add(status);
      }
    };
  }

  /**
   * Serves a message under new ids, so that no earlier test's cached message answers for it.
   */
  private Metadata serve(String templateId, String imageUrl, String... actions)
  {
    Metadata metadata = new Metadata("m" + sMessages++, "c1");
    StringBuilder buttons = new StringBuilder();
    for(String action : actions)
      buttons.append(buttons.length() > 0 ? "," : "").append(String.format(
          "{'title':'%s','titleColor':'#FFFFFF','backgroundColor':'#0000FF','action':'%s'}", "Go " + action, action));
    String message = String.format("{'templateId':'%s','title':'Title %s','body':'Body %s','templateData':{'titleColor':'#FF0000',"
        + "'imageUrl':'%s','msgColor':'#000000','canvasBackgroundColor':'#FFFFFF','buttons':[%s]}}",
        templateId, metadata.mid, metadata.mid, imageUrl, buttons);
    backend.serve("/api/inapp/getmessage/" + metadata.mid + "/c1", message.replace('\'', '"').getBytes());
    return metadata;
  }

  private Dialog open(String navigationBarColor, Metadata... metadata)
  {
    MetadataList list = new MetadataList();
    Collections.addAll(list, metadata);
    CustomMessage customMessage = new CustomMessage();
    customMessage.navigationBarColor = navigationBarColor;
    Bundle arguments = new Bundle();
    arguments.putParcelableArrayList("metadataList", list);
    arguments.putSerializable("customMsg", customMessage);
    InAppNotificationTemplateDialogFragment dialog = new InAppNotificationTemplateDialogFragment();
    dialog.setArguments(arguments);

    controller = Robolectric.buildActivity(NotificationActivity.class).setup();
    dialog.show(controller.get().getFragmentManager(), "inapp");
    controller.get().getFragmentManager().executePendingTransactions();
    return dialog.getDialog();
  }

  private static void idleUntil(Callable<Boolean> done) throws Exception
  {
    for(long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(10))
      shadowOf(Looper.getMainLooper()).idle();
    assertTrue(done.call());
  }

  private static Callable<Boolean> shows(final Dialog dialog, final String text)
  {
    return new Callable<Boolean>()
    {
      @Override
      public Boolean call()
      {
        return text.equals(((TextView)dialog.findViewById(R.id.msgTextview)).getText().toString());
      }
    };
  }

  private static int visibility(Dialog dialog, int id)
  {
    return dialog.findViewById(id).getVisibility();
  }

  @Test
  public void showsPagesAndCachesMessages() throws Exception
  {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
    backend.serve("/banner.png", png.toByteArray());
    Metadata first = serve("p_temp_0", "https://collector.valravik.com/banner.png", "a", "b");
    Metadata second = serve("p_temp_2", "", "c");
    final Dialog dialog = open("#00FF00", first, second);
    final ImageView image = dialog.findViewById(R.id.mainImage);

    idleUntil(shows(dialog, "Body " + first.mid));
    TextView title = dialog.findViewById(R.id.headerTextview);
    assertEquals("Title " + first.mid, title.getText().toString());
    assertEquals(Color.RED, title.getCurrentTextColor());
    assertEquals("Go b", ((TextView)dialog.findViewById(R.id.secondButton)).getText().toString());
    assertEquals(View.GONE, visibility(dialog, R.id.thirdButton));
    TextView counter = dialog.findViewById(R.id.counter_textview);
    assertEquals("1 of 2", counter.getText().toString());
    assertEquals(Color.GREEN, counter.getCurrentTextColor());
    assertNotNull(((ImageButton)dialog.findViewById(R.id.btn_next)).getColorFilter());
    assertEquals(View.INVISIBLE, visibility(dialog, R.id.btn_previous));
    idleUntil(new Callable<Boolean>()
    {
      @Override
      public Boolean call()
      {
        return ((BitmapDrawable)image.getDrawable()).getBitmap() != null;
      }
    });
    assertEquals(4, ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());
    assertEquals(View.GONE, visibility(dialog, R.id.in_app_image_download_progress));

    dialog.findViewById(R.id.btn_next).performClick();
    idleUntil(shows(dialog, "Body " + second.mid));
    assertEquals("2 of 2", counter.getText().toString());
    assertEquals(View.INVISIBLE, visibility(dialog, R.id.btn_next));
    assertEquals(View.VISIBLE, visibility(dialog, R.id.btn_previous));
    assertEquals(View.GONE, visibility(dialog, R.id.mainImage));

    dialog.findViewById(R.id.btn_previous).performClick();
    assertTrue(shows(dialog, "Body " + first.mid).call());
    assertEquals(3, backend.awaitRequests(0).size());
  }

  /**
   * Clicks the button and returns the attributes of the event it posted, the newest of the requests.
   */
  private JSONObject clickAndGetEvent(Dialog dialog, int button, int requests) throws Exception
  {
    dialog.findViewById(button).performClick();
    JSONObject event = null;
    for(Backend.Request request : backend.awaitRequests(requests))
      if(request.path.equals("/event"))
        event = new JSONObject(request.body).getJSONObject("attributes");
    return event;
  }

  @Test
  public void buttonsOpenDeepLinksCallWebHooksAndReport() throws Exception
  {
    Metadata first = serve("p_temp_2", "", "axcessa://home", "nothing://here", "https://axcessa.app/unique-id/offer7");
    Metadata second = serve("p_temp_2", "", "https://growth.valravik.com/hook?x=1&wh=true", "");
    ResolveInfo home = new ResolveInfo();
    home.activityInfo = new ActivityInfo();
    home.activityInfo.packageName = "com.alneno.axcessa";
    home.activityInfo.name = NotificationActivity.class.getName();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("axcessa://home")), home);
    Dialog dialog = open(null, first, second);
    idleUntil(shows(dialog, "Body " + first.mid));

    JSONObject event = clickAndGetEvent(dialog, R.id.firstButton, 2);
    assertEquals(first.mid, event.getString("mid"));
    assertEquals("c1", event.getString("cid"));
    assertEquals("Title " + first.mid, event.getString("title"));
    assertEquals("axcessa://home", event.getString("url"));
    assertEquals("0", event.getString("deeplink"));
    assertEquals(Uri.parse("axcessa://home"), shadowOf((Activity)controller.get()).getNextStartedActivity().getData());
    assertEquals("1", clickAndGetEvent(dialog, R.id.secondButton, 3).getString("deeplink"));
    assertFalse(clickAndGetEvent(dialog, R.id.thirdButton, 4).has("deeplink"));

    dialog.findViewById(R.id.btn_next).performClick();
    idleUntil(shows(dialog, "Body " + second.mid));
    assertFalse(clickAndGetEvent(dialog, R.id.firstButton, 7).has("deeplink"));
    boolean hooked = false;
    for(Backend.Request request : backend.awaitRequests(7))
      hooked |= request.method.equals("GET") && request.path.equals("/hook?x=1");
    assertTrue(hooked);
    assertEquals("2", clickAndGetEvent(dialog, R.id.secondButton, 8).getString("deeplink"));

    assertEquals(5, statuses.size());
    assertTrue(statuses.get(0).status);
    assertEquals(1, statuses.get(0).buttonId);
    assertEquals(first.mid, statuses.get(0).mId);
    assertFalse(statuses.get(1).status);
    assertEquals("offer7", statuses.get(2).deeplinkUrl);
    assertEquals("https://growth.valravik.com/hook?x=1", statuses.get(3).deeplinkUrl);
    assertEquals(2, statuses.get(4).buttonId);
  }

  @Test
  public void invalidNavigationBarColorIsIgnored() throws Exception
  {
    Dialog dialog = open("red", serve("p_temp_2", ""));
    assertEquals(Color.parseColor("#212121"), ((TextView)dialog.findViewById(R.id.counter_textview)).getCurrentTextColor());
    assertNull(((ImageButton)dialog.findViewById(R.id.btn_next)).getColorFilter());
  }

  @Test
  public void recreatedDialogKeepsItsPageAndArrows() throws Exception
  {
    Metadata second = serve("p_temp_2", "");
    Dialog dialog = open(null, serve("p_temp_2", ""), second, serve("p_temp_2", ""));
    dialog.findViewById(R.id.btn_next).performClick();
    idleUntil(shows(dialog, "Body " + second.mid));

    controller.recreate();
    dialog = ((InAppNotificationTemplateDialogFragment)controller.get().getFragmentManager().findFragmentByTag("inapp")).getDialog();
    assertTrue(shows(dialog, "Body " + second.mid).call());
    assertEquals("2 of 3", ((TextView)dialog.findViewById(R.id.counter_textview)).getText().toString());
    assertEquals(View.VISIBLE, visibility(dialog, R.id.btn_previous));
    assertEquals(View.VISIBLE, visibility(dialog, R.id.btn_next));
  }

  @Test
  @Config(application = Application.class)
  public void dialogOpensEmptyBeforeInitialization() throws Exception
  {
    AppTest.uninitialize();
    Dialog dialog = open(null, serve("p_temp_2", "", "a"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(dialog.isShowing());
    assertEquals("", ((TextView)dialog.findViewById(R.id.msgTextview)).getText().toString());
    assertEquals(View.GONE, visibility(dialog, R.id.firstButton));
    assertEquals(0, backend.awaitRequests(0).size());
  }
}
