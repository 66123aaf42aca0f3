/*
 * Shows the in-app purchase screen. It reports the current purchase count, lists purchasable
 * products from BillingManager and starts a purchase when a row's button is pressed. onCreate
 * builds the manager, registers the purchase-completed callback and then calls setup. Only a
 * successful setup triggers the count query and the product query, and the product query feeds
 * setupItemList and BillingListItemAdapter. Setup errors, product-query errors, failed purchases,
 * pending purchases and successful purchases all lead to finishMe, while a user cancel leaves the
 * screen open.
 */
package jp.tellevan.varietystatusviewer.ui.activities

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.SkuDetails
import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.misc.BillingManager
import jp.tellevan.varietystatusviewer.misc.CustomDialogHelper
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper

class BillingActivity: AppCompatActivity() {
    /**
     * Assigned in onCreate before any callback can run; onDestroy calls dispose on it.
     */
    private lateinit var _billingManager: BillingManager

    // ********************************************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)

        val noPurchaseLabel = findViewById<TextView>(R.id.billing_noPurchasableItems)
        val itemListView = findViewById<ListView>(R.id.billing_itemList)

        // The list starts visible and the "no purchasable items" label hidden; only a count above
        // 99 swaps them.
        noPurchaseLabel.visibility = View.GONE
        itemListView.visibility = View.VISIBLE

        findViewById<ImageButton>(R.id.billing_helpShow).setOnClickListener {
            CustomDialogHelper.showHelpDialog(this, true, 2)
        }

        // Shows "--" in the {COUNT} slot until getAvailableCount answers.
        updatePurchaseStateView("--")


        _billingManager = BillingManager(this)
        // Registered before setup, so results of purchases started from the list are routed to
        // doPurchasesCompletedProcess.
        _billingManager.setOnPurchaseCompleted{ isSucceeded, abortReason, abortReasonText ->
            doPurchasesCompletedProcess(isSucceeded, abortReason, abortReasonText)
        }


