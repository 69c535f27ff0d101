package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import kotlin.math.roundToInt

val DETALJI_TABLET_SWITCH_GAP = 16.dp

@Composable
fun PaymentMethodsList(
    selectedInvoiceType: InvoiceType,
    selectedPaymentMethod: PaymentMethod?,
    onPaymentMethodSelected: (PaymentMethod) -> Unit,
    uiScale: Float = 1f,
    /** Modifier za svaku karticu. */
    cardModifier: Modifier = Modifier,
    /** Dodatni modifier samo za karticu virmana. */
    virmanModifier: Modifier = Modifier,
    accent: Color = MaterialTheme.colorScheme.primary,
    onAccent: Color = MaterialTheme.colorScheme.onPrimary,
    methods: List<PaymentMethod> = PaymentMethod.selectablePaymentMethods,
    /** 1 = jedna kolona; više = kartice u redovima od toliko kolona. */
    columns: Int = 1,
    cardGap: Dp = 8.dp,
    /** Na tabletu kartice mogu prikazati kratko objašnjenje (podnaslov). */
    tablet: Boolean = false
) {
    @Composable
    fun card(method: PaymentMethod, placement: Modifier) {
        val allowed = selectedInvoiceType.isPaymentMethodAllowed(method)
        val selected = selectedPaymentMethod == method
        // A click on a disallowed method plays a sound instead of selecting it.
        val onClick = remember(allowed, onPaymentMethodSelected, method) {
            {
                if (allowed) {
                    onPaymentMethodSelected(method)
                } else {
                    TerminalSfxPlayer.playCashRegisterClosed()
                }
            }
        }
        PaymentMethodCard(
            method = method,
            isSelected = selected,
            isAllowed = allowed,
            onClick = onClick,
            uiScale = uiScale,
            modifier = placement.then(
                if (method == PaymentMethod.WIRE_TRANSFER) cardModifier.then(virmanModifier) else cardModifier
            ),
            accent = accent,
            onAccent = onAccent,
            wide = columns > 1,
            subtitle = methodCardSubtitle(method, selectedInvoiceType, tablet)
        )
    }
    // Zero or negative columns also fall back to a single column. chunked() throws for sizes below
    // 1.
    if (columns <= 1) {
        methods.forEach { m -> card(m, Modifier) }
        return
    }
    methods.chunked(columns).forEach { rowMethods ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
            verticalAlignment = Alignment.Top
        ) {
            rowMethods.forEach { m -> card(m, Modifier.weight(1f)) }
            // Prazna mesta u poslednjem redu, da kartice zadrže istu širinu
            repeat(columns - rowMethods.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** Detalji računa: kad su Gotovina i Platna na ekranu, izbacuju se iz liste. */
fun detaljiRacunaMethods(cashAndCardOnScreen: Boolean): List<PaymentMethod> =
    PaymentMethod.selectablePaymentMethods.filter { method ->
        !(cashAndCardOnScreen && (method == PaymentMethod.CASH || method == PaymentMethod.CARD))
    }

/** Kratko objašnjenje ispod naziva načina plaćanja. */
fun methodCardSubtitle(
    method: PaymentMethod,
    invoiceType: InvoiceType,
    tablet: Boolean
): String? =
    if (tablet && invoiceType == InvoiceType.ADVANCE && method == PaymentMethod.WIRE_TRANSFER) "Avans se plaća samo virmanom." else null

fun switchInvoiceType(
    from: InvoiceType,
    to: InvoiceType,
    method: PaymentMethod?,
    methodBeforeAvans: PaymentMethod?
): InvoiceTypeSwitch = when {
    // Entering ADVANCE always forces wire transfer. The second value keeps the method chosen
    // before the switch. When already on ADVANCE, the one remembered earlier is kept, so it is not
    // replaced by wire transfer.
    to == InvoiceType.ADVANCE ->
        InvoiceTypeSwitch(
            PaymentMethod.WIRE_TRANSFER,
            if (from == InvoiceType.ADVANCE) methodBeforeAvans else method
        )
    // Leaving ADVANCE brings back the remembered method, but only if the new type allows it.
    // Otherwise nothing is selected, and the remembered method is cleared.
    from == InvoiceType.ADVANCE ->
        InvoiceTypeSwitch(
            methodBeforeAvans?.takeIf { to.isPaymentMethodAllowed(it) },
            null
        )
    else ->
        InvoiceTypeSwitch(
            method?.takeIf { to.isPaymentMethodAllowed(it) },
            null
        )
}




// --- util ---

/**
 * Veličina viewporta liste u px. Ako sve stavke ne staju, viewport se skraćuje tako da
 * poslednja vidljiva kartica viri između 20 % i 33 % svoje veličine.
 */
fun methodListViewportPx(
    available: Int,
    itemSize: Int,
    gap: Int,
    count: Int
): Int {
    if (itemSize <= 0 || count <= 0) return available
    // Worked example: itemSize 100, gap 10, count 5, available 350. The total needed is 540, pitch
    // is 110, fullUnits is 3 and the remainder is 20. The peek range is 20..33, so the full 350 is
    // kept.
    val totalNeed = count * itemSize + gap * (count - 1)
    if (totalNeed <= available) return available
    val pitch = itemSize + gap
    val fullUnits = available / pitch
    val base = fullUnits * pitch
    val remainder = available - base
    val maxPeek = (itemSize * 0.33f).roundToInt()
    val minPeek = (itemSize * 0.2f).roundToInt()
    if (fullUnits >= 1 && remainder in minPeek..maxPeek) return available
    // With available 400, the remainder is 70, which is more than 33, so the viewport shrinks to
    // 330 + 33 = 363.
    if (fullUnits >= 1 && remainder > maxPeek) return base + maxPeek
    // If the peek is under 20 (e.g. available 335), one more card is dropped: 2 * 110 + 33 = 253.
    // With a single full card the viewport stays unchanged.
    if (fullUnits >= 2) return (fullUnits - 1) * pitch + maxPeek
    return available
}
