package me.jalvavia.ui.articles

import android.os.Looper
import java.math.BigDecimal
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.article.CategoryType
import me.jalvavia.tour.StubBackend
import me.jalvavia.ui.auth.compose.AuthState
import me.jalvavia.ui.auth.compose.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The article and category jobs, run through their view models against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ArticlesJobsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    /** Waits, running the main looper, until [read] gives a value. */
    private fun <T> await(read: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        error("not reached")
    }

    /** The admin signs in on terminal 1. */
    @Before
    fun signIn() {
        val auth = AuthViewModel(app)
        auth.login("admin@stub.test", "admin123")
        val picker = await { (auth.authState.value as? AuthState.TerminalPicker)?.takeIf { it.terminals.isNotEmpty() } }
        auth.selectTerminalFromPicker(picker.terminals.first { it.id == 1 })
        if (await { auth.authState.value.takeIf { it is AuthState.PinLogin || it is AuthState.Success } } is AuthState.PinLogin) {
            auth.loginWithPin("1234")
            await { auth.authState.value as? AuthState.Success }
        }
    }

    /** A new article named [name] with [price] on the default price list; its id. */
    private fun createArticle(name: String, price: String): Int {
        val form = ArticleFormViewModel(app)
        await { form.uiState.value.takeIf { it.defaultPriceList != null && it.selectedVatGroupId != null } }
        form.updateName(name)
        form.updateSku("T-$name")
        form.updatePrice(form.uiState.value.defaultPriceList!!.id, price)
        var saved = false
        form.save { saved = true }
        await { saved.takeIf { it } }
        val list = ArticlesViewModel(app)
        list.setSearchQuery(name)
        return await { list.uiState.value.products.firstOrNull { it.name == name } }.id
    }

    @Test
    fun theListIsSearchedByNameAndSku() {
        val list = ArticlesViewModel(app)
        await { list.uiState.value.products.takeIf { it.size > 2 } }

        list.setSearchQuery("Kapuć")
        assertEquals(listOf("Kapućino"), await { list.uiState.value.takeIf { it.rowsQuery == "Kapuć" && !it.isLoading } }.products.map { it.name })
        list.setSearchQuery("2001")
        assertEquals(listOf("Sok od narandže"), await { list.uiState.value.takeIf { it.rowsQuery == "2001" && !it.isLoading } }.products.map { it.name })
    }

    @Test
    fun anArticleIsCreatedWithItsPrice() {
        val id = createArticle("Limunada", "2,50")

        val edit = ArticleFormViewModel(app, id)
        val loaded = await { edit.uiState.value.takeIf { it.original != null } }
        assertEquals("Limunada", loaded.name)
        assertEquals(0, BigDecimal("2.50").compareTo(ArticleFormViewModel.parsePrice(loaded.prices[loaded.defaultPriceList!!.id]!!)))
    }

    @Test
    fun anArticleIsRenamed() {
        val id = createArticle("Tost", "3,00")
        val edit = ArticleFormViewModel(app, id)
        await { edit.uiState.value.original }

        edit.updateName("Tost sa sirom")
        var saved = false
        edit.save { saved = true }
        await { saved.takeIf { it } }

        val again = ArticleFormViewModel(app, id)
        assertEquals("Tost sa sirom", await { again.uiState.value.original }.name)
    }

    @Test
    fun anArticleIsDeleted() {
        val id = createArticle("Kolač", "4,00")
        val edit = ArticleFormViewModel(app, id)
        await { edit.uiState.value.original }

        var deleted = false
        edit.delete { deleted = true }
        await { deleted.takeIf { it } }

        val list = ArticlesViewModel(app)
        list.setSearchQuery("Kolač")
        assertTrue(await { list.uiState.value.takeIf { it.rowsQuery == "Kolač" && !it.isLoading } }.products.isEmpty())
    }

    @Test
    fun anArticleWithoutANameIsNotSaved() {
        val form = ArticleFormViewModel(app)
        await { form.uiState.value.takeIf { it.defaultPriceList != null } }
        form.updatePrice(form.uiState.value.defaultPriceList!!.id, "1,00")

        var saved = false
        form.save { saved = true }

        assertEquals("Unesite ime artikla", form.uiState.value.nameError)
        assertTrue(form.uiState.value.validationFailedAt > 0)
        assertEquals(false, saved || form.uiState.value.isSaving)
    }

    @Test
    fun aCategoryIsCreatedRenamedAndDeleted() {
        val categories = CategoriesViewModel(app)
        await { categories.uiState.value.takeIf { !it.isLoading } }

        categories.createCategory("Kokteli", CategoryType.DRINKS)
        val created = await { categories.uiState.value.categories.firstOrNull { it.name == "Kokteli" } }
        assertEquals(CategoryType.DRINKS, created.type)

        categories.updateCategory(created.id, "Kokteli i šejkovi", CategoryType.DRINKS)
        await { categories.uiState.value.categories.firstOrNull { it.id == created.id && it.name == "Kokteli i šejkovi" } }

        var gone = false
        categories.deleteCategory(created.id) { gone = true }
        await { gone.takeIf { it } }
        assertNull(CategoriesViewModel(app).let { vm ->
            await { vm.uiState.value.takeIf { !it.isLoading } }.categories.firstOrNull { it.id == created.id }
        })
    }
}
