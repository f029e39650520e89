/*
 * Contract for a websocket connection tied to its call, with queued or suspending sends, a flow of
 * incoming messages and a coded close.
 */
package com.altatix.websocket

import io.ktor.server.application.ApplicationCall
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface Socket : CoroutineScope {
    val call: ApplicationCall

    fun offer(message: Message): Boolean

    suspend fun send(message: Message)

    val incoming: Flow<Message>

    suspend fun close(code: CloseReason.Codes, reason: String)
}
