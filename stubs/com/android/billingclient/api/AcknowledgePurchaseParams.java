/* Stand-in for Play Billing's AcknowledgePurchaseParams (the billing service is not available here). */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
  public static final class Builder {
    private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

    private Builder() {
    }

    public Builder setPurchaseToken(String purchaseToken) {
      params.purchaseToken = purchaseToken;
      return this;
    }

    /**
     * Unlike Play Billing, a missing purchase token does not throw.
     */
    public AcknowledgePurchaseParams build() {
      return params;
    }
  }

  String purchaseToken;

  private AcknowledgePurchaseParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }
}
