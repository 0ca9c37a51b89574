package com.leanplum.callbacks;

/** Stand-in for Leanplum's inbox callback (a marketing service not available here). */
public interface InboxChangedCallback {
  void inboxChanged();
}
