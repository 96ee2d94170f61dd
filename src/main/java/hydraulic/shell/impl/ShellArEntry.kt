/*
 * Adapts an ar entry to ShellArchiveEntry, delegating ArchiveEntry members to the wrapped entry.
 * Ar entries never report symlinks, and their mode sets the target's POSIX permissions.
 */
package hydraulic.shell.impl

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import java.nio.file.Path

internal class ShellArEntry(
    private val arEntry: ArArchiveEntry,
) : ShellArchiveEntry, ArchiveEntry by arEntry {
    override fun symlinkTarget(root: Path): Path? = null
    override fun applyPermissions(target: Path) {
        target.posixMode = arEntry.mode.convertOctalPermissions()
    }
}
