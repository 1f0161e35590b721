/*
 * Simulates a billing service in memory so the purchase flow can be run without any payment.
 * connect sets a connected flag after a short delay on the main looper, and startPurchase,
 * queryPurchases and consumePurchase fail at once with an error unless that flag is set, so
 * connect must finish first. A purchase goes through a three-button dialog, and a successful one
 * is stored in an in-memory list that queryPurchases returns and consumePurchase removes from.
 * Apart from the immediate not-connected failures and the dialog's cancel, results reach callbacks
 * through handler posts on the main thread after a delay. disconnect clears both the flag and the
 * stored purchases.
 */
package ir.zaltaza.app.billing

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

/**
 * Mock billing strategy for development and testing.
 * Simulates purchase flow without actual payment processing.
 * 
 * @param context Application or Activity context
 */
class MockBillingStrategy(private val context: Context) : BillingStrategy {
    
    companion object {
        private const val TAG = "MockBillingStrategy"
        /**
         * Applies to query, consume and purchase results; connect uses its own 500 ms delay
         * instead.
         */
        private const val SIMULATED_DELAY_MS = 1000L // Simulate network delay
    }
    
    private var isConnected = false
    /**
     * Bound to the main looper, so every delayed callback runs on the main thread whichever thread
     * called the method.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled only by successful simulated purchases and emptied by consumes or disconnect.
     */
    private val mockPurchases = mutableListOf<Purchase>()
    
    override fun connect(listener: ConnectionListener) {
        Log.d(TAG, "Connecting to mock billing service...")
        
        // Simulate connection delay
        handler.postDelayed({
            // The flag becomes true only here, 500 ms after connect, so calls made before then get
            // the not-connected error.
            isConnected = true
            Log.d(TAG, "Mock billing service connected")
            listener.onConnected()
        }, 500) // Quick connection
    }
    
    override fun disconnect() {
        Log.d(TAG, "Disconnecting from mock billing service")
        isConnected = false
        // Stored purchases are dropped too, so a later connect starts with an empty list.
        mockPurchases.clear()
    }
    
    override fun startPurchase(activity: Activity, sku: String, callback: PurchaseCallback) {
        Log.d(TAG, "Starting mock purchase for SKU: $sku")
        
        // Checked synchronously on the caller's thread, before any dialog is shown.
        if (!isConnected) {
            callback.onFailed(BillingError(
                1001,
                "Mock billing service not connected"
            ))
            return
        }
        
        // Show mock purchase dialog on UI thread
        activity.runOnUiThread {
            // With setCancelable(false) the dialog closes only through one of its three buttons,
            // and each button leads to one callback.
            AlertDialog.Builder(activity)
                .setTitle("Mock Purchase")
                .setMessage("Simulate purchase for: $sku\n\nPrice: ${getMockPrice(sku)}")
                .setPositiveButton("Buy") { dialog, _ ->
                    dialog.dismiss()
                    simulateSuccessfulPurchase(sku, callback)
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                    Log.d(TAG, "Mock purchase cancelled by user")
                    callback.onCancelled()
                }
                .setNeutralButton("Simulate Error") { dialog, _ ->
                    dialog.dismiss()
                    simulateFailedPurchase(callback)
                }
                .setCancelable(false)
                .show()
        }
    }
    
    override fun queryPurchases(callback: QueryCallback) {
        Log.d(TAG, "Querying mock purchases: ${mockPurchases.size} found")
        
        if (!isConnected) {
            callback.onFailed(BillingError(
                1001,
                "Mock billing service not connected"
            ))
            return
        }
        
        // Simulate query delay
        handler.postDelayed({
            // toList hands the callback a snapshot, so later purchases or consumes do not change
            // the list it received.
            callback.onSuccess(mockPurchases.toList())
        }, SIMULATED_DELAY_MS)
    }
    
    override fun consumePurchase(purchase: Purchase, callback: ConsumeCallback) {
        Log.d(TAG, "Consuming mock purchase: ${purchase.orderId}")
        
        if (!isConnected) {
            callback.onFailed(BillingError(
                1001,
                "Mock billing service not connected"
            ))
            return
        }
        
        // Simulate consumption delay
        handler.postDelayed({
            // Matches on purchaseToken alone; if no stored purchase matches, onSuccess is still
            // reported.
            mockPurchases.removeAll { it.purchaseToken == purchase.purchaseToken }
            Log.d(TAG, "Mock purchase consumed successfully")
            callback.onSuccess()
        }, SIMULATED_DELAY_MS)
    }
    
    /**
     * Simulates a successful purchase with mock data.
     */
    private fun simulateSuccessfulPurchase(sku: String, callback: PurchaseCallback) {
        Log.d(TAG, "Simulating successful purchase...")
        
        handler.postDelayed({
            // The order id takes the first 8 characters of a random UUID, which are hex digits,
            // giving for example MOCK_ORDER_ followed by 8 hex digits.
            val purchase = Purchase(
                sku = sku,
                orderId = "MOCK_ORDER_${UUID.randomUUID().toString().take(8)}",
                purchaseToken = "MOCK_TOKEN_${UUID.randomUUID()}",
                purchaseTime = System.currentTimeMillis(),
                signature = "MOCK_SIGNATURE_${UUID.randomUUID()}",
                originalJson = """
                    {
                        "orderId": "MOCK_ORDER_${UUID.randomUUID().toString().take(8)}",
                        "packageName": "${context.packageName}",
                        "productId": "$sku",
                        "purchaseTime": ${System.currentTimeMillis()},
                        "purchaseState": 0,
                        "purchaseToken": "MOCK_TOKEN_${UUID.randomUUID()}",
                        "quantity": 1,
                        "acknowledged": false
                    }
                """.trimIndent()
            )
            
            // Added before onSuccess, so a queryPurchases started from that callback already sees
            // this purchase.
            mockPurchases.add(purchase)
            Log.d(TAG, "Mock purchase successful: ${purchase.orderId}")
            callback.onSuccess(purchase)
        }, SIMULATED_DELAY_MS)
    }
    
    /**
     * Simulates a failed purchase for testing error scenarios.
     */
    private fun simulateFailedPurchase(callback: PurchaseCallback) {
        Log.d(TAG, "Simulating failed purchase...")
        
        handler.postDelayed({
            // Always fails after the delay, with code 1003, which differs from the 1001 used for
            // the not-connected case.
            callback.onFailed(BillingError(
                1003,
                "Mock payment failed (simulated error)"
            ))
        }, SIMULATED_DELAY_MS)
    }
    
    /**
     * Returns mock price for display purposes.
     */
    private fun getMockPrice(sku: String): String {
        // Branches are tested in order with case-sensitive contains, so "pro_yearly" gets the
        // third price, a SKU containing both "monthly" and "yearly" gets the first, and
        // "Pro_Monthly" falls through to "Mock Price".
        return when {
            sku.contains("monthly") -> "218,000 \u062a\u0648\u0645\u0627\u0646 / \u0645\u0627\u0647"
            sku.contains("quarterly") -> "558,000 \u062a\u0648\u0645\u0627\u0646 / 3 \u0645\u0627\u0647"
            sku.contains("yearly") -> "1,988,000 \u062a\u0648\u0645\u0627\u0646 / \u0633\u0627\u0644"
            else -> "Mock Price"
        }
    }
}
