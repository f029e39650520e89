/*
 * Sends a flow of Messages to a socket from a launched coroutine, logging and closing with an
 * internal-error code when sending fails; awaitClose waits for the incoming side to end.
 */
package com.altatix.websocket

import io.ktor.server.request.path
import io.ktor.websocket.CloseReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun Socket.forward(messages: Flow<Message>): Job =
    launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            messages.collect { send(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println(
                "Socket failed: ${call.request.path()}: " +
                    "${e::class.simpleName}: ${e.message?.lineSequence()?.firstOrNull().orEmpty()}",
            )
            // Lets close suspend even while this job is cancelled; runCatching drops a failing
            // close.
            withContext(NonCancellable) {
                runCatching { close(CloseReason.Codes.INTERNAL_ERROR, "The socket failed") }
            }
        }
    }

suspend fun Socket.awaitClose() {
    // Discards incoming frames, returning only once that channel closes.
    incoming.collect()
}
