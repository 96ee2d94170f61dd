/*
 * Defines the common view of archive entries used on extraction: a symlink target, applying
 * permissions, and an optional unsupported-feature description that is null by default. The
 * companion factory picks an adapter by concrete entry type.
 */
package hydraulic.shell.impl

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import java.io.InputStream
import java.nio.file.Path

internal interface ShellArchiveEntry : ArchiveEntry {
    fun symlinkTarget(root: Path): Path?
    fun applyPermissions(target: Path)
    val unsupportedFeature: String? get() = null

    companion object {
        /**
         * Only cpio entries receive the archive stream, because their symlink target is read from
         * the entry's data. Unmatched types go to ShellGenericEntry.
         */
        fun fromEntry(entry: ArchiveEntry, archiveStream: InputStream): ShellArchiveEntry = when (entry) {
            is TarArchiveEntry -> ShellTarEntry(entry)
            is ArArchiveEntry -> ShellArEntry(entry)
            is CpioArchiveEntry -> ShellCpioEntry(entry, archiveStream)
            else -> ShellGenericEntry(entry)
        }
    }
}
