/*
 * Adapts a tar entry. The header's link name gives the symlink target, and hard links, sparse
 * files, devices and FIFOs are reported unsupported.
 */
package hydraulic.shell.impl

import hydraulic.utils.os.CurrentOperatingSystem
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import java.nio.file.Path
import java.nio.file.Paths

internal class ShellTarEntry(private val tarEntry: TarArchiveEntry) : ShellArchiveEntry, ArchiveEntry by tarEntry {
    override fun symlinkTarget(root: Path): Path? = if (tarEntry.isSymbolicLink) {
        if (tarEntry.linkName.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows()) {
            Paths.get("${root.toString().first()}:" + tarEntry.linkName.replace('/', '\\'))
        } else {
            root.fileSystem.getPath(tarEntry.linkName)
        }
    } else null
    override val unsupportedFeature: String? = when {
        tarEntry.isLink -> "Hard link"
        tarEntry.isSparse -> "Sparse file"
        tarEntry.isBlockDevice || tarEntry.isCharacterDevice -> "Device file"
        tarEntry.isFIFO -> "FIFO"
        else -> null
    }
    override fun applyPermissions(target: Path) {
        target.posixMode = tarEntry.mode.convertOctalPermissions()
    }
}
