package me.jalvavia.ui.auth.compose

import android.app.Activity
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import me.jalvavia.R
import me.jalvavia.data.model.auth.Company
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.WebTone

// The small pieces the sign-in screens and the blockers share.

/** The product mark. */
@Composable
fun JalvaViaLogo(size: Dp) {
    val resources = LocalContext.current.resources
    Image(
        bitmap = remember { PosLogoBitmap.get(resources) },
        contentDescription = stringResource(R.string.app_name),
        modifier = Modifier.size(size),
    )
}

/** The header of the e-mail step: the mark and the name, shrinking as [progress] goes to 1. */
@Composable
fun LoginBrandHeader(progress: Float) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        JalvaViaLogo(size = lerp(72.dp, 44.dp, progress))
        Spacer(Modifier.height(lerp(10.dp, 4.dp, progress)))
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A field label in small capitals. */
@Composable
fun SmallCapsLabel(text: String) {
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        letterSpacing = 0.8.sp,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The colour of a sign-in error under a field. */
@Composable
fun signInErrorText(): Color = WebTone.RED.text

/** A note card: red when [destructive], amber when [warning], otherwise neutral. */
@Composable
fun SignInNote(
    text: String,
    icon: ImageVector = AppIcons.info,
    warning: Boolean = false,
    destructive: Boolean = false,
) {
    val tone = when {
        destructive -> WebTone.RED
        warning -> WebTone.AMBER
        else -> WebTone.SLATE
    }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(tone.c500.copy(alpha = 0.10f))
            .border(1.dp, tone.c500.copy(alpha = 0.35f), shape)
            .padding(12.dp)
            .semantics(properties = SignInNoteLiveRegion),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, tint = tone.text, modifier = Modifier.size(20.dp))
        Text(text, color = tone.text, fontSize = 14.sp, lineHeight = 19.sp)
    }
}

/** A big status symbol on a tinted square; the symbol comes as [icon] or [symbol]. */
@Composable
fun StatusTile(icon: ImageVector? = null, tone: WebTone, symbol: ImageVector? = null) {
    Box(
        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(tone.c500.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        (icon ?: symbol)?.let { Icon(it, contentDescription = null, tint = tone.text, modifier = Modifier.size(32.dp)) }
    }
}

/** The 40dp tile a row starts with (a company logo or its initials). */
@Composable
fun SignInTile(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** One company in the picker. */
@Composable
fun CompanyRow(company: Company, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CompanyLogoTile(company)
        Column(Modifier.weight(1f)) {
            Text(companyDisplayName(company), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            listOfNotNull(companySubtitle(company), subtitle).forEach {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Icon(AppIcons.chevronRight, contentDescription = null, tint = AtlasFormColors.placeholder)
    }
}

/** The device's model and id, copied to the clipboard on a tap. */
@Composable
fun DeviceIdCard(deviceModel: String, deviceId: String, onCopy: () -> Unit = DeviceIdCardNoAction) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .border(1.dp, AtlasFormColors.fieldBorder, shape)
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).semantics(properties = DeviceIdCardLiveRegion)) {
            Text(deviceModel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                if (copied) "Kopirano" else "ID uređaja: ${shortDeviceId(deviceId)}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        IconButton(onClick = {
            clipboard.setText(AnnotatedString(deviceId))
            copied = true
            onCopy()
        }) {
            Icon(AppIcons.copy, contentDescription = "Kopiraj ID uređaja")
        }
    }
}

/**
 * The page between two sign-in steps. Still (no endless animation): it also shows while the
 * activity closes after a successful sign-in.
 */
@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        Text("Učitavanje…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Paints the status bar in the page colour while the page shows, and back in the app bar colour
 * once it leaves.
 */
@Composable
fun PageColouredStatusBar() {
    val view = LocalView.current
    val page = MaterialTheme.colorScheme.background
    val bar = rememberUpdatedState(MaterialTheme.colorScheme.surface)
    DisposableEffect(view, page) {
        paintStatusBar(view, page)
        PageColouredStatusBarDisposable(view, bar)
    }
}

internal fun paintStatusBar(view: View, color: Color) {
    val window = (view.context as? Activity)?.window ?: return
    @Suppress("DEPRECATION")
    window.statusBarColor = color.toArgb()
    WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = color.luminance() > 0.5f
}

/** The top of the picker and PIN steps: an optional back arrow, the title and who is signing in. */
@Composable
internal fun SignInStepHeader(title: String, subtitle: String?, onBack: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack) { Icon(AppIcons.back, contentDescription = "Nazad") }
        Column(Modifier.weight(1f).padding(horizontal = if (onBack == null) 16.dp else 4.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
