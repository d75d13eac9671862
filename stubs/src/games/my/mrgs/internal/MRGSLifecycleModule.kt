/*
 * Stands in for the game SDK's module base: each module names itself and its version, and the SDK
 * calls its init once during start-up with the service, its params and the modules' params.
 */
package games.my.mrgs.internal

import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import org.json.JSONObject

abstract class MRGSLifecycleModule {
    abstract val version: String
    abstract val build: String
    abstract val name: String
    abstract val versionString: String

    /**
     * Returns whether the module started; params passed in code come in sdkParams, and the
     * XML configuration's sections in xmlParams by section name.
     */
    abstract fun init(
        service: MRGService,
        params: MRGServiceParams,
        sdkParams: MutableMap<Class<out MRGSModuleParams>, MRGSModuleParams>,
        xmlParams: MutableMap<String, JSONObject>
    ): Boolean
}
