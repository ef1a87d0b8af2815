package alsarix.admin.network

/**
 * A non-2xx answer of the AMS backend. [displayMessage] is the server's own error text, so the
 * screens' `e.message ?: errorGeneric` fallbacks show it as it is.
 */
class ApiException(
    val status: Int,
    val displayMessage: String,
) : Exception(displayMessage)
