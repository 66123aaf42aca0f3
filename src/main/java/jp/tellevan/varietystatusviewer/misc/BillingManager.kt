/*
 * Connects to Google Play Billing to sell the items that add profile slots, turns owned purchases
 * into a stored slot count, and reports outcomes on the UI thread. setup must succeed before
 * queries or purchases are used, and dispose ends the connection. A purchase started by
 * doPurchaseProcess returns through the purchases listener, which acknowledges it and then runs
 * getAvailableCount, so the stored count and the count-changed broadcast are updated before the
 * caller's completion listener hears of success.
 */
package jp.tellevan.varietystatusviewer.misc

import android.app.Activity
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * Wraps the billing client for the in-app items that add profile slots. Callbacks run on the main
 * thread.
 */
class BillingManager(private val activity: Activity) {

    /**
     * None comes only with success; UserCancel when the user backs out; PendingState when any
     * returned purchase is pending; Error for any other failed response, an OK response without
     * purchases, or a failed acknowledgement.
     */
    enum class PurchaseAbortReason { None, UserCancel, PendingState, Error }

    /**
     * While this is null, reportPurchase drops the outcome.
     */
    private var _onPurchaseCompleted: ((Boolean, PurchaseAbortReason, String) -> Unit)? = null

    /**
     * Branches are tried in order, so a cancel wins over everything. One pending purchase makes
     * the whole batch report PendingState and nothing is acknowledged here; a later
     * getAvailableCount acknowledges it once it is PURCHASED.
     */
    private val _purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        val purchaseList = purchases.orEmpty()
        when {
            billingResult.responseCode == BillingResponseCode.USER_CANCELED ->
                reportPurchase(false, PurchaseAbortReason.UserCancel, billingResult.debugMessage)
            // An OK result with a null or empty purchase list also counts as Error.
            billingResult.responseCode != BillingResponseCode.OK || purchaseList.isEmpty() ->
                reportPurchase(false, PurchaseAbortReason.Error, billingResult.debugMessage)
            purchaseList.any { it.purchaseState == Purchase.PurchaseState.PENDING } ->
                reportPurchase(false, PurchaseAbortReason.PendingState, "")
            else -> acknowledge(purchaseList) { failedResult ->
                if (failedResult == null) {
                    // Stores the new count before the caller hears of the purchase.
                    getAvailableCount { reportPurchase(true, PurchaseAbortReason.None, "") }
                } else {
                    reportPurchase(false, PurchaseAbortReason.Error, failedResult.debugMessage)
                }
            }
        }
    }

    /**
     * Built with the manager, so every purchase flow result of this instance reaches
     * _purchasesUpdatedListener. Pending purchases are enabled, hence the listener's PendingState
     * branch.
     */
    private val _billingClient = BillingClient.newBuilder(activity)
        .setListener(_purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    fun setup(callback: (isSucceeded: Boolean, failedReasonText: String) -> Unit) {
        _billingClient.startConnection(object : BillingClientStateListener {
            // Keeps a disconnect after a finished setup, or a second disconnect, from calling back
            // again.
            private var isFinished = false

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                isFinished = true
                // Unlike the query and purchase callbacks, this one is not posted through
                // runOnUiThread.
                callback(billingResult.responseCode == BillingResponseCode.OK, billingResult.debugMessage)
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect after a finished setup is not a setup failure.
                if (!isFinished) {
                    isFinished = true
                    callback(false, "Billing service disconnected.")
                }
            }
        })
    }

    fun setOnPurchaseCompleted(l: (isSucceeded: Boolean, abortReason: PurchaseAbortReason, abortReasonText: String) -> Unit) {
        _onPurchaseCompleted = l
    }

    /**
     * Reports the free count plus what the owned items grant. The purchased part is stored, and
     * kept as stored when the query fails.
     */
    fun getAvailableCount(callback: (Int) -> Unit) {
        _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
            val pref = PreferenceManager.getDefaultSharedPreferences(activity)
            val helper = SharedPreferenceHelper()
            // With nothing stored this is 0, so a failed first query reports only the free count.
            val storedCount = helper.loadPurchasedAvailableCount(pref)
            var purchasedCount = storedCount

            if (billingResult.responseCode == BillingResponseCode.OK) {
                // Purchases finished while the app was away still need their acknowledgement.
                acknowledge(purchases) { }
                // Pending purchases and unknown skus add nothing. Example: one profile_add_1 and
                // one profile_add_3 purchase give 1 + 3 = 4; profile_unlimited alone gives 100.
                purchasedCount = purchases
                    .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .sumOf { purchase -> purchase.skus.sumOf { PRODUCT_COUNTS[it] ?: 0 } }

                // Saving and broadcasting only on a change keeps repeated calls quiet; the save
                // commits before the broadcast, so a receiver reading the preference sees the new
                // count.
                if (purchasedCount != storedCount) {
                    helper.savePurchasedAvailableCount(pref.edit(), purchasedCount)
                    LocalBroadcastManager.getInstance(activity)
                        .sendBroadcast(Intent(CommonDefine.BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED))
                }
            }

            // Runs whether or not the query succeeded; with 4 purchased slots the caller gets
            // FREE_AVAILABLE_COUNT + 4.
            activity.runOnUiThread { callback(CommonDefine.FREE_AVAILABLE_COUNT + purchasedCount) }
        }
    }

    fun getPurchasableSkuDetails(callback: (isCompleted: Boolean, skuDetailsList: List<SkuDetails>, errorText: String) -> Unit) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(PRODUCT_COUNTS.keys.toList())
            .setType(BillingClient.SkuType.INAPP)
            .build()

        _billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val list = skuDetailsList.orEmpty().sortedBy { PRODUCT_COUNTS[it.sku] ?: 0 }
            activity.runOnUiThread {
                callback(billingResult.responseCode == BillingResponseCode.OK, list, billingResult.debugMessage)
            }
        }
    }

    /**
     * The outcome, including a failed launch, arrives through the purchases listener.
     */
    fun doPurchaseProcess(activity: Activity, skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The flow runs on the activity passed here, while reportPurchase posts through the
        // constructor's activity.
        _billingClient.launchBillingFlow(activity, params)
    }

    /**
     * Consumes every owned item. The map holds one result per purchase token, or the failed query
     * under "query".
     */
    fun consumeAllItemsForDev(callback: (Map<String, BillingResult?>) -> Unit) {
        _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
            val resultMap = HashMap<String, BillingResult?>()
            // Consumed items no longer count as owned, so done first recomputes the stored count;
            // the callback therefore runs on the UI thread.
            val done = { getAvailableCount { callback(resultMap) } }

            if (billingResult.responseCode != BillingResponseCode.OK) {
                resultMap["query"] = billingResult
                done()
            } else if (purchases.isEmpty()) {
                done()
            } else {
                // Counts down as consume results arrive; done runs once, after the last, e.g. the
                // third of three.
                var remaining = purchases.size
                for (purchase in purchases) {
                    // Pre-filled so every token is in the map even before its result arrives.
                    resultMap[purchase.purchaseToken] = null
                    val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    _billingClient.consumeAsync(params) { consumeResult, purchaseToken ->
                        resultMap[purchaseToken] = consumeResult
                        remaining--
                        if (remaining == 0) done()
                    }
                }
            }
        }
    }

    fun dispose() {
        _billingClient.endConnection()
    }

    /**
     * Acknowledges the purchased, unacknowledged items. The callback gets null when all went well,
     * otherwise the last failed result.
     */
    private fun acknowledge(purchases: List<Purchase>, callback: (BillingResult?) -> Unit) {
        // Pending and already acknowledged purchases are skipped.
        val targets = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
        if (targets.isEmpty()) {
            // The callback then runs before acknowledge returns.
            callback(null)
            return
        }

        // The callback fires once every acknowledgement has answered, with failedResult holding
        // the latest failure in arrival order.
        var remaining = targets.size
        var failedResult: BillingResult? = null
        for (purchase in targets) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            _billingClient.acknowledgePurchase(params) { billingResult ->
                if (billingResult.responseCode != BillingResponseCode.OK) failedResult = billingResult
                remaining--
                if (remaining == 0) callback(failedResult)
            }
        }
    }

    /**
     * Posted to the UI thread, so the listener set at that moment receives the outcome.
     */
    private fun reportPurchase(isSucceeded: Boolean, abortReason: PurchaseAbortReason, abortReasonText: String) {
        activity.runOnUiThread { _onPurchaseCompleted?.invoke(isSucceeded, abortReason, abortReasonText) }
    }

    companion object {

        /**
         * Product ids and the profile slots each grants. A total over 99 counts as unlimited.
         */
        val PRODUCT_COUNTS = mapOf(
            "profile_add_1" to 1,
            "profile_add_3" to 3,
            "profile_unlimited" to 100
        )
    }
}
