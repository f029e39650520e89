/*
 * Caches a suspend read in a state flow, resampled every everyMs milliseconds or sooner after
 * poke, only while values has collectors. The first collector starts the read loop; the last one
 * leaving cancels it and clears the cache.
 */
package com.altatix.websocket

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

public class WatchedSampler<T>(
    scope: CoroutineScope,
    internal val everyMs: Long,
    private val read: suspend () -> T,
) {
    internal val latest = MutableStateFlow<T?>(null)

    internal val pokes = Channel<Unit>(Channel.CONFLATED)

    public val values: Flow<T> =
        latest.filterNotNull()

    init {
        // Sample only while someone collects; clear the cached value when nobody does.
        scope.launch {
            latest.subscriptionCount
                .map { it > 0 }
                .distinctUntilChanged()
                .collectLatest { watched ->
                    if (!watched) {
                        // filterNotNull hides this null, so a later collector waits for a fresh
                        // read rather than getting a stale one.
                        latest.value = null
                        return@collectLatest
                    }
                    // Discards a poke sent while unwatched, which would otherwise force a second
                    // read right after the first.
                    pokes.tryReceive()
                    while (true) {
                        readOnce()
                        // Conflation folds several pokes into one early wake-up.
                        withTimeoutOrNull(everyMs) { pokes.receive() }
                    }
                }
        }
    }

    public fun poke() {
        pokes.trySend(Unit)
    }

    public suspend fun now(): T {
        // Unlike readOnce, read failures here reach the caller.
        val value = read()
        latest.value = value
        return value
    }

    private suspend fun readOnce() {
        try {
            latest.value = read()
        } catch (e: CancellationException) {
            // Rethrown so the loop still stops when watchers leave.
            throw e
        } catch (e: Exception) {
            // A failed read keeps the previous value.
        }
    }
}
