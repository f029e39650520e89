/*
 * Holds a websocket payload as raw bytes, tagged as text or binary.
 */
package com.altatix.websocket

sealed interface Message {
    val bytes: ByteArray

    class Text(override val bytes: ByteArray) : Message {
        /**
         * Encodes and decodes with the platform default charset.
         */
        constructor(text: String) : this(text.toByteArray())
        val text: String get() = String(bytes)
        override fun toString(): String = text
    }

    class Binary(override val bytes: ByteArray) : Message {
        override fun toString(): String = "Binary(${bytes.size} bytes)"
    }
}
