/*
 * Describes a failed billing operation as a numeric code, a message for the user and an optional
 * underlying Throwable. The companion object holds the code constants and factory methods, each of
 * which fixes one code together with its matching Persian text, so a caller gets a consistent pair
 * from a single call. userMessage returns the text for display, while detailedMessage packs all
 * three fields into one line for logging.
 */
package ir.zaltaza.app.billing

/**
 * Error information for billing operations
 */
data class BillingError(
    val code: Int,
    val message: String,
    val originalError: Throwable? = null
) {
    
    /**
     * Get user-friendly error message in Persian
     */
    val userMessage: String get() {
        // Returns message unchanged, so any text given to the constructor, not only the factory
        // texts, is what the user sees.
        return message
    }
    
    /**
     * Get detailed error message for logging
     */
    val detailedMessage: String get() {
        // Only the cause's own message is included, not its type or stack trace; with no cause the
        // line ends in originalError=null, for example BillingError(code=1007, message='...',
        // originalError=null).
        return "BillingError(code=$code, message='$message', originalError=${originalError?.message})"
    }
    
    /**
     * The codes are distinct; ERROR_UNKNOWN uses 1999, set apart from the run 1001 to 1007.
     */
    companion object {
        // Error codes
        const val ERROR_CONNECTION_FAILED = 1001
        const val ERROR_USER_CANCELLED = 1002
        const val ERROR_PAYMENT_FAILED = 1003
        const val ERROR_ITEM_UNAVAILABLE = 1004
        const val ERROR_ITEM_ALREADY_OWNED = 1005
        const val ERROR_VERIFICATION_FAILED = 1006
        const val ERROR_NETWORK = 1007
        const val ERROR_UNKNOWN = 1999
        
        /**
         * Create error for connection failure
         */
        fun connectionFailed(originalError: Throwable? = null): BillingError {
            return BillingError(
                code = ERROR_CONNECTION_FAILED,
                message = "اتصال به استور برقرار نشد. لطفا دوباره تلاش کنید.",
                originalError = originalError
            )
        }
        
        /**
         * Create error for user cancellation
         */
        fun userCancelled(): BillingError {
            // Unlike the other factories, this one accepts no cause, so its originalError is
            // always null.
            return BillingError(
                code = ERROR_USER_CANCELLED,
                message = "خرید لغو شد."
            )
        }
        
        /**
         * Create error for payment failure
         */
        fun paymentFailed(originalError: Throwable? = null): BillingError {
            return BillingError(
                code = ERROR_PAYMENT_FAILED,
                message = "پرداخت ناموفق بود. لطفا دوباره تلاش کنید.",
                originalError = originalError
            )
        }
        
        /**
         * Create error for verification failure
         */
        fun verificationFailed(originalError: Throwable? = null): BillingError {
            return BillingError(
                code = ERROR_VERIFICATION_FAILED,
                message = "تأیید خرید با مشکل مواجه شد. لطفا با پشتیبانی تماس بگیرید.",
                originalError = originalError
            )
        }
        
        /**
         * Create error for network failure
         */
        fun networkError(originalError: Throwable? = null): BillingError {
            return BillingError(
                code = ERROR_NETWORK,
                message = "خطا در ارتباط با سرور. اتصال اینترنت خود را بررسی کنید.",
                originalError = originalError
            )
        }
        
        /**
         * Create unknown error
         */
        fun unknown(originalError: Throwable? = null): BillingError {
            return BillingError(
                code = ERROR_UNKNOWN,
                message = "خطای ناشناخته رخ داد. لطفا دوباره تلاش کنید.",
                originalError = originalError
            )
        }
    }
}
