/*
 * Declares two fiscal cash-deposit endpoints. One registers a deposit, and the other asks whether
 * a given terminal has already made its initial deposit today.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.cashdeposit.CashDepositResponse
import me.jalvavia.data.model.cashdeposit.CheckDepositResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface CashDepositService {

    @POST("fiscal/cash-deposits")
    fun registerCashDeposit(@Body request: CashDepositRequest): Call<ApiResponse<CashDepositResponse>>

    /**
     * The terminal id goes into the path, so the answer is specific to that one terminal.
     */
    @GET("fiscal/cash-deposits/check/{posTerminalId}")
    fun checkInitialDepositToday(
        @Path("posTerminalId") posTerminalId: Int
    ): Call<ApiResponse<CheckDepositResponse>>
}
