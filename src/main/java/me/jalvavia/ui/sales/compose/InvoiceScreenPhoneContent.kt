/*
 * Renders the phone sales layout inside the scaffold's content slot as a callable object that
 * receives the scaffold padding. Screen data arrives as State holders and is read in invoke, so
 * each composition uses the current values. The dialog's only write to this object's state is
 * closing it through showProductSearchDialog; the other dialog events go to the view model.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category

/**
 * `InvoiceScreenPhoneContent` — the phone branch of the sales screen's scaffold content slot. It
 * draws the phone body padded by the scaffold insets, fills the bottom inset with a surface-coloured
 * strip, and, in portrait cart mode, hosts the product-search dialog.
 */
private class InvoiceScreenPhoneContent(
    private val look: SalesLook,
    private val salesState: PhoneSalesState,
    private val salesActions: PhoneSalesActions,
    private val portraitCartMode: Boolean,
    private val showProductSearchDialog: MutableState<Boolean>,
    private val products: State<List<Product>>,
    private val cart: State<List<CartItem>>,
    private val categories: State<List<Category>>,
    private val selectedCategory: State<Category?>,
    private val viewModel: InvoiceViewModel,
    private val searchQuery: State<String>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override operator fun invoke(padding: PaddingValues) {
        // The body gets the full scaffold padding, so its bottom edge stops above the inset that
        // the strip below covers.
        PhoneSalesBody(look, salesState, salesActions, Modifier.padding(padding))
        // Fill the bottom inset below the body with a full-width strip in the surface colour.
        val bottomInset = padding.calculateBottomPadding()
        // A zero bottom inset draws no strip; for example, a 48 dp inset gives a 48 dp strip.
        if (bottomInset > 0.dp) {
            // This full-size Box gives the strip a parent whose bottom edge it can align to.
            Box(
                modifier =
                    Modifier.fillMaxSize(),
            ) {
                // The strip's height equals the bottom padding, so it covers exactly the band the
                // padded body leaves empty.
                Box(
                    modifier =
                        Modifier
                            .align(
                                Alignment.BottomCenter,
                            ).fillMaxWidth()
                            .height(bottomInset)
                            .background(MaterialTheme.colorScheme.surface),
                )
            }
        }
        // Portrait cart mode product-search dialog; in single selection mode adding a product closes it.
        if (portraitCartMode &&
            showProductSearchDialog
                .value
        ) {
            // Passes current snapshots of products, cart, categories, selection and query; the
            // onDismiss lambda is remembered, so each recomposition passes the same instance.
            ProductSearchDialog(
                products = products.value,
                cartItems = cart.value,
                categories = categories.value,
                selectedCategory = selectedCategory.value,
                onCategorySelected = { category -> viewModel.selectCategory(category) },
                onAddToCart = { product ->
                    viewModel.addToCart(product)
                    if (look.portraitSelectionMode ==
                        SettingsManager.PortraitCartSelectionMode.SINGLE
                    ) {
                        // Setting the shared flag to false makes the condition above fail on the
                        // next composition, which removes the dialog; other selection modes keep
                        // it open for several additions until it is dismissed.
                        showProductSearchDialog.value = false
                    }
                },
                onDismiss = remember { { showProductSearchDialog.value = false } },
                searchQuery = searchQuery.value,
                onSearchQueryChange = viewModel::searchProducts,
                tileScheme = look.tileScheme,
                uppercaseNames = look.uppercaseNames,
                globalProductColor = look.globalProductColor,
                priceTextColor = look.priceTextColor,
                portraitProductsViewMode = look.portraitProductsViewMode,
            )
        }
    }
}
