/*
 * Typed list of message ids, put in a Bundle as metadataList.
 */
package com.valravik.android.inapp.dto;

import java.util.ArrayList;

public class MetadataList extends ArrayList<Metadata>
{
}
