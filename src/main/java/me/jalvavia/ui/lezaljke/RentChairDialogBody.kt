/*
 * Builds the body of a dialog for renting a chair: a header with a close action, a card naming the
 * chair, then either the amount to pay or an error line, and two payment buttons. Content checks
 * the same validity twice, once in the when that picks amount or error and again to decide whether
 * the buttons appear, so both checks must stay in step. The choice of payment reaches the caller
 * only through onConfirm, which gets the API type string "BANKNOTE" or "CARD". The tablet flag
 * changes the button labels and makes the buttons shorter.
 */
package me.jalvavia.ui.lezaljke

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import me.jalvavia.R
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.ui.auth.compose.theme.themedSuccessButtonColors
import me.jalvavia.ui.common.DialogHeader
import me.jalvavia.ui.common.DialogPane
import me.jalvavia.ui.common.DialogScrollArea
import me.jalvavia.ui.common.Lucide
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.PaymentMethodLabels

/**
 * Sadržaj dijaloga za izdavanje ležaljke: naslov, podaci o ležaljci, iznos za uplatu
 * i dugmad za plaćanje gotovinom ili karticom. Ako artikal ili cijena nisu definisani,
 * umjesto iznosa i dugmadi prikazuje se poruka o grešci.
 */
class RentChairDialogBody(
    /** Naslov dijaloga u akuzativu. */
    private val titleAccusative: String,
    private val onDismiss: () -> Unit,
    private val articleMissing: Boolean,
    private val price: Double?,
    private val kindLabel: String,
    private val chair: TableStatus,
    private val tablet: Boolean,
    private val onConfirm: (paymentMethod: String) -> Unit,
) {
    /**
     * Every value shown comes from the constructor and nothing here holds state, so the rental
     * itself happens only in the onConfirm or onDismiss the caller passed in.
     */
    @Composable
    fun Content() {
        DialogPane(
            header = { RentChairDialogTitle(titleAccusative, onDismiss) },
        ) {
            DialogScrollArea(
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    RentChairSurfaceContent(kindLabel = kindLabel, chair = chair)
                }

                when {
                    // Branches are tried in order, so a missing article wins over a bad price:
                    // with articleMissing true and price null, only the article message shows.
                    articleMissing ->
                        RentErrorLine("Nije definisan artikal za izdavanje.")
                    // Zero and negative prices count as undefined, so a price of 0.0 shows this
                    // message and no buttons; in the else branch price is smart-cast to a non-null
                    // Double because it is a private val.
                    price == null || price <= 0.0 ->
                        RentErrorLine("Cijena ležaljke nije definisana.")
                    else ->
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = "Za uplatu",
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // maxLines = 1 keeps a long formatted amount from wrapping at display
                            // size.
                            Text(
                                text = CurrencyFormatter.format(price),
                                style = MaterialTheme.typography.displayLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                            )
                        }
                }
            }

            // Repeats the condition of the when's amount branch, so the buttons appear exactly
            // when an amount is shown; they sit after the scroll area, not inside it.
            if (!articleMissing && price != null && price > 0.0) {
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each button takes weight 1f, so the two split the row width equally, apart
                    // from the 10 dp gap.
                    PaymentButton(
                        modifier = Modifier.weight(1f),
                        icon = Lucide.Banknote.icon,
                        label = if (tablet) {
                            // Tablets use the app's string resources; other devices get the label
                            // PaymentMethodLabels maps from the same API type that onConfirm
                            // sends.
                            stringResource(R.string.cart_cash)
                        } else {
                            PaymentMethodLabels.forApiType("BANKNOTE")
                        },
                        compact = tablet,
                        colors = themedSuccessButtonColors(),
                        onClick = { onConfirm("BANKNOTE") },
                    )
                    // Mirrors the cash button with primary colors, and "CARD" is both the label
                    // key and the type passed to onConfirm.
                    PaymentButton(
                        modifier = Modifier.weight(1f),
                        icon = Lucide.CreditCard.icon,
                        label = if (tablet) {
                            stringResource(R.string.cart_card)
                        } else {
                            PaymentMethodLabels.forApiType("CARD")
                        },
                        compact = tablet,
                        colors = themedPrimaryButtonColors(),
                        onClick = { onConfirm("CARD") },
                    )
                }
            }
        }
    }
}

/** The dialog's header: "Izdaj" and what is rented, with a close chip. */
@Composable
private fun RentChairDialogTitle(titleAccusative: String, onDismiss: () -> Unit) {
    // The header text is the title prefixed with "Izdaj ", so a titleAccusative of "ležaljku"
    // gives "Izdaj ležaljku".
    DialogHeader("Izdaj $titleAccusative", onDismiss)
}

/** The kind and label of the chair being rented. */
@Composable
private fun RentChairSurfaceContent(kindLabel: String, chair: TableStatus) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(kindLabel, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(chair.label, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    }
}

/** Why the chair can't be rented, in place of the amount. */
@Composable
private fun RentErrorLine(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
}

/** One payment method's button: its icon and label; [compact] is the lower tablet button. */
@Composable
private fun PaymentButton(
    modifier: Modifier,
    icon: ImageVector,
    label: String,
    compact: Boolean,
    colors: ButtonColors,
    onClick: () -> Unit,
) {
    // Height is 48 dp when compact, which Content passes for tablets, and 56 dp otherwise.
    Button(onClick = onClick, modifier = modifier.height(if (compact) 48.dp else 56.dp), colors = colors) {
        // No content description, since the label text beside the icon already names the payment
        // method.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, maxLines = 1)
    }
}
