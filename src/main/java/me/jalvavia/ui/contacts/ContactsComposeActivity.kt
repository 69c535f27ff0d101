/*
 * Runs an admin-gated contacts flow in Compose, where one composable switches between the list,
 * detail and form screens by a remembered screen value. The list view model lives as long as the
 * host. The detail and form view models are created when their screen is opened and set to null
 * when it is left. Back presses and screen callbacks go through back and toList, which also decide
 * whether the list reloads.
 */
package me.jalvavia.ui.contacts

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.guardAdminPage

/** Partneri: the partner list, a partner's page and the partner form. */
class ContactsComposeActivity : BaseComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContent if the guard rejects. The lambda passes unless partneri is
        // exactly false, so a null value counts as allowed.
        if (!guardAdminPage { it.partneri != false }) return
        setContent { SavedLookTheme { ContactsNavHost(onExit = { finish() }) } }
    }
}

/** Hosts the contacts Compose screens. */
@Composable
fun ContactsNavHost(
    onExit: () -> Unit,
) {
    var currentScreen by remember { mutableStateOf<ContactScreen>(ContactScreen.List) }
    val listViewModel = remember { ContactListViewModel() }
    var detailViewModel by remember { mutableStateOf<ContactDetailViewModel?>(null) }
    var formViewModel by remember { mutableStateOf<ContactFormViewModel?>(null) }
    // Only the list screen is wrapped in a SaveableStateProvider under the key "list", so its
    // saveable state is kept while the detail or form screen is shown.
    val saveableStateHolder = rememberSaveableStateHolder()

    // Returns to the list, dropping both detail and form view models.
    fun toList(refresh: Boolean) {
        if (refresh) listViewModel.refreshInPlace()
        currentScreen = ContactScreen.List
        formViewModel = null
        detailViewModel = null
    }

    fun back() {
        when (val screen = currentScreen) {
            is ContactScreen.Form -> {
                formViewModel = null
                // A form for an existing contact returns to that contact's detail page, whose view
                // model was not cleared. A form for a new contact (null id) returns to the list.
                currentScreen = screen.contactId?.let { ContactScreen.Detail(it) } ?: ContactScreen.List
            }
            is ContactScreen.Detail -> {
                // The list reloads only if the detail view model reports changedOnReturn, and a
                // missing view model counts as unchanged.
                val changed = detailViewModel?.changedOnReturn ?: false
                toList(changed)
            }
            ContactScreen.List -> onExit()
        }
    }

    // The handler is off on the list, so system back there falls to the activity's default
    // handling.
    BackHandler(enabled = currentScreen != ContactScreen.List) {
        back()
    }

    when (val screen = currentScreen) {
        is ContactScreen.List -> saveableStateHolder.SaveableStateProvider("list") {
            ContactListScreen(
                viewModel = listViewModel,
                onBack = onExit,
                onContactClick = { id ->
                    detailViewModel = ContactDetailViewModel(id)
                    currentScreen = ContactScreen.Detail(id)
                },
                onAddClick = {
                    formViewModel = ContactFormViewModel(null)
                    currentScreen = ContactScreen.Form(null)
                },
            )
        }
        is ContactScreen.Detail -> {
            val vm = detailViewModel
            // A null view model draws nothing for this screen.
            if (vm != null) {
                ContactDetailScreen(
                    viewModel = vm,
                    onBack = { back() },
                    onEdit = {
                        formViewModel = ContactFormViewModel(screen.contactId)
                        currentScreen = ContactScreen.Form(screen.contactId)
                    },
                    onDeleted = {
                        toList(true)
                    },
                )
            }
        }
        is ContactScreen.Form -> {
            val vm = formViewModel
            if (vm != null) {
                ContactFormScreen(
                    viewModel = vm,
                    onBack = { back() },
                    onSave = {
                        listViewModel.refreshInPlace()
                        formViewModel = null
                        val contactId = screen.contactId
                        if (contactId != null) {
                            // Reloads the kept detail view model so it shows the saved edits. For
                            // example, saving contact 7 refreshes the list, reloads the detail and
                            // shows Detail(7).
                            detailViewModel?.load()
                            currentScreen = ContactScreen.Detail(contactId)
                        } else {
                            currentScreen = ContactScreen.List
                        }
                    },
                )
            }
        }
    }
}
