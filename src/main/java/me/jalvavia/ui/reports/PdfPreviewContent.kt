/*
 * Renders the body of a PDF preview as a vertical layout. From top to bottom it shows a top bar, a
 * zoom toolbar, a page area that scrolls, an optional print-failure notice and a row with close
 * and print buttons. Every input comes through the constructor, and the class keeps no state of
 * its own. The zoom level is mutable state shared with the zoom actions, the zoom label and the
 * page list: the actions write it, and this code, the label and the list read it. The content is
 * an operator extension on ColumnScope, so a caller has to invoke it from inside a Column.
 */
package me.jalvavia.ui.reports

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons

// Card content of the PDF preview dialog: top bar, zoom controls, page preview and action buttons.
internal class PdfPreviewContent(
    private val printFailure: ReportPrintFailure?,
    private val onDismiss: () -> Unit,
    private val pdfPages: List<Bitmap>,
    private val context: Context,
    private val pdfFile: File,
    private val minZoom: Float,
    private val maxZoom: Float,
    private val zoomLevel: MutableFloatState,
    private val zoomStep: Float,
    private val defaultZoom: Float,
    private val verticalScrollState: ScrollState,
    private val isPrinting: Boolean,
    private val onPrint: () -> Unit
) {
    /**
     * The ColumnScope receiver is only there to make the call site possible. The page box gets
     * weight from the inner Column's own scope.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun ColumnScope.invoke() {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The navigation icon runs the same onDismiss as the bottom close button. The actions
            // slot gets the rendered pages, the context and the PDF file.
            TopAppBar(
                title = ReportsScreenLambdas.previewTitle,
                navigationIcon = { PdfPreviewCloseButton(onDismiss) },
                actions = { PdfPreviewTopBarActions(pdfPages, context, pdfFile) },
                colors = themedTopAppBarColors()
            )

            // This is the zoom toolbar, laid out as zoom-out, a reset label showing the current
            // zoom, and zoom-in, all centred horizontally.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The remember call has no keys, so the action is built once per composition. It
                // keeps the zoomStep, minZoom and zoomLevel it saw at first composition, even if
                // the constructor later receives other values.
                val zoomOutAction = remember {
                    PdfZoomOut(
                        zoomStep,
                        minZoom,
                        zoomLevel
                    )
                }
                // The enabled check reads floatValue, so it is evaluated again whenever the zoom
                // changes. With minZoom 0.5, the button turns off once the zoom reaches 0.5.
                FilledTonalIconButton(
                    onClick = zoomOutAction,
                    modifier = Modifier.size(44.dp),
                    enabled = (zoomLevel.floatValue > minZoom),
                    content = ReportsScreenLambdas.zoomOutIcon
                )
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
                val resetZoomAction = remember {
                    PdfZoomReset(
                        defaultZoom,
                        zoomLevel
                    )
                }
                // Tapping the label sets the zoom back to defaultZoom. The label text comes from
                // the current zoomLevel.
                androidx.compose.material3.TextButton(
                    onClick = resetZoomAction,
                    content = { PdfZoomLabel(zoomLevel) }
                )
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
                val zoomInAction = remember {
                    PdfZoomIn(
                        zoomStep,
                        maxZoom,
                        zoomLevel
                    )
                }
                // This mirrors zoom-out: with maxZoom 3.0, the button turns off as soon as the
                // zoom reaches 3.0.
                FilledTonalIconButton(
                    onClick = zoomInAction,
                    modifier = Modifier.size(44.dp),
                    enabled = (zoomLevel.floatValue < maxZoom),
                    content = ReportsScreenLambdas.zoomInIcon
                )
            }

            // weight(1f) gives the page area whatever height the toolbar, notice and button row
            // leave over. That keeps the bottom buttons on screen however tall the pages are.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart
            ) {
                // An empty page list shows the loading placeholder, and this code has no separate
                // state for "no pages".
                if (pdfPages.isEmpty()) {
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        androidx.compose.material3.Icon(
                            imageVector = AppIcons.document,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        androidx.compose.foundation.layout.Spacer(
                            modifier = Modifier.height(
                                8.dp
                            )
                        )
                        androidx.compose.material3.Text(
                            text = "Učitavanje PDF-a…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                } else {
                    // A new PdfPageList is built on each recomposition and drawn inside a
                    // constraints box that fills the area. It receives the shared scroll state,
                    // the pages and the zoom level.
                    androidx.compose.foundation.layout.BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        PdfPageList(
                            verticalScrollState,
                            pdfPages,
                            zoomLevel
                        ).run { Content() }
                    }
                }
            }

            // The notice appears only when printFailure is not null. Its second argument is always
            // null here.
            printFailure?.let { failure ->
                ReportPrintNotice(
                    failure,
                    null,
                    Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
                )
            }

            // When the notice is shown, the top padding drops from 16dp to 10dp, because the
            // notice already has 12dp of top padding above it.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = if (printFailure != null) 10.dp else 16.dp,
                        end = 16.dp,
                        bottom = 16.dp
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both bottom buttons are disabled while isPrinting is true, so this close button
                // cannot dismiss the preview during a print.
                androidx.compose.material3.OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    enabled = !isPrinting,
                    content = ReportsScreenLambdas.closeLabel
                )
                // The label comes from PrintButtonLabel built with isPrinting, so it changes when
                // printing starts or ends. onPrint is called only when the button is enabled.
                androidx.compose.material3.Button(
                    onClick = onPrint,
                    modifier = Modifier.weight(1f),
                    enabled = !isPrinting,
                    colors = themedPrimaryButtonColors(),
                    content = { PrintButtonLabel(isPrinting).run { Content() } }
                )
            }
        }
    }
}
