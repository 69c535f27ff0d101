package me.jalvavia.ui.articles

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.article.CategoryType
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The article and category jobs, run through the Artikli screens and their view models against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ArticlesJobsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    @get:Rule
    val opened = OpenedScreens()

    /** Waits, running the main looper and its clock, until [read] gives a value. */
    private fun <T> await(read: () -> T?): T = awaitValue(idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, read = read)

    /** The admin picks the company, then terminal 1. */
    @Before
    fun signIn() {
        signInAs(app, "admin@stub.test", "admin123", idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) })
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

    /** Waits, idling the screens, until [ok] holds. */
    private fun shows(ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            if (ok()) return true
            Ui.idle(200)
        }
        return ok()
    }

    /** The shown cards among [names], in reading order (the list is a grid). */
    private fun cardNames(vararg names: String) =
        names.filter { Ui.has(it) }.map { it to Ui.find(it)!!.node.boundsInRoot }
            .sortedWith(compareBy({ it.second.top }, { it.second.left })).map { it.first }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun theListIsSearchedFilteredAndSorted() {
        opened += Robolectric.buildActivity(ArticlesComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("Kapućino"))

        Ui.type("Kapuć", "Naziv, šifra ili barkod")
        assertTrue(shows { !Ui.has("Espresso") && Ui.has("Kapućino") })
        Ui.type("", "Kapuć")
        assertTrue(shows { Ui.has("Espresso") })

        // The chip, not the cards that name their category.
        Ui.tap(Ui.nodes().last { Ui.texts(it.node) == listOf("Hrana") })
        // Until the group's articles land, the skeleton shows in the list's place (no Espresso and no Hljeb).
        assertTrue(shows { !Ui.has("Espresso") && Ui.has("Hljeb") })
        assertEquals(listOf("Hljeb", "Sendvič", "Sir na vagu"), cardNames("Hljeb", "Sendvič", "Sir na vagu", "Espresso"))

        Ui.click("Sortiranje")
        Ui.idle(500) // the sheet slides in
        Ui.click("Naziv Ž–A")
        assertTrue(shows { cardNames("Hljeb", "Sendvič", "Sir na vagu") == listOf("Sir na vagu", "Sendvič", "Hljeb") })
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun aPullToRefreshKeepsTheListedArticlesUnderItsIndicator() {
        val list = ArticlesViewModel(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
            .setContent { SavedLookTheme { ArticlesScreen(list, {}, {}, {}, {}) } }
        assertTrue(Ui.waitFor("Kapućino"))
        await { list.uiState.value.takeIf { !it.isLoading } }
        // Every state the list goes through from here, as it is set.
        val seen = mutableListOf<ArticlesUiState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { list.uiState.drop(1).collect { seen += it } }

        Ui.pullDown(Ui.find("Hljeb")!!)
        await { seen.takeIf { s -> s.any { it.isLoading } && !s.last().isLoading } }
        watch.cancel()
        assertTrue(seen.any { it.isRefreshing })
        assertTrue(seen.all { it.products.isNotEmpty() })
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun anArticleIsCreatedWithItsPrice() {
        opened += Robolectric.buildActivity(ArticlesComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("Novi artikal"))
        Ui.click("Novi artikal")
        assertTrue(Ui.waitFor("Cijena sa PDV"))

        Ui.type("Limunada", "Unesite ime artikla")
        // The first price field is the default price list's price with VAT.
        val price = Ui.nodes().first { it.node.config.getOrNull(SemanticsActions.SetText) != null && "0,00" in Ui.texts(it.node) }
        price.node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("2,50"))
        Ui.click("Sačuvaj")
        assertTrue(shows { !Ui.has("Sačuvaj") })
        Ui.type("Limunada", "Naziv, šifra ili barkod")
        assertTrue(shows { Ui.has("Limunada") })

        val list = ArticlesViewModel(app)
        list.setSearchQuery("Limunada")
        val created = await { list.uiState.value.products.firstOrNull { it.name == "Limunada" } }
        val edit = ArticleFormViewModel(app, created.id)
        val loaded = await { edit.uiState.value.takeIf { it.original != null && it.defaultPriceList != null } }
        assertEquals(0, BigDecimal("2.50").compareTo(ArticleFormViewModel.parsePrice(loaded.prices[loaded.defaultPriceList!!.id]!!)))
        assertEquals(1, loaded.selectedVatGroupId)
    }

    @Test
    fun anArticleIsEditedWithItsVatGroupAndUnit() {
        val id = createArticle("Tost", "3,00")
        val edit = ArticleFormViewModel(app, id)
        await { edit.uiState.value.takeIf { it.original != null && it.defaultPriceList != null } }

        edit.updateName("Tost sa sirom")
        edit.updateVatGroup(2)
        edit.updateMeasureUnit(2)
        edit.updatePrice(edit.uiState.value.defaultPriceList!!.id, "3,50")
        var saved = false
        edit.save { saved = true }
        await { saved.takeIf { it } }

        val again = ArticleFormViewModel(app, id)
        val loaded = await { again.uiState.value.takeIf { it.original != null && it.defaultPriceList != null } }
        assertEquals("Tost sa sirom", loaded.name)
        assertEquals(2, loaded.selectedVatGroupId)
        assertEquals(2, loaded.selectedMeasureUnitId)
        assertEquals(0, BigDecimal("3.50").compareTo(ArticleFormViewModel.parsePrice(loaded.prices[loaded.defaultPriceList!!.id]!!)))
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
