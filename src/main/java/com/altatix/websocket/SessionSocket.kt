/*
 * Adapts a Ktor server websocket session to Socket: outgoing messages go into the outbox that the
 * writer job drains, text and binary frames become Messages, and other frame types are dropped.
 */
package com.altatix.websocket

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull

internal class SessionSocket(
    private val session: DefaultWebSocketServerSession,
    private val outbox: Outbox,
    private val writer: Job,
) : Socket, CoroutineScope by session {
    override val call get() = session.call

    override fun offer(message: Message) = outbox.offer(message)

    override suspend fun send(message: Message) = outbox.send(message)

    override val incoming: Flow<Message> = flow {
        // Each collection consumes the session's shared channel, so concurrent collectors split
        // the frames between them.
        for (frame in session.incoming) {
            when (frame) {
                is Frame.Text -> emit(Message.Text(frame.data))
                is Frame.Binary -> emit(Message.Binary(frame.data))
                else -> Unit
            }
        }
    }

    override suspend fun close(code: CloseReason.Codes, reason: String) {
        // Flushing first lets queued messages go out before the close frame.
        flush()
        session.close(CloseReason(code, reason))
    }

    // Closes the outbox and gives the writer a bounded time to drain it.
    suspend fun flush() {
        outbox.close()
        // A timeout yields null rather than throwing, so close goes ahead after at most three
        // seconds without cancelling the writer.
        withTimeoutOrNull(FLUSH_MS) { writer.join() }
    }

    private companion object {
        const val FLUSH_MS = 3_000L
    }
}
