/*
 * Checks the purchase, restore and payment-support calls of the JSAndroid bridge against the
 * billing store. Each check reads the page callbacks that its call produces.
 */
package com.lanlavik.mobile

import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.BillingStore
import com.lanlavik.AppTest
import com.lanlavik.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BillingManagerTest : AppTest() {
    /**
     * The property is lazy, so the activity launches during the test, after AppTest has reset the
     * billing store, and not when the test object is constructed.
     */
    private val js by lazy { bridge(launch()) }

    private fun page(call: JSAndroid.() -> Unit) = js.let {
        // Notes how many callbacks came before, so that only the ones from this call are returned.
        val n = calls.size
        it.call()
        settle()
        calls.drop(n).joinToString()
    }

    @Test
    fun purchaseEndsAsTheStoreSays() {
        BillingStore.addProduct("pro", SUBS)
        // Before givePurchase, buying "pro" reports succeeded: false; after it, the same purchase
        // reports true.
        assertEquals("pa(null, { succeeded: false });", page { purchase("pro", "pa") })
        BillingStore.givePurchase("pro")
        assertEquals("pb(null, { succeeded: true });", page { purchase("pro", "pb") })
        assertEquals("pc(null, { succeeded: false });", page { purchase("unknown", "pc") })
    }

    @Test
    fun restoreFindsOnlyAnOwnedSubscriptionOfThePagesIds() {
        js.initIapProductIds(arrayOf("pro"))
        assertEquals("ra(null, { succeeded: false });", page { restorePurchase("ra") })
        assertEquals(app.getString(R.string.restore_purchases_none), ShadowToast.getTextOfLatestToast())
        BillingStore.addProduct("pro", SUBS)
        BillingStore.addProduct("old", SUBS)
        BillingStore.givePurchase("old")
        page { purchase("old", "p") }
        // Owning "old" does not count, because only the ids passed to initIapProductIds are
        // checked.
        assertEquals("rb(null, { succeeded: false });", page { restorePurchase("rb") })
        BillingStore.givePurchase("pro")
        page { purchase("pro", "p") }
        assertEquals("rc(null, { succeeded: true });", page { restorePurchase("rc") })
        BillingStore.setServiceAvailable(false)
        // With the service unavailable, restore passes 'Error' as the callback's first argument.
        assertEquals("rd('Error', { succeeded: false });", page { restorePurchase("rd") })
    }

    @Test
    fun newPaymentSupportedFollowsTheProductDetailsFeature() {
        assertEquals("n(null, {supported: true});", page { newPaymentSupported("n") })
        BillingStore.setServiceAvailable(false)
        assertEquals("n(null, {supported: false});", page { newPaymentSupported("n") })
    }
}
