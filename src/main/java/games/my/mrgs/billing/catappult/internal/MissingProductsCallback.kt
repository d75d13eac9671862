/*
 * Adapts a product Collector result to CatappultBilling: failures go to onError, and successes go
 * to onProductsLoaded together with the requested SKUs the store left out.
 */
package games.my.mrgs.billing.catappult.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.utils.MRGSPair
import java.util.HashSet
import java.util.LinkedList

internal class MissingProductsCallback(
    val billing: CatappultBilling,
    val products: MutableSet<MRGSPair<String, String>>
) : Collector.ResultCallback<List<CatappultProduct>> {

    override fun onFailed(error: MRGSError) {
        billing.onError(error)
    }

    override fun onSuccess(result: List<CatappultProduct>) {
        // Received ids go into a set so each requested SKU is checked in constant time.
        val productsReceived = HashSet<String>()
        for (product in result) {
            productsReceived.add(product.details.productId)
        }

        // Requested products that the store did not return
        val unavailableProducts = LinkedList<String>()
        // For example, with {a, b, c} requested and only a and c returned, the unavailable list is
        // [b].
        for (requestedProduct in products) {
            if (!productsReceived.contains(requestedProduct.first)) {
                unavailableProducts.add(requestedProduct.first)
            }
        }

        billing.onProductsLoaded(result, unavailableProducts)
    }
}
