package ir.zaltaza.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import ir.zaltaza.app.billing.BillingManager
import ir.zaltaza.app.billing.InstallerDetector
import ir.zaltaza.app.billing.Purchase

import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript Bridge for Donate page
 * 
 * Provides JavaScript interface for web page to interact with billing:
 * - Query installer store type
 * - Start purchase flow (calls BillingManager)
 * - Get purchased products
 * - Consume purchases
 * - Notify web layer of purchase events
 */
class BillingJsBridge(
    private val webView: WebView,
    private val mainActivity: MainActivity
) {
    
    companion object {
        private const val TAG = "BillingJsBridge"
    }
    
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created on first use, which is always inside a main-handler post, so BillingManager is built
     * on the main thread. Passing this lets it report back through the notify methods.
     */
    private val billingManager by lazy {
        BillingManager(
            mainActivity,
            null,
            this  // Pass bridge for callbacks
        )
    }
    
    /**
     * Expose Android billing as a single store: return "direct" unconditionally.
     */
    @JavascriptInterface
    fun getBillingStore(): String {
        // The page sees a single store type whatever InstallerDetector reports.
        return "direct"
    }
    
    /**
     * Get installer store type for this app instance
     * 
     * @return installer type string, or "unknown" on error
     */
    @JavascriptInterface
    fun getInstallerStore(): String {
        // This runs synchronously on the bridge thread. Any detection exception gives "unknown"
        // rather than reaching the page.
        return try {
            val storeType = InstallerDetector.getInstallerTypeString(mainActivity)
            Log.d(TAG, "getInstallerStore() -> $storeType")
            storeType
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting installer", e)
            "unknown"
        }
    }
    
    /**
     * Start purchase flow for a product
     * 
     * @param sku Product SKU identifier
     */
    @JavascriptInterface
    fun startPurchase(sku: String) {
        Log.d(TAG, "startPurchase() called with sku: $sku")
        
        // This returns to JavaScript at once. The outcome arrives later through the
        // window.__zaltazaBilling* callbacks.
        mainHandler.post {
            try {
                Log.i(TAG, "Starting purchase flow for SKU: $sku")
                billingManager.startPurchase(mainActivity, sku)
            } catch (e: Exception) {
                Log.e(TAG, "Error starting purchase", e)
                notifyPurchaseFailed("خطا در شروع خرید: ${e.message}")
            }
        }
    }
    
    /**
     * Get all purchased products
     */
    @JavascriptInterface
    fun getPurchasedProducts() {
        Log.d(TAG, "getPurchasedProducts() called")
        
        mainHandler.post {
            try {
                Log.i(TAG, "Querying purchased products")
                
                // The catch below covers only exceptions thrown before getPurchasedProducts
                // returns, not those thrown later inside this callback.
                billingManager.getPurchasedProducts { purchases ->
                    Log.d(TAG, "Found ${purchases.size} purchases")
                    
                    val jsonArray = JSONArray()
                    for (purchase in purchases) {
                        val jsonObj = JSONObject().apply {
                            put("sku", purchase.sku)
                            put("orderId", purchase.orderId)
                            put("purchaseToken", purchase.purchaseToken)
                            put("purchaseTime", purchase.purchaseTime)
                            put("signature", purchase.signature)
                            put("originalJson", purchase.originalJson)
                        }
                        jsonArray.put(jsonObj)
                    }
                    
                    val jsonString = jsonArray.toString()
                    // The list goes through the success callback, so the page must tell a JSON
                    // array from a single purchase. No purchases gives "[]".
                    notifyPurchaseSuccess(jsonString)  // Reuse success callback for list
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error querying purchases", e)
                notifyPurchaseFailed("خطا در دریافت خریدها: ${e.message}")
            }
        }
    }
    
    /**
     * Consume a purchase
     * 
     * @param purchaseJson Purchase JSON object as string
     */
    @JavascriptInterface
    fun consumePurchase(purchaseJson: String) {
        Log.d(TAG, "consumePurchase() called")
        
        mainHandler.post {
            try {
                // Malformed JSON throws here and is reported below as consumed(false).
                val json = JSONObject(purchaseJson)
                
                // opt* never throws on missing keys. Absent strings become "" and an absent
                // purchaseTime becomes 0, which is why the empty-token check follows.
                val purchase = Purchase(
                    sku = json.optString("sku"),
                    orderId = json.optString("orderId"),
                    purchaseToken = json.optString("purchaseToken"),
                    purchaseTime = json.optLong("purchaseTime"),
                    signature = json.optString("signature"),
                    originalJson = json.optString("originalJson")
                )
                
                if (purchase.purchaseToken.isEmpty()) {
                    Log.w(TAG, "consumePurchase: missing purchaseToken")
                    notifyPurchaseConsumed(false)
                    // This exits only the posted lambda, not consumePurchase.
                    return@post
                }

                billingManager.consumePurchase(purchase) { ok, msg ->
                    if (!ok) {
                        Log.e(TAG, "Consume failed: $msg")
                    }
                    notifyPurchaseConsumed(ok)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error consuming purchase", e)
                notifyPurchaseConsumed(false)
            }
        }
    }
    
    // ===== Callbacks from BillingManager =====
    
    /**
     * Notify web layer that purchase succeeded
     */
    fun notifyPurchaseSuccess(purchaseData: String) {
        // The payload is placed inside a single-quoted JS literal, so it must be escaped. The page
        // receives a string and has to parse it itself.
        executeJavaScript(
            "window.__zaltazaBillingSuccess && window.__zaltazaBillingSuccess('${sanitizeJsonForJavaScript(purchaseData)}')"
        )
        Log.d(TAG, "Notified web layer of purchase success")
    }
    
    /**
     * Notify web layer that purchase failed
     */
    fun notifyPurchaseFailed(error: String) {
        executeJavaScript(
            "window.__zaltazaBillingFailed && window.__zaltazaBillingFailed('${sanitizeStringForJavaScript(error)}')"
        )
        Log.d(TAG, "Notified web layer of purchase failure: $error")
    }
    
    /**
     * Notify web layer that user cancelled
     */
    fun notifyPurchaseCancelled() {
        // The && guard makes this a no-op when the page has not defined the handler.
        executeJavaScript(
            "window.__zaltazaBillingCancelled && window.__zaltazaBillingCancelled()"
        )
        Log.d(TAG, "Notified web layer of purchase cancellation")
    }
    
    /**
     * Notify web layer that purchase was consumed
     */
    fun notifyPurchaseConsumed(ok: Boolean) {
        // Kotlin renders the Boolean as a bare true or false literal, so it needs no escaping.
        executeJavaScript(
            "window.__zaltazaBillingConsumed && window.__zaltazaBillingConsumed(${ok})"
        )
        Log.d(TAG, "Notified web layer of purchase consumption: ok=$ok")
    }
    
    // ===== Internal helpers =====
    
    /**
     * Execute JavaScript code on the WebView
     */
    private fun executeJavaScript(jsCode: String) {
        // This always posts, even from the main thread, so callers on any thread can use it. The
        // script runs after the current main-thread task.
        mainHandler.post {
            try {
                webView.evaluateJavascript(jsCode, null)
            } catch (e: Exception) {
                Log.e(TAG, "Error executing JavaScript: $jsCode", e)
            }
        }
    }
    
    /**
     * Sanitize JSON string for JavaScript
     */
    private fun sanitizeJsonForJavaScript(json: String): String {
        // Backslashes must be doubled first. Example: a'b becomes a\'b. Done in the other order,
        // the added \ would become \\ and the quote would end the literal.
        return json
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }
    
    /**
     * Sanitize string for JavaScript
     */
    private fun sanitizeStringForJavaScript(text: String): String {
        // These are the same rules and order as sanitizeJsonForJavaScript.
        return text
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }
}
