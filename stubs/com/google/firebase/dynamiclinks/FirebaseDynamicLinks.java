package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Dynamic Links (a service that was shut down): a dynamic link carries its
 * target link in its "link" query parameter. The lookup gives that link, or null data when the
 * intent carries no dynamic link.
 */
public class FirebaseDynamicLinks {
  private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

  public static FirebaseDynamicLinks getInstance() {
    return instance;
  }

  public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
    Uri data = intent.getData();
    String link = data != null ? data.getQueryParameter("link") : null;
    return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
  }
}
