/*
 * Default socket settings: ping interval, timeout, and a maximum frame size of 1,048,576 bytes.
 */
package com.altatix.websocket

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class SocketDefaults(
    val pingEvery: Duration = 20.seconds,
    val timeout: Duration = 15.seconds,
    val maxFrameBytes: Long = 1024 * 1024,
)
