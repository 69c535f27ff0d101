package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.util.CurrencyFormatter

/** The tablet sales screen: catalog on the left, the cart with its totals and pay buttons on the right. */
@Composable
fun TabletSalesLayout(
    look: SalesLook,
    state: TabletSalesState,
    actions: TabletSalesActions,
) {
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(2f).fillMaxHeight()) {
            Text(state.companyName, Modifier.padding(8.dp), fontWeight = FontWeight.Bold)
            SalesSearchField(state.searchQuery, actions::onSearch)
            CategoryChips(state.categories, state.selectedCategory, actions::onSelectCategory)
            val grid = ProductGridItemContent(
                state.products, state.cart, look.tileColors, look.borderStrength, look.borderOpacity, look.tileScheme,
                look.uppercaseNames, look.priceTextColor, compactTiles = false, actions.onProductClick, emptyMap(),
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(look.tabletGridColumns),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.products.size) { index -> grid(this, index) }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(8.dp)) {
            val items = CartItemsContent(state.cart, state, narrowCart = false, tablet = true, quantityAbove = false, actions)
            LazyColumn(Modifier.weight(1f)) { items(this) }
            if (state.discount.signum() > 0) Text("Popust: ${CurrencyFormatter.format(state.discount)}")
            Text("Ukupno: ${CurrencyFormatter.format(state.total)}", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val enabled = state.cart.isNotEmpty() && !state.isSubmitting
                Button(onClick = { actions.onPay(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, state.total))) }, enabled = enabled) {
                    Text("GOTOVINA")
                }
                Button(onClick = { actions.onPay(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CARD.apiValue, state.total))) }, enabled = enabled) {
                    Text("KARTICA")
                }
            }
            OutlinedButton(onClick = actions.onShowPaymentDialog, enabled = !state.isSubmitting) { Text("NAČIN PLAĆANJA") }
        }
    }
}
