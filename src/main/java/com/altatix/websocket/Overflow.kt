package com.altatix.websocket

/** What a send does when the outbox holds [OutboxPolicy.maxMessages] or [OutboxPolicy.maxBytes]. */
public enum class Overflow {
    /**
     * Disconnect the slow consumer. A full outbox means the client cannot keep up, so closing it is
     * what bounds per-connection memory.
     */
    CLOSE,

    /**
     * Drop the oldest queued messages until there is room for the new one, keeping the stream moving
     * and the newest frame delivered; the dropped ones are gone and never re-sent. Use only where loss
     * is acceptable.
     */
    DROP_OLDEST,
}
