/*
 * Extracts zip, xar and tar-family archives into a directory relative to the shell's working
 * directory, and builds tarballs from a directory tree. Extraction picks the reader by sniffing
 * header bytes (zip, then xar) and otherwise treats the file as a tarball, detecting any
 * compression. Every entry goes through extractAnArchiveEntry, which validates its name, applies
 * the optional remap spec, writes files and directories, and records symlinks and root information
 * in one ArchiveExtractionState per extraction. finishArchiveExtraction must run after all
 * entries: it creates the recorded symlinks and may flatten a single top-level directory. Tarball
 * creation walks the tree first to total file sizes for progress, then writes to a temporary
 * sibling file that is moved into place only on success.
 */
package hydraulic.shell.impl

import com.sprylab.xar.FileXarSource
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.progress.ProgressReport
import hydraulic.progress.forEachWithProgress
import hydraulic.progress.inputStreamWithProgress
import hydraulic.progress.withProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.concurrency.safeParallel
import hydraulic.utils.error.UserError
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.Date
import java.util.Random
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.div
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.pathString
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import kotlin.io.path.setLastModifiedTime
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.kotlin.Logger

/**
 * Compared against the lowercased extension, so "APP.JAR" is also routed to zip.
 */
val zipExtensions = setOf("zip", "jar")

private fun extractionMessageFor(file: Path) = "Extracting ${file.fileName}"

/**
 * The format comes from the destination name alone: "out.zip" goes to zip, "out.tar.gz" has
 * extension "gz" but contains ".tar." so goes to tar, and "out.tgz" matches neither and throws.
 */
fun Shell.archiveImpl(source: Path, destinationFile: Path) {
    val ext = destinationFile.extension.lowercase()
    val lowerName = destinationFile.name.lowercase()
    if (zipExtensions.contains(ext))
        zip(source, destinationFile)
    else if (lowerName.endsWith(".tar") || lowerName.contains(".tar."))
        tar(source, destinationFile)
    else
        throw UnsupportedOperationException("Could not determine archive formats from the extension of ${destinationFile.name}. Supported archive formats are zips and tarballs (gz, bz2, Z, xz).")
}

/**
 * readNBytes returns fewer bytes for files shorter than four, so such files compare unequal and
 * are not treated as zips.
 */
private fun isZip(file: Path): Boolean {
    return file.inputStream().buffered().use {
        val header = it.readNBytes(4)
        return@use header.contentEquals(byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 0x03, 0x04))
    }
}

/**
 * Same four-byte signature check as isZip, but for xar; the stream is not buffered since only one
 * small read is made.
 */
private fun isXar(file: Path): Boolean {
    return file.inputStream().use {
        val header = it.readNBytes(4)
        return@use header.contentEquals(byteArrayOf('x'.code.toByte(), 'a'.code.toByte(), 'r'.code.toByte(), '!'.code.toByte()))
    }
}

/**
 * The destination is resolved against dir() when given; otherwise a name ending in ".zip"
 * (case-sensitive) gets its own folder, e.g. "app.zip" into "app", while every other name,
 * including ".jar", extracts straight into dir(). The reader is then chosen by content, not by
 * name.
 */
fun Shell.extractImpl(file: Path, destinationDirectory: Path?, options: Shell.ExtractOptions) {
    verifyIsExistingFile(file)

    val name = file.name

    val dest = if (destinationDirectory != null) {
        (dir() / destinationDirectory).normalize()
    } else {
        if (name.endsWith(".zip"))
            this.path(name.substringBeforeLast("."))
        else
            this.dir()
    }

    mkdir(dest)
    log("unzip {} {}", file, dest)

    when {
        isZip(file) -> extractZipFile(file, dest, name, options)
        isXar(file) -> extractXarFile(file, dest, name, options)
        else -> extractTarball(file, dest, name, options)
    }
}

/**
 * Directory entries are skipped here, so directories only appear as parents of extracted files;
 * the supplier hands back the entry's already-open stream.
 */
private fun Shell.extractXarFile(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()
    val xf = FileXarSource(file.toFile())
    xf.entries.forEachWithProgress(progressTracker, extractionMessageFor(file)) { entry ->
        if (!entry.isDirectory) entry.inputStream.use { stream ->
            extractAnArchiveEntry(ShellXarEntry(entry), name, state, dest, options?.remapSpec) { stream }
        }
    }
    finishArchiveExtraction(state, options, dest)
}

/**
 * The entries are copied into a list before iterating, and each entry's stream is opened and
 * closed around its own extraction.
 */
