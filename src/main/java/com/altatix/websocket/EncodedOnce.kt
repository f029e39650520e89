/*
 * Maps each flow value to an encoded Message, reusing the last encoding when the same instance
 * arrives again.
 */
package com.altatix.websocket

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun <T> Flow<T>.encodedOnce(encode: (T) -> Message): Flow<Message> {
    // Shared by every collection of the returned flow and holds only the latest value.
    val cache = AtomicReference<Pair<T, Lazy<Message>>?>()
    return map { value ->
        while (true) {
            val cached = cache.get()
            // Matches by identity, not equals.
            if (cached != null && cached.first === value) return@map cached.second.value
            val entry = value to lazy { encode(value) }
            // Retries if a concurrent collector swapped the entry first.
            if (cache.compareAndSet(cached, entry)) return@map entry.second.value
        }
        error("unreachable")
    }
}
