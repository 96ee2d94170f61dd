/*
 * Builds immutable Progress snapshots and feeds them to a Consumer while work runs. A collection
 * loop reports items done out of the collection's size. A stream wrapper reports bytes read added
 * to a starting report. Every report is a fresh copy, so a tracker may keep the ones it receives.
 * The Path variants open the file and take its size as the expected total in BYTES.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Consumer

data class ProgressReport(
    override val message: String,
    override val completed: Long = 0,
    override val expectedTotal: Long? = null,
    override val units: Progress.Units = Progress.Units.ITEMS,
) : Progress {
    fun withExpectedTotal(total: Long) = copy(expectedTotal = total)
    /**
     * Adds to this report's own count, so callers pass either a step (1 per item) or a running
     * total applied to a fixed base.
     */
    fun withIncremented(amount: Long) = copy(completed = completed + amount)
}

/** Runs [action] on each item, reporting the items done out of the collection's size. */
fun <T> Collection<T>.forEachWithProgress(tracker: Consumer<Progress>, message: String, action: (T) -> Unit) {
    // The first report, 0 of size, goes out before any action runs, so an empty collection yields
    // exactly that one report.
    var progress = ProgressReport(message, expectedTotal = size.toLong())
    tracker.accept(progress)
    for (item in this) {
        action(item)
        progress = progress.withIncremented(1)
        tracker.accept(progress)
    }
}

/** Reports [progress] incremented by the bytes read so far, starting with [progress] itself. */
fun InputStream.withProgress(tracker: Consumer<Progress>, progress: ProgressReport): InputStream {
    // Sends the starting report before any read, so the tracker sees the initial state even if
    // nothing is read.
    tracker.accept(progress)
    return object : FilterInputStream(this) {
        private var bytesRead = 0L

        override fun read(): Int = super.read().also { if (it >= 0) advance(1) }

        // A result of 0 or -1 (end of stream) reports nothing.
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) advance(it.toLong()) }

        private fun advance(count: Long) {
            bytesRead += count
            // Applies the running total to the original report, not the last one sent; e.g. a base
            // of 0 and reads of 4 then 6 bytes report 4 then 10.
            tracker.accept(progress.withIncremented(bytesRead))
        }
    }
}

/**
 * Without this name, the extension and the top-level function below would compile to the same JVM
 * signature (Path, Consumer, String) and clash.
 */
@JvmName("pathInputStreamWithProgress")
fun Path.inputStreamWithProgress(tracker: Consumer<Progress>, message: String): InputStream =
    Files.newInputStream(this).withProgress(tracker, ProgressReport(message, expectedTotal = Files.size(this), units = Progress.Units.BYTES))

fun inputStreamWithProgress(path: Path, tracker: Consumer<Progress>, message: String): InputStream =
    path.inputStreamWithProgress(tracker, message)
