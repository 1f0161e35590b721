package ir.zaltaza.app.billing

/**
 * getInstallerTypeString and BillingStrategyFactory switch over every value, so a new constant
 * must be added to both.
 */
enum class InstallerType {
    MYKET,
    CAFEBAZAAR,
    DIRECT,
    UNKNOWN  // Installer package not recognized
}
