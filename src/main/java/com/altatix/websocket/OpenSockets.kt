package com.altatix.websocket

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The live-connection registry for one application.
 *
 * Thread-safe: sessions register and unregister from their own coroutines as clients connect and
 * drop. Closing all connections uses [close][io.ktor.websocket.close], which sends a close frame,
 * with each close bounded by `timeoutMs`, so no connection can hold up a graceful shutdown.
 */
internal class OpenSockets {
    /**
     * Concurrent key set, so sessions can be added and removed from many coroutines without a
     * lock, and iterating never throws ConcurrentModificationException.
     */
    private val sessions: MutableSet<DefaultWebSocketServerSession> = ConcurrentHashMap.newKeySet()

    /** Connections currently open. */
    val count: Int get() = sessions.size

    /** Tracks [session] as open. */
    fun opened(session: DefaultWebSocketServerSession) {
        sessions.add(session)
    }

    /** Stops tracking [session]. */
    fun closed(session: DefaultWebSocketServerSession) {
        sessions.remove(session)
    }

    /**
     * Closes every open connection in parallel, each under its own bounded window, and returns once
     * all of them have finished. A close that fails yields a failed [Result]; one that does not finish
     * within [timeoutMs] yields `null`. A no-op when none are open.
     */
    suspend fun closeAll(
        reason: CloseReason,
        timeoutMs: Long,
    ): List<Result<Unit>?> =
        coroutineScope {
            // Snapshot first: sessions that drop mid-shutdown call closed without disturbing this
            // loop, and results follow the snapshot's order.
            sessions.toList().map { session ->
                async {
                    // runCatching keeps one failed close from cancelling its siblings and the
                    // whole coroutineScope; the timeout turns a hung close into null.
                    withTimeoutOrNull(timeoutMs) { runCatching { session.close(reason) } }
                }
            }.awaitAll()
        }
}
