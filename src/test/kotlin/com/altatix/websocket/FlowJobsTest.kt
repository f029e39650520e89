/*
 * Tests the two flow helpers: encodedOnce, which encodes each emitted object once and shares the
 * result among collectors, and WatchedSampler, which reads its source on a period only while its
 * values are collected. The tests run in virtual time, so runCurrent and advanceTimeBy decide
 * exactly which periodic reads and pokes have happened when each assertion runs.
 */
package com.altatix.websocket

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

private data class Reading(val n: Int)

class FlowJobsTest {
    @Test
    fun `collectors of the same value share one encoding, and a new object is encoded anew`() = runTest {
        var encodes = 0
        val source = MutableSharedFlow<Reading>()
        val encoded = source.encodedOnce { encodes++; Message.Text("${it.n}") }
        val first = backgroundScope.async { encoded.take(2).toList() }
        val second = backgroundScope.async { encoded.take(2).toList() }
        // Both collectors must be subscribed before the first emit, since a MutableSharedFlow with
        // no replay gives an emission only to collectors already present.
        runCurrent()
        source.emit(Reading(1))
        // An equal but distinct object: the count of 2 shows encoding is per emission, not shared
        // by equality, and also not once per collector, which would give 4.
        source.emit(Reading(1))
        assertEquals(2, encodes)
        assertSame(first.await()[0], second.await()[0])
    }

    @Test
    fun `a sampler reads only while watched, at once on poke, and forgets when unwatched`() = runTest {
        var reads = 0
        var failing = false
        // The source counts its reads, so each value seen is the number of that read, and setting
        // failing makes a read throw instead.
        val sampler = WatchedSampler(backgroundScope, 1_000) { if (failing) error("down") else ++reads }
        runCurrent()
        // Without a collector the period passes and nothing is read.
        assertEquals(0, reads)

        val seen = mutableListOf<Int>()
        val watcher = backgroundScope.launch { sampler.values.collect { seen += it } }
        runCurrent()
        // Collecting triggers read 1 at once; the period then gives read 2 at 1000 ms, and the
        // poke below gives read 3 without waiting.
        advanceTimeBy(1_001)
        sampler.poke()
        runCurrent()
        failing = true
        // The read near 2000 ms throws, yet collection goes on and latest keeps 3, so a failed
        // read neither ends values nor replaces the last good reading.
        advanceTimeBy(1_001)
        assertEquals(listOf(1, 2, 3), seen)
        assertEquals(3, sampler.latest.value)

        watcher.cancel()
        failing = false
        advanceTimeBy(5_000)
        // With the watcher cancelled, 5 s pass with no read at all.
        assertEquals(3, reads)
        // A new watcher gets a fresh read, not the value forgotten while unwatched.
        assertEquals(4, sampler.values.first())
        // now reads at once, giving read 5, and updates latest even with no collector.
        assertEquals(5, sampler.now())
        assertEquals(5, sampler.latest.value)
    }

    @Test
    fun `a poke left over from an unwatched period brings no second read`() = runTest {
        var reads = 0
        val sampler = WatchedSampler(backgroundScope, 1_000) { ++reads }
        // This poke arrives while nobody watches; the new watcher's first read then accounts for
        // it, so reads stays at 1 rather than 2.
        sampler.poke()
        backgroundScope.launch { sampler.values.collect {} }
        runCurrent()
        assertEquals(1, reads)
    }
}
