/*
 * Stand-in for Play Billing's ProductDetails (the billing service is not available here): a
 * catalogue product; a subscription has one offer (its base plan).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
  public static final class SubscriptionOfferDetails {
    private final String offerToken;

    private SubscriptionOfferDetails(String offerToken) {
      this.offerToken = offerToken;
    }

    public String getOfferToken() {
      return offerToken;
    }
  }

  private final String productId;
  private final String productType;

  ProductDetails(String productId, String productType) {
    this.productId = productId;
    this.productType = productType;
  }

  public String getProductId() {
    return productId;
  }

  /** null for a one-time product, as in the real library. */
  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return BillingClient.ProductType.SUBS.equals(productType)
        ? Collections.singletonList(new SubscriptionOfferDetails(productId + ":base"))
        : null;
  }
}