private fun Shell.extractZipFile(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()
    ZipFile(FileChannel.open(file, StandardOpenOption.READ)).use {
        it.entries.toList().forEachWithProgress(progressTracker, extractionMessageFor(file)) { entry ->
            it.getInputStream(entry).use { stream ->
                extractAnArchiveEntry(ShellZipEntry(entry, stream), name, state, dest, options?.remapSpec) { stream }
            }
        }
    }
    finishArchiveExtraction(state, options, dest)
}

/**
 * Progress is measured on bytes read from the file on disk, so it reflects compressed bytes; the 2
 * MiB buffer also supplies the mark support that format detection needs.
 */
private fun Shell.extractTarball(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()
    inputStreamWithProgress(file, progressTracker, extractionMessageFor(file)).buffered(bufferSize = 2097152).use {
        val archive: ArchiveInputStream =
            try {
                // If no compression signature is recognised, CompressorException is thrown and the
                // same buffered stream is handed to archive detection as an uncompressed archive.
                val codec = CompressorStreamFactory().createCompressorInputStream(it) // throws
                openTarballArchive(file, dest, name, codec) // throws
            } catch (e: CompressorException) {
                openTarballArchive(file, dest, name, it) // throws
            }
        val spec = options?.remapSpec
        var entry: ArchiveEntry? = null
        try {
            do {
                // Entries are read strictly in order; for tar-style streams the archive stream
                // itself yields the current entry's data, which is why the supplier returns
                // archive.
                entry = archive.nextEntry
                if (entry == null) break
                if (!archive.canReadEntryData(entry))
                    throw UserError("Unable to read ${entry.name} from $name, check for corrupted archive or exotic features.")
                extractAnArchiveEntry(ShellArchiveEntry.fromEntry(entry, archive), name, state, dest, spec) { archive }
            } while (true)
        } catch (e: Exception) {
            val entryName = entry?.name ?: "first entry [unknown name]"
            throw IOException("Extraction failed whilst reading $entryName", e)
        }
    }
    finishArchiveExtraction(state, options, dest)
}

/**
 * Runs only after every entry is written, so symlinks are created once their targets may exist.
 * With skipSingleRoot, when all entries shared one first path component, that directory is moved
 * aside under a random name and then moved by mv into dest; this relies on lastRoot being set
 * whenever singleRoot is still true.
 */
private fun Shell.finishArchiveExtraction(
    state: ArchiveExtractionState,
    options: Shell.ExtractOptions?,
    dest: Path
) {
    createSymlinkFarm(this, state.symlinks)
    if (state.singleRoot && options?.skipSingleRoot == true) {
        val tmp = dest / "tmp-${Math.abs(Random().nextLong())}"
        val singleRoot = dest / state.lastRoot!!
        // Leave a single root alone if it looks like a macOS bundle's Contents directory.
        if (singleRoot.fileName.toString() == "Contents" && (singleRoot / "Home").isDirectory()) {
            log("Not renaming single root because it looks like the root of a macOS bundle.")
            return
        }
        // The root can be missing when the remap spec excluded or relocated every entry under it.
        if (singleRoot.notExists()) {
            log("No files were left in the single root directory, probably an empty archive or remap rules are the cause (there were ${state.numExclusions} remap exclusions)")
            return
        }
        // A single root that is a file, such as an archive holding one file, is left where it is.
        if (singleRoot.isDirectory()) {
            singleRoot.moveTo(tmp)
            mv(tmp, dest)
        }
    }
}

/**
 * Order matters: the interrupt check, name validation, root tracking, remapping, the containment
 * check and the unsupported-type skip all happen before anything is written. archiveStream is only
 * called for regular file content.
 */
