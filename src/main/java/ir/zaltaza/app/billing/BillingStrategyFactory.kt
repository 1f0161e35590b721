package ir.zaltaza.app.billing

import android.content.Context

/**
 * Factory to create a BillingStrategy; every installer type currently gets the mock strategy
 */
object BillingStrategyFactory {
    fun create(context: Context, installerType: InstallerType): BillingStrategy {
        // This when has no else branch, so a new InstallerType value must be handled here or the
        // build fails.
        return when (installerType) {
            InstallerType.DIRECT, InstallerType.UNKNOWN -> MockBillingStrategy(context)
            InstallerType.MYKET -> MockBillingStrategy(context)
            InstallerType.CAFEBAZAAR -> MockBillingStrategy(context)
        }
    }
}
