package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.sales.CartCalculator
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.toContact
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private val offlineDataStore: OfflineDataStore

    private val invoiceService: InvoiceService

    /** Routes every invoice submit, online or queued offline. */
    private val invoiceSubmissionService: InvoiceSubmissionService

    /** Table context; null outside table mode. */
    private val tableMode: TableModeContext?

    private val _uiState: MutableStateFlow<InvoiceUiState>

    private val _cart: MutableStateFlow<List<CartItem>>

    private val _globalDiscountPercent: MutableStateFlow<Double>

    /** Set while a submission is in flight. */
    private val _isSubmitting = MutableStateFlow(false)

    /** Open orders of the current table. */
    private val _openOrders = MutableStateFlow<List<InvoiceListResponse>>(emptyList())

    /** True while the open orders are being loaded. */
    private val _isLoadingOpenOrders = MutableStateFlow(false)

    /** Set once the first open-orders read of this table has succeeded. */
    private val _openOrdersLoaded = MutableStateFlow(false)

    /**
     * Reloads the open orders of the current table. Does nothing outside table mode.
     */
    fun refreshOpenOrders() {
        // This returns before launching, so the loading flag never changes outside table mode.
        val tm = tableMode ?: return   // table mode only
        viewModelScope.launch {
            _isLoadingOpenOrders.value = true
            try {
                val response = withContext(Dispatchers.IO) {
                    invoiceService.getOrdersForTable(tm.tableId)
                }
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // A successful response with a null list clears the open orders instead of
                    // keeping the previous ones.
                    _openOrders.value = body.data.data ?: emptyList()
                    // Only the first successful read marks the orders as loaded and preselects the table's diplomat.
                    if (!_openOrdersLoaded.value) {
                        _openOrdersLoaded.value = true
                        FileLogger.i("InvoiceViewModel",
                            "[table-pay] open orders loaded — payment allowed (orders=${_openOrders.value.size})")
                        preselectTableDiplomat(_openOrders.value)
                    }
                } else {
                    FileLogger.w("InvoiceViewModel",
                        "[table-pay] open orders read failed: HTTP ${response.code()} (loaded before=${_openOrdersLoaded.value})")
                    val msg = ApiErrorHelper.reportHttpError(response, "getOrdersForTable", "Nije moguće učitati narudžbine")
                    // On failure, the previous open orders and the loaded flag are kept, and only
                    // the UI state changes.
                    _uiState.value = InvoiceUiState.Error(msg, showRetry = true)
                }
            } catch (e: CancellationException) {
                // Cancellation is not a failure; rethrow it.
                throw e
            } catch (e: InterruptedIOException) {
                // A socket timeout is a real failure; any other interruption means the
                // request was cancelled mid-flight and is ignored.
                if (e is SocketTimeoutException) {
                    FileLogger.w("InvoiceViewModel",
                        "[table-pay] open orders read timed out (loaded before=${_openOrdersLoaded.value})")
                    ApiErrorHelper.reportException(e, "InvoiceVM.refreshOpenOrders")
                    _uiState.value = InvoiceUiState.Error(
                        NetworkErrorHandler.parseException(e).userMessage,
                        showRetry = true
                    )
                } else {
                    FileLogger.d("InvoiceViewModel",
                        "refreshOpenOrders interrupted (cancelled mid-flight) — ignored")
                }
            } catch (e: Exception) {
                FileLogger.w("InvoiceViewModel",
                    "[table-pay] open orders read failed: ${e.javaClass.simpleName} (loaded before=${_openOrdersLoaded.value})")
                ApiErrorHelper.reportException(e, "InvoiceVM.refreshOpenOrders")
                _uiState.value = InvoiceUiState.Error(
                    NetworkErrorHandler.parseException(e).userMessage,
                    showRetry = true
                )
            } finally {
                // Reset on every exit path.
                _isLoadingOpenOrders.value = false
            }
        }
    }

    /**
     * Sends the cart to the kitchen for the current table as a single "ORDER" payment item,
     * submitted through [InvoiceSubmissionService] so it can be queued when offline.
     * Only one submission runs at a time, guarded by `_isSubmitting.compareAndSet`.
     */
    fun sendOrderForTable() {
        // Outside table mode the call is only logged, and no error reaches the UI.
        val tableCtx = tableMode ?: run {
            FileLogger.w("InvoiceViewModel", "sendOrderForTable called outside table mode — ignored")
            return
        }
        val cart = _cart.value
        if (cart.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Korpa je prazna")
            return
        }
        // The buyer check runs before the submit flag is taken, so a refused bill does not block
        // later submissions.
        if (!diplomatBillAccepted(buyerForSubmission(), cart)) return
        // The flag is taken before the coroutine starts, so a second tap that arrives before
        // launch runs is still rejected. Every check that can refuse the call runs above this
        // line, so a refusal never leaves the flag set.
        if (!_isSubmitting.compareAndSet(false, true)) {
            FileLogger.w("InvoiceViewModel", "sendOrderForTable IGNORED — submission in progress")
            return
        }
        viewModelScope.launch {
            try {
                // Switch to the main thread before the submit starts.
                withContext(Dispatchers.Main) {
                }
                // Re-read the cart and discount; they may have changed since the tap.
                val cartSnapshot = _cart.value
                val globalDiscount = _globalDiscountPercent.value
                // This is used only for the log below. It counts cart items that compare equal.
                val prepGroups = cartSnapshot.groupingBy { it }.eachCount()
                if (prepGroups.size > 1) {
                    FileLogger.i("InvoiceViewModel",
                        "[KDS][segments] sending ORDER for table ${tableCtx.tableId} with ${prepGroups.size} prep segments: $prepGroups")
                }

                // The cart may have been cleared in the meantime.
                if (cartSnapshot.isEmpty()) {
                    FileLogger.e("InvoiceViewModel", "[guard] sendOrderForTable blocked — cart emptied after POŠALJI tap")
                    withContext(Dispatchers.Main) {
                        _uiState.value = InvoiceUiState.Error(
                            "Narudžbina nije poslata — korpa je prazna (povuci za osvežavanje)"
                        )
                    }
                    return@launch
                }

                // One "ORDER" payment item carrying the full fiscal total of the cart.
                val fiscalTotal = CartCalculator.fiscalTotal(cartSnapshot, globalDiscount)
                val paymentItems = listOf(
                    InvoiceRequest.PaymentItem(
                        paymentType = "ORDER",
                        amount = fiscalTotal
                    )
                )
                val invoiceRequest = buildInvoiceRequest(paymentItems, cartSnapshot, globalDiscount)
                // Fresh idempotency key per submit.
                val idempotencyKey = UUID.randomUUID().toString()
                // The same key is stored on the request and passed to submit, so both carry one
                // value for this submission.
                invoiceRequest.offlineIdempotencyKey = idempotencyKey

                // If submit throws, the error is shown and the method returns before
                // handleTableOpOutcome, so the cart callback never runs and the cart is kept.
                val outcome = try {
                    invoiceSubmissionService.submit(invoiceRequest, idempotencyKey)
                } catch (e: Exception) {
                    FileLogger.e("InvoiceViewModel", "sendOrderForTable submit threw: ${e.message}", e)
                    withContext(Dispatchers.Main) {
                        _uiState.value = InvoiceUiState.Error(
                            NetworkErrorHandler.parseException(e).userMessage
                        )
                    }
                    return@launch
                }
                // The cart is cleared only through this callback, so what clears it is decided by
                // handleTableOpOutcome.
                handleTableOpOutcome(outcome, "Narudžbina poslata u kuhinju", invoiceRequest) {
                    _cart.value = emptyList()
                }
            } finally {
                // This runs on every exit of the coroutine, including both return@launch paths.
                // Without it, every later sendOrderForTable call would be ignored.
                _isSubmitting.value = false
            }
        }
    }

    // --- Buyer contact ------------------------------------------------------

    /**
     * Resolves the buyer contact for the summary: the local contact cache first, then the API
     * with a 5 second timeout. Returns the contact, or null, together with a tag naming its
     * source ("cache", "api", "api_http_<code>" or "api_failed"). The API call is blocking.
     */
    private fun resolveSummaryBuyerContact(contactId: Int): Pair<Contact?, String> {
        // A cache hit skips the network entirely. If several contacts share the id, the first one
        // wins.
        val cached = offlineDataStore.getContacts().firstOrNull { it.id == contactId }
        if (cached != null) return cached.toContact() to "cache"

        // API fallback; any failure yields null instead of an error.
        return try {
            val call = invoiceService.getContact(contactId)
            // This bounds only this call to 5 seconds. execute() blocks the calling thread, so
            // this must not run on the main thread.
            call.timeout().timeout(5, TimeUnit.SECONDS)
            val resp = call.execute()
            val contact = resp.body()?.data
            // A success with no data is reported by its code, for example "api_http_200" with a
            // null contact.
            if (resp.isSuccessful && contact != null) contact to "api" else null to "api_http_${resp.code()}"
        } catch (e: Exception) {
            // Any exception, including the 5 second timeout, yields a null contact tagged
            // "api_failed".
            null to "api_failed"
        }
    }

}
