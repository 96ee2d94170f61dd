/*
 * Adapts a zip entry. A Unix symlink's target is read as UTF-8 text from the entry's data in the
 * archive stream.
 */
package hydraulic.shell.impl

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import java.io.InputStream
import java.nio.file.Path

internal class ShellZipEntry(
    private val zipEntry: ZipArchiveEntry,
    private val archiveStream: InputStream,
) : ShellArchiveEntry, ArchiveEntry by zipEntry {
    override fun symlinkTarget(root: Path): Path? = if (zipEntry.isUnixSymlink) {
        root.fileSystem.getPath(archiveStream.readAllBytes().toString(Charsets.UTF_8))
    } else null
    override fun applyPermissions(target: Path) {
        // A unixMode of 0 means no Unix mode was recorded, so the target's permissions are left as
        // they are.
        if (zipEntry.unixMode != 0) {
            target.posixMode = zipEntry.unixMode.convertOctalPermissions()
        }
    }
}
