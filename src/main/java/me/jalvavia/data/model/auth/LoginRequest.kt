package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName

/**
 * E-mail and password of the first sign-in step; the reply is a pre-app session.
 */
data class LoginRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