        _billingManager.setup { isSucceeded, failedReasonText ->
            if (isSucceeded)
            {
                // Both queries are started here without waiting on each other, so the code does
                // not fix which callback runs first.
                _billingManager.getAvailableCount { count ->
                    if (count > 99)
                    {
                        val noPurchaseLabel = findViewById<TextView>(R.id.billing_noPurchasableItems)
                        val itemListView = findViewById<ListView>(R.id.billing_itemList)

                        noPurchaseLabel.visibility = View.VISIBLE
                        itemListView.visibility = View.GONE

                        updatePurchaseStateView(resources.getString(R.string.unlimited))
                    }
                    else
                    {
                        updatePurchaseStateView(count.toString())
                    }
                }

                _billingManager.getPurchasableSkuDetails{ isCompleted, purchasableItems, errorText ->
                    if (isCompleted)
                    {
                        setupItemList(purchasableItems)
                    }
                    else
                    {
                        // The message is the localized text, a blank line, then the manager's
                        // error text in brackets.
                        doErrorProcess(resources.getString(R.string.billing_unavailable) + " \n\n[${errorText}]")
                    }
                }
            }
            else
            {
                doErrorProcess(resources.getString(R.string.billing_unavailable) + " \n\n[${failedReasonText} ]")
            }
        }
    }

    override fun onDestroy() {
        // Releases the manager before the activity itself is torn down.
        _billingManager.dispose()
        super.onDestroy()
    }

    // ********************************************************************************************

    private fun doPurchasesCompletedProcess(isSucceeded: Boolean, abortReason: BillingManager.PurchaseAbortReason, abortReasonText: String) {
        // A cancel returns without a dialog, so the list stays usable for another attempt.
        if (abortReason == BillingManager.PurchaseAbortReason.UserCancel)
        {
            // 購入がキャンセルされた場合は何もせずに帰る
            return
        }

        // A pending purchase still closes the screen, but only once the dialog is dismissed.
        if (abortReason == BillingManager.PurchaseAbortReason.PendingState)
        {
            // 購入ペンディング時
            AlertDialog.Builder(this)
                .setTitle(R.string.billing_purchase_pending_dialog_title)
                .setMessage(R.string.billing_pending_on_purchase_process)
                .setPositiveButton(R.string.dialog_ok, null)
                .setOnDismissListener { finishMe() }
                .show()
            return
        }

        // A success closes the screen at once, with no confirmation dialog.
        if (isSucceeded) {
            finishMe()
        }
        else
        {
            doErrorProcess(resources.getString(R.string.billing_error_on_purchase_process) + " \n\n[${abortReasonText}]")
        }
    }

    /**
     * The OK button has no listener of its own; any dismissal, including OK, runs finishMe, so
     * every error ends the activity.
     */
    private fun doErrorProcess(message: String) {

        AlertDialog.Builder(this)
            .setTitle(R.string.billing_disabled_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok, null)
            .setOnDismissListener { finishMe() }
            .show()

    }

    private fun finishMe() {
        // SDK Level 21 (Android 5.0) 以上であればタスクをきれいに終了させる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above this also removes the task from the recent apps list.
            finishAndRemoveTask()
        } else {
            finish()
        }
    }

    /**
     * A flag read from default SharedPreferences through SharedPreferenceHelper decides whether
     * each row also shows raw product fields.
     */
    private fun setupItemList(skuDetailsList: List<SkuDetails>) {
        val sh = SharedPreferenceHelper()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val showItemDetailForDev = sh.loadIsShowSellingItemDetail(preferences)

        val adapter = BillingListItemAdapter(this, skuDetailsList, showItemDetailForDev)
        // The click only starts the flow; its outcome arrives later through the callback set with
        // setOnPurchaseCompleted.
        adapter.onPurchaseClicked = { skuDetails ->
            _billingManager.doPurchaseProcess(this, skuDetails)
        }

        val itemListView = findViewById<ListView>(R.id.billing_itemList)
        itemListView.adapter = adapter
    }

    private fun updatePurchaseStateView(text: String) {
        // Example: a template containing {COUNT} with text "5" gets the placeholder replaced by
        // "5".
        findViewById<TextView>(R.id.billing_purchaseState).text = resources
            .getString(R.string.currentPurchaseState)
            .replace("{COUNT}", text)
    }

    // ********************************************************************************************

    class BillingListItemAdapter(
        context: Context,
        private val items: List<SkuDetails>,
        private val showItemDetailForDev: Boolean
    ) : BaseAdapter() {
        /**
         * Built once from the activity context and reused for every row.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Defaults to a no-op, so a click before the activity assigns a handler does nothing.
         */
        var onPurchaseClicked: ((skuDetails: SkuDetails) -> Unit) = {skuDetails ->  }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): SkuDetails {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // Row ids are just positions, so they are not stable across list changes.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = getItem(position)
            // A recycled convertView is reused; otherwise a new row is inflated with its holder.
            val view = convertView ?: createView(parent)
            // The cast relies on createView having stored a ViewHolder in the tag of every row it
            // builds.
            val holder = view.tag as ViewHolder
            // Rebound on every call, since recycled rows show a different item
            holder.purchaseButton.setOnClickListener {
                onPurchaseClicked(item)
            }
            holder.title.text = item.title
            holder.price.text = item.price
            holder.description.text = item.description
            if (showItemDetailForDev) {
                // Developer line listing sku, type and the three price fields of the item.
                holder.descriptionForDev.text = ("sku:${item.sku}, type:${item.type}, price:${item.price}, originalPrice:${item.originalPrice}, introductoryPrice:${item.introductoryPrice}")
            } else {
                holder.descriptionForDev.visibility = View.GONE
            }

            return view
        }

        private fun createView(parent: ViewGroup?): View {
            // attachToRoot is false because the ListView attaches the returned row itself.
            val view = inflater.inflate(R.layout.listview_billing_row_item, parent, false)
            val holder = ViewHolder(view)
            view.tag = holder
            return view
        }

        /**
         * Looks up the row's child views once per inflated row, so getView avoids repeated
         * findViewById calls.
         */
        private class ViewHolder(view: View) {
            val title: TextView = view.findViewById(R.id.billingItemRowTitle)
            val price: TextView = view.findViewById(R.id.billingItemRowPrice)
            val description: TextView = view.findViewById(R.id.billingItemRowDescription)
            val descriptionForDev: TextView = view.findViewById(R.id.billingItemRowAllDescriptionForDev)
            val purchaseButton: Button = view.findViewById(R.id.billingItemRowPurchaseButton)
        }
    }
}
