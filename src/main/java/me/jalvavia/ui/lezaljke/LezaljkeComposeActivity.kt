package me.jalvavia.ui.lezaljke

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.math.BigDecimal
import java.util.Locale
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.RentalArticle
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFilledButton
import me.jalvavia.ui.common.AtlasSnackbarHost
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.DialogCard
import me.jalvavia.ui.common.DialogHeader
import me.jalvavia.ui.common.DialogPane
import me.jalvavia.ui.common.Lucide
import me.jalvavia.ui.common.ScrimDialog
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.PaymentMethodLabels

/** Ležaljke: the sunbed board of the business unit's beach sections. */
class LezaljkeComposeActivity : BaseComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SavedLookTheme { LezaljkeScreen(onNavigateBack = { finish() }) } }
    }
}

/**
 * The sunbed board: section switcher, search and the chairs of the selected section. A free chair
 * opens the rent dialog, a taken one the dialog that releases it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LezaljkeScreen(onNavigateBack: () -> Unit, viewModel: LezaljkeViewModel = viewModel()) {
    val currentUserId = remember { JalvaViaApplication.instance.sessionManager.getUserId() }
    val sections = viewModel.sections.collectAsState()
    val chairs = viewModel.chairs.collectAsState()
    val selectedSectionId = viewModel.selectedSectionId.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val opInFlight = viewModel.opInFlight.collectAsState()
    val toast by viewModel.toast.collectAsState()
    val rentalArticles by viewModel.rentalArticles.collectAsState()
    val occupiedTarget = remember { mutableStateOf<TableStatus?>(null) }
    val rentTarget = remember { mutableStateOf<TableStatus?>(null) }
    val tablet = isTabletScreen()
    // The selected section's chairs whose label holds the query.
    val sectionChairs = chairs.value.values.filter {
        it.sectionId == selectedSectionId.value && it.label.contains(searchQuery.value.trim(), ignoreCase = true)
    }
    val rows = remember(sectionChairs) { chairRows(sectionChairs) }

    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(toast) {
        val pending = toast ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(toastText(pending))
        viewModel.consumeToast()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ležaljke") },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(AppIcons.back, contentDescription = "Nazad") } },
                actions = { IconButton(onClick = viewModel::refreshFromUser) { Icon(AppIcons.refresh, contentDescription = "Osvježi") } },
            )
        },
        snackbarHost = { AtlasSnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        val board = LezaljkeScreenBoxContent(
            tablet = tablet,
            widestRow = rows.maxOfOrNull { it.chairs.size } ?: 1,
            retry = { if (sections.value.isEmpty()) viewModel.loadSections() else viewModel.retryChairs() },
            sectionChairs = sectionChairs,
            currentUserId = currentUserId,
            sectionHasCanopy = sectionChairs.any { it.isCanopy },
            sections = sections,
            chairs = chairs,
            selectedSectionId = selectedSectionId,
            viewModel = viewModel,
            chairsLoaded = viewModel.chairsLoaded.collectAsState(),
            searchQuery = searchQuery,
            opInFlight = opInFlight,
            isRefreshing = viewModel.isRefreshing.collectAsState(),
            receiptsPrinting = viewModel.receiptsPrinting.collectAsState(),
            isLoading = viewModel.isLoading.collectAsState(),
            error = viewModel.error.collectAsState(),
            chairsError = viewModel.chairsError.collectAsState(),
            rows = rows,
            occupiedTarget = occupiedTarget,
            rentTarget = rentTarget,
        )
        // Called directly: a class can't stand in for a composable lambda.
        BoxWithConstraints(Modifier.fillMaxSize().padding(innerPadding)) { board.invoke(this) }
    }

    rentTarget.value?.let { chair ->
        val close = { rentTarget.value = null }
        ScrimDialog(onDismiss = close) {
            DialogCard {
                RentChairDialogBody(
                    titleAccusative = "${if (chair.isCanopy) "baldahin" else "ležaljku"} ${chair.label}",
                    onDismiss = close,
                    articleMissing = viewModel.rentalArticleFor(chair) == null,
                    price = chair.rentalPrice,
                    kindLabel = if (chair.isCanopy) "Baldahin" else "Ležaljka",
                    chair = chair,
                    tablet = tablet,
                    onConfirm = { method ->
                        close()
                        viewModel.rentChair(chair, method)
                    },
                ).Content()
            }
        }
    }
    occupiedTarget.value?.let { chair ->
        val close = { occupiedTarget.value = null }
        ScrimDialog(onDismiss = close) {
            DialogCard {
                DialogPane(header = { DialogHeader("${if (chair.isCanopy) "Baldahin" else "Ležaljka"} ${chair.label}", close) }) {
                    Text(
                        "Izdao/la: ${chair.lockedByUserName ?: "drugi korisnik"} · prodaja ${chair.sessionSalesCount}× " +
                            CurrencyFormatter.format(chair.sessionSalesTotal),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    ChairExtraSale(chair, rentalArticles.values, enabled = !opInFlight.value) { items, method ->
                        close()
                        viewModel.sellExtra(chair, items, method)
                    }
                    AtlasFilledButton(
                        text = "Oslobodi",
                        onClick = {
                            close()
                            viewModel.releaseChair(chair)
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                        enabled = !opInFlight.value,
                        height = 48.dp,
                    )
                }
            }
        }
    }
}

/**
 * An extra sale on a rented chair: each rental article with its price (the chair's own article at the chair's
 * rental price) and a quantity, the total, and payment in cash or by card; [onSell] gets the lines and the method.
 */
