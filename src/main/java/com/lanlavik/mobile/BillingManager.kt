/*
 * Wraps the Play Billing client in RxJava types for one app-wide instance. Each operation begins
 * with connect(), which reuses a ready client or starts a connection, and then chains the
 * asynchronous billing calls as Singles and Completables. A flow launched by purchase() reports
 * back through the client's listener, onPurchasesUpdated, which acknowledges a new purchase and
 * emits the outcome on the shared subject. restorePurchases instead queries the owned
 * subscriptions, matches them against the configured ids and returns its own cached result.
 */
package com.lanlavik.mobile

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.lanlavik.common.LanlavikCommon
import com.lanlavik.logging.Logger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app's subscriptions through Play Billing. Purchase flows end in [purchaseResultObservable];
 * [restorePurchases] tells whether one of [subscriptionProductIds] (set by the page) is owned.
 * Billing listeners answer on the main thread, so the results come there.
 */
class BillingManager private constructor(context: Context) {
    /**
     * NONE_OR_CANCELED covers three cases: a user who backed out, an OK answer that carries no
     * purchase, and a restore that finds no matching subscription.
     */
    enum class PurchaseResult { SUCCESS, NONE_OR_CANCELED, ERROR }

    /**
     * Carries the response code and the debug message into the error, so a log shows why a billing
     * call failed.
     */
    private class BillingException(result: BillingResult) :
        Exception("Billing response ${result.responseCode}: ${result.debugMessage}")

    /**
     * A PublishSubject emits only to its current subscribers, so a result posted while nobody
     * observes is not replayed. hide() keeps callers from casting back to push results themselves.
     */
    private val purchaseResults = PublishSubject.create<PurchaseResult>()
    val purchaseResultObservable: Observable<PurchaseResult> = purchaseResults.hide()

    /**
     * Volatile, so a new set of ids written from any thread is seen by the next restore that reads
     * it.
     */
    @Volatile
    var subscriptionProductIds: Set<String> = emptySet()

    /**
     * The listener receives the outcome of every launched flow. The library requires
     * enablePendingPurchases before build().
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases()
        .build()

    fun isProductDetailsSupported(): Boolean =
        billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).isOk

    /** Completes once the store's purchase flow is shown; its end comes through [purchaseResultObservable]. */
    fun purchase(activity: Activity, productId: String): Completable = connect()
        .andThen(queryProductDetails(productId))
        .flatMapCompletable { details -> launchBillingFlow(activity, details) }

    /** Already running when returned; billing errors end in [PurchaseResult.ERROR]. */
    fun restorePurchases(userInitiated: Boolean): Single<PurchaseResult> {
        Logger.v(TAG, "Restoring purchases, user initiated: $userInitiated")
        val restore = connect()
            .andThen(queryOwnedSubscriptions())
            .flatMap { purchases ->
                val purchase = purchases.firstOrNull { it.products.any(subscriptionProductIds::contains) }
                // Only the first owned purchase that lists any configured id counts. With an empty
                // id set nothing matches, so the result is NONE_OR_CANCELED.
                if (purchase == null) {
                    Single.just(PurchaseResult.NONE_OR_CANCELED)
                } else {
                    // An owned subscription that is not yet acknowledged is acknowledged before
                    // SUCCESS is given. If the acknowledgement fails, control passes to the error
                    // handler below.
                    acknowledgeIfNeeded(purchase).toSingleDefault(PurchaseResult.SUCCESS)
                }
            }
            .onErrorReturn {
                // Every failure along the chain becomes ERROR: connecting, querying or
                // acknowledging. The returned Single therefore never signals an error.
                Logger.exception(TAG, "Restoring purchases failed", it, false)
                PurchaseResult.ERROR
            }
            .cache()
        // cache() together with this subscribe starts the work at once and runs it only once.
        // Later subscribers get the same result without a new query.
        restore.subscribe()
        return restore
    }

