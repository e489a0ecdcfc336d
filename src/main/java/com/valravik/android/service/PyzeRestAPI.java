package com.valravik.android.service;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;

/**
 * Pyze APIs class.
 */
public class PyzeRestAPI
{
  private static final String PYZE_API_URL = "https://collector.valravik.com";

  /**
   * Not final, unlike the other paths. It is appended to the collector host to form the classes
   * endpoint.
   */
  private static String PYZE_API_URL_CLASSES = "/";

  private static final String IN_APP_MSG_COUNT = "count/";

  private static final String IN_APP_MSG_METADATA = "newUnFetched/";

  private static final String IN_APP_MSG_GET_MESSAGE = "getmessage/";

  private static final String IN_APP_MSG_GET_MESSAGE_ALL = "getInAppMessages";
  
  private static final String GET_TAGS = "https://growth.valravik.com/api/user-personalization/gettags";
  
  private static final String PYZE_IN_APP_END_POINT = "https://growth.valravik.com/api/inapp/";
  
  private static final String PYZE_DEVMODE_INAPP_ENDPOINT = "https://growth.valravik.com/api/devmode/inapp/";
  
  private static final String PYZE_PER_ENDPOINT = "https://growth.valravik.com/api/user-personalization/gettags";

  private static final String PYZE_DEVMODE_PER_ENDPOINT = "https://growth.valravik.com/api/devmode/user-personalization/gettags";
  
  /**
   * returns the String for PYZE_API_URL
   * 
   * @return String api url.
   */
  public static String getPyzeRestAPIAPIUrl()
  {
    return PYZE_API_URL;
  }

  /**
   * Returns the PyzeRestAPI classes api end point.
   * 
   * @return String classes api endpoint.
   */
  public static String getPyzeRestApiUrlClasses()
  {
    return getPyzeRestAPIAPIUrl() + PYZE_API_URL_CLASSES;
  }

  /**
   * Returns PyzeRestAPI API Endpoint for in-app messaging
   * 
   * @return String InAppEndPoint.
   */
  public static String getPyzeInAppEndPoint()
  {
    // The dev-mode flag is read from PyzeManager's context on every call, so the host path can
    // differ between calls. Every in-app URL below builds on this value.
    return PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext()) ? PYZE_DEVMODE_INAPP_ENDPOINT : PYZE_IN_APP_END_POINT;
  }
  
  /**
   * Returns PyzeRestAPI API Endpoint for getting unread messgaes count
   * 
   * @return String api endpoint.
   */
  public static String getUnreadMessageCountApi()
  {
    return getPyzeInAppEndPoint() + IN_APP_MSG_COUNT;
  }
  
  /**
   * Returns PyzeRestAPI API Endpoint for getting unread message metadata
   * 
   * @return String api endpoint.
   */
  public static String getUnreadMessageMetadataApi()
  {
    return getPyzeInAppEndPoint() + IN_APP_MSG_METADATA;
  }
  
  /**
   * Returns PyzeRestAPI API Endpoint for getting unread message
   * 
   * @return String api endpoint.
   */
  public static String getUnreadMessageApi()
  {
    return getPyzeInAppEndPoint() + IN_APP_MSG_GET_MESSAGE;
  }
  
  /**
   * Returns PyzeRestAPI API Endpoint for getting all unread messages
   * 
   * @return String api endpoint.
   */
  public static String getAllUnreadMessagesApi()
  {
    // This suffix has no trailing slash, unlike the other in-app suffixes.
    return getPyzeInAppEndPoint() + IN_APP_MSG_GET_MESSAGE_ALL;
  }
  
  /**
   * Returns PyzeRestAPI API Endpoint for getting user personalization tags
   * 
   * @return String tags api endpoint.
   */
  public static String getTagsUrl()
  {
    // Picks the dev-mode tags endpoint when the flag is set. GET_TAGS holds the same string as
    // PYZE_PER_ENDPOINT.
    return PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext()) ? PYZE_DEVMODE_PER_ENDPOINT : PYZE_PER_ENDPOINT;
  }
}
