/*
 * The Catappult billing module's params: the app's public key from the store, base64-encoded.
 * An app passes them in code (the SDK's params map, keyed by this class), or the module builds
 * them from the "CatappultBilling" XML section.
 */
package games.my.mrgs.billing.catappult

import games.my.mrgs.MRGSModuleParams

class MRGSCatappultBillingParams private constructor(val base64PublicKey: String) : MRGSModuleParams() {
    companion object {
        @JvmStatic
        fun init(base64PublicKey: String) = MRGSCatappultBillingParams(base64PublicKey)
    }
}
