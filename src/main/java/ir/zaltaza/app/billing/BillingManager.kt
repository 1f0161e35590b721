package ir.zaltaza.app.billing

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * BillingManager is the main entry point for all billing operations in the app.
 * 
 * Uses compile-time flavor selection via BillingProvider:
 * - Direct flavor: MockBillingStrategy
 * 
 * Usage:
 * ```
 * val billingManager = BillingManager(context)
 * billingManager.startPurchase(activity, "product_sku")
 * ```
 */
class BillingManager(
    private val context: Context,
    private val purchaseListener: PurchaseListener? = null,
    private val jsBridge: Any? = null
) {

    companion object {
        private const val TAG = "BillingManager"
    }

    /**
     * Set true only inside a ConnectionListener.onConnected and reset only by onDestroy, so a
     * failed connect leaves it false and the next call tries again.
     */
    private var isConnected: Boolean = false

    // Detect installer type - used for logging and diagnostics
    // Strategy is selected at compile-time via BillingProvider
    private val installerType: InstallerType by lazy {
        // Runs on first read. InstallerDetector caches its result for the whole process, so later
        // managers get the first detection.
        detectInstaller()
    }

    // Get the appropriate billing strategy - compile-time selected
    private val strategy: BillingStrategy? by lazy {
        Log.i(TAG, "Creating billing strategy via BillingProvider (flavor-specific)")
        // Built on first read, which may be from onDestroy or isBillingAvailable. createStrategy
        // returns a new MockBillingStrategy each time it is called.
        BillingProvider.createStrategy(context)
    }

    /**
     * Start the purchase flow for a specific product
     * 
     * @param activity The activity to use for the purchase flow
     * @param sku The product SKU to purchase
     */
    fun startPurchase(activity: Activity, sku: String) {
        Log.d(TAG, "startPurchase called with sku: $sku, installer: $installerType")

        if (strategy == null) {
            Log.w(TAG, "No billing strategy available for installer: $installerType")
            
            // Handle specific installer type
            when (installerType) {
                InstallerType.DIRECT, InstallerType.UNKNOWN -> {
                    Log.w(TAG, "No billing strategy available for installer type: $installerType")
                    Log.w(TAG, "User should use web payment gateway (Zibal)")
                }
                InstallerType.MYKET, InstallerType.CAFEBAZAAR -> {
                    Log.w(TAG, "Billing strategy exists but not connected yet")
                }
            }
            return
        }

        // Connect if not already connected
        val currentStrategy = strategy ?: run {
            Log.w(TAG, "No billing strategy available for this installer")
            return
        }
        
        // The flag changes only in onConnected, so a call made while an earlier connect is still
        // pending starts another connect.
        if (!isConnected) {
            Log.i(TAG, "Connecting to billing service before purchase")
            currentStrategy.connect(object : ConnectionListener {
                override fun onConnected() {
                    isConnected = true
                    Log.i(TAG, "Connected to billing service, starting purchase")
                    performPurchase(activity, sku)
                }

                // The failure reaches the bridge and purchaseListener as a failed purchase.
                override fun onConnectionFailed(error: BillingError) {
                    Log.e(TAG, "Failed to connect to billing service: ${error.detailedMessage}")
                    try {
                        jsBridge?.javaClass?.getMethod("notifyPurchaseFailed", String::class.java)
                            ?.invoke(jsBridge, error.userMessage)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to notify bridge of failure", e)
                    }
                    purchaseListener?.onPurchaseFailure(error.userMessage)
                }
            })
        } else {
            performPurchase(activity, sku)
        }
    }

    /**
     * Internal method to perform the actual purchase
     */
    private fun performPurchase(activity: Activity, sku: String) {
        strategy?.startPurchase(activity, sku, object : PurchaseCallback {
            override fun onSuccess(purchase: Purchase) {
                Log.i(TAG, "Purchase successful: ${purchase.sku}")
                
                // Notify WebView via JavaScript bridge
                try {
                    // The bridge needs a public notifyPurchaseSuccess(String). If it is missing,
                    // the exception is logged and purchaseListener is still notified. originalJson
                    // goes in unquoted and must itself be valid JSON. The signature has its quotes
                    // and newlines escaped so it stays a JSON string.
                    jsBridge?.javaClass?.getMethod("notifyPurchaseSuccess", String::class.java)
                        ?.invoke(jsBridge, """
                            {
                                "sku": "${purchase.sku}",
                                "orderId": "${purchase.orderId}",
                                "purchaseToken": "${purchase.purchaseToken}",
                                "purchaseTime": ${purchase.purchaseTime},
                                "signature": "${purchase.signature.replace("\"", "\\\"").replace("\n", "\\n")}",
                                "originalJson": ${purchase.originalJson}
                            }
                        """.trimIndent())
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to notify bridge of success", e)
                }
                
                // Also notify listener if set
                purchaseListener?.onPurchaseSuccess(purchase)
            }

            override fun onFailed(error: BillingError) {
                Log.e(TAG, "Purchase failed: ${error.detailedMessage}")
                
                // Notify WebView via JavaScript bridge
                try {
                    // Only userMessage reaches the bridge and the listener. detailedMessage stays
                    // in the log.
                    jsBridge?.javaClass?.getMethod("notifyPurchaseFailed", String::class.java)
                        ?.invoke(jsBridge, error.userMessage)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to notify bridge of failure", e)
                }
                
                // Also notify listener if set
                purchaseListener?.onPurchaseFailure(error.userMessage)
            }

            override fun onCancelled() {
                Log.i(TAG, "Purchase cancelled by user")
                
                // Notify WebView via JavaScript bridge
                try {
                    // Looked up with no parameters, unlike the success and failure methods.
                    jsBridge?.javaClass?.getMethod("notifyPurchaseCancelled")
                        ?.invoke(jsBridge)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to notify bridge of cancellation", e)
                }
                
                // Also notify listener if set
                purchaseListener?.onPurchaseCancelled()
            }
        })
    }

    /**
     * Query all previous purchases
     * 
     * @param callback Callback to receive the list of purchases
     */
    fun getPurchasedProducts(callback: (List<Purchase>) -> Unit) {
        Log.d(TAG, "getPurchasedProducts called, installer: $installerType")
        
        // Every failure path ends in an empty list, so a missing strategy, a connect failure or a
        // query failure looks the same as having no purchases.
        if (strategy == null) {
            Log.w(TAG, "No billing strategy available for installer: $installerType")
            callback(emptyList())
            return
        }

        // Connect if not already connected
        val currentStrategy = strategy ?: run {
            Log.w(TAG, "No billing strategy available")
            callback(emptyList())
            return
        }
        
        if (!isConnected) {
            Log.i(TAG, "Connecting to billing service before querying purchases")
            currentStrategy.connect(object : ConnectionListener {
                override fun onConnected() {
                    isConnected = true
                    Log.i(TAG, "Connected to billing service, querying purchases")
                    performQueryPurchases(callback)
                }

                override fun onConnectionFailed(error: BillingError) {
                    Log.e(TAG, "Failed to connect to billing service: ${error.detailedMessage}")
                    callback(emptyList())
                }
            })
        } else {
            performQueryPurchases(callback)
        }
    }

    private fun performQueryPurchases(callback: (List<Purchase>) -> Unit) {
        strategy?.queryPurchases(object : QueryCallback {
            override fun onSuccess(purchases: List<Purchase>) {
                Log.i(TAG, "Query successful, found ${purchases.size} purchases")
                callback(purchases)
            }

            override fun onFailed(error: BillingError) {
                Log.e(TAG, "Query failed: ${error.detailedMessage}")
                callback(emptyList())
            }
        })
    }

    /**
     * Consume a purchase
     * 
    * @param purchase The purchase to consume
    * @param onResult Callback to receive the consume result and optional error message
     */
    fun consumePurchase(purchase: Purchase, onResult: (Boolean, String?) -> Unit) {
        Log.d(TAG, "consumePurchase called for: ${purchase.sku}")

       // Unlike startPurchase, a missing strategy is reported to the caller as a failure with a
       // message.
       val currentStrategy = strategy ?: run {
            Log.w(TAG, "No billing strategy available to consume")
           onResult(false, "billing strategy unavailable")
            return
        }
        
        // Wrapped so the same consume runs either right away or after a successful connect.
        val consume: () -> Unit = {
            currentStrategy.consumePurchase(purchase, object : ConsumeCallback {
                override fun onSuccess() {
                    Log.i(TAG, "Purchase consumed: ${purchase.sku}")
                   onResult(true, null)
                }

                override fun onFailed(error: BillingError) {
                    Log.e(TAG, "Consume failed: ${error.detailedMessage}")
                   onResult(false, error.userMessage)
                }
            })
        }

        if (!isConnected) {
            Log.i(TAG, "Connecting to billing service before consume")
            currentStrategy.connect(object : ConnectionListener {
                override fun onConnected() {
                    isConnected = true
                    consume()
                }

                override fun onConnectionFailed(error: BillingError) {
                    Log.e(TAG, "Failed to connect for consume: ${error.detailedMessage}")
                   onResult(false, error.userMessage)
                }
            })
        } else {
            consume()
        }
    }

    /**
     * This only reconnects. It does not retry a purchase, query or consume whose connect failed
     * earlier.
     */
    fun onResume() {
        Log.d(TAG, "onResume called")
        // Reconnect if needed
        strategy?.let { currentStrategy ->
            if (!isConnected) {
                Log.i(TAG, "Reconnecting to billing service on resume")
                currentStrategy.connect(object : ConnectionListener {
                    override fun onConnected() {
                        isConnected = true
                        Log.i(TAG, "Reconnected to billing service")
                    }

                    override fun onConnectionFailed(error: BillingError) {
                        Log.e(TAG, "Failed to reconnect: ${error.detailedMessage}")
                    }
                })
            }
        }
    }

    /**
     * Called when the activity is destroyed
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy called")
        // Reading strategy here creates it if nothing used it before. disconnect is skipped unless
        // a connect has succeeded.
        strategy?.let { currentStrategy ->
            if (isConnected) {
                Log.i(TAG, "Disconnecting from billing service")
                currentStrategy.disconnect()
                // Reset so the next operation on this manager connects again.
                isConnected = false
            }
        }
    }

    /**
     * Get the detected installer type (for logging/debugging)
     */
    fun getCurrentInstallerType(): InstallerType {
        return installerType
    }

    /**
     * Check if billing is available for current configuration
     */
    fun isBillingAvailable(): Boolean {
        // True whenever a strategy object exists. It says nothing about the connection; see
        // isConnectedToBillingService.
        val available = strategy != null
        Log.d(TAG, "isBillingAvailable: $available (installer: $installerType)")
        return available
    }

    /**
     * Check if currently connected to billing service
     */
    fun isConnectedToBillingService(): Boolean {
        return isConnected
    }
    
    /**
     * Detect the installer type
     * Used primarily for logging/debugging
     * Actual strategy selection is done at compile-time via BillingProvider
     */
    fun detectInstaller(): InstallerType {
        // InstallerDetector returns the first detection on every later call until clearCache.
        val detected = InstallerDetector.detect(context)
        Log.i(TAG, "Detected installer: $detected")
        return detected
    }
}
