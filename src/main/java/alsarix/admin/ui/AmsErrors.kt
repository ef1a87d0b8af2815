/*
 * Turns errors into text for the UI. userFacingMessage always yields a string, which is empty when
 * a non-API error has no message. uiErrorOrThrow separates expected failures from faults of the
 * app. runAmsCatching wraps a block in a Result and logs any failure.
 */
package alsarix.admin.ui

import alsarix.admin.network.ApiException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException

/** The text a user should see for [e]: the server's message for API errors, else the error's own. */
fun userFacingMessage(e: Throwable): String =
    if (e is ApiException) e.displayMessage else e.message.orEmpty()

/**
 * The message of an error the UI is expected to show (the server refused, the network failed,
 * the answer was unreadable); any other error is a fault of the app and is thrown on.
 */
fun Throwable.uiErrorOrThrow(): String? = when (this) {
    is ApiException -> displayMessage
    is IOException, is SerializationException -> message
    else -> throw this
}

/**
 * Runs [block] and reports its failure on stderr with [message] and [metadata], so a failure in
 * an optional part of a screen is seen without ending the screen. Cancellation is passed on.
 */
suspend fun <T> runAmsCatching(
    message: String,
    metadata: Map<String, String>,
    block: suspend () -> T,
): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    // CancellationException is an Exception, so it must be caught first. Otherwise the general
    // handler would turn cancellation into a failed Result.
    throw e
} catch (e: Exception) {
    // This only prints a plain line on stderr. The failure itself goes back to the caller in the
    // Result.
    System.err.println("$message $metadata: $e")
    Result.failure(e)
}
