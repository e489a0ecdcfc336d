/*
 * Builds an in-app message from the server's JSON, with the ids kept in a separate Metadata. Text
 * fields use optString, so a missing key gives an empty string rather than an error.
 */
package com.valravik.android.inapp.dto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An in-app message as the server sends it.
 */
public class Message
{
  public String templateId, title, body;
  public TemplateData templateData;
  public Metadata metadata;

  public Message(JSONObject json, Metadata metadata) throws JSONException
  {
    templateId = json.optString("templateId");
    title = json.optString("title");
    body = json.optString("body");
    // templateData is required: getJSONObject throws JSONException when the key is missing, and
    // the whole Message fails.
    templateData = new TemplateData(json.getJSONObject("templateData"));
    this.metadata = metadata;
  }

  public static class TemplateData
  {
    public String titleColor, imageUrl, msgColor, canvasBackgroundColor;
    public ArrayList<Button> buttons = new ArrayList<>();

    TemplateData(JSONObject json) throws JSONException
    {
      titleColor = json.optString("titleColor");
      imageUrl = json.optString("imageUrl");
      msgColor = json.optString("msgColor");
      canvasBackgroundColor = json.optString("canvasBackgroundColor");
      // A missing buttons array leaves the list empty, but an element that is not an object makes
      // getJSONObject throw.
      JSONArray array = json.optJSONArray("buttons");
      for(int i = 0; array != null && i < array.length(); i++)
        buttons.add(new Button(array.getJSONObject(i)));
    }
  }

  public static class Button
  {
    public String title, titleColor, backgroundColor, action;

    Button(JSONObject json)
    {
      title = json.optString("title");
      titleColor = json.optString("titleColor");
      backgroundColor = json.optString("backgroundColor");
      action = json.optString("action");
    }
  }
}
