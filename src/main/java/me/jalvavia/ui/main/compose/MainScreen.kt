package me.jalvavia.ui.main.compose

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.auth.NavigationAdminPages
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.DevBanner
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.DialogAction
import me.jalvavia.ui.common.OutlineActionButton
import me.jalvavia.ui.common.SheetHeader
import me.jalvavia.ui.common.useIsOffline
import me.jalvavia.ui.support.AskLineMode
import me.jalvavia.ui.support.SupportHome
import me.jalvavia.ui.support.SupportRecipientKind
import me.jalvavia.ui.support.SupportSheet
import me.jalvavia.ui.support.askLineLook
import me.jalvavia.ui.support.askLineText

/**
 * Početna: one tile per area the user's navigation group allows, each opening its activity; the account
 * sheet with the support line and logout; the logout button under the tiles when the settings ask for it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    activity: MainComposeActivity,
    sessionManager: SessionManager,
    settingsManager: SettingsManager,
    onLogout: () -> Unit,
) {
    val showAccount = remember { mutableStateOf(false) }
    val showSupport = remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    val logoutButton by settingsManager.showLogoutOnHomeScreen.collectAsState()
    val logoutConfirm by settingsManager.showLogoutConfirmDialog.collectAsState()
    val configStore = JalvaViaApplication.instance.terminalConfigStore
    val tblModule by configStore.tblModuleFlow.collectAsState()
    val lezaljkeModule by configStore.lezaljkeModuleFlow.collectAsState()
    val scope = rememberCoroutineScope()
    val askLogout = { if (logoutConfirm) confirmLogout = true else onLogout() }

    // The support contact is fetched at most once a day, when Početna comes to the front.
    LifecycleResumeEffect(Unit) {
        PauseOrDisposeEffectResult(this, scope.launch { SupportRefresh(SupportHome.model)() })
    }

    val tiles = homeTiles(activity, sessionManager, tblModule, lezaljkeModule)
    val user = remember { sessionManager.getCurrentUser() }
    val terminalLine = sessionManager.getSelectedTerminal()?.fiscalCode?.let { "Terminal $it" }

    Scaffold(
        topBar = {
            Column {
                // The orange strip of a dev build; other builds draw nothing here.
                DevBanner()
                TopAppBar(
                    navigationIcon = `lambda-1`,
                    title = { MainScreenColumnContent(sessionManager.getCompanyName(), terminalLine) },
                    actions = { MainScreenTopBarActions(showAccount, user) },
                )
            }
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val columns = if (activity.resources.configuration.screenWidthDp >= 600) 4 else 2
            tiles.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { tile -> HomeTileCard(tile, Modifier.weight(1f)) }
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            if (logoutButton) {
                OutlineActionButton(text = "Odjavi se", onClick = askLogout, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    if (showAccount.value) {
        AtlasBottomSheet(onDismiss = { showAccount.value = false }) {
            Column(Modifier.navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
                SheetHeader(
                    title = user?.fullName ?: "Nalog",
                    trailing = { with(AccountSheetHeaderContent { showAccount.value = false }) { Content() } },
                )
                user?.email?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                terminalLine?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Spacer(Modifier.height(12.dp))
                SupportLine(onOpen = { showAccount.value = false; ShowSupportAction(showSupport)() })
                Spacer(Modifier.height(12.dp))
                OutlineActionButton(
                    text = "Odjavi se",
                    onClick = { showAccount.value = false; askLogout() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    if (showSupport.value) SupportSheet(onDismiss = { showSupport.value = false })

    if (confirmLogout) {
        AtlasDialog(
            title = "Odjava",
            onDismiss = { confirmLogout = false },
            message = "Da li želite da se odjavite?",
            confirmAction = DialogAction("Odjavi se", { confirmLogout = false; onLogout() }),
            dismissAction = DialogAction("Otkaži", { confirmLogout = false }),
            icon = AppIcons.logout,
        )
    }
}

/** The tiles the navigation group allows; only an explicit false hides one, as in [guardAdminPage]. */
private fun homeTiles(
    activity: MainComposeActivity,
    sessionManager: SessionManager,
    tblModule: Boolean,
    lezaljkeModule: Boolean,
): List<HomeTile> {
    val nav = sessionManager.getNavigationSettings()
    val access = nav?.access
    fun admin(page: (NavigationAdminPages) -> Boolean?): Boolean =
        access?.admin != false && nav?.adminPages?.let(page) != false
    val moduleOff = "Modul nije uključen za ovaj terminal"
    return listOfNotNull(
        HomeTile("Prodaja", AppIcons.cart, NavigateToSalesAction(activity)).takeIf { access?.sales != false },
        HomeTile("Stolovi", AppIcons.grid, NavigateToTablesAction(activity), moduleOff.takeUnless { tblModule })
            .takeIf { access?.tables != false },
        HomeTile("Ležaljke", AppIcons.lezaljke, NavigateToLezaljkeAction(activity), moduleOff.takeUnless { lezaljkeModule })
            .takeIf { access?.lezaljke != false },
        HomeTile("Računi", AppIcons.receipt, NavigateToInvoicesAction(activity)).takeIf { admin { it.racuni } },
        HomeTile("Izvještaji", AppIcons.reports, NavigateToReportsAction(activity)).takeIf { admin { it.izvjestaji } },
        HomeTile("Artikli", AppIcons.articles, NavigateToArticlesAction(activity)).takeIf { admin { it.artikli } },
        HomeTile("Partneri", AppIcons.people, NavigateToContactsAction(activity)).takeIf { admin { it.partneri } },
        HomeTile("Podešavanja", AppIcons.settings, NavigateToSettingsAction(activity)).takeIf { admin { it.podesavanja } },
    )
}

@Composable
private fun HomeTileCard(tile: HomeTile, modifier: Modifier) {
    val context = LocalContext.current
    val blocked = tile.blockedMessage
    Card(
        modifier = modifier.heightIn(min = 112.dp).height(128.dp).clickable {
            if (blocked != null) Toast.makeText(context, blocked, Toast.LENGTH_SHORT).show() else tile.onClick()
        },
        shape = RoundedCornerShape(16.dp),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            DashboardCardBody(blocked == null, null, HomeTileText.Default, tile.icon, tile.title).Content(this)
        }
    }
}

/** „Pitajte distributera“: hidden when nobody receives questions; after a send it shows the time instead. */
@Composable
private fun SupportLine(onOpen: () -> Unit) {
    val model = SupportHome.model
    val sent = remember { model.sentToday() }
    val look = askLineLook(
        model.cachedContact()?.kind ?: SupportRecipientKind.DISTRIBUTOR,
        sent?.let { model.sentClock(it.atMillis) },
        useIsOffline(),
    )
    if (look.mode == AskLineMode.HIDDEN) return
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (look.mode == AskLineMode.SENT) AppIcons.success else AppIcons.note, null, Modifier.size(20.dp))
        Spacer(Modifier.size(12.dp))
        Column {
            Text(askLineText(look), style = MaterialTheme.typography.bodyLarge)
            look.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
