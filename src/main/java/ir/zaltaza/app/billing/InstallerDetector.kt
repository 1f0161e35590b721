package ir.zaltaza.app.billing

import android.content.Context
import android.os.Build
import android.util.Log

object InstallerDetector {
    private const val TAG = "InstallerDetector"
    
    // Known installer package names
    private const val MYKET_INSTALLER = "ir.mservices.market"
    private const val CAFEBAZAAR_INSTALLER = "com.farsitel.bazaar"
    
    // Cached installer type
    @Volatile
    private var cachedInstallerType: InstallerType? = null
    
    /**
     * Detect the app installation source (installer)
     * @param context Application context
     * @return InstallerType enum value
     */
    fun detect(context: Context): InstallerType {
        // Fast path that skips the lock. @Volatile makes a value written under the lock visible
        // here.
        if (cachedInstallerType != null) {
            Log.d(TAG, "Returning cached installer type: $cachedInstallerType")
            return cachedInstallerType!!
        }
        
        // Same monitor as the @Synchronized clearCache, so a clear cannot run in the middle of a
        // detection.
        synchronized(this) {
            // Double-check after acquiring lock
            if (cachedInstallerType != null) {
                return cachedInstallerType!!
            }
            
            val installerPackageName = try {
                // getInstallSourceInfo exists from API 30 (R). Older versions use the deprecated
                // call instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.packageManager.getInstallSourceInfo(context.packageName)
                        .installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getInstallerPackageName(context.packageName)
                }
            } catch (e: Exception) {
                // Errors during the lookup, such as the package not being found, become null and
                // are treated as a direct install.
                Log.e(TAG, "Error getting installer package name", e)
                null
            }

            val detectedType = when (installerPackageName) {
                MYKET_INSTALLER -> {
                    Log.i(TAG, "Detected Myket installer")
                    InstallerType.MYKET
                }
                CAFEBAZAAR_INSTALLER -> {
                    Log.i(TAG, "Detected Cafebazaar installer")
                    InstallerType.CAFEBAZAAR
                }
                // No installing package was recorded, for example a manually installed APK.
                null -> {
                    Log.i(TAG, "No installer detected - Direct APK install")
                    InstallerType.DIRECT
                }
                else -> {
                    Log.w(TAG, "Unknown installer detected: $installerPackageName")
                    InstallerType.UNKNOWN
                }
            }
            
            // Every outcome is cached, including DIRECT after a failed lookup, so detection does
            // not run again until clearCache.
            cachedInstallerType = detectedType
            return detectedType
        }
    }
    
    /**
     * Get the cached installer type without detection
     * @return Cached InstallerType or null if not yet detected
     */
    fun getCached(): InstallerType? {
        // Never triggers detection. Returns null before the first detect call and after
        // clearCache.
        return cachedInstallerType
    }
    
    /**
     * Clear the cached installer type
     */
    @Synchronized
    fun clearCache() {
        cachedInstallerType = null
        Log.d(TAG, "Cache cleared")
    }
    
    /**
     * Get a lowercase string name of the installer type
     * @param context Application context
     * @return Installer type string
     */
    fun getInstallerTypeString(context: Context): String {
        // Triggers detection if nothing is cached yet.
        return when (detect(context)) {
            InstallerType.MYKET -> "myket"
            InstallerType.CAFEBAZAAR -> "cafebazaar"
            InstallerType.DIRECT -> "direct"
            InstallerType.UNKNOWN -> "unknown"
        }
    }
}
