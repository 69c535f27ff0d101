/*
 * Renders a printer failure or warning notice from a PrintNoticeCopy as a tinted card, and maps a
 * printer condition to an icon. The two parts are independent: the card accepts any ImageVector,
 * so the result of printFailureIcon can be passed in as its icon. The card's layout changes in two
 * places depending on whether onClose is given: the text column reserves room on the right, and
 * the overlaid close button appears.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrintNoticeTone
import me.jalvavia.util.printer.PrinterCondition

/**
 * Kartica s obavještenjem o grešci ili upozorenju printera.
 *
 * Ton ([PrintNoticeTone]: crveno ili žuto) određuje pozadinu, rub i boju naslova.
 * Ako je zadan [onClose], prikazuje se gumb za zatvaranje u gornjem desnom kutu.
 */
@Composable
fun PrintNoticeCard(
    copy: PrintNoticeCopy,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
    closeLabel: String = "Zatvori obavještenje",
) {
    val tokens = MaterialTheme.colorScheme
    val isAmber = copy.tone == PrintNoticeTone.AMBER
    // Any tone other than AMBER maps to WebTone.RED, so red is the fallback for every non-amber
    // notice.
    val tone = if (isAmber) WebTone.AMBER else WebTone.RED
    // Žuti ton koristi tekstualnu nijansu tona, crveni boju greške iz teme.
    val fontColor = if (isAmber) WebTone.AMBER.text else tokens.error
    // Fill and border both come from the tone's c500 shade at low alpha. The fill uses 12%, and
    // the border uses 35% for amber or 40% for red, which keeps the card light over the
    // surrounding surface.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = tone.c500.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, tone.c500.copy(alpha = if (isAmber) 0.35f else 0.4f)),
    ) {
        // The Box lets the close button overlay the Row at TopEnd instead of taking a slot in the
        // row's horizontal layout.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon is decorative, so its contentDescription is null and the title text
                // carries the meaning. The 1dp top padding nudges the 16dp icon down toward the
                // first line of the 18sp-high title.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .size(16.dp),
                    tint = fontColor,
                )
                // weight(1f) gives the text all the width left after the icon and the 8dp gap. The
                // 24dp end padding keeps text from running under the overlaid close button;
                // without onClose, the text uses the full width.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = if (onClose != null) 24.dp else 0.dp),
                ) {
                    Text(
                        text = copy.title,
                        color = fontColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = copy.instruction,
                        color = tokens.onSurface,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    // Umirujući tekst prikazuje se samo ako ga obavještenje ima.
                    val reassurance = copy.reassurance
                    if (reassurance != null) {
                        // This spacer is added only together with the reassurance text, so a
                        // notice without reassurance leaves no trailing gap.
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = reassurance,
                            color = tokens.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
            if (onClose != null) {
                // The offset moves the button 3dp right and 3dp up, into the Row's 12dp padding,
                // so it sits closer to the card's corner.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-3).dp),
                ) {
                    // The close icon shares fontColor with the title. closeLabel is its
                    // accessibility description, since the button has no visible text.
                    Icon(
                        imageVector = AppIcons.close,
                        contentDescription = closeLabel,
                        modifier = Modifier.size(18.dp),
                        tint = fontColor,
                    )
                }
            }
        }
    }
}

/**
 * Ikona za stanje printera: bez poznatog stanja upozorenje, fizički problemi
 * (papir, poklopac, pregrijavanje) ikona printera, printer koji ne odgovara ikona greške.
 */
fun printFailureIcon(condition: PrinterCondition?): ImageVector = when (condition) {
    null -> AppIcons.warning
    PrinterCondition.PAPER_OUT, PrinterCondition.COVER_OPEN, PrinterCondition.OVERHEATED -> AppIcons.print
    // Because this when is an expression over a nullable enum, the compiler requires null and
    // every PrinterCondition constant to be covered. A new constant will not compile until it is
    // mapped here.
    PrinterCondition.NOT_RESPONDING -> AppIcons.error
}
