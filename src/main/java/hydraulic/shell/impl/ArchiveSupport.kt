package hydraulic.shell.impl

import hydraulic.shell.Shell
import org.apache.commons.compress.archivers.ArchiveEntry
import java.nio.file.FileSystem
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.EnumSet
import java.util.stream.Stream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import org.apache.commons.compress.archivers.zip.UnixStat

/** The permission bits of a unix mode (mode and 0777); PosixFilePermission's order runs from 0400 down to 0001. */
fun Int.convertOctalPermissions(): Set<PosixFilePermission> =
    PosixFilePermission.values().filterTo(EnumSet.noneOf(PosixFilePermission::class.java)) { this and (256 shr it.ordinal) != 0 }

object UNIXModes {
    /**
     * Inverse of convertOctalPermissions: OWNER_READ (ordinal 0) gives 256 = 0400, OTHERS_EXECUTE
     * (ordinal 8) gives 1; rwxr-xr-x sums to 493 = 0755.
     */
    fun getMode(permissions: Set<PosixFilePermission>): Int = permissions.sumOf { 256 shr it.ordinal }
}

/** The mode an archive stores for this path: its file-type bits and its own permissions, not following links. */
fun Path.archiveMode(isSymlink: Boolean, isDirectory: Boolean): Int =
    UNIXModes.getMode(getPosixMode(false)) or if (isSymlink) UnixStat.LINK_FLAG else if (isDirectory) UnixStat.DIR_FLAG else UnixStat.FILE_FLAG

/**
 * Throws UnsupportedOperationException where the file system has no POSIX attributes, as on
 * Windows.
 */
fun Path.getPosixMode(followLinks: Boolean): Set<PosixFilePermission> =
    if (followLinks) Files.getPosixFilePermissions(this) else Files.getPosixFilePermissions(this, LinkOption.NOFOLLOW_LINKS)

/**
 * Both getter and setter act on a link's target, not the link.
 */
var Path.posixMode: Set<PosixFilePermission>
    get() = getPosixMode(true)
    set(value) {
        Files.setPosixFilePermissions(this, value)
    }

fun Path.switchFileSystem(fileSystem: FileSystem): Path =
    if (fileSystem == this.fileSystem) this else fileSystem.getPath(joinToString(fileSystem.separator))

/** Path and everything below it, not following links. */
fun Shell.walkImpl(path: Path): Stream<Path> = Files.walk(path)

internal class ArchiveExtractionState {
    /** Link to target, created once all other entries are written. */
    val symlinks = mutableMapOf<Path, Path>()
    var singleRoot = true
    var lastRoot: Path? = null
    var numExclusions = 0
}

internal fun createSymlinkFarm(shell: Shell, symlinks: Map<Path, Path>) {
    for ((link, target) in symlinks) {
        shell.logVerbose("ln -s {} {}", target, link)
        link.parent.createDirectories()
        // Replaces a file an earlier entry wrote at the link's path; a non-empty directory there
        // makes this throw.
        link.deleteIfExists()
        // The target is stored as given, so a relative target resolves from the link's own
        // directory.
        Files.createSymbolicLink(link, target)
    }
}

/** Entries of formats with no symlinks or permissions of their own to apply. */
internal class ShellGenericEntry(entry: ArchiveEntry) : ShellArchiveEntry, ArchiveEntry by entry {
    override fun symlinkTarget(root: Path): Path? = null
    override fun applyPermissions(target: Path) {}
}
