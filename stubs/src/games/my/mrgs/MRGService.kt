/*
 * Stands in for the game SDK's service and its start-up (the SDK is absent here). An app calls
 * MRGService.start once with its context, the service params and the modules' params; the service
 * keeps them for its getters, then creates each billing module by name and runs its init, as the
 * SDK does for the modules it finds.
 */
package games.my.mrgs

import android.app.ActivityManager
import android.content.Context
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGSLifecycleModule
import games.my.mrgs.internal.MRGServiceImpl
import org.json.JSONObject

enum class MRGSPlatform { GOOGLE, CATAPPULT }

class MRGServiceParams(val appId: String, val platform: MRGSPlatform)

/**
 * The base of each module's params, keyed by their class in the map that start takes.
 */
abstract class MRGSModuleParams

abstract class MRGService {
    /**
     * True while the app's process is in the foreground.
     */
    val isAppActive: Boolean
        get() {
            val state = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(state)
            return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

    companion object {
        private val MODULES = listOf("games.my.mrgs.billing.catappult.internal.MRGSBillingCatappultModule")

        @Volatile
        private var service: MRGService? = null

        @JvmStatic
        fun getInstance(): MRGService = service!!

        @JvmStatic
        fun getAppContext(): Context? = (service as MRGServiceImpl?)?.context

        /**
         * A module's init may throw (a module without its params does), and that ends the start.
         */
        @JvmStatic
        fun start(
            context: Context,
            params: MRGServiceParams,
            sdkParams: MutableMap<Class<out MRGSModuleParams>, MRGSModuleParams>,
            xmlParams: MutableMap<String, JSONObject>
        ) {
            val impl = MRGServiceImpl(context.applicationContext)
            service = impl
            MRGSApplication.current = MRGSApplicationImpl(impl.context, params.appId)
            for (name in MODULES) {
                val module = Class.forName(name).getDeclaredConstructor().newInstance() as MRGSLifecycleModule
                val started = module.init(impl, params, sdkParams, xmlParams)
                MRGSLog.d("MRGService ${module.name} ${module.versionString} init: $started")
            }
        }
    }
}
