/*
 * Starts a CIO server on loopback with two WebSocket routes: /echo returns each message to its
 * sender, and /clock pushes heap readings from one shared sampler. Each reading is turned into a
 * text message once and forwarded to every /clock page. Any message a page sends pokes the sampler
 * for a fresh reading, and reading happens only while at least one /clock page is collecting.
 */
package com.altatix.websocket.example

import com.altatix.websocket.Message
import com.altatix.websocket.WatchedSampler
import com.altatix.websocket.encodedOnce
import com.altatix.websocket.forward
import com.altatix.websocket.localWebSockets
import com.altatix.websocket.socket
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import java.time.Instant

/** Serves /echo and /clock on 127.0.0.1:$PORT (8080 when unset) until SIGTERM or Ctrl-C. */
fun main() {
    // A PORT that is set but not a whole number makes toInt throw, so the server never starts;
    // only an unset PORT falls back to 8080.
    val port = System.getenv("PORT")?.toInt() ?: 8080
    embeddedServer(CIO, port = port, host = "127.0.0.1", module = Application::example).start(wait = true)
}

fun Application.example() {
    localWebSockets()

    // One sampler for the whole application, read only while some page is on /clock.
    val jvm = WatchedSampler(this, everyMs = 1_000) {
        val runtime = Runtime.getRuntime()
        "${Instant.now()} used heap ${(runtime.totalMemory() - runtime.freeMemory()) / 1024} KiB"
    }
    // Each value is encoded once and the same Message goes to every /clock page, so a thousand
    // pages do not mean a thousand string conversions.
    val readings = jvm.values.encodedOnce { Message.Text(it) }

    routing {
        // Each message comes back as it was sent, text as text and binary as binary.
        socket("/echo") {
            incoming.collect { send(it) }
        }
        // Every page gets the same readings; any message from a page asks for a fresh one.
        socket("/clock") {
            // forward returns without waiting for the flow to end, which lets the handler go on to
            // read incoming on the next line.
            forward(readings)
            incoming.collect { jvm.poke() }
        }
    }
}
