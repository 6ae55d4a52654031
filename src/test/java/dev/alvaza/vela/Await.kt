package dev.alvaza.vela

import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

/** Takes items until one matches, failing the test when none comes within 20 seconds. */
fun <T> BlockingQueue<T>.await(what: String, match: (T) -> Boolean = { true }): T {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
    while (true) {
        val item = poll((deadline - System.nanoTime()).coerceAtLeast(0), TimeUnit.NANOSECONDS)
            ?: throw AssertionError("timed out waiting for $what")
        if (match(item)) return item
    }
}
