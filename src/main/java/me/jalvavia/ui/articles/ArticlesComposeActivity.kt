package me.jalvavia.ui.articles

import android.app.Application
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.BaseComposeActivity

/** Artikli: the article list, the article form and the categories. */
class ArticlesComposeActivity : BaseComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SavedLookTheme { ArticlesNavHost(onExit = { finish() }) } }
    }
}

/** Switches between the routes of [ArticlesRoute]; leaving the form or the categories refreshes the list. */
@Composable
private fun ArticlesNavHost(onExit: () -> Unit) {
    val application = LocalContext.current.applicationContext as Application
    var route by rememberSaveable { mutableStateOf(ArticlesRoute.LIST) }
    var productId by rememberSaveable { mutableStateOf<Int?>(null) }
    val listViewModel = remember { ArticlesViewModel(application) }
    val toList = {
        listViewModel.refreshInPlace()
        route = ArticlesRoute.LIST
    }
    BackHandler(enabled = route != ArticlesRoute.LIST) { toList() }
    when (route) {
        ArticlesRoute.LIST -> ArticlesScreen(
            viewModel = listViewModel,
            onNavigateBack = onExit,
            onNavigateToCreate = { productId = null; route = ArticlesRoute.CREATE },
            onNavigateToEdit = { id -> productId = id; route = ArticlesRoute.EDIT },
            onNavigateToCategories = { route = ArticlesRoute.CATEGORIES },
        )
        ArticlesRoute.CREATE, ArticlesRoute.EDIT -> {
            val formViewModel = remember(route, productId) { ArticleFormViewModel(application, productId) }
            ArticleFormScreen(formViewModel, onNavigateBack = toList)
        }
        ArticlesRoute.CATEGORIES -> CategoriesScreen(remember { CategoriesViewModel(application) }, onNavigateBack = toList)
    }
}
