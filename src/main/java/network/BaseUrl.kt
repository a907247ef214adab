/*
 * Holds one string unchanged; from is the same as the constructor.
 */
package network

/** The backend base URL (decoded form) that BaseUrlStore keeps. */
data class BaseUrl(val url: String) {
    companion object {
        fun from(url: String): BaseUrl = BaseUrl(url)
    }
}
