/*
 * Stand-in for the Play Store's billing service (a store service not available here): the one
 * in-memory place holding the store's catalogue and the account's owned purchases, which
 * BillingClient asks. It starts unpaid: an empty catalogue, nothing owned, and every purchase
 * flow ends with USER_CANCELED and no purchase. ONLY TESTS CALL the public static hooks
 * (addProduct, givePurchase, setServiceAvailable, reset); the app never does, and no key, setting
 * or date makes the app count as paid.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BillingStore {
  private static final Map<String, String> catalogue = new HashMap<>();
  private static final Set<String> givenPurchases = new HashSet<>();
  private static final Map<String, Purchase> owned = new LinkedHashMap<>();
  private static boolean serviceAvailable = true;

  private BillingStore() {
  }

  /** Test hook: the store sells productId as productType (BillingClient.ProductType.SUBS/INAPP). */
  public static synchronized void addProduct(String productId, String productType) {
    catalogue.put(productId, productType);
  }

  /** Test hook: the next purchase flow for productId ends OK with a new purchase, owned after. */
  public static synchronized void givePurchase(String productId) {
    givenPurchases.add(productId);
  }

  /** Test hook: while false, every billing call answers SERVICE_UNAVAILABLE. */
  public static synchronized void setServiceAvailable(boolean available) {
    serviceAvailable = available;
  }

  /** Test hook: back to the unpaid start (empty catalogue, nothing given or owned, available). */
  public static synchronized void reset() {
    catalogue.clear();
    givenPurchases.clear();
    owned.clear();
    serviceAvailable = true;
  }

  static synchronized boolean isServiceAvailable() {
    return serviceAvailable;
  }

  /** The product's type, null when the store doesn't sell it. */
  static synchronized String productType(String productId) {
    return catalogue.get(productId);
  }

  /** Ends a purchase flow for productId: the given purchase (owned from now on), else null. */
  static synchronized Purchase endPurchaseFlow(String productId) {
    if (!givenPurchases.remove(productId)) {
      return null;
    }
    Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(), false);
    owned.put(purchase.getPurchaseToken(), purchase);
    return purchase;
  }

  static synchronized List<Purchase> ownedPurchases(String productType) {
    List<Purchase> purchases = new ArrayList<>();
    for (Purchase purchase : owned.values()) {
      if (productType.equals(catalogue.get(purchase.getProducts().get(0)))) {
        purchases.add(purchase);
      }
    }
    return purchases;
  }

  /** False when no owned purchase has that token. */
  static synchronized boolean acknowledge(String purchaseToken) {
    Purchase purchase = owned.get(purchaseToken);
    if (purchase == null) {
      return false;
    }
    owned.put(purchaseToken, new Purchase(purchase.getProducts().get(0), purchaseToken, true));
    return true;
  }
}
