/*
 * Adapts a cpio entry. It flags device, network, pipe and socket entries as unsupported, and reads
 * a symlink's target from the archive stream.
 */
package hydraulic.shell.impl

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry
import java.io.InputStream
import java.nio.file.Path

internal class ShellCpioEntry(
    private val cpioEntry: CpioArchiveEntry,
    private val archiveStream: InputStream,
) : ShellArchiveEntry, ArchiveEntry by cpioEntry {

    override val unsupportedFeature: String? = when {
        cpioEntry.isBlockDevice || cpioEntry.isCharacterDevice -> "Device file"
        cpioEntry.isNetwork -> "Network file"
        cpioEntry.isPipe -> "Pipe file"
        cpioEntry.isSocket -> "Socket file"
        else -> null
    }

    /**
     * This consumes the stream's data for the entry. It must therefore run while the stream is
     * positioned at this entry, and a second call finds nothing left to read.
     */
    override fun symlinkTarget(root: Path): Path? = if (cpioEntry.isSymbolicLink) {
        root.fileSystem.getPath(archiveStream.readAllBytes().toString(Charsets.UTF_8))
    } else null

    override fun applyPermissions(target: Path) {
        // The cpio mode is a Long here, so it is narrowed to Int before conversion.
        target.posixMode = cpioEntry.mode.toInt().convertOctalPermissions()
    }
}
