package ir.zaltaza.app.billing

/**
 * Callback interface for purchase operations.
 */
interface PurchaseCallback {
    /**
     * Called when purchase completes successfully.
     * 
     * @param purchase Purchase object with transaction details
     */
    fun onSuccess(purchase: Purchase)
    
    /**
     * Called when purchase fails.
     * 
     * @param error BillingError with details about the failure
     */
    fun onFailed(error: BillingError)
    
    /**
     * Called when user cancels the purchase flow.
     */
    fun onCancelled()
}
