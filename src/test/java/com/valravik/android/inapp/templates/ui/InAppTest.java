/*
 * Drives the in-app messages dialog against a local backend: serve registers a message body under
 * its getmessage path, open shows the dialog on a NotificationActivity, and idleUntil runs
 * main-looper work that download threads post until the screen matches. Button clicks are checked
 * three ways: the JSON of posted /event requests, the activities started, and the InAppStatus
 * objects handed to PyzeManager.onButtonClickListener. Request counts are running totals over the
 * whole test, so each step's number includes every download and report before it.
 */
package com.valravik.android.inapp.templates.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
  /**
   * Static so ids keep rising across tests, since PyzeManager's message cache is static too.
   */
  private static int sMessages = 0;

  private Backend backend;

  private final List<Pyze.InAppStatus> statuses = new ArrayList<>();

  private ActivityController<NotificationActivity> controller;

  private Dialog dialog;

  @Before
  public void setUp() throws Exception
  {
    backend = Backend.start();
    // Each button click that reaches the listener appends here, in click order.
    PyzeManager.onButtonClickListener = statuses::add;
  }

  /**
   * Serves a message under new ids, so that no earlier test's cached message answers for it.
   */
  private Metadata serve(String templateId, String imageUrl, String... actions)
  {
    Metadata metadata = new Metadata("m" + sMessages++, "c1");
    List<String> buttons = new ArrayList<>();
    for(String action : actions)
      buttons.add("{'title':'Go','titleColor':'#FFFFFF','backgroundColor':'#0000FF','action':'" + action + "'}");
    String message = String.format("{'templateId':'%s','title':'Title %s','body':'Body %s','templateData':{'titleColor':'#FF0000',"
        + "'imageUrl':'%s','msgColor':'#000000','canvasBackgroundColor':'#FFFFFF','buttons':[%s]}}",
        templateId, metadata.mid, metadata.mid, imageUrl, String.join(",", buttons));
    // The path is the getmessage endpoint plus mid/cid, the same key PyzeManager.getMessage
    // builds; JSON is written with single quotes and swapped to double quotes here.
    backend.serve("/api/inapp/getmessage/" + metadata.mid + "/c1", message.replace('\'', '"').getBytes());
    return metadata;
  }

  private void open(String navigationBarColor, Metadata... metadata)
  {
    MetadataList list = new MetadataList();
    Collections.addAll(list, metadata);
    CustomMessage customMessage = new CustomMessage();
    customMessage.navigationBarColor = navigationBarColor;
    Bundle arguments = new Bundle();
    // The fragment reads its message list and look from these two argument keys.
    arguments.putParcelableArrayList("metadataList", list);
    arguments.putSerializable("customMsg", customMessage);
    InAppNotificationTemplateDialogFragment fragment = new InAppNotificationTemplateDialogFragment();
    fragment.setArguments(arguments);
    controller = Robolectric.buildActivity(NotificationActivity.class).setup();
    fragment.show(controller.get().getFragmentManager(), "inapp");
    // Runs the show transaction now, so getDialog returns the dialog on the next line.
    controller.get().getFragmentManager().executePendingTransactions();
    dialog = fragment.getDialog();
  }

  private static void idleUntil(Callable<Boolean> done) throws Exception
  {
    // Results arrive on background threads and are posted to the main looper, so the loop idles it
    // every 10 ms for up to 10 seconds.
    for(long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(10))
      shadowOf(Looper.getMainLooper()).idle();
    // Checks once more so a timeout fails the test instead of returning quietly.
    assertTrue(done.call());
  }

  private String text(int id)
  {
    return ((TextView)dialog.findViewById(id)).getText().toString();
  }

  private int visibility(int id)
  {
    return dialog.findViewById(id).getVisibility();
  }

  @Test
  public void showsPagesAndCachesMessages() throws Exception
  {
    // A 4 by 3 PNG lets the test check by width that the downloaded bitmap is the one shown.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
    backend.serve("/banner.png", png.toByteArray());
    Metadata first = serve("p_temp_0", "https://collector.valravik.com/banner.png", "a", "b");
    // The second message has an empty image URL, so no image is expected for it.
    Metadata second = serve("p_temp_2", "", "c");
    open("#00FF00", first, second);

    idleUntil(() -> text(R.id.msgTextview).equals("Body " + first.mid));
    assertEquals("Title " + first.mid, text(R.id.headerTextview));
    assertEquals(Color.RED, ((TextView)dialog.findViewById(R.id.headerTextview)).getCurrentTextColor());
    assertEquals("Go", text(R.id.secondButton));
    // Two actions fill the first two buttons and leave the third hidden.
    assertEquals(View.GONE, visibility(R.id.thirdButton));
    assertEquals("1 of 2", text(R.id.counter_textview));
    // On the first page the back arrow is invisible, not gone, and the forward arrow shows.
    assertEquals(View.INVISIBLE, visibility(R.id.btn_previous));
    assertEquals(View.VISIBLE, visibility(R.id.btn_next));
    ImageView image = dialog.findViewById(R.id.mainImage);
    idleUntil(() -> ((BitmapDrawable)image.getDrawable()).getBitmap() != null);
    assertEquals(4, ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());
    assertEquals(View.GONE, visibility(R.id.in_app_image_download_progress));

    dialog.findViewById(R.id.btn_next).performClick();
    idleUntil(() -> text(R.id.msgTextview).equals("Body " + second.mid));
    assertEquals("2 of 2", text(R.id.counter_textview));
    assertEquals(View.INVISIBLE, visibility(R.id.btn_next));
    assertEquals(View.VISIBLE, visibility(R.id.btn_previous));
    // An empty image URL hides the image view entirely.
    assertEquals(View.GONE, visibility(R.id.mainImage));

    dialog.findViewById(R.id.btn_previous).performClick();
    // Going back shows the first message at once, with no wait, because PyzeManager cached it.
    assertEquals("Body " + first.mid, text(R.id.msgTextview));
    // Three requests in all: two getmessage calls and one image; paging back fetched nothing
    // again.
    assertEquals(3, backend.awaitRequests(0).size());
  }

  /**
   * Clicks the button and returns the attributes of the newest event posted.
   */
  private JSONObject click(int button, int requests) throws Exception
  {
    dialog.findViewById(button).performClick();
    JSONObject event = null;
    // requests is the running total expected so far; the last /event among them is the click just
    // made.
    for(Backend.Request request : backend.awaitRequests(requests))
      if(request.path.equals("/event"))
        event = new JSONObject(request.body).getJSONObject("attributes");
    return event;
  }

  @Test
  public void buttonsOpenDeepLinksCallWebHooksAndReport() throws Exception
  {
    // Three actions: a link an activity handles, a link nothing handles, and a web URL whose last
    // path segment becomes the status's deeplinkUrl.
    Metadata first = serve("p_temp_2", "", "axcessa://home", "nothing://here", "https://axcessa.app/unique-id/offer7");
    // The hook URL carries wh=true; the second button's action is empty.
    Metadata second = serve("p_temp_2", "", "https://growth.valravik.com/hook?x=1&wh=true", "");
    ResolveInfo home = new ResolveInfo();
    home.activityInfo = new ActivityInfo();
    home.activityInfo.packageName = "com.alneno.axcessa";
    home.activityInfo.name = NotificationActivity.class.getName();
    Application app = RuntimeEnvironment.getApplication();
    // Only this URI resolves to an activity, so only the first button's open can succeed.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("axcessa://home")), home);
    open(null, first, second);
    idleUntil(() -> text(R.id.msgTextview).equals("Body " + first.mid));

    // Two requests: the first getmessage and this click's event.
    JSONObject event = click(R.id.firstButton, 2);
    for(String[] attribute : new String[][] {{"mid", first.mid}, {"cid", "c1"}, {"buttonId", "1"}, {"title", "Title " + first.mid},
        {"url", "axcessa://home"}, {"deeplink", "0"}})
      assertEquals(attribute[1], event.getString(attribute[0]));
    assertEquals(Uri.parse("axcessa://home"), shadowOf(controller.get()).getNextStartedActivity().getData());
    // Reported deeplink codes 0, 1 and 2 follow the order of DeeplinkStatus: success, failure, not
    // provided.
    assertEquals("1", click(R.id.secondButton, 3).getString("deeplink"));
    assertFalse(click(R.id.thirdButton, 4).has("deeplink"));

    dialog.findViewById(R.id.btn_next).performClick();
    idleUntil(() -> text(R.id.msgTextview).equals("Body " + second.mid));
    // Seven requests: four so far, the second getmessage, then this click's event and its web hook
    // call.
    assertFalse(click(R.id.firstButton, 7).has("deeplink"));
    // The hook is requested without the wh=true parameter.
    assertTrue(backend.awaitRequests(7).stream().anyMatch(request -> request.path.equals("/hook?x=1")));
    assertEquals("2", click(R.id.secondButton, 8).getString("deeplink"));

    // Five clicks give five statuses, in order: success, failed link, web link, hook, then the
    // second message's empty action as button 2.
    assertTrue(statuses.get(0).status);
    assertEquals(first.mid, statuses.get(0).mId);
    assertFalse(statuses.get(1).status);
    assertEquals("offer7", statuses.get(2).deeplinkUrl);
    assertEquals("https://growth.valravik.com/hook?x=1", statuses.get(3).deeplinkUrl);
    assertEquals(2, statuses.get(4).buttonId);
  }

  @Test
  public void navigationBarColorMustBeValid() throws Exception
  {
    // A color name is not taken; the counter keeps the default #212121 and the arrows get no
    // filter.
    open("red", serve("p_temp_2", ""));
    assertEquals(Color.parseColor("#212121"), ((TextView)dialog.findViewById(R.id.counter_textview)).getCurrentTextColor());
    assertNull(((ImageButton)dialog.findViewById(R.id.btn_next)).getColorFilter());

    // A hex color tints both the counter text and the arrows.
    open("#00FF00", serve("p_temp_2", ""));
    assertEquals(Color.GREEN, ((TextView)dialog.findViewById(R.id.counter_textview)).getCurrentTextColor());
    assertNotNull(((ImageButton)dialog.findViewById(R.id.btn_previous)).getColorFilter());
  }

  @Test
  public void recreatedDialogKeepsItsPageAndArrows() throws Exception
  {
    Metadata second = serve("p_temp_2", "");
    open(null, serve("p_temp_2", ""), second, serve("p_temp_2", ""));
    dialog.findViewById(R.id.btn_next).performClick();
    idleUntil(() -> text(R.id.msgTextview).equals("Body " + second.mid));

    // Recreation rebuilds the activity and its fragment; the dialog must be looked up again by
    // tag.
    controller.recreate();
    dialog = ((InAppNotificationTemplateDialogFragment)controller.get().getFragmentManager().findFragmentByTag("inapp")).getDialog();
    assertEquals("Body " + second.mid, text(R.id.msgTextview));
    // The page and both arrows survive, since page 2 of 3 has neighbours either way.
    assertEquals("2 of 3", text(R.id.counter_textview));
    assertEquals(View.VISIBLE, visibility(R.id.btn_previous));
    assertEquals(View.VISIBLE, visibility(R.id.btn_next));
  }

  /**
   * A plain Application skips MainApplication.onCreate, so initialize never runs in this test.
   */
  @Test
  @Config(application = Application.class)
  public void dialogShowsTheErrorBeforeInitialization() throws Exception
  {
    AppTest.uninitialize();
    open(null, serve("p_temp_2", "", "a"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(dialog.isShowing());
    // getMessage throws before any request, and the dialog shows the exception's text in place of
    // the body.
    assertEquals("Pyze SDK is not initialized", text(R.id.msgTextview));
    assertEquals(View.GONE, visibility(R.id.firstButton));
    // No request is made at all, not even for the message.
    assertEquals(0, backend.awaitRequests(0).size());
  }
}
