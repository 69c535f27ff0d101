package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Acknowledgement of one uploaded remote-view frame. The caller reads only the HTTP status.
 */
data class ScreenFrameResponse(
    @SerializedName("received") val received: Boolean
)
