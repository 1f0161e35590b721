/*
 * Reports the outcome of consumePurchase; BillingManager turns it into onResult(true, null) or
 * onResult(false, message).
 */
package ir.zaltaza.app.billing

interface ConsumeCallback {
    fun onSuccess()
    fun onFailed(error: BillingError)
}
