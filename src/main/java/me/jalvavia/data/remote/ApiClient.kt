/*
 * Builds a single OkHttp client and Retrofit instance from a context and session manager, then
 * exposes service proxies that all share it. Each call passes through the cookie jar and the
 * interceptors in the order they are added: AuthInterceptor, ServerErrorInterceptor, then logging.
 * A 401 response is handed to TokenAuthenticator, which holds the same cookie jar as the client.
 */
package me.jalvavia.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import me.jalvavia.data.local.SessionManager
import me.jalvavia.util.network.ServerErrorInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(context: Context, sessionManager: SessionManager) {

    companion object {
        /**
         * Retrofit rejects a base URL that does not end in "/". The system property
         * jalvavia.api.url points the app at another server; it is read each time a client is built.
         */
        private val BASE_URL get() = System.getProperty("jalvavia.api.url") ?: "https://api.vendor.example/api/"
    }

    /**
     * Lenient mode lets Gson accept malformed JSON that strict parsing would reject, such as
     * unquoted names.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Messages over 1000 chars that contain "base64" become a length marker; others over 5000
     * chars keep their first 500, so a 6000-char body logs 500 chars plus "[TRUNCATED - 6000 chars
     * total]".
     */
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        val sanitizedMessage = if (message.length > 1000 && message.contains("base64")) {
            "[BASE64 DATA TRUNCATED - ${message.length} chars]"
        } else if (message.length > 5000) {
            "${message.take(500)}... [TRUNCATED - ${message.length} chars total]"
        } else {
            message
        }
        Log.d("OkHttp", sanitizedMessage)
    }.apply {
        // At level NONE nothing is logged, so the trimming above runs only if the level is raised.
        level = HttpLoggingInterceptor.Level.NONE
    }

    val cookieJar = PersistentCookieJar(context)
    /**
     * Declared before okHttpClient because property initializers run top to bottom and the builder
     * needs it.
     */
    val tokenAuthenticator = TokenAuthenticator(sessionManager, BASE_URL, cookieJar)

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .cookieJar(cookieJar)
        .addInterceptor(AuthInterceptor(sessionManager))
        .addInterceptor(ServerErrorInterceptor())
        .addInterceptor(loggingInterceptor)
        .authenticator(tokenAuthenticator)
        .build()

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    /**
     * All proxies are created eagerly when ApiClient is constructed.
     */
    val authService: AuthService = retrofit.create(AuthService::class.java)
    val invoiceService: InvoiceService = retrofit.create(InvoiceService::class.java)
    val cashDepositService: CashDepositService = retrofit.create(CashDepositService::class.java)
    val articlesService: ArticlesService = retrofit.create(ArticlesService::class.java)
    val terminalService: TerminalService = retrofit.create(TerminalService::class.java)
    val companyService: CompanyService = retrofit.create(CompanyService::class.java)
    val certificateService: CertificateService = retrofit.create(CertificateService::class.java)
    val syncService: SyncService = retrofit.create(SyncService::class.java)
    val tableService: TableService = retrofit.create(TableService::class.java)
    val supportService: SupportService = retrofit.create(SupportService::class.java)
}
