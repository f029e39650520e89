/*
 * Runs whole sockets through Ktor's test application and a WebSocket client, checking what a page
 * receives and how and why the socket closes. page opens a client connection, lets a test talk,
 * then records every remaining frame and the close reason, while stderr captures the failure lines
 * the socket layer prints. Together the tests cover queuing order, frame size limits, access
 * gates, outbox overflow, binary fusing, forwarded flows, the open socket count and closing on
 * application stop.
 */
package com.altatix.websocket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.TestApplication
import io.ktor.server.testing.testApplication
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import io.ktor.client.plugins.websocket.WebSockets as ClientWebSockets

/** What a page saw: its data frames as "text" or "bin:<bytes>", then the close code and reason. */
private data class Seen(val frames: List<String>, val close: CloseReason?)

/**
 * Any frame that is not text is shown by its signed byte values, so bytes 1 and 2 become
 * "bin:1,2".
 */
private fun Frame.shown(): String = when (this) {
    is Frame.Text -> readText()
    else -> "bin:" + readBytes().joinToString(",")
}

/** Opens [path] as a page would, runs [talk], then reads every frame until the socket closes. */
private suspend fun ApplicationTestBuilder.page(
    path: String,
    talk: suspend DefaultClientWebSocketSession.(MutableList<String>) -> Unit = {},
): Seen {
    val frames = mutableListOf<String>()
    var close: CloseReason? = null
    // Each call builds a new client, so a page opened inside another page's talk is a second
    // connection.
    createClient { install(ClientWebSockets) }.webSocket(path) {
        // Frames talk reads itself go into the list through its parameter, ahead of the ones read
        // below.
        talk(frames)
        incoming.consumeEach { frames += it.shown() }
        // consumeEach ends when incoming closes, and only then is the close reason read.
        close = closeReason.await()
    }
    return Seen(frames, close)
}

/** Runs [block] and returns what it printed to stderr. */
private fun stderr(block: () -> Unit): String {
    val saved = System.err
    val out = ByteArrayOutputStream()
    // autoFlush is on so every printed line reaches the buffer before it is read.
    System.setErr(PrintStream(out, true))
    try {
        block()
    } finally {
        // stderr is put back even when block throws, so a failing test does not swallow later
        // output.
        System.setErr(saved)
    }
    return out.toString()
}

private fun text(s: String) = Message.Text(s)

class SocketJobsTest {
    // With maxFrameBytes of 16, a 17-byte frame is one byte over and must close with 1009
    // (TOO_BIG); no "Socket failed" line shows this counts as a size close, not a handler failure.
    @Test
    fun `a frame past maxFrameBytes closes the socket 1009 without a failure line`() {
        val printed = stderr {
            testApplication {
                application {
                    localWebSockets(SocketDefaults(maxFrameBytes = 16))
                    routing { socket("/s") { awaitClose() } }
                }
                val seen = page("/s") { send(Frame.Binary(true, ByteArray(17))) }
                assertEquals(CloseReason.Codes.TOO_BIG.code, seen.close?.code)
            }
        }
        assertFalse("Socket failed" in printed, printed)
    }

    // Offers and a send reach the page in the order they were made, and a handler that returns
    // closes 1000 with an empty reason.
    @Test
    fun `queued messages reach the page in order, then the socket closes normally`() = testApplication {
        application {
            localWebSockets()
            routing {
                socket("/s") {
                    offer(text("a"))
                    send(Message.Binary(byteArrayOf(1, 2)))
                    offer(text("b"))
                }
            }
        }
        assertEquals(Seen(listOf("a", "bin:1,2", "b"), CloseReason(CloseReason.Codes.NORMAL, "")), page("/s"))
    }

