package ir.zaltaza.app.billing

/**
 * Callback interface for query purchase operations.
 */
interface QueryCallback {
    /**
     * Called when query completes successfully.
     * 
     * @param purchases List of purchases
     */
    fun onSuccess(purchases: List<Purchase>)
    
    /**
     * Called when query fails.
     * 
     * @param error BillingError with details about the failure
     */
    fun onFailed(error: BillingError)
}
