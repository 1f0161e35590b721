/*
 * Reports the outcome of connect; BillingManager marks itself connected only in onConnected.
 */
package ir.zaltaza.app.billing

interface ConnectionListener {
    fun onConnected()
    fun onConnectionFailed(error: BillingError)
}
