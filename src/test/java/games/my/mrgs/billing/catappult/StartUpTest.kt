/*
 * Job 1, start-up: the SDK's start, as an app makes it, runs the module's init, which sets the
 * Catappult backend as billing's base only for platform CATAPPULT and only with a public key.
 */
package games.my.mrgs.billing.catappult

import games.my.mrgs.MRGSPlatform
import games.my.mrgs.billing.BillingWrapper
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.catappult.internal.CatappultBilling
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val billing = MRGSBilling.getInstance() as BillingWrapper

    @Before
    fun clearBase() {
        billing.setBase(null)
    }

    @Test
    fun catappultPlatformWithXmlKeySetsCatappultBase() {
        startSdk(xmlParams = catappultSection("xml-key"))
        assertTrue(billing.base is CatappultBilling)
    }

    @Test
    fun codeParamsWinOverXml() {
        // The XML section's empty key would throw if it were read.
        startSdk(
            sdkParams = mutableMapOf(MRGSCatappultBillingParams::class.java to MRGSCatappultBillingParams.init("code-key")),
            xmlParams = catappultSection("")
        )
        assertTrue(billing.base is CatappultBilling)
    }

    @Test
    fun otherPlatformLeavesBillingUntouched() {
        startSdk(platform = MRGSPlatform.GOOGLE)
        assertNull(billing.base)
    }

    @Test
    fun missingParamsThrow() {
        assertThrows(IllegalArgumentException::class.java) { startSdk(xmlParams = catappultSection(null)) }
        assertThrows(IllegalArgumentException::class.java) { startSdk(xmlParams = mutableMapOf()) }
        assertNull(billing.base)
    }
}
