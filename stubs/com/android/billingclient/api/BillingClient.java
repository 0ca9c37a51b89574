/*
 * Stand-in for Play Billing Library 6's BillingClient (the Play Store's billing service is not
 * available here): the calls BillingManager makes, answered from BillingStore. As in the real
 * library, listeners are answered on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
  public @interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int ITEM_NOT_OWNED = 8;
  }

  public @interface FeatureType {
    String PRODUCT_DETAILS = "fff";
  }

  public @interface ProductType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    private Builder() {
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    /**
     * Builds without checks, unlike Play Billing, whose build throws when no listener is set or
     * pending purchases were not enabled.
     */
    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private volatile boolean ready;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener listener) {
    mainHandler.post(() -> {
      ready = BillingStore.isServiceAvailable();
      listener.onBillingSetupFinished(ready
          ? new BillingResult(BillingResponseCode.OK, "")
          : new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable"));
    });
  }

  /**
   * Answers the same for every feature, from the connection state alone, whereas Play Billing
   * answers per feature.
   */
  public BillingResult isFeatureSupported(String feature) {
    return status();
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                       ProductDetailsResponseListener listener) {
    BillingResult result = status();
    List<ProductDetails> found = new ArrayList<>();
    if (result.getResponseCode() == BillingResponseCode.OK) {
      for (QueryProductDetailsParams.Product product : params.productList) {
        if (product.productType.equals(BillingStore.productType(product.productId))) {
          found.add(new ProductDetails(product.productId, product.productType));
        }
      }
    }
    mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
  }

  /** OK when the flow starts; its end reaches the PurchasesUpdatedListener. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    BillingResult result = status();
    if (result.getResponseCode() != BillingResponseCode.OK) {
      return result;
    }
    // No purchase screen is shown and the activity is ignored. The flow ends at once with
    // BillingStore's given purchase, or else with USER_CANCELED.
    Purchase purchase = BillingStore.endPurchaseFlow(
        params.productDetailsParamsList.get(0).productDetails.getProductId());
    mainHandler.post(() -> {
      if (purchase != null) {
        purchasesUpdatedListener.onPurchasesUpdated(result, Collections.singletonList(purchase));
      } else {
        purchasesUpdatedListener.onPurchasesUpdated(
            new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase flow ended without a purchase"), null);
      }
    });
    return result;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    BillingResult result = status();
    List<Purchase> purchases = result.getResponseCode() == BillingResponseCode.OK
        ? BillingStore.ownedPurchases(params.productType)
        : Collections.emptyList();
    mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                  AcknowledgePurchaseResponseListener listener) {
    BillingResult status = status();
    BillingResult result = status.getResponseCode() != BillingResponseCode.OK
        || BillingStore.acknowledge(params.purchaseToken)
        ? status
        : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase with this token");
    mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
  }

  /** SERVICE_UNAVAILABLE while the store is down, SERVICE_DISCONNECTED before connecting, else OK. */
  private BillingResult status() {
    if (!BillingStore.isServiceAvailable()) {
      return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable");
    }
    if (!ready) {
      return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }
    return new BillingResult(BillingResponseCode.OK, "");
  }
}
