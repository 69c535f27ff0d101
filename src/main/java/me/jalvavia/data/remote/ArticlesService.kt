/*
 * Declares the Retrofit endpoints for the article catalogue: products, categories, price lists and
 * the products priced in them, measure units, VAT groups and article notes. Each method only
 * builds a request, and callers execute the returned Call and unwrap ApiResponse themselves. The
 * list endpoints share one paging pattern: page 1 and 50 per page by default, sorted by name
 * ascending. Each list endpoint returns one of the nested wrapper classes, which pair the rows
 * with Pagination. Retrofit drops nullable query parameters that are left null from the URL, so
 * only the filters a caller sets reach the server.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.Pagination
import me.jalvavia.data.model.article.BulkUpdatePricesRequest
import me.jalvavia.data.model.article.BulkUpdateResponse
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.CopyFromPriceListRequest
import me.jalvavia.data.model.article.CopyFromPriceListResponse
import me.jalvavia.data.model.article.CreateCategoryRequest
import me.jalvavia.data.model.article.CreatePriceListRequest
import me.jalvavia.data.model.article.CreateProductRequest
import me.jalvavia.data.model.article.MeasureUnit
import me.jalvavia.data.model.article.PriceListResponse
import me.jalvavia.data.model.article.ProductResponse
import me.jalvavia.data.model.article.ProductWithPriceResponse
import me.jalvavia.data.model.article.RemoveProductsRequest
import me.jalvavia.data.model.article.RemoveProductsResponse
import me.jalvavia.data.model.article.UpdateCategoryRequest
import me.jalvavia.data.model.article.UpdatePriceListRequest
import me.jalvavia.data.model.article.UpdateProductPriceRequest
import me.jalvavia.data.model.article.UpdateProductRequest
import me.jalvavia.data.model.article.VatGroup
import me.jalvavia.data.model.sync.SyncArticleNote
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for products, categories, price lists, measure units.
 */
interface ArticlesService {

    // ── Products ──

    @GET("admin/products")
    fun getProducts(
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 50,
        @Query("search") search: String? = null,
        @Query("type") type: String? = null,
        @Query("categoryId") categoryId: Int? = null,
        @Query("vatGroupId") vatGroupId: Int? = null,
        @Query("hasNoCategory") hasNoCategory: Boolean? = null,
        @Query("sortBy") sortBy: String? = "name",
        @Query("order") order: String? = "ASC"
    ): Call<ApiResponse<ProductsData>>

    /**
     * Looks a product up by its barcode. The barcode is passed as a String and URL-encoded into
     * the path segment, so it is sent as given rather than as a number.
     */
    @GET("admin/products/barcode/{barcode}")
    fun getProductByBarcode(
        @Path("barcode") barcode: String
    ): Call<ApiResponse<ProductResponse>>

    /**
     * Fetches one product by numeric id. It returns the same ProductResponse type as the barcode
     * lookup, create and update, so callers can handle all four results with one code path.
     */
    @GET("admin/products/{id}")
    fun getProduct(
        @Path("id") id: Int
    ): Call<ApiResponse<ProductResponse>>

    @POST("admin/products")
    fun createProduct(
        @Body request: CreateProductRequest
    ): Call<ApiResponse<ProductResponse>>

    @PATCH("admin/products/{id}")
    fun updateProduct(
        @Path("id") id: Int,
        @Body request: UpdateProductRequest
    ): Call<ApiResponse<ProductResponse>>

    /**
     * Returns Call<Void>, so any response body is discarded and success has to be judged from the
     * HTTP status alone. The category and price list deletes below follow the same contract.
     */
    @DELETE("admin/products/{id}")
    fun deleteProduct(
        @Path("id") id: Int
    ): Call<Void>

    // ── Categories ──

    @GET("categories")
    fun getCategories(
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 50,
        @Query("search") search: String? = null,
        @Query("type") type: String? = null,
        @Query("sortBy") sortBy: String? = "name",
        @Query("order") order: String? = "ASC",
        @Query("withProductCount") withProductCount: Boolean? = null,
        @Query("isActive") isActive: Boolean? = null,
        @Query("all") all: Boolean? = null
    ): Call<ApiResponse<CategoriesData>>

    /**
     * Single-category lookup, answered with the Category model itself rather than a separate
     * response type.
     */
    @GET("categories/{id}")
    fun getCategory(
        @Path("id") id: Int
    ): Call<ApiResponse<Category>>

    @POST("categories")
    fun createCategory(
        @Body request: CreateCategoryRequest
    ): Call<ApiResponse<Category>>

    /**
     * The id in the path selects the category, and the body carries the changes.
     */
    @PATCH("categories/{id}")
    fun updateCategory(
        @Path("id") id: Int,
        @Body request: UpdateCategoryRequest
    ): Call<ApiResponse<Category>>

    @DELETE("categories/{id}")
    fun deleteCategory(
        @Path("id") id: Int
    ): Call<Void>

    // ── Price Lists ──