    /**
     * Only the first purchase in an update is handled. OK with a purchase acknowledges it and then
     * emits SUCCESS or ERROR. OK with no purchase, or USER_CANCELED, emits NONE_OR_CANCELED. Any
     * other code is logged and emits ERROR.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val purchase = purchases?.firstOrNull()
        when {
            result.isOk && purchase != null -> acknowledgeIfNeeded(purchase).subscribe(
                { purchaseResults.onNext(PurchaseResult.SUCCESS) },
                {
                    Logger.exception(TAG, "Acknowledging the purchase failed", it, false)
                    purchaseResults.onNext(PurchaseResult.ERROR)
                })
            result.isOk || result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED ->
                purchaseResults.onNext(PurchaseResult.NONE_OR_CANCELED)
            else -> {
                Logger.e(TAG, "Purchase failed: ${result.responseCode} ${result.debugMessage}", false)
                purchaseResults.onNext(PurchaseResult.ERROR)
            }
        }
    }

    /**
     * defer checks readiness at subscription time rather than when the chain is built, so each run
     * reconnects if the client has dropped.
     */
    private fun connect(): Completable = Completable.defer {
        if (billingClient.isReady) {
            Completable.complete()
        } else {
            // Setup reports through the listener: an OK code completes, and any other code errors.
            // A disconnect that comes after completion is ignored, because tryOnError does nothing
            // once the emitter has terminated.
            Completable.create { emitter ->
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        emitter.finish(billingResult)
                    }

                    override fun onBillingServiceDisconnected() {
                        emitter.tryOnError(IllegalStateException("Billing service disconnected"))
                    }
                })
            }
        }
    }

    /**
     * Asks for one subscription product and succeeds with the first details returned. An id the
     * store doesn't know comes back as an empty list, and this turns it into an error.
     */
    private fun queryProductDetails(productId: String): Single<ProductDetails> = Single.create { emitter ->
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            when {
                !result.isOk -> emitter.onError(BillingException(result))
                details.isEmpty() -> emitter.onError(IllegalArgumentException("Unknown product $productId"))
                else -> emitter.onSuccess(details.first())
            }
        }
    }

    /**
     * Offers the subscription's first offer. A launch that is not OK becomes an error. A flow that
     * is shown completes here, and its outcome arrives later in onPurchasesUpdated.
     */
    private fun launchBillingFlow(activity: Activity, details: ProductDetails): Completable = Completable.fromAction {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(details.subscriptionOfferDetails.first().offerToken)
            .build()
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
        val result = billingClient.launchBillingFlow(activity, params)
        if (!result.isOk) throw BillingException(result)
    }

    private fun queryOwnedSubscriptions(): Single<List<Purchase>> = Single.create { emitter ->
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        // A result that is not OK errors. Otherwise the list can be empty, which restorePurchases
        // reads as nothing owned.
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.isOk) emitter.onSuccess(purchases) else emitter.onError(BillingException(result))
        }
    }

    /**
     * Skips the store call for a purchase that is already acknowledged.
     */
    private fun acknowledgeIfNeeded(purchase: Purchase): Completable =
        if (purchase.isAcknowledged) {
            Completable.complete()
        } else {
            Completable.create { emitter ->
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) { emitter.finish(it) }
            }
        }

    private val BillingResult.isOk get() = responseCode == BillingClient.BillingResponseCode.OK

    /**
     * Turns a billing callback's result into completion or into an error that carries its code.
     */
    private fun CompletableEmitter.finish(result: BillingResult) {
        if (result.isOk) onComplete() else onError(BillingException(result))
    }

    companion object {
        private const val TAG = "BillingManager"
        /**
         * lazy builds the one instance on the first getDefault(), which must come after
         * LanlavikCommon.application is set.
         */
        private val instance by lazy { BillingManager(LanlavikCommon.application) }

        fun getDefault(): BillingManager = instance
    }
}
