package me.jalvavia.tour

import android.app.Application
import android.os.Looper
import me.jalvavia.ui.auth.compose.AuthState
import me.jalvavia.ui.auth.compose.AuthViewModel
import org.robolectric.Shadows.shadowOf

/** Waits, running the main looper through [idle], until [read] gives a value; fails after [timeoutMs]. */
fun <T> awaitValue(
    timeoutMs: Long = 30_000,
    idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() },
    read: () -> T?,
): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idle()
        read()?.let { return it }
        Thread.sleep(20)
    }
    error("not reached")
}

/**
 * Signs in through the sign-in view model as the sign-in screens drive it: [email] and [password], the first
 * company when the user is offered a choice, terminal [terminalId], then [pin] when one is given.
 */
fun signInAs(
    app: Application, email: String, password: String, pin: String? = null, terminalId: Int = 1,
    timeoutMs: Long = 30_000, idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() },
) {
    fun <T> await(read: () -> T?): T = awaitValue(timeoutMs, idle, read)
    val auth = AuthViewModel(app)
    auth.login(email, password)
    val first = await {
        auth.authState.value.takeIf {
            (it as? AuthState.CompanyPicker)?.companies?.isNotEmpty() == true ||
                (it as? AuthState.TerminalPicker)?.terminals?.isNotEmpty() == true
        }
    }
    if (first is AuthState.CompanyPicker) auth.selectCompany(first.companies.first())
    val picker = await { (auth.authState.value as? AuthState.TerminalPicker)?.takeIf { it.terminals.isNotEmpty() } }
    auth.selectTerminalFromPicker(picker.terminals.first { it.id == terminalId })
    if (pin != null) {
        await { auth.authState.value as? AuthState.PinLogin }
        auth.loginWithPin(pin)
    }
    await { auth.authState.value as? AuthState.Success }
}
