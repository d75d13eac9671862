/*
 * Installs the Catappult store as the billing backend during SDK start-up, and only when the
 * configured platform is CATAPPULT. Billing params come from the programmatic sdkParams map if
 * present, otherwise from the "CatappultBilling" XML section. A CatappultBilling built from the
 * app context then becomes the base of the MRGSBilling singleton, which must be a BillingWrapper.
 */
package games.my.mrgs.billing.catappult.internal

import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.BillingWrapper
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.catappult.MRGSCatappultBillingParams
import games.my.mrgs.internal.MRGSLifecycleModule
import org.json.JSONObject

internal class MRGSBillingCatappultModule : MRGSLifecycleModule() {
    override val version: String = "6.38.2"
    override val build: String = "11441"
    override val name: String = MRGSBillingCatappultModule::class.java.simpleName
    override val versionString: String
        get() = version + ":" + build

    override fun init(
        service: MRGService,
        params: MRGServiceParams,
        sdkParams: MutableMap<Class<out MRGSModuleParams>, MRGSModuleParams>,
        xmlParams: MutableMap<String, JSONObject>
    ): Boolean {
        // Any other platform leaves billing untouched and returns false.
        if (MRGSPlatform.CATAPPULT != params.platform) {
            return false
        }

        val catappultParams: MRGSCatappultBillingParams?
        if (sdkParams.containsKey(MRGSCatappultBillingParams::class.java)) {
            // Params passed in code win over XML when both are supplied.
            catappultParams = sdkParams[MRGSCatappultBillingParams::class.java] as MRGSCatappultBillingParams
        } else {
            val xmlConfig = xmlParams["CatappultBilling"]
            catappultParams = if (xmlConfig != null) {
                val base64Key = xmlConfig.optString("base64PublicKey")
                // optString gives "" for a missing key, so an absent key and an empty value both
                // throw IllegalArgumentException here.
                require(base64Key.isNotEmpty(), { "base64PublicKey cannot be null or empty." })
                MRGSCatappultBillingParams.init(base64Key)
            } else {
                null
            }
        }

        // Null here means neither source supplied params, which throws IllegalArgumentException.
        require(catappultParams != null) { "Couldn't find MRGSCatappultBillingParams" }

        // The !! throws if the app context is not yet available.
        val appContext = MRGService.getAppContext()
        (MRGSBilling.getInstance() as BillingWrapper).setBase(CatappultBilling(appContext!!, catappultParams))

        return true
    }
}