    @GET("price-lists")
    fun getPriceLists(
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 50,
        @Query("search") search: String? = null,
        @Query("filterByBusinessUnit") filterByBusinessUnit: Boolean? = null,
        @Query("sortBy") sortBy: String? = "name",
        @Query("order") order: String? = "ASC",
        @Query("isActive") isActive: Boolean? = null,
        @Query("all") all: Boolean? = null
    ): Call<ApiResponse<PriceListsData>>

    /**
     * Single price list by id, with the same response type that create and update return.
     */
    @GET("price-lists/{id}")
    fun getPriceList(
        @Path("id") id: Int
    ): Call<ApiResponse<PriceListResponse>>

    @POST("price-lists")
    fun createPriceList(
        @Body request: CreatePriceListRequest
    ): Call<ApiResponse<PriceListResponse>>

    @PATCH("price-lists/{id}")
    fun updatePriceList(
        @Path("id") id: Int,
        @Body request: UpdatePriceListRequest
    ): Call<ApiResponse<PriceListResponse>>

    @DELETE("price-lists/{id}")
    fun deletePriceList(
        @Path("id") id: Int
    ): Call<Void>

    // ── Price List Products ──

    @GET("price-lists/{priceListId}/products")
    fun getPriceListProducts(
        @Path("priceListId") priceListId: Int,
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 50,
        @Query("search") search: String? = null,
        @Query("categoryId") categoryId: Int? = null,
        @Query("showInArticlesSalesInterface") showInArticlesSalesInterface: Boolean? = null,
        @Query("sortBy") sortBy: String? = "name",
        @Query("order") order: String? = "ASC",
        @Query("include") include: String? = "measureUnit,vatGroup"
    ): Call<ApiResponse<ProductsWithPriceData>>

    /**
     * Sets the price of one product within one price list. Both ids go into the path, so the
     * change applies only to that pair.
     */
    @PATCH("price-lists/{priceListId}/products/{productId}")
    fun updateProductPrice(
        @Path("priceListId") priceListId: Int,
        @Path("productId") productId: Int,
        @Body request: UpdateProductPriceRequest
    ): Call<ApiResponse<ProductWithPriceResponse>>

    /**
     * Applies many price changes to one list in a single request. The literal segment bulk sits
     * where updateProductPrice puts a numeric productId. Because productId is an Int, the two
     * methods never build the same URL.
     */
    @PATCH("price-lists/{priceListId}/products/bulk")
    fun bulkUpdatePrices(
        @Path("priceListId") priceListId: Int,
        @Body request: BulkUpdatePricesRequest
    ): Call<ApiResponse<BulkUpdateResponse>>

    // DELETE with a request body needs the generic @HTTP annotation
    @HTTP(method = "DELETE", path = "price-lists/{priceListId}/products", hasBody = true)
    fun removeProductsFromPriceList(
        @Path("priceListId") priceListId: Int,
        @Body request: RemoveProductsRequest
    ): Call<ApiResponse<RemoveProductsResponse>>

    /**
     * Copies into targetPriceListId from sourcePriceListId. The Kotlin parameter names differ from
     * the path placeholders, and the target comes first, so swapping the two arguments copies in
     * the opposite direction.
     */
    @POST("price-lists/{targetId}/copy-from/{sourceId}")
    fun copyFromPriceList(
        @Path("targetId") targetPriceListId: Int,
        @Path("sourceId") sourcePriceListId: Int,
        @Body request: CopyFromPriceListRequest
    ): Call<ApiResponse<CopyFromPriceListResponse>>

    // ── Measure Units & VAT Groups ──

    @GET("measure-units")
    fun getMeasureUnits(): Call<ApiResponse<List<MeasureUnit>>>

    /**
     * Takes no parameters and returns the whole list unpaged, as the measure units call above
     * does.
     */
    @GET("vat-groups")
    fun getVatGroups(): Call<ApiResponse<List<VatGroup>>>

    // ── Article Notes ──

    @GET("article-notes")
    fun getArticleNotes(): Call<ApiResponse<List<SyncArticleNote>>>

    /**
     * Sends only the note text, wrapped in CreateArticleNoteRequest. It gets back the stored note
     * as SyncArticleNote, the same type the list endpoint returns.
     */
    @POST("article-notes")
    fun createArticleNote(
        @Body request: CreateArticleNoteRequest
    ): Call<ApiResponse<SyncArticleNote>>

    /**
     * Envelope for one page of products, holding the rows and their Pagination. Both fields are
     * nullable, so callers must handle a page where either is absent.
     */
    data class ProductsData(
        val data: List<ProductResponse>? = null,
        val pagination: Pagination? = null
    )

    /**
     * Same page envelope, for categories.
     */
    data class CategoriesData(
        val data: List<Category>? = null,
        val pagination: Pagination? = null
    )

    /**
     * Same page envelope, for price lists.
     */
    data class PriceListsData(
        val data: List<PriceListResponse>? = null,
        val pagination: Pagination? = null
    )

    /**
     * Same page envelope, for products listed with their price in one price list.
     */
    data class ProductsWithPriceData(
        val data: List<ProductWithPriceResponse>? = null,
        val pagination: Pagination? = null
    )

    /**
     * Request body for createArticleNote; text is required and cannot be null.
     */
    data class CreateArticleNoteRequest(
        val text: String
    )
}