private fun Shell.extractAnArchiveEntry(
    entry: ShellArchiveEntry,
    name: String,
    state: ArchiveExtractionState,
    dest: Path,
    remapSpec: RemapSpec?,
    archiveStream: () -> InputStream
) {
    // Thread.interrupted clears the flag, so cancellation is honoured once per entry by rethrowing
    // it as InterruptedException.
    if (Thread.interrupted())
        throw InterruptedException()
    // Reject absolute entry names and names that change when normalized, so entries can't escape the destination.
    val entryRelativePath: Path = try {
        // Only one leading "./" is removed, e.g. "./bin/tool" becomes "bin/tool"; names like
        // "a/../b" or "a/./b" then fail the normalization comparison.
        val entryName = entry.name.removePrefix("./")
        val entryPath = Paths.get(entryName)
        if (entryPath.isAbsolute)
            throw Exception("Absolute path but archives should only contain relative paths: $entryPath")
        val norm = entryPath.normalize().toString()
        // Paranoid check
        if (norm != entryPath.toString() && !norm.isBlank())
            throw Exception("Path changed during normalization, possible attack? $entryPath became $norm")
        entryPath
    } catch (e: Exception) {
        throw UserError("Entry in $name has a bad file name: ${entry.name}, check for wrong operating system?", e)
    }

    // Entries like "./" are blank once the "./" prefix is removed, so skip them.
    if (entryRelativePath.toString().isBlank()) {
        return
    }

    // Track leading path even if it's excluded by the remap spec.
    if (state.lastRoot == null) {
        // Keep the root on the destination's filesystem.
        state.lastRoot = entryRelativePath.first().switchFileSystem(dest.fileSystem)
    } else if (state.singleRoot && (state.lastRoot.toString() != entryRelativePath.first().toString())) {
        state.singleRoot = false
    }

    val target: Path
    // The spec sees the path joined with "/" whatever the platform separator, and a null result
    // excludes the entry, counted for the message in finishArchiveExtraction.
    if (remapSpec != null) {
        val p = entryRelativePath.joinToString("/")
        val mapped = remapSpec.map(p)
        if (mapped != null) {
            logVerbose("Remapped $p to $mapped")
            target = dest / mapped
        } else {
            logVerbose("unzip: skipping due to remap spec exclusion: {}", entryRelativePath)
            state.numExclusions += 1
            return
        }
    } else {
        target = dest / entryRelativePath
    }

    // This check covers the final target, including remapped paths that the earlier name check
    // never saw; Path.startsWith compares whole components, not characters.
    if (!target.normalize().startsWith(dest.normalize()))
        throw UserError("Entry in $name has a bad file name: ${entry.name}, it would be extracted outside of $dest")

    // Unsupported entries are skipped only after root tracking, so they still affect singleRoot
    // detection.
    if (entry.unsupportedFeature != null) {
        Logger.warn { "Skipping archive entry as this type of file is not yet supported: $entryRelativePath: ${entry.unsupportedFeature}" }
        return
    }

    val symlinkTarget = entry.symlinkTarget(dir().root)
    if (entry.isDirectory) {
        target.createDirectories()
    } else {
        target.parent.createDirectories() // Create the parent directory in case the archive lists files before their directories.
        if (symlinkTarget != null) {
            // Symlinks are deferred to the shared map keyed by target path; a later entry with the
            // same target replaces the earlier link target.
            state.symlinks[target] = symlinkTarget
        } else {
            val msg = extractionMessageFor(target)
            val start = System.nanoTime()
            try {
                // TRUNCATE_EXISTING stops an overwritten longer file from keeping its old tail;
                // only the output stream is closed here, since the caller owns the archive stream.
                target.outputStream(
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
                ).buffered().use { os ->
                    archiveStream().fasterTransferTo(os)
                }
            } finally {
                val took = (System.nanoTime() - start) / 1000000
                Logger.trace { "$msg [finished, took $took msec]" }
            }
            // Set after the output stream is closed, because the final flush on close would
            // otherwise update the modification time again.
            target.setLastModifiedTime(FileTime.fromMillis(entry.lastModifiedDate.time))
        }
    }

    // Symlink entries get no permissions here because the link itself is only created later in
    // finishArchiveExtraction.
    if (symlinkTarget == null)
        entry.applyPermissions(target)
}

/**
 * The codec comes from the destination's suffix, kept in the temporary name: "dist.tar.xz" writes
 * ".tmp-dist.tar.xz" with "xz", while ".tgz" is rejected. The temporary file is deleted if
 * anything fails and is only renamed over destination on success.
 */
