/*
 * Stands in for the store billing client's call params and their builders (the store's library is
 * not served).
 */
package com.aptoide.sdk.billing

class QueryProductDetailsParams(val productList: List<Product>) {
    data class Product(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
    val freeTrial: Boolean
) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        private var obfuscatedAccountId: String? = null
        private var freeTrial = false

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

        fun setObfuscatedAccountId(accountId: String?) = apply { obfuscatedAccountId = accountId }

        fun setFreeTrial(freeTrial: Boolean) = apply { this.freeTrial = freeTrial }

        fun build() = BillingFlowParams(productDetailsParamsList, obfuscatedAccountId, freeTrial)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
