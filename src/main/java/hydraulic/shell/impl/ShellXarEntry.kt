/*
 * Adapts a xar entry by implementing the ArchiveEntry getters by hand, since no delegate is used.
 * It never reports a symlink.
 */
package hydraulic.shell.impl

import com.sprylab.xar.XarEntry
import java.nio.file.Path
import java.util.Date

internal class ShellXarEntry(private val xarEntry: XarEntry) : ShellArchiveEntry {
    override fun symlinkTarget(root: Path): Path? = null
    override fun applyPermissions(target: Path) {
        val mode = xarEntry.mode
        if (!mode.isNullOrBlank()) {
            // The mode is an octal string, so "755" parses to 493. A null or blank mode leaves
            // permissions untouched.
            target.posixMode = mode.toInt(8).convertOctalPermissions()
        }
    }

    override fun getName(): String = xarEntry.name
    override fun getSize(): Long = xarEntry.size
    override fun isDirectory(): Boolean = xarEntry.isDirectory
    /**
     * A missing time becomes epoch zero.
     */
    override fun getLastModifiedDate(): Date = xarEntry.time ?: Date(0)
}
