package viewmodel

/** The server picked in the server picker, as MainActivity receives it from ServerSelectionViewModel. */
data class ServerItem(
    val id: Long,
    val countryName: String?,
    val persianLocation: String?,
    val flagLink: String?,
)
