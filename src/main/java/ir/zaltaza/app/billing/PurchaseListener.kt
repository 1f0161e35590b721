package ir.zaltaza.app.billing

/**
 * Callback interface for purchase events.
 * Used to notify the application about purchase outcomes.
 */
interface PurchaseListener {
    /**
     * Called when a purchase is successfully completed.
     * 
     * @param purchase The completed purchase details
     */
    fun onPurchaseSuccess(purchase: Purchase)
    
    /**
     * Called when a purchase fails.
     * 
     * @param error Error message describing the failure
     */
    fun onPurchaseFailure(error: String)
    
    /**
     * Called when the user cancels the purchase.
     */
    fun onPurchaseCancelled()
}
