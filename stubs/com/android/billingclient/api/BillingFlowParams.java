/* Stand-in for Play Billing's BillingFlowParams (the billing service is not available here). */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  public static final class ProductDetailsParams {
    public static final class Builder {
      private final ProductDetailsParams params = new ProductDetailsParams();

      private Builder() {
      }

      public Builder setProductDetails(ProductDetails productDetails) {
        params.productDetails = productDetails;
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        params.offerToken = offerToken;
        return this;
      }

      /**
       * No checks here, unlike Play Billing, which throws when productDetails, or a subscription's
       * offerToken, is missing.
       */
      public ProductDetailsParams build() {
        return params;
      }
    }

    ProductDetails productDetails;
    String offerToken;

    private ProductDetailsParams() {
    }

    public static Builder newBuilder() {
      return new Builder();
    }
  }

  public static final class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    private Builder() {
    }

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
      params.productDetailsParamsList = productDetailsParamsList;
      return this;
    }

    /**
     * An empty list passes here, unlike Play Billing.
     */
    public BillingFlowParams build() {
      return params;
    }
  }

  List<ProductDetailsParams> productDetailsParamsList;

  private BillingFlowParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }
}
