/*
 * Defines the billing operations BillingManager calls, connecting before purchase, query or
 * consume and reporting each result through a callback.
 */
package ir.zaltaza.app.billing

import android.app.Activity

interface BillingStrategy {
    fun startPurchase(activity: Activity, sku: String, callback: PurchaseCallback)
    fun queryPurchases(callback: QueryCallback)
    fun consumePurchase(purchase: Purchase, callback: ConsumeCallback)
    fun connect(listener: ConnectionListener)
    fun disconnect()
}
