package com.altatix.websocket

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Buffers outbound messages in front of the wire so a slow connection can not stall the sender.
 *
 * [offer] returns at once. When the buffered amount passes [OutboxPolicy], [OutboxPolicy.overflow] decides
 * whether the oldest message is dropped or the queue is cancelled and [onOverflow] is called.
 *
 * [send] behaves differently. It waits until the bytes have been written to the socket, and it throws
 * [CancellationException] when the message will not be written.
 *
 * Dropped messages are counted in [dropped].
 */
internal class Outbox(
    private val policy: OutboxPolicy,
    private val clock: TimeSource = TimeSource.Monotonic,
    private val onOverflow: () -> Unit = {},
) {
    /** One outbound message. [written] completes once the bytes are on the socket, or is cancelled when they never will be. */
    private class Entry(
        val message: Message,
        val written: CompletableDeferred<Unit>?,
    ) {
        val size: Int get() = message.bytes.size
    }

    /**
     * The capacity is unlimited; the limits of [OutboxPolicy] are enforced in [enqueue], where dropping the
     * oldest message needs no suspension.
     *
     * A message left undelivered in the queue is cancelled, so that its waiting [send] does not hang.
     */
    private val queue = Channel<Entry>(capacity = Channel.UNLIMITED) { undelivered ->
        undelivered.written?.cancel()
    }

    private val queuedBytes = AtomicLong(0)
    private val queuedMessages = AtomicInteger(0)

    /** True once the queue overflowed under [Overflow.CLOSE]. */
    @Volatile
    var overflowed = false
        private set

    /** Messages dropped by [Overflow.DROP_OLDEST]. */
    val dropped = AtomicLong(0)

    /**
     * Queues [message] without waiting for the wire. Returns false when the queue is closed or the message
     * was rejected on overflow.
     */
    fun offer(message: Message): Boolean = enqueue(Entry(message, null))

    /**
     * Queues [message] and waits until its bytes have been written to the socket. Throws
     * [CancellationException] when the connection closes first, overflows, or the message is dropped.
     */
    suspend fun send(message: Message) {
        val written = CompletableDeferred<Unit>()
        if (!enqueue(Entry(message, written))) throw CancellationException("The socket is closed")
        written.await()
    }

    private fun enqueue(entry: Entry): Boolean {
        if (queue.isClosedForSend) return false
        // Both counters are raised before the limit check, so the new message counts toward the
        // limits; every path that does not queue it undoes this with taken.
        val bytes = queuedBytes.addAndGet(entry.size.toLong())
        val messages = queuedMessages.incrementAndGet()
        if (bytes > policy.maxBytes || messages > policy.maxMessages) {
            when (policy.overflow) {
                Overflow.CLOSE -> {
                    taken(entry)
                    entry.written?.cancel()
                    if (!overflowed) {
                        // Set before onOverflow runs, so the callback already sees overflowed as
                        // true.
                        overflowed = true
                        queue.cancel()
                        onOverflow()
                    }
                    return false
                }
                Overflow.DROP_OLDEST -> {
                    // Drop from the head until the new message fits, or until nothing is left to make room for.
                    while (queuedBytes.get() > policy.maxBytes || queuedMessages.get() > policy.maxMessages) {
                        // The loop stops once the queue is empty, so a single message larger than
                        // maxBytes is still queued. With maxBytes 100 and an empty queue, a
                        // 150-byte message is kept and queuedBytes reads 150.
                        val oldest = queue.tryReceive().getOrNull() ?: break
                        taken(oldest)
                        oldest.written?.cancel()
                        dropped.incrementAndGet()
                    }
                }
            }
        }
        // An unlimited channel refuses only when it is closed or cancelled.
        if (queue.trySend(entry).isSuccess) return true
        // Lost the race with close() or cancel(), so the message will never reach the wire.
        taken(entry)
        entry.written?.cancel()
        return false
    }

    /** Waits for the next message, or null once the queue is closed and empty. */
    private suspend fun next(): Entry? = queue.receiveCatching().getOrNull()?.also { taken(it) }

    /** Takes a message that is already waiting, without waiting for one. */
    private fun waiting(): Entry? = queue.tryReceive().getOrNull()?.also { taken(it) }

    /** Waits at most [wait] for the next message, or null on timeout or once the queue is closed. */
    private suspend fun within(wait: Duration): Entry? {
        // A zero or negative wait returns without selecting.
        if (wait <= Duration.ZERO) return null
        return select {
            queue.onReceiveCatching { it.getOrNull() }
            onTimeout(wait) { null }
        }?.also { taken(it) }
    }

    // Called once for each entry that leaves the queue or is never put in, so the counters match
    // what is buffered.
    private fun taken(entry: Entry) {
        queuedBytes.addAndGet(-entry.size.toLong())
        queuedMessages.decrementAndGet()
    }

    /**
     * Writes messages to the socket until the queue is closed and empty: under
     * [OutboxPolicy.coalesceBinary] the binary frames that arrive together become a single frame.
     * A failed write fails the waiting [send].
     */
    suspend fun drain(write: suspend (Message) -> Unit) {
        var pending: Entry? = null
        try {
            while (true) {
                // An entry returned by writeJoined is written before anything newer is taken.
                val entry = pending ?: next() ?: break
                pending = if (joinable(entry)) writeJoined(entry, write) else writeOne(entry, write)
            }
        } catch (e: Throwable) {
            // Cancelling runs the undelivered handler, so sends still queued stop waiting.
            cancel()
            throw e
        }
        cancel()
    }

    /** Writes one entry and completes its waiting [send], or cancels it when the write fails. Returns null. */
    private suspend fun writeOne(entry: Entry, write: suspend (Message) -> Unit): Entry? {
        try {
            write(entry.message)
        } catch (e: Throwable) {
            entry.written?.cancel()
            throw e
        }
        // Completed only after write returns, so send resumes once the bytes are out.
        entry.written?.complete(Unit)
        return null
    }

    /** Only binary frames without a waiting [send] can be joined, and only when joining is enabled. */
    private fun joinable(entry: Entry): Boolean =
        policy.coalesceBinary > 0 && entry.message is Message.Binary && entry.written == null

    /**
     * Writes [first] together with the frames waiting behind it that fit below the join threshold, as one
     * frame, and returns an entry that was taken from the queue but not written.
     */
    private suspend fun writeJoined(first: Entry, write: suspend (Message) -> Unit): Entry? {
        var total = first.size
        var behind: Entry? = null
        // The mark is taken once, so linger limits the whole join rather than each wait.
        val waited = if (policy.linger > Duration.ZERO) clock.markNow() else null
        // The list is built only once a second frame joins, so a lone frame is written without copying.
        var parts: MutableList<ByteArray>? = null
        // With a threshold of 1000 and a first frame of 400 bytes, a 500-byte frame joins (900),
        // and a following 200-byte frame would reach 1100, so it is kept for the next write.
        while (total < policy.coalesceBinary) {
            // The time left shrinks as the join goes on. With linger 10 ms and 4 ms gone, this
            // waits at most 6 ms; at zero or less, within returns null and the join ends.
            val entry = waiting() ?: waited?.let { within(policy.linger - it.elapsedNow()) } ?: break
            if (!joinable(entry) || total + entry.size > policy.coalesceBinary) {
                // Stop here so that no later frame is written before this one.
                behind = entry
                break
            }
            val list = parts ?: mutableListOf<ByteArray>(first.message.bytes).also { parts = it }
            list += entry.message.bytes
            total += entry.size
        }
        val joined = parts
        val message = if (joined == null) {
            first.message
        } else {
            val all = ByteArray(total)
            var at = 0
            for (part in joined) {
                part.copyInto(all, at)
                at += part.size
            }
            Message.Binary(all)
        }
        try {
            write(message)
        } catch (e: Throwable) {
            // The held-back entry will not be written either, so its waiting send must not hang.
            behind?.written?.cancel()
            throw e
        }
        return behind
    }

    /** Stops accepting messages. The queue still drains, so queued messages reach the wire. */
    fun close() { queue.close() }

    /** Cancels whatever is still queued, because it will never be written. */
    fun cancel() { queue.cancel() }
}
