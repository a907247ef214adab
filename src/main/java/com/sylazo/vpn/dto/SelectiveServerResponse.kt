package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** Answer of GET selective-list: a JSON array of servers the user can pick. */
class SelectiveServerResponse : ArrayList<SelectiveServerResponse.SelectiveServerResponseItem>() {
    data class SelectiveServerResponseItem(
        @SerializedName("id")
        val id: Long?,
        @SerializedName("location")
        val location: String?,
        @SerializedName("persianLocation")
        val persianLocation: String?,
        @SerializedName("flag")
        val flag: String?,
        @SerializedName("isPremium")
        val isPremium: Boolean?,
    ) {
        /** Row state of the list screen; not part of the answer. */
        var selected: Boolean = false
    }
}