fun Shell.tarImpl(destination: Path, source: Path, options: Shell.TarOptions): Path {
    val tmpFile = destination.parent / ".tmp-${destination.fileName}"
    val tmpFileStr = tmpFile.fileName.toString()
    try {
        val codec = when {
            tmpFileStr.endsWith(".tar") -> null
            tmpFileStr.endsWith(".tar.gz") -> "gz"
            tmpFileStr.endsWith(".tar.bz2") -> "bzip2"
            tmpFileStr.endsWith(".tar.Z") -> "z"
            tmpFileStr.endsWith(".tar.xz") -> "xz"
            tmpFileStr.endsWith(".tar.zstd") -> "zstd"
            else -> throw UnsupportedOperationException("Unknown tarball archive extension: $tmpFile")
        }
        tmpFile.outputStream().buffered().use { bufferedFileStream ->
            var outStream: OutputStream = bufferedFileStream
            if (codec != null)
                outStream = CompressorStreamFactory().createCompressorOutputStream(codec, bufferedFileStream)
            TarArchiveOutputStream(outStream).use { tos ->
                tos.setAddPaxHeadersForNonAsciiNames(true)
                tos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
                val progress = ProgressReport("Creating ${destination.fileName}", units = Progress.Units.BYTES)
                progressTracker.accept(progress) // send an indeterminate one
                // First, traverse the file tree so we can possibly compute what percentage of work we've done.
                // Only regular files count towards the total, as progress only advances by their bytes.
                val allFiles = walkImpl(source).use {
                    // Directories and symlinks count as zero bytes; NOFOLLOW_LINKS means a symlink
                    // to a large file adds nothing to the total.
                    it.safeParallel().map { f -> f to (if (f.isRegularFile(LinkOption.NOFOLLOW_LINKS)) f.toFile().length() else 0L) }.toList()
                }
                // Example: files of 10, 20 and 0 bytes give a total of 30; a tree with no file
                // bytes uses 1 so the total is never zero.
                val adjustedProgress = progress.withExpectedTotal(allFiles.map { it.second }.sum().takeIf { it != 0L } ?: 1L)
                progressTracker.accept(adjustedProgress)
                // Now iterate over the files, adding them to the tarball one at a time. Update the progress
                // tracker as we go.
                allFiles.fold(adjustedProgress) { progressSoFar, (file, size) ->
                    var innerProgress = progressSoFar
                    // With rootDirectory "app", source/bin/x becomes "app/bin/x"; the source
                    // itself relativizes to "", which is skipped unless rootDirectory turns it
                    // into "app/".
                    val tarPathStr = "${options.rootDirectory?.let { "$it/" } ?: ""}${file.relativeTo(source)}"
                    if (tarPathStr.isNotBlank()) {
                        val isDirectory = file.isDirectory()
                        val isSymlink = file.isSymbolicLink()
                        val entry = if (isSymlink) {
                            TarArchiveEntry(tarPathStr, TarConstants.LF_SYMLINK).also {
                                val target = file.readSymbolicLink()
                                // Backslashes become slashes and a leading lowercase "c:" is
                                // dropped, so "c:\tools\x" is stored as "/tools/x".
                                it.linkName = target.pathString.replace('\\', '/').removePrefix("c:")
                            }
                        } else
                            TarArchiveEntry(file, tarPathStr)
                        // options.mtime, when given, overrides every entry's time; otherwise the
                        // file's own time is read without following links.
                        entry.modTime = Date.from(
                            options.mtime ?: file.getLastModifiedTime(LinkOption.NOFOLLOW_LINKS).toInstant()
                        )
                        options.userID?.let { entry.setUserId(it) }
                        options.groupID?.let { entry.setGroupId(it) }
                        options.userName?.let { entry.setUserName(it) }
                        options.groupName?.let { entry.setGroupName(it) }
                        entry.mode = file.archiveMode(isSymlink, isDirectory)
                        tos.putArchiveEntry(entry)
                        // Only regular files have a body; directories and symlinks are header-only
                        // but still closed below.
                        if (!isDirectory && !isSymlink) {
                            file.inputStream().withProgress(progressTracker, innerProgress).use { bis ->
                                bis.fasterTransferTo(tos)
                            }
                            innerProgress = innerProgress.withIncremented(size)
                        }
                        tos.closeArchiveEntry()
                    }
                    innerProgress
                }
                // finish writes the tar end-of-archive records before the compressor and file
                // streams are closed.
                tos.finish()
            }
        }
        // REPLACE_EXISTING overwrites any previous archive only once the new one is complete.
        return tmpFile.moveTo(destination, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
        tmpFile.deleteIfExists()   // only delete on errors
        throw e
    }
}

/**
 * Detects the archive format of [stream] and opens it, failing with a list of supported formats if unknown.
 */
private fun Shell.openTarballArchive(file: Path, dest: Path, name: String, stream: InputStream): ArchiveInputStream {
    // ArchiveStreamFactory.detect needs mark/reset support, so the stream is wrapped unless it
    // already is a BufferedInputStream.
    val bufferedStream = if (stream !is BufferedInputStream) BufferedInputStream(stream) else stream
    try {
        val formatName = ArchiveStreamFactory.detect(bufferedStream)
        log("unzip {} {} (detected {} format)", file, dest, formatName)
        return ArchiveStreamFactory().createArchiveInputStream(formatName, bufferedStream)
    } catch (e: ArchiveException) {
        // The message lists the provider names of both archive formats and compressors, since
        // either kind could be accepted on the tarball path.
        val availableDecompressors = ArchiveStreamFactory.findAvailableArchiveInputStreamProviders().keys
        val availableCompressors = CompressorStreamFactory.findAvailableCompressorInputStreamProviders().keys
        throw UserError("Don't know how to unpack file $name\nSupported formats are: ${availableDecompressors + availableCompressors}")
    }
}
