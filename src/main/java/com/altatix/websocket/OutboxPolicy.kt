package com.altatix.websocket

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Backpressure for one socket's outbound queue.
 *
 * The queue holds at most [maxMessages] and [maxBytes]. What happens when a send finds it at either
 * limit is [overflow]'s call — see [Overflow].
 *
 * The defaults suit message streams ([Overflow.CLOSE]). Pipes should use [byteStream], which
 * coalesces the bytes into large frames and holds them briefly so a burst fuses into one.
 *
 * @property maxMessages most frames queued at once; must be positive.
 * @property maxBytes most bytes queued at once; must be positive.
 * @property overflow what a send does at a limit — disconnect ([Overflow.CLOSE], the default) or drop
 *   the oldest queued messages to free room ([Overflow.DROP_OLDEST]).
 * @property coalesceBinary fuse queued binary frames into frames of up to this many bytes; `0` (the
 *   default) sends each frame as queued. Nonnegative.
 * @property linger hold a binary batch this long before draining so a concurrent burst fuses into
 *   one frame. [Duration.ZERO] drains at once. Nonnegative.
 */
public data class OutboxPolicy(
    val maxMessages: Int = 1024,
    val maxBytes: Long = 4L * 1024 * 1024,
    val overflow: Overflow = Overflow.CLOSE,
    val coalesceBinary: Int = 0,
    val linger: Duration = Duration.ZERO,
) {
    /**
     * Runs on every construction, copy included, so each instance keeps these bounds; a violation
     * throws IllegalArgumentException.
     */
    init {
        // Zero is valid for coalesceBinary (frames sent as queued) and linger (drain at once);
        // only the two caps must be positive.
        require(maxMessages > 0 && maxBytes > 0 && coalesceBinary >= 0 && !linger.isNegative()) {
            "An outbox holds at least one message"
        }
    }

    /**
     * With byteStream's defaults the buffer caps at 8,388,608 bytes, or 128 frames of 65,536
     * bytes; Int.MAX_VALUE leaves the byte cap as the only limit.
     */
    public companion object {
        /**
         * The preset a coalesced byte stream reaches for: buffer up to [maxBytes] with no limit on
         * the message count, and fuse the bytes into [frameBytes]-sized frames. The byte cap stays,
         * so a dead pipe can hold only so much memory.
         */
        public fun byteStream(
            maxBytes: Long = 8L * 1024 * 1024,
            frameBytes: Int = 64 * 1024,
            linger: Duration = 1.milliseconds,
        ): OutboxPolicy =
            OutboxPolicy(
                maxMessages = Int.MAX_VALUE,
                maxBytes = maxBytes,
                overflow = Overflow.CLOSE,
                coalesceBinary = frameBytes,
                linger = linger,
            )
    }
}
