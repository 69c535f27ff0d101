package me.jalvavia.util.printer

import java.io.InputStream
import java.io.OutputStream

/**
 * ESC/POS real-time status (DLE EOT n): the printer answers one status byte at once, even mid-job.
 */
object EscPosRealtimeStatus {

    /** DLE EOT 4: paper roll sensor. */
    val CMD_PAPER_SENSOR = byteArrayOf(0x10, 0x04, 0x04)

    /** DLE EOT 2: offline cause. */
    val CMD_OFFLINE_CAUSE = byteArrayOf(0x10, 0x04, 0x02)

    // Paper sensor byte: bits 5-6 paper end, bits 2-3 paper near end.
    private const val PAPER_END = 0x60
    private const val PAPER_NEAR_END = 0x0C

    // Offline cause byte: bit 2 cover open, bit 5 stopped by paper end, bit 6 error.
    private const val COVER_OPEN = 0x04
    private const val STOPPED_BY_PAPER_END = 0x20
    private const val ERROR = 0x40

    private const val POLL_MS = 10L

    /**
     * Sends [command] and waits up to [timeoutMs] for the answer byte. Bytes left over from earlier are
     * dropped first. Null when the printer does not answer in time.
     */
    fun query(input: InputStream, output: OutputStream, command: ByteArray, timeoutMs: Long): Int? {
        while (input.available() > 0) input.read()
        output.write(command)
        output.flush()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (input.available() > 0) {
                val b = input.read()
                return if (b < 0) null else b
            }
            Thread.sleep(POLL_MS)
        }
        return null
    }

    /** State name for [PrinterStatusObserver] from the paper sensor byte and, if it answered, the offline cause. */
    fun stateName(paper: Int, offline: Int?): String = when {
        paper and PAPER_END != 0 || (offline ?: 0) and STOPPED_BY_PAPER_END != 0 -> "paper_out"
        (offline ?: 0) and COVER_OPEN != 0 -> "cover_open"
        (offline ?: 0) and ERROR != 0 -> "error"
        paper and PAPER_NEAR_END != 0 -> "paper_near_end"
        else -> "ok"
    }

    fun errorKind(paper: Int, offline: Int?): PrinterErrorKind = when (stateName(paper, offline)) {
        "paper_out" -> PrinterErrorKind.PAPER_OUT
        "cover_open" -> PrinterErrorKind.COVER_OPEN
        else -> PrinterErrorKind.GENERIC
    }
}
