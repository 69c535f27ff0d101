package me.jalvavia.ui.auth.compose

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.auth.Company
import okhttp3.Request

/**
 * Company logos for the picker, fetched through the app's own client from the API's origin only,
 * decoded near the size they are drawn at and kept for the process. A company whose logo the
 * server says is absent is not asked again.
 */
internal object CompanyLogoLoader {
    private val logos = ConcurrentHashMap<Int, ImageBitmap>()
    private val absent = ConcurrentHashMap.newKeySet<Int>()

    fun cached(companyId: Int): ImageBitmap? = logos[companyId]

    suspend fun load(company: Company, targetPx: Int): ImageBitmap? = withContext(Dispatchers.IO) {
        if (company.id in absent) return@withContext null
        val retrofit = JalvaViaApplication.getInstance().apiClient.retrofit
        val url = resolveCompanyLogoUrl(retrofit.baseUrl(), company.logoUrl) ?: return@withContext null
        runCatching {
            retrofit.callFactory().newCall(Request.Builder().url(url).build()).execute().use { response ->
                when (companyLogoOutcome(response.code)) {
                    CompanyLogoOutcome.NONE -> { absent += company.id; null }
                    CompanyLogoOutcome.RETRY_LATER -> null
                    CompanyLogoOutcome.IMAGE -> {
                        val bytes = response.body?.bytes() ?: return@use null
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                        val options = BitmapFactory.Options().apply {
                            inSampleSize = companyLogoSampleSize(bounds.outWidth, bounds.outHeight, targetPx)
                        }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
                            ?.also { logos[company.id] = it }
                    }
                }
            }
        }.getOrNull()
    }
}
