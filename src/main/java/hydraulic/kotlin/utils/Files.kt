/*
 * File helpers. One requires that a path is an existing regular file and throws
 * NoSuchFileException otherwise. The other copies a stream through a 1 MiB buffer and returns the
 * byte count.
 */
package hydraulic.kotlin.utils

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

fun verifyIsExistingFile(path: Path) {
    // Files.isRegularFile follows links, so a link to a file passes, but a directory or a dangling
    // link fails.
    if (!Files.isRegularFile(path))
        throw NoSuchFileException(path.toString(), null, "not an existing file")
}

/** Copies with a 1 MiB buffer and returns the number of bytes copied. */
fun InputStream.fasterTransferTo(out: OutputStream): Long {
    val buffer = ByteArray(1_048_576)
    var total = 0L
    while (true) {
        val count = read(buffer)
        if (count < 0) return total
        out.write(buffer, 0, count)
        total += count
    }
}
