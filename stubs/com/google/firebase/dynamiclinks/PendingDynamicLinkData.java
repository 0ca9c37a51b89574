package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** Stand-in for a Firebase dynamic link's data (a service that was shut down): its target link. */
public class PendingDynamicLinkData {
  private final Uri link;

  PendingDynamicLinkData(Uri link) {
    this.link = link;
  }

  public Uri getLink() {
    return link;
  }
}