@Composable
private fun ChairExtraSale(
    chair: TableStatus,
    articles: Collection<RentalArticle>,
    enabled: Boolean,
    onSell: (List<InvoiceRequest.LineItem>, String) -> Unit,
) {
    val quantities = remember { mutableStateMapOf<Int, Int>() }
    val prices = remember { mutableStateMapOf<Int, String>() }
    fun price(article: RentalArticle): String = prices[article.id]
        ?: chair.rentalPrice?.takeIf { article.rentalArticleKind == chair.kind }?.let { "%.2f".format(Locale.ROOT, it) }.orEmpty()
    val lines = articles.mapNotNull { article ->
        val quantity = quantities[article.id] ?: 0
        if (quantity == 0) null else InvoiceRequest.LineItem(
            productId = article.id,
            name = article.name,
            quantity = BigDecimal(quantity),
            unitPriceWithVat = price(article).replace(',', '.').toBigDecimalOrNull(),
            vatGroupId = article.vatGroupId,
            measureUnitId = article.measureUnitId,
        )
    }
    val total = lines.fold(BigDecimal.ZERO) { sum, line -> sum + (line.unitPriceWithVat ?: BigDecimal.ZERO) * line.quantity }
    Text("Dodatna prodaja", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleSmall)
    if (articles.isEmpty()) Text("Nema artikala za izdavanje.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    articles.forEach { article ->
        val quantity = quantities[article.id] ?: 0
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(article.name, Modifier.weight(1f))
            AtlasTextField(
                value = price(article),
                onValueChange = { prices[article.id] = it },
                modifier = Modifier.width(96.dp),
                placeholder = "Cijena",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            IconButton(onClick = { quantities[article.id] = quantity - 1 }, enabled = quantity > 0) {
                Icon(AppIcons.remove, contentDescription = "Manje: ${article.name}")
            }
            Text("$quantity")
            IconButton(onClick = { quantities[article.id] = quantity + 1 }) {
                Icon(AppIcons.add, contentDescription = "Dodaj: ${article.name}")
            }
        }
    }
    Text("Za uplatu ${CurrencyFormatter.format(total)}", style = MaterialTheme.typography.titleMedium)
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf("BANKNOTE" to Lucide.Banknote.icon, "CARD" to Lucide.CreditCard.icon).forEach { (method, icon) ->
            AtlasFilledButton(
                text = PaymentMethodLabels.forApiType(method),
                onClick = { onSell(lines, method) },
                modifier = Modifier.weight(1f),
                icon = icon,
                enabled = enabled && total.signum() > 0,
                height = 48.dp,
            )
        }
    }
}

/** The snackbar text of a toast; a sale whose receipt didn't print says so. */
private fun toastText(toast: LezaljkeViewModel.Toast): String = when (toast) {
    is LezaljkeViewModel.Toast.Success -> toast.text
    is LezaljkeViewModel.Toast.Error -> toast.text
    is LezaljkeViewModel.Toast.Info -> toast.text
    is LezaljkeViewModel.Toast.NotPrinted ->
        "${toast.text} — račun nije odštampan" + if (toast.queued) " (čeka u redu za štampu)" else ""
}
