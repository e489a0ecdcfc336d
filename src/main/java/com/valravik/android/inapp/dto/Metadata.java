/*
 * Carries a message's two ids through a Bundle as a Parcelable.
 */
package com.valravik.android.inapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies an in-app message: its message id and campaign id.
 */
public class Metadata implements Parcelable
{
  public String mid, cid;

  public Metadata(String mid, String cid)
  {
    this.mid = mid;
    this.cid = cid;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mid);
    dest.writeString(cid);
  }

  public static final Creator<Metadata> CREATOR = new Creator<Metadata>()
  {
    @Override
    public Metadata createFromParcel(Parcel in)
    {
      // Reads back in the order writeToParcel wrote, mid then cid; changing either order would
      // swap the two ids.
      return new Metadata(in.readString(), in.readString());
    }

    @Override
    public Metadata[] newArray(int size)
    {
      return new Metadata[size];
    }
  };
}
