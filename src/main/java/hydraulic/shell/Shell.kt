/*
 * Holds a working directory and the settings that archive and hashing commands read at call time:
 * whether tree follows symlinks, and where progress goes. Beside small file operations, it writes
 * zip archives from a directory walk and renders a sorted listing of a tree. That listing asks an
 * Annotator for each regular file's text. The annotate* methods build those annotators, and the
 * xattr pair reads and writes user-defined extended attributes.
 */
package hydraulic.shell

import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.progress.inputStreamWithProgress
import hydraulic.shell.impl.archiveMode
import hydraulic.shell.impl.hashStreamContents
import hydraulic.shell.impl.tarImpl
import hydraulic.shell.impl.walkImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.hashing.fingerprint
import java.nio.ByteBuffer
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.time.Instant
import java.util.function.Consumer
import kotlin.io.path.createDirectories
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.tinylog.kotlin.Logger

/** The part of the scripting shell that the archive and hashing commands run in: a working directory and its settings. */
class Shell(private val workingDirectory: Path = Paths.get("").toAbsolutePath()) {
    enum class SymlinkFollowing { FOLLOW, NEVER_FOLLOW }

    var symLinkFollowing = SymlinkFollowing.FOLLOW
    /**
     * A no-op by default, so code can report progress without checking for a tracker.
     */
    var progressTracker: Consumer<Progress> = Consumer {}

    class ExtractOptions(val remapSpec: RemapSpec? = null, val skipSingleRoot: Boolean = false)

    class TarOptions(
        val rootDirectory: String? = null,
        val mtime: Instant? = null,
        val userID: Int? = null,
        val groupID: Int? = null,
        val userName: String? = null,
        val groupName: String? = null,
    )

    /** Gives the text that [tree] puts after a regular file's name. */
    fun interface Annotator {
        fun annotate(path: Path): String
    }

    fun dir(): Path = workingDirectory

    fun path(name: String): Path = workingDirectory.resolve(name)

    fun mkdir(path: Path): Path = path.createDirectories()

    /** Moves [from] to [to], or, when both are directories, moves from's children into to and deletes from. */
    fun mv(from: Path, to: Path) {
        // Merges directories: each child keeps its name under to, and from is deleted only after
        // all moves succeed.
        if (from.isDirectory() && to.isDirectory()) {
            for (child in from.listDirectoryEntries())
                // Resolving by the name string rather than the Path lets to live on a different
                // file system. A clash with an existing child throws before from is deleted.
                child.moveTo(to.resolve(child.fileName.toString()))
            Files.delete(from)
        } else {
            // No replace option is given, so an existing to makes this throw.
            from.moveTo(to)
        }
    }

    fun log(message: String, vararg args: Any?) = Logger.info(message, *args)

    fun logVerbose(message: String, vararg args: Any?) = Logger.debug(message, *args)

    /**
     * tarImpl takes the destination first, the opposite of this method.
     */
    fun tar(source: Path, destination: Path, options: TarOptions = TarOptions()): Path = tarImpl(destination, source, options)

    fun zip(source: Path, destination: Path) {
        // The walk is collected inside use so its directory handles close before writing. The
        // source itself is dropped, so no entry has an empty name.
        val files = walkImpl(source).use { stream -> stream.filter { it != source }.toList() }
        ZipArchiveOutputStream(destination).use { zos ->
            for (file in files) {
                val isSymlink = file.isSymbolicLink()
                // isDirectory follows links, so a link to a directory must be ruled out first; it
                // is stored as a link.
                val isDirectory = !isSymlink && file.isDirectory()
                // Example: source/sub becomes "sub/". Invariant separators keep "/" even on
                // Windows, and the trailing slash is how zip marks a directory.
                val name = file.relativeTo(source).invariantSeparatorsPathString + if (isDirectory) "/" else ""
                val entry = ZipArchiveEntry(name)
                // NOFOLLOW_LINKS gives a link its own mtime rather than its target's.
                entry.setLastModifiedTime(file.getLastModifiedTime(LinkOption.NOFOLLOW_LINKS))
                entry.unixMode = file.archiveMode(isSymlink, isDirectory)
                zos.putArchiveEntry(entry)
                if (isSymlink)
                    // A link entry's data is its target path text; nothing from the target is
                    // read.
                    zos.write(file.readSymbolicLink().toString().toByteArray())
                else if (!isDirectory)
                    file.inputStream().use { it.fasterTransferTo(zos) }
                zos.closeArchiveEntry()
            }
        }
    }

    /**
     * One line for each entry below [path], sorted: its path relative to [path], with a trailing '/' for a directory,
     * ` -> target` for a link that isn't followed, and the annotation for a regular file.
     */
    fun tree(path: Path, annotator: Annotator): String {
        val follow = symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW
        // With FOLLOW_LINKS the walk descends into linked directories and lists their contents.
        val options = if (follow) arrayOf(FileVisitOption.FOLLOW_LINKS) else arrayOf()
        val entries = Files.walk(path, *options).use { stream -> stream.filter { it != path }.toList() }
        // Sorting on the relative path string makes the output independent of walk order; e.g.
        // "link", "sub", "sub/a.txt".
        return entries.map { it.relativeTo(path).invariantSeparatorsPathString to it }.sortedBy { it.first }.joinToString("\n") { (name, file) ->
            when {
                // When links are followed, a link is listed as whatever it points to.
                !follow && file.isSymbolicLink() -> "$name -> ${file.readSymbolicLink()}"
                file.isDirectory() -> "$name/"
                else -> "$name: ${annotator.annotate(file)}"
            }
        }
    }

    /**
     * The mtime is shown as epoch milliseconds.
     */
    fun annotateWithMetadata() = Annotator { "${it.fileSize()} bytes, modified ${it.getLastModifiedTime().toMillis()}" }

    fun annotateWithFingerprints() = Annotator { it.fingerprint() }

    fun annotateWithHashes(algorithm: String) = Annotator {
        // progressTracker is read each time a file is hashed, not when the annotator is made, so a
        // later tracker change still applies.
        hashStreamContents(it.inputStreamWithProgress(progressTracker, "Hashing ${it.fileName}"), algorithm)
    }

    private fun attributes(path: Path) = Files.getFileAttributeView(path, UserDefinedFileAttributeView::class.java)

    /** The user-defined extended attribute [name] of [path], or null if it has none. */
    fun xattr(path: Path, name: String): String? {
        val view = attributes(path)
        // Checking the list first gives null for a missing attribute instead of an exception from
        // size or read.
        if (name !in view.list()) return null
        val buffer = ByteBuffer.allocate(view.size(name))
        view.read(name, buffer)
        // Only the bytes actually read (up to position) are decoded.
        return String(buffer.array(), 0, buffer.position())
    }

    fun xattr(path: Path, name: String, value: String) {
        attributes(path).write(name, ByteBuffer.wrap(value.toByteArray()))
    }
}
