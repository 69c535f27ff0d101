package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.BusinessRegistryLookup
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.ContactRequest
import me.jalvavia.data.model.IdAvailabilityData
import me.jalvavia.data.model.Pagination
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.ScaleCodeProduct
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoicePagination
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.model.invoice.OrphanedAdvanceCountResponse
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.model.invoice.SaleOutcomeResponse
import me.jalvavia.data.model.invoice.SendInvoiceEmailRequest
import me.jalvavia.data.model.invoice.SendInvoiceEmailResponse
import me.jalvavia.data.model.report.Cashier
import me.jalvavia.data.model.report.ReportData
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface InvoiceService {

    /**
     * Every field is nullable and defaults to null, so a response missing data or pagination
     * yields null. Callers must null-check both before paging.
     */
    data class InvoicesData(
        var data: List<InvoiceListResponse>? = null,
        var pagination: InvoicePagination? = null
    )

    data class ContactsData(
        var data: List<Contact>? = null,
        var pagination: Pagination? = null
    )

    data class ProductsData(
        var data: List<Product>? = null,
        var pagination: Pagination? = null
    )

    data class PriceListsData(
        var data: List<PriceList>? = null,
        var pagination: Pagination? = null
    )

    data class CashiersData(
        var data: List<Cashier>? = null,
        var pagination: Pagination? = null
    )

    /**
     * Only the keys present in the map are sent, so this is a partial update. All values are
     * strings, so numeric or boolean fields travel as text.
     */
    @PATCH("contacts/{id}")
    fun updateContact(@Path("id") id: Int, @Body changes: Map<String, String>): Call<ApiResponse<Contact>>

    /**
     * Retrofit drops any query parameter whose value is null. By default results are sorted by
     * createdAt DESC. Passing null for sortBy or order removes the parameter, so the server's own
     * ordering applies. unconsumedOnly is typed as a String, not a Boolean, so the caller supplies
     * its literal text.
     */
    @GET("fiscal/invoices")
    fun getInvoices(
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 20,
        @Query("search") search: String? = null,
        @Query("invoiceType") invoiceType: String? = null,
        @Query("invType") invType: String? = null,
        @Query("excludeInvType") excludeInvType: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("sortBy") sortBy: String? = "createdAt",
        @Query("order") order: String? = "DESC",
        @Query("posTerminalId") posTerminalId: Int? = null,
        @Query("operatorCode") operatorCode: String? = null,
        @Query("paymentMethod") paymentMethod: String? = null,
        @Query("contactId") contactId: Int? = null,
        @Query("tableId") tableId: Int? = null,
        @Query("unconsumedOnly") unconsumedOnly: String? = null,
        @Query("enrichTableDashboard") enrichTableDashboard: String? = null
    ): Call<ApiResponse<InvoicesData>>

    /** The table's open orders: ORDER documents not yet consumed by a final invoice. */
    @GET("fiscal/invoices?unconsumedOnly=true")
    suspend fun getOrdersForTable(@Query("tableId") tableId: Int): Response<ApiResponse<InvoicesData>>

    @GET("fiscal/invoices/{id}")
    fun getInvoiceById(@Path("id") invoiceId: Int): Call<ApiResponse<InvoiceListResponse>>

    @GET("fiscal/invoices/by-ikof/{ikof}")
    fun getInvoiceByIkof(@Path("ikof") ikof: String): Call<ApiResponse<InvoiceListResponse>>

    @GET("fiscal/invoices/available-advances")
    fun getAvailableAdvances(@Query("contactId") contactId: Int? = null): Call<ApiResponse<List<InvoiceListResponse>>>

    @GET("fiscal/invoices/orphaned-advances")
    fun getOrphanedAdvances(): Call<ApiResponse<List<InvoiceListResponse>>>

    @GET("fiscal/invoices/orphaned-advances/count")
    fun getOrphanedAdvanceCount(): Call<ApiResponse<OrphanedAdvanceCountResponse>>

    @POST("contacts")
    fun createContact(@Body request: ContactRequest): Call<ApiResponse<Contact>>

    /**
     * With Call<Void> the response body is discarded, so success can be judged only from the HTTP
     * status.
     */
    @DELETE("contacts/{id}")
    fun deleteContact(@Path("id") id: Int): Call<Void>

    @GET("contacts/{id}")
    fun getContact(@Path("id") id: Int): Call<ApiResponse<Contact>>

    /**
     * contactId goes out as excludeId. When it is null the parameter is omitted.
     */
    @GET("contacts/check-identification-number-availability")
    fun checkIdNumberAvailability(
        @Query("identificationNumber") identificationNumber: String,
        @Query("identificationType") identificationType: String?,
        @Query("excludeId") contactId: Int? = null
    ): Call<ApiResponse<IdAvailabilityData>>

    /** The availability check of any identification type; contactId goes out as excludeId. */
    @GET("contacts/check-identification-number-availability")
    fun checkIdNumber(
        @Query("identificationNumber") identificationNumber: String,
        @Query("excludeId") contactId: Int? = null
    ): Call<ApiResponse<IdAvailabilityData>>

    @GET("business-registry/{pib}")
    fun lookupBusinessByPib(@Path("pib") pib: String): Call<ApiResponse<BusinessRegistryLookup>>

    @GET("contacts")
    fun getContacts(
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 20,
        @Query("search") search: String? = null,
        @Query("sortBy") sortBy: String? = "name",
        @Query("order") order: String? = "ASC",
        @Query("type") type: String? = null
    ): Call<ApiResponse<ContactsData>>

    // Gets the products of a price list
    @GET("price-lists/{priceListId}/products")
    fun getPriceListProducts(
        @Path("priceListId") priceListId: Int,
        @Query("showInArticlesSalesInterface") showInSales: Boolean? = null,
        @Query("include") include: String,
        @Query("page") page: Int,
        @Query("perPage") perPage: Int,
        @Query("search") search: String?,
        @Query("categoryId") categoryId: Int? = null
    ): Call<ApiResponse<ProductsData>>

    /**
     * Neither argument has a default, and only one page of perPage entries is returned.
     */
    @GET("price-lists")
    fun getPriceLists(
        @Query("perPage") perPage: Int,
        @Query("filterByBusinessUnit") filterByBusinessUnit: Boolean
    ): Call<ApiResponse<PriceListsData>>

    // POST request for creating new invoice
    @POST("fiscal/invoices")
    fun createInvoice(@Body request: InvoiceRequest): Call<ApiResponse<InvoiceResponse>>

    /**
     * This takes the same InvoiceRequest as createInvoice but posts it to "invoices" instead of
     * "fiscal/invoices".
     */
    @POST("invoices")
    fun createProformaInvoice(@Body request: InvoiceRequest): Call<ApiResponse<InvoiceResponse>>

    @POST("invoices/{id}/email")
    fun sendInvoiceEmail(
        @Path("id") invoiceId: Int,
        @Body request: SendInvoiceEmailRequest
    ): Call<ApiResponse<SendInvoiceEmailResponse>>

    /** Download a document PDF from the given URL. */
    @Streaming
    @GET
    fun downloadPdf(@Url pdfUrl: String): Call<ResponseBody>

    /** Download a QR code image from the given URL. */
    @Streaming
    @GET
    fun downloadQrCode(@Url qrCodeUrl: String): Call<ResponseBody>

    @GET("fiscal/invoices/export")
    @Streaming
    fun exportInvoices(
        @Query("search") search: String? = null,
        @Query("invType") invType: String? = null,
        @Query("excludeInvType") excludeInvType: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("sortBy") sortBy: String? = null,
        @Query("order") order: String? = null,
        @Query("posTerminalId") posTerminalId: Int? = null,
        @Query("operatorCode") operatorCode: String? = null,
        @Query("paymentMethod") paymentMethod: String? = null,
        @Query("contactId") contactId: Int? = null
    ): Call<ResponseBody>

    /**
     * The barcode is percent-encoded as one path segment, so the raw scanned value can be passed
     * as is.
     */
    @GET("admin/products/barcode/{barcode}")
    fun getProductByBarcode(
        @Path("barcode") barcode: String
    ): Call<ApiResponse<Product>>

    @GET("admin/products/scale-code/{code}")
    fun getProductByScaleCode(
        @Path("code") code: String
    ): Call<ApiResponse<ScaleCodeProduct>>

    /**
     * The key is a path segment, so Retrofit percent-encodes it. A '/' in the key becomes %2F
     * instead of a new segment.
     */
    @GET("fiscal/sale-outcome/{offlineIdempotencyKey}")
    fun getSaleOutcome(
        @Path("offlineIdempotencyKey") offlineIdempotencyKey: String
    ): Call<ApiResponse<SaleOutcomeResponse>>

    @GET("fiscal/routing-status/{correlationId}")
    fun getRoutingStatus(
        @Path("correlationId") correlationId: String
    ): Call<ApiResponse<RoutingStatusResponse>>

    /** Notify the server that a receipt was printed at its source. */
    @POST("fiscal/receipt-printed-at-source")
    fun notifyReceiptPrintedAtSource(
        @Body body: ReceiptPrintedAtSourcePayload
    ): Call<ApiResponse<ReceiptPrintedAtSourceResponse>>

    /** All POS terminals of the company, for the terminal filter of the reports. */
    @GET("pos-terminals")
    suspend fun getTerminals(): Response<ApiResponse<List<Terminal>>>

    /**
     * Only one page is fetched, with 100 per page by default. With more cashiers than perPage,
     * callers must request further pages.
     */
    @GET("users/cashiers")
    fun getCashiers(
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 100
    ): Call<ApiResponse<CashiersData>>

    /**
     * categoryIds and productIds are single strings, so any list must be joined by the caller
     * before the call.
     */
    @GET("admin/reports")
    fun getReport(
        @Query("reportType") reportType: String,
        @Query("date") date: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("posTerminalId") posTerminalId: Int? = null,
        @Query("contactId") contactId: Int? = null,
        @Query("userId") userId: Int? = null,
        @Query("categoryType") categoryType: String? = null,
        @Query("categoryIds") categoryIds: String? = null,
        @Query("productIds") productIds: String? = null,
        @Query("includeFreeEntry") includeFreeEntry: Boolean? = null
    ): Call<ApiResponse<ReportData>>
}
