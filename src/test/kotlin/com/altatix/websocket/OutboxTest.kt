/*
 * Tests Outbox, the per-socket queue between offer or send and the writer that drains it, together
 * with the limits in OutboxPolicy: message and byte caps, overflow handling, joining of offered
 * binary messages and the linger bound on a join. Each test fills an outbox, then closes and
 * drains it, or drains it in a background coroutine, and checks what was written and how pending
 * sends finish.
 */
package com.altatix.websocket

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.testTimeSource

private fun bin(size: Int) = Message.Binary(ByteArray(size))

/** Closes [outbox] and drains it, giving each written message as its size, or its text. */
private suspend fun drained(outbox: Outbox): List<String> {
    val written = mutableListOf<String>()
    outbox.close()
    // Binary messages are recorded by size, so a joined write of 400 and 500 bytes shows as "900".
    outbox.drain { written += if (it is Message.Text) it.text else "${it.bytes.size}" }
    return written
}

class OutboxTest {
    @Test
    fun `a policy needs positive caps and takes zero joining and linger`() {
        for (bad in listOf<() -> OutboxPolicy>(
            { OutboxPolicy(maxMessages = 0) },
            { OutboxPolicy(maxBytes = 0) },
            { OutboxPolicy(coalesceBinary = -1) },
            { OutboxPolicy(linger = (-1).milliseconds) },
        )) {
            // All four bad settings fail with the same message, including the negative join size
            // and negative linger.
            assertEquals("An outbox holds at least one message", assertFailsWith<IllegalArgumentException> { bad() }.message)
        }
        // Zero turns joining and lingering off and must be accepted.
        OutboxPolicy(coalesceBinary = 0, linger = 0.milliseconds)
    }

    @Test
    fun `DROP_OLDEST drops and counts the oldest, and still queues one message past maxBytes`() = runTest {
        val outbox = Outbox(OutboxPolicy(maxMessages = 2, maxBytes = 10, overflow = Overflow.DROP_OLDEST))
        // maxMessages is 2, so the third offer drops the 1-byte message and dropped reaches 1;
        // each offer still returns true.
        for (size in 1..3) assertTrue(outbox.offer(bin(size)))
        assertEquals(1, outbox.dropped.get())
        // 20 bytes exceeds maxBytes of 10, so both queued messages go, dropped rises by 2 to 3,
        // and the 20-byte one is still queued alone.
        assertTrue(outbox.offer(bin(20)))
        assertEquals(3, outbox.dropped.get())
        assertEquals(listOf("20"), drained(outbox))
    }

    @Test
    fun `CLOSE calls onOverflow once, then offers and sends fail`() = runTest {
        var overflows = 0
        // With no overflow given the policy closes on overflow, and maxMessages of 1 makes the
        // second offer overflow.
        val outbox = Outbox(OutboxPolicy(maxMessages = 1), onOverflow = { overflows++ })
        assertTrue(outbox.offer(bin(1)))
        assertFalse(outbox.offer(bin(1)))
        // Further offers also return false, but onOverflow is not called again.
        assertFalse(outbox.offer(bin(1)))
        assertFailsWith<CancellationException> { outbox.send(bin(1)) }
        assertEquals(1, overflows)
        assertTrue(outbox.overflowed)
    }

    @Test
    fun `send returns after its write and is cancelled when the write fails or the outbox is cancelled`() = runTest {
        val outbox = Outbox(OutboxPolicy())
        val sent = async { outbox.send(bin(1)) }
        runCurrent()
        // send is still pending because nothing has drained the outbox yet: it waits for its
        // write, not just for a place in the queue.
        assertFalse(sent.isCompleted)
        val writes = mutableListOf<Message>()
        backgroundScope.launch { outbox.drain { writes += it } }
        sent.await()
        assertEquals(1, writes.size)

        val failing = Outbox(OutboxPolicy())
        val lost = async { failing.send(bin(1)) }
        // runCatching keeps the exception drain throws from failing the test's own scope.
        launch { runCatching { failing.drain { throw IOException("gone") } } }
        assertFailsWith<CancellationException> { lost.await() }

        // A send held back behind a joined write that fails is cancelled too.
        val joining = Outbox(OutboxPolicy(coalesceBinary = 1000))
        // The offered 1-byte message is written first; the text send waits behind it, and when
        // that write fails the send is cancelled without its own write being tried.
        joining.offer(bin(1))
        val behind = async { joining.send(Message.Text("t")) }
        launch { runCatching { joining.drain { throw IOException("gone") } } }
        assertFailsWith<CancellationException> { behind.await() }

        val cancelled = Outbox(OutboxPolicy())
        val dropped = async { cancelled.send(bin(1)) }
        runCurrent()
        // Cancelling the outbox ends a send still waiting in the queue.
        cancelled.cancel()
        assertFailsWith<CancellationException> { dropped.await() }
    }

    @Test
    fun `only offered binary messages join, up to the threshold`() = runTest {
        val outbox = Outbox(OutboxPolicy(coalesceBinary = 1000))
        // 400 and 500 join into 900; adding 200 would give 1100, past 1000, so 200 starts a new
        // write.
        for (size in listOf(400, 500, 200)) outbox.offer(bin(size))
        outbox.offer(Message.Text("t"))
        outbox.offer(bin(1))
        // A sent message never joins, so the 1 offered before it and the 1 offered after it stay
        // separate writes, giving three writes of 1; the text between also ends the join.
        launch { outbox.send(bin(1)) }
        runCurrent()
        outbox.offer(bin(1))
        assertEquals(listOf("900", "200", "t", "1", "1", "1"), drained(outbox))
    }

    @Test
    fun `linger bounds the whole join`() = runTest {
        // The test time source makes linger count virtual time, the same clock delay advances.
        val outbox = Outbox(OutboxPolicy(coalesceBinary = 1000, linger = 10.milliseconds), clock = testTimeSource)
        val written = mutableListOf<Int>()
        // The writer is already draining when the first message arrives, so a join starts at 0 ms
        // and waits for more.
        val writer = launch { outbox.drain { written += it.bytes.size } }
        for (at in listOf(0L, 6, 8, 12)) {
            // Offers happen at 0, 6, 8 and 12 ms; the delay is from now to each absolute time.
            delay(at - testScheduler.currentTime)
            outbox.offer(bin(1))
        }
        outbox.close()
        writer.join()
        // The messages at 0, 6 and 8 ms join into 3 bytes; the one at 12 ms is only 4 ms after the
        // last but past 10 ms from the first, so linger limits the whole join, not the gap.
        assertEquals(listOf(3, 1), written)
    }
}
