package ir.zaltaza.app.billing

import android.content.Context

/**
 * BillingProvider - Compile-time flavor-specific billing strategy provider.
 */
object BillingProvider {

    /**
     * Create the billing strategy for this flavor.
     * 
     * @param context Application context
     * @return Mock billing strategy
     */
    fun createStrategy(context: Context): BillingStrategy {
        // Never returns null.
        return MockBillingStrategy(context)
    }
}
