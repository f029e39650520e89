package com.altatix.websocket

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopPreparing
import io.ktor.server.application.install
import io.ktor.server.http.HttpRequestCloseHandlerKey
import io.ktor.server.request.path
import io.ktor.server.routing.Route
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.FrameTooBigException
import io.ktor.websocket.close
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

private val SocketAccess =
    AttributeKey<(String) -> Flow<Boolean>?>("socket-access")

private val OpenSocketsKey = AttributeKey<OpenSockets>("local-websockets-open")

/** How long we wait for goodbyes to be ack-ed before giving up. */
private const val CLOSE_MS = 2_000L

/** How many sockets are open right now. */
val Application.openSockets: Int get() = attributes.getOrNull(OpenSocketsKey)?.count ?: 0

/** Install the sockets once. [access] may gate a path — it defaults to open to all. */
fun Application.localWebSockets(
    defaults: SocketDefaults = SocketDefaults(),
    access: (path: String) -> Flow<Boolean>? = { null },
) {
    attributes.put(SocketAccess, access)

    install(WebSockets) {
        pingPeriodMillis = defaults.pingEvery.inWholeMilliseconds
        timeoutMillis = defaults.timeout.inWholeMilliseconds
        maxFrameSize = defaults.maxFrameBytes
    }

    val open = OpenSockets()
    attributes.put(OpenSocketsKey, open)

    // Close every open socket before the app stops.
    monitor.subscribe(ApplicationStopPreparing) {
        // The stop event handler cannot suspend, so stopping waits here up to CLOSE_MS.
        runBlocking {
            open.closeAll(CloseReason(CloseReason.Codes.GOING_AWAY, "The app is stopping"), CLOSE_MS)
        }
    }
}

/** One socket. Return from [handler] and the socket closes. */
fun Route.socket(
    path: String,
    policy: OutboxPolicy = OutboxPolicy(),
    handler: suspend Socket.() -> Unit,
): Route = webSocket(path) {
    // The socket's lifetime is handled here, not by the request's close handler.
    call.attributes.remove(HttpRequestCloseHandlerKey)

    val open = call.application.attributes.getOrNull(OpenSocketsKey)
    open?.opened(this)

    // Late-initialised because the overflow callback must cancel the writer, yet the writer drains
    // this same outbox, so the outbox has to exist first.
    lateinit var writer: Job
    val outbox = Outbox(policy, onOverflow = {
        // The page fell behind: stop the writer, then close the socket, and cancel the
        // session if the close doesn't finish within CLOSE_MS.
        launch {
            // Stop the writer first so no more queued messages are sent ahead of the close.
            writer.cancel()
            val released = withTimeoutOrNull(CLOSE_MS) {
                runCatching {
                    close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "The page fell too far behind"))
                }
            }
            // runCatching always yields a Result, so null here only means the close took longer
            // than CLOSE_MS.
            if (released == null) this@webSocket.cancel()
        }
    })

    writer = launch {
        try {
            outbox.drain { message -> send(frame(message)) }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still ends the coroutine instead of being swallowed by the
            // catch below.
            throw e
        } catch (e: Exception) {
            // A failed send ends the writer quietly.
        }
    }

    val access = call.application.attributes.getOrNull(SocketAccess)?.invoke(call.request.path())
    // No flow means the path is open to all and no watcher runs.
    val watcher = access?.let { flow ->
        launch {
            // Suspends until the flow emits false; true values, or a flow that ends without false,
            // leave the socket open.
            flow.firstOrNull { it == false } ?: return@launch
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Subscription required"))
        }
    }

    val socket = SessionSocket(this, outbox, writer)
    try {
        socket.handler()
        // Sends what the handler queued before the socket closes.
        socket.flush()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not treated as a socket failure below.
        throw e
    } catch (e: IOException) {
        // The connection went away; only the cleanup below is left.
    } catch (e: ClosedReceiveChannelException) {
        // The client closed the socket.
    } catch (e: FrameTooBigException) {
        // The page sent more than `maxFrameBytes` — a frame we never asked to receive.
    } catch (e: Exception) {
        // Log the failure, then close the socket with a reason the page can see.
        System.err.println("Socket failed: ${call.request.path()}: ${e::class.simpleName}: ${e.message?.take(300)}")
        // NonCancellable lets the close still run if the session is already being cancelled.
        withContext(NonCancellable) {
            runCatching {
                close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "The socket failed"))
            }
        }
    } finally {
        watcher?.cancel()
        open?.closed(this@webSocket)
        outbox.cancel()
        writer.cancel()
    }
}

/**
 * Each message goes out as one final frame, never split into fragments.
 */
private fun frame(message: Message): Frame = when (message) {
    is Message.Text -> Frame.Text(true, message.bytes)
    is Message.Binary -> Frame.Binary(true, message.bytes)
}
