/* Stand-in for Play Billing's Purchase (the billing service is not available here): a snapshot of one owned product. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
  private final String productId;
  private final String purchaseToken;
  private final boolean acknowledged;

  Purchase(String productId, String purchaseToken, boolean acknowledged) {
    this.productId = productId;
    this.purchaseToken = purchaseToken;
    this.acknowledged = acknowledged;
  }

  public List<String> getProducts() {
    return Collections.singletonList(productId);
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }
}
