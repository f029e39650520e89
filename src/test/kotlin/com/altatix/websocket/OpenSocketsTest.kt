/*
 * Checks that OpenSockets.closeAll closes every registered session concurrently under one timeout.
 * A fake session whose outgoing channel is a rendezvous channel nobody reads makes its close hang,
 * while one with an unlimited channel lets the close finish. The result list therefore shows one
 * success and two timeouts after exactly the timeout in virtual time.
 */
package com.altatix.websocket

import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketExtension
import io.ktor.websocket.readReason
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.test.runTest

/** A session that puts its close frame into [outgoing]; a rendezvous channel that nobody reads hangs it. */
private class FakeSession(override val outgoing: Channel<Frame>) : DefaultWebSocketServerSession {
    override val call: ApplicationCall get() = TODO()
    override val coroutineContext = EmptyCoroutineContext
    override var masking = false
    override var maxFrameSize = 0L
    override val incoming: ReceiveChannel<Frame> get() = TODO()
    override val extensions: List<WebSocketExtension<*>> get() = TODO()
    override suspend fun flush() {}
    @Deprecated("Unused") override fun terminate() {}
    override var pingIntervalMillis = 0L
    override var timeoutMillis = 0L
    override val closeReason: Deferred<CloseReason?> get() = TODO()
    override fun start(negotiatedExtensions: List<WebSocketExtension<*>>) {}
}

class OpenSocketsTest {
    @Test
    fun `closeAll gives null for a close that hangs past the timeout and holds up no other`() = runTest {
        val open = OpenSockets()
        val fine = Channel<Frame>(Channel.UNLIMITED)
        // Channel() has no buffer and no reader, so sending the close frame here suspends until
        // the timeout cuts it off.
        open.opened(FakeSession(Channel()))
        open.opened(FakeSession(Channel()))
        open.opened(FakeSession(fine))
        val reason = CloseReason(CloseReason.Codes.GOING_AWAY, "bye")
        val results = open.closeAll(reason, 2_000)
        // Two hanging closes end after 2000 ms in total, not 4000, so the closes run side by side,
        // and the fine one is not held up by them.
        assertEquals(2_000, testScheduler.currentTime)
        // sortedBy on it == null puts false before true, so the one success comes first whatever
        // order closeAll gave.
        assertEquals(listOf(Result.success(Unit), null, null), results.sortedBy { it == null })
        // The close frame sent to the working session carries the given code and reason.
        assertEquals(reason, (fine.receive() as Frame.Close).readReason())
    }
}
