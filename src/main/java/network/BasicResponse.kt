package network

import com.google.gson.annotations.SerializedName

/** Answer of report-ads, revenue, show-ads and the get-server status check; the app reads none of it. */
data class BasicResponse(
    @SerializedName("status")
    val status: String?,
    @SerializedName("message")
    val message: String?,
)
