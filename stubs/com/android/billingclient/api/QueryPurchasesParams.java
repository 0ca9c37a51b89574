/* Stand-in for Play Billing's QueryPurchasesParams (the billing service is not available here). */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
  public static final class Builder {
    private final QueryPurchasesParams params = new QueryPurchasesParams();

    private Builder() {
    }

    public Builder setProductType(String productType) {
      params.productType = productType;
      return this;
    }

    public QueryPurchasesParams build() {
      return params;
    }
  }

  String productType;

  private QueryPurchasesParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }
}
