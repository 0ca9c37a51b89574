package com.leanplum;

import android.os.Handler;
import android.os.Looper;

import com.leanplum.callbacks.InboxChangedCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Leanplum's app inbox (a marketing service not available here): the messages the
 * service delivered, in delivery order. Each change runs the changed handlers on the main thread.
 */
public class LeanplumInbox {
  private final Map<String, LeanplumInboxMessage> messages = new LinkedHashMap<>();
  private final List<InboxChangedCallback> handlers = new ArrayList<>();

  LeanplumInbox() {
  }

  public synchronized void addChangedHandler(InboxChangedCallback handler) {
    handlers.add(handler);
  }

  public synchronized void removeChangedHandler(InboxChangedCallback handler) {
    handlers.remove(handler);
  }

  public synchronized List<String> messagesIds() {
    return new ArrayList<>(messages.keySet());
  }

  public synchronized LeanplumInboxMessage messageForId(String messageId) {
    return messages.get(messageId);
  }

  synchronized void add(LeanplumInboxMessage message) {
    messages.put(message.getMessageId(), message);
    changed();
  }

  synchronized void remove(String messageId) {
    messages.remove(messageId);
    changed();
  }

  synchronized void changed() {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    for (InboxChangedCallback handler : handlers) {
      mainHandler.post(handler::inboxChanged);
    }
  }
}
