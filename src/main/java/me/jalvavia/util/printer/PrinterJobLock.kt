package me.jalvavia.util.printer

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import me.jalvavia.util.log.FileLogger

/**
 * Serializes printer jobs: one job at a time. A job started inside another job
 * on the same lock runs as part of it instead of waiting for itself (the mutex
 * is not reentrant). Process-local, coroutine-safe.
 */
class PrinterJobLock(
    private val tag: String,
) {
    private val mutex = Mutex()

    @Volatile
    private var running: String? = null

    private val nested = AtomicInteger()

    /** Times a job ran INSIDE another instead of waiting — observability only. */
    val nestedRuns: Int get() = nested.get()

    private val waited = AtomicInteger()

    /**
     * Times a job actually had to WAIT for another to finish. Reentrant
     * nesting is observed separately and is deliberately not here, so this
     * remains a measure of the one-job channel's serialization.
     */
    val waits: Int get() = waited.get()

    suspend fun <T> run(
        job: String,
        block: suspend () -> T,
    ): T {
        // Nesting is seen only when the Held element is inherited through the coroutine context. A
        // job started in an unrelated scope waits on the mutex like any other.
        val ours = coroutineContext[Held]
        // Identity check: holding a different PrinterJobLock is not nesting.
        if (ours != null && ours.lock === this) {
            nested.incrementAndGet()
            FileLogger.w(
                tag,
                "PRINTER_JOB $job called inside ${ours.job} — ran as part of it (a printer entry called another; the lock is not reentrant)",
            )
            // Runs without touching running or the mutex, so the outer job stays named and still
            // owns the lock.
            return block()
        }
        // Trying first lets waits count only real contention. The uncontended path never logs.
        if (!mutex.tryLock()) {
            waited.incrementAndGet()
            FileLogger.i(tag, "PRINTER_JOB $job waits — ${running ?: "another job"} is printing (one printer job at a time)")
            mutex.lock()
        }
        // Set only while the lock is held, so the wait message names the holder or falls back to
        // "another job".
        running = job
        try {
            return withContext(Held(this, job)) { block() }
        } finally {
            running = null
            mutex.unlock()
        }
    }

    private class Held(
        val lock: PrinterJobLock,
        val job: String,
    ) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Held>
    }
}
