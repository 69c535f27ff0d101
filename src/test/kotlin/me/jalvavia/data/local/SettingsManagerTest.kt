package me.jalvavia.data.local

import android.os.Looper
import me.jalvavia.data.model.terminal.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Job: a setting chosen on the device is kept after a restart (a new SettingsManager on the same context). */
    @Test
    fun aSettingWrittenIsReadBackByTheNextManager() {
        SettingsManager(context).apply {
            setTheme(SettingsManager.Theme.DARK)
            setPortraitCartSelectionMode(SettingsManager.PortraitCartSelectionMode.SINGLE)
            setInvoiceTotalSize(18)
        }

        val restarted = SettingsManager(context)

        assertEquals(SettingsManager.Theme.DARK, restarted.theme.value)
        assertEquals(SettingsManager.PortraitCartSelectionMode.SINGLE, restarted.portraitCartSelectionMode.value)
        assertEquals(18, restarted.storedInvoiceTotalSize)
    }

    /** Job: a configuration pushed over MQTT /config (AppSettings) changes the terminal's settings. */
    @Test
    fun aRemoteConfigPushChangesTheSettings() {
        val settings = SettingsManager(context)

        settings.applyRemoteSettings(
            AppSettings(theme = "dark", printFontSize = 15, showLogoutHome = true, tabletPanelRatio = "RATIO_1_1")
        )
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(SettingsManager.Theme.DARK, settings.theme.value)
        assertEquals(15, settings.printFontSize.value)
        assertEquals(true, settings.showLogoutOnHomeScreen.value)
        assertEquals(SettingsManager.TabletPanelRatio.RATIO_1_1, SettingsManager(context).tabletPanelRatio.value)
    }

    /** Job: the configuration a terminal reports (its heartbeat export), pushed back over MQTT /config, restores its receipt. */
    @Test
    fun anExportedConfigPushedBackRestoresTheReceiptTemplate() {
        val settings = SettingsManager(context)
        settings.setInvoiceTotalSize(18)
        settings.setHideLogoOnCompact(true)
        val exported = settings.exportAsAppSettings()
        settings.setInvoiceTotalSize(10)
        settings.setHideLogoOnCompact(false)

        settings.applyRemoteSettings(exported)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(18, settings.invoiceTotalSize.value)
        assertEquals(true, settings.hideLogoOnCompact.value)
    }
}
