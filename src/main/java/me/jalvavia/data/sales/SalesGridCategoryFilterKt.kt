@file:JvmName("SalesGridCategoryFilterKt")

package me.jalvavia.data.sales

import me.jalvavia.data.model.Product

/** The products that belong to the given category. */
fun productsInCategory(products: List<Product>, categoryId: Int): List<Product> =
    products.filter { product -> (product.categories ?: emptyList()).any { it.id == categoryId } }

/** True when every product carries a category list. */
fun carriesCategories(products: List<Product>): Boolean = products.all { it.categories != null }
