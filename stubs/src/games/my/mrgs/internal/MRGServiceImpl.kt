/*
 * Stands in for the game SDK's service and application implementations. The service's host builds
 * the server URLs from the base URL in the system property "mrgs.host", which points at the
 * payments server stand-in; the application's values come from Android's package manager.
 */
package games.my.mrgs.internal

import android.content.Context
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGService

class MRGServiceImpl(val context: Context) : MRGService() {
    /**
     * Read on each use, so a changed setting applies to the next request.
     */
    val host: Host
        get() = Host(System.getProperty("mrgs.host", ""))

    class Host(private val baseUrl: String) {
        fun paymentsCatappult(appId: String) = "$baseUrl/payments/catappult/$appId"
    }
}

class MRGSApplicationImpl(private val context: Context, appId: String) : MRGSApplication(appId) {
    private val packageInfo
        get() = context.packageManager.getPackageInfo(context.packageName, 0)

    val installerAppPackage: String?
        get() = context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName

    val applicationVersion: String?
        get() = packageInfo.versionName

    val applicationBuild: String?
        get() = packageInfo.longVersionCode.toString()
}
