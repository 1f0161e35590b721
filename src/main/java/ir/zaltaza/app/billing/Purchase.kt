package ir.zaltaza.app.billing

/**
 * Data class representing a successful purchase transaction.
 * 
 * @property sku Product identifier
 * @property orderId Unique order identifier
 * @property purchaseToken Purchase token
 * @property purchaseTime Timestamp of purchase (milliseconds since epoch)
 * @property signature Signature for verification
 * @property originalJson Original billing response JSON
 */
data class Purchase(
    val sku: String,
    val orderId: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val signature: String,
    val originalJson: String
) {
    /**
     * Validates that the purchase data is complete.
     * 
     * @return true if all string fields are non-empty
     */
    fun isValid(): Boolean {
        // Only emptiness is checked: a blank string such as " " passes, and purchaseTime is not
        // checked, so 0 passes.
        return sku.isNotEmpty() &&
               orderId.isNotEmpty() &&
               purchaseToken.isNotEmpty() &&
               signature.isNotEmpty() &&
               originalJson.isNotEmpty()
    }
}
