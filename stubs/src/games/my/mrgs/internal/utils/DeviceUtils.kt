/*
 * Stands in for the game SDK's device and thread helpers. The device id is Android's; no
 * advertising, vendor or attribution service runs on this host, so none of their ids exists.
 * runOnUiThread runs at once on the main thread and posts to its looper from any other;
 * invokeInBackground runs on a shared background pool.
 */
package games.my.mrgs.internal.utils

import android.os.Handler
import android.os.Looper
import android.provider.Settings
import games.my.mrgs.MRGService
import java.util.concurrent.Executors

object DeviceUtils {
    @JvmStatic
    fun getDeviceIdBlocking(): String? =
        Settings.Secure.getString(MRGService.getAppContext()!!.contentResolver, Settings.Secure.ANDROID_ID)

    @JvmStatic
    fun hasAdvertisingId() = false

    @JvmStatic
    fun getAdvertisingId(): String? = null

    @JvmStatic
    fun hasVendorId() = false

    @JvmStatic
    fun getVendorId(): String? = null

    @JvmStatic
    fun hasAppsFlyerId() = false

    @JvmStatic
    fun getAppsFlyerId(): String? = null
}

object ThreadUtils {
    private val background = Executors.newCachedThreadPool()

    @JvmStatic
    fun runOnUiThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            Handler(Looper.getMainLooper()).post(task)
        }
    }

    @JvmStatic
    fun invokeInBackground(task: Runnable) {
        background.execute(task)
    }
}