    @Test
    fun `incoming gives the page's messages and awaitClose returns when the page closes`() = testApplication {
        val closed = CompletableDeferred<Unit>()
        application {
            localWebSockets()
            routing {
                socket("/s") {
                    // Text comes back prefixed with "got "; other messages come back as they came.
                    incoming.collect { if (it is Message.Text) send(text("got ${it.text}")) else send(it) }
                    awaitClose()
                    closed.complete(Unit)
                }
            }
        }
        createClient { install(ClientWebSockets) }.webSocket("/s") {
            send(Frame.Text("hi"))
            send(Frame.Binary(true, byteArrayOf(7)))
            assertEquals("got hi", incoming.receive().shown())
            assertEquals("bin:7", incoming.receive().shown())
        }
        // Leaving the client block closes the connection, which must end incoming and then
        // awaitClose; the timeout stops the test hanging if it does not.
        withTimeout(5.seconds) { closed.await() }
    }

    // close waits for the queued "a" to be written before the close frame, so the page sees "a"
    // and then 1003 (CANNOT_ACCEPT) with "bye".
    @Test
    fun `close sends what is queued, then closes with the code and reason`() = testApplication {
        application {
            localWebSockets()
            routing {
                socket("/s") {
                    offer(text("a"))
                    close(CloseReason.Codes.CANNOT_ACCEPT, "bye")
                }
            }
        }
        assertEquals(Seen(listOf("a"), CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "bye")), page("/s"))
    }

    // A thrown error closes 1011 with a fixed reason, while the detail goes only to stderr as
    // "Socket failed: <path>: <class>: <message>".
    @Test
    fun `a failing handler prints its failure and closes 1011`() {
        val printed = stderr {
            testApplication {
                application {
                    localWebSockets()
                    routing { socket("/boom") { error("it broke") } }
                }
                assertEquals(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "The socket failed"), page("/boom").close)
            }
        }
        assertTrue("Socket failed: /boom: IllegalStateException: it broke" in printed, printed)
    }

    @Test
    fun `a gate that says false closes the socket 1008`() = testApplication {
        val gate = MutableStateFlow(true)
        application {
            // access maps a path to a Flow of Booleans; /free gets a flow that says true once and
            // ends.
            localWebSockets(access = { path -> if (path == "/paid") gate else flowOf(true) })
            routing { for (path in listOf("/paid", "/free")) socket(path) { incoming.collect { send(it) } } }
        }
        // A gate that says only true and ends leaves the socket open.
        page("/free") {
            // The pause gives the /free gate time to end before the ping, so the echo shows an
            // ended gate does not close the socket.
            delay(100)
            send(Frame.Text("ping"))
            assertEquals("ping", incoming.receive().shown())
            close()
        }
        val seen = page("/paid") {
            // While the gate says true, the socket stays open and answers.
            send(Frame.Text("ping"))
            assertEquals("ping", incoming.receive().shown())
            delay(100)
            assertFalse(closeReason.isCompleted)
            // Setting the gate to false closes /paid with 1008 (VIOLATED_POLICY); page then reads
            // on until that close arrives.
            gate.value = false
        }
        assertEquals(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Subscription required"), seen.close)
    }

    @Test
    fun `a page past maxBytes is closed 1013 and later offers and sends fail`() = testApplication {
        val outcome = CompletableDeferred<String>()
        application {
            localWebSockets()
            routing {
                // An 11-byte message is over maxBytes of 10, so under the default overflow
                // handling the offer returns false and the socket closes.
                socket("/s", OutboxPolicy(maxBytes = 10)) {
                    val offered = offer(Message.Binary(ByteArray(11)))
                    // The later send is cancelled and the handler catches that so it can report
                    // all three results.
                    val sent = try {
                        send(text("late"))
                        "sent"
                    } catch (e: CancellationException) {
                        "cancelled"
                    }
                    outcome.complete("$offered ${offer(text("x"))} $sent")
                    awaitClose()
                }
            }
        }
        val seen = page("/s")
        // The page gets no frames, not even the oversized one, and a close of 1013
        // (TRY_AGAIN_LATER).
        assertEquals(Seen(emptyList(), CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "The page fell too far behind")), seen)
        assertEquals("false false cancelled", outcome.await())
    }

    @Test
    fun `under DROP_OLDEST the newest message is delivered and the socket stays open`() = testApplication {
        application {
            localWebSockets()
            routing {
                socket("/s", OutboxPolicy(maxMessages = 2, overflow = Overflow.DROP_OLDEST)) {
                    // With only 2 places, 500 quick offers force many drops, yet every offer
                    // returns true.
                    repeat(500) { assertTrue(offer(text("$it"))) }
                }
            }
        }
        val seen = page("/s")
        // Drops remove only older messages, so the last one offered always arrives and the rest
        // keep their order.
        assertEquals("499", seen.frames.last())
        assertEquals(seen.frames.sortedBy { it.toInt() }, seen.frames)
        assertEquals(CloseReason.Codes.NORMAL.code, seen.close?.code)
    }

    @Test
    fun `a byte stream fuses binary bursts up to frameBytes and keeps order`() = testApplication {
        application {
            localWebSockets()
            routing {
                // byteStream joins offered binary up to frameBytes; a linger of 5 s means only
                // size and message kind end each join here.
                socket("/s", OutboxPolicy.byteStream(frameBytes = 4, linger = 5.seconds)) {
                    offer(Message.Binary(byteArrayOf(1, 2)))
                    offer(Message.Binary(byteArrayOf(3, 4)))
                    offer(Message.Binary(byteArrayOf(5)))
                    offer(text("t"))
                    offer(Message.Binary(byteArrayOf(6)))
                    // 1,2 and 3,4 fill 4 bytes, so 5 starts a new frame; the text ends that frame;
                    // 6 stays alone because 7 is sent, and sent messages never join.
                    send(Message.Binary(byteArrayOf(7)))
                }
            }
        }
        assertEquals(listOf("bin:1,2,3,4", "bin:5", "t", "bin:6", "bin:7"), page("/s").frames)
    }

    @Test
    fun `forward sends a flow, and a failing flow closes the socket 1011`() {
        val printed = stderr {
            testApplication {
                application {
                    localWebSockets()
                    routing {
                        // Joining the job keeps the handler open until both messages are
                        // forwarded, so the page sees them before a normal close.
                        socket("/ok") { forward(flowOf(text("a"), text("b"))).join() }
                        socket("/bad") {
                            // The flow emits "a" before failing, so the page gets "a" and then
                            // 1011, and the failure is printed like a handler's.
                            forward(flow { emit(text("a")); throw IllegalStateException("no more") })
                            awaitClose()
                        }
                    }
                }
                assertEquals(Seen(listOf("a", "b"), CloseReason(CloseReason.Codes.NORMAL, "")), page("/ok"))
                val bad = page("/bad")
                assertEquals(Seen(listOf("a"), CloseReason(CloseReason.Codes.INTERNAL_ERROR, "The socket failed")), bad)
            }
        }
        assertTrue("Socket failed: /bad: IllegalStateException: no more" in printed, printed)
    }

    @Test
    fun `openSockets counts the sockets open now`() = testApplication {
        application {
            localWebSockets()
            // Each socket sends the count as it opens: the outer page sees 1, and the inner page
            // opened while it is still open sees 2.
            routing { socket("/s") { send(text("${call.application.openSockets}")); awaitClose() } }
        }
        val first = page("/s") { frames ->
            frames += incoming.receive().shown()
            frames += page("/s") { it += incoming.receive().shown(); close() }.frames
            close()
        }
        assertEquals(listOf("1", "2"), first.frames)
        // After both pages close, the count must return to 0; the closes finish on the server side
        // shortly after, hence the polling with a timeout.
        withTimeout(5.seconds) { while (application.openSockets != 0) delay(10) }
    }

    // TestApplication is started and stopped by hand so the stop can happen while a socket is
    // open.
    @Test
    fun `stopping the app closes every open socket 1001`() = runBlocking {
        val app = TestApplication {
            application {
                localWebSockets()
                routing { socket("/s") { send(text("in")); awaitClose() } }
            }
        }
        app.start()
        app.createClient { install(ClientWebSockets) }.webSocket("/s") {
            assertEquals("in", incoming.receive().shown())
            // stop runs in its own coroutine so this client can wait for the close it sends, 1001
            // (GOING_AWAY) with "The app is stopping".
            launch { app.stop() }
            assertEquals(CloseReason(CloseReason.Codes.GOING_AWAY, "The app is stopping"), closeReason.await())
        }
    }
}
