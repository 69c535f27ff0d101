package me.jalvavia.ui.auth.compose

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.atlasEdgeToEdge
import me.jalvavia.util.log.FileLogger

/**
 * Full-screen blocker for COMPANY_INACTIVE. The session is kept. Each time the screen shows, one
 * gated request asks the server again: its refusal body carries the blocker's copy, and an answer
 * means the company is active again, so the blocker closes back to the screen that opened it.
 */
class CompanyInactiveComposeActivity : BaseComposeActivity() {

    override val redirectToMainOnTerminalInactive = false

    /** Null until the probe has settled, so no generic text flashes before the server's. */
    private val copy = mutableStateOf<CompanyBlockerCopy?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        atlasEdgeToEdge()
        setContent {
            SavedLookTheme {
                CompanyInactiveContent(
                    copy = copy.value,
                    onBackToLogin = ::backToLogin,
                    onCall = { phone ->
                        dialNumber(phone)?.let { runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) } }
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            val (active, body) = withContext(Dispatchers.IO) {
                runCatching {
                    val response = JalvaViaApplication.getInstance().apiClient.companyService.getMyCompany().execute()
                    response.isSuccessful to response.errorBody()?.string()
                }.getOrDefault(false to null)
            }
            if (active) {
                FileLogger.i("CompanyInactive", "COMPANY_REACTIVATED — closing the blocker")
                finish()
            } else {
                copy.value = companyBlockerCopy(true, parseDebtShutoffBlocker(body))
            }
        }
    }

    private fun backToLogin() {
        JalvaViaApplication.getInstance().sessionManager.clearAllSessions("COMPANY_INACTIVE_BACK_TO_LOGIN")
        startActivity(Intent(this, LoginComposeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
