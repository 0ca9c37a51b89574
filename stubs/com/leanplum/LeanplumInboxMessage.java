package com.leanplum;

import java.util.Date;

import org.json.JSONObject;

/**
 * Stand-in for a message of Leanplum's app inbox (a marketing service not available here), as the
 * service delivered it; data is its custom data, or null.
 */
public class LeanplumInboxMessage {
  private final String messageId;
  private final String title;
  private final String subtitle;
  private final Date deliveryTimestamp;
  private final JSONObject data;
  private boolean read;

  LeanplumInboxMessage(String messageId, String title, String subtitle, Date deliveryTimestamp,
                       JSONObject data) {
    this.messageId = messageId;
    this.title = title;
    this.subtitle = subtitle;
    this.deliveryTimestamp = deliveryTimestamp;
    this.data = data;
  }

  public String getMessageId() {
    return messageId;
  }

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public synchronized boolean isRead() {
    return read;
  }

  public Date getDeliveryTimestamp() {
    return deliveryTimestamp;
  }

  public JSONObject getData() {
    return data;
  }

  public void remove() {
    Leanplum.getInbox().remove(messageId);
  }

  public void markAsRead() {
    synchronized (this) {
      read = true;
    }
    Leanplum.getInbox().changed();
  }
}
