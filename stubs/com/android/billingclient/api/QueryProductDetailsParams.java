/* Stand-in for Play Billing's QueryProductDetailsParams (the billing service is not available here). */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
  public static final class Product {
    public static final class Builder {
      private final Product product = new Product();

      private Builder() {
      }

      public Builder setProductId(String productId) {
        product.productId = productId;
        return this;
      }

      public Builder setProductType(String productType) {
        product.productType = productType;
        return this;
      }

      /**
       * No null check here, unlike Play Billing.
       */
      public Product build() {
        return product;
      }
    }

    String productId;
    String productType;

    private Product() {
    }

    public static Builder newBuilder() {
      return new Builder();
    }
  }

  public static final class Builder {
    private final QueryProductDetailsParams params = new QueryProductDetailsParams();

    private Builder() {
    }

    /**
     * Takes any list, whereas Play Billing rejects an empty one or mixed product types.
     */
    public Builder setProductList(List<Product> productList) {
      params.productList = productList;
      return this;
    }

    public QueryProductDetailsParams build() {
      return params;
    }
  }

  List<Product> productList;

  private QueryProductDetailsParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }
}
