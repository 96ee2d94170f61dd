/*
 * Round-trips sample trees through tarImpl, archiveImpl and extractImpl, checking contents, exec
 * bits, whole-second mtimes and relative symlinks. It also checks tar headers, ar, cpio and xar
 * input, remap rules, single-root stripping, refused input and progress. Each test builds its
 * files under a fresh JUnit temp directory. Helpers write raw tar, zip, ar and cpio streams
 * directly, so extraction is tested on entries the shell itself would never produce.
 */
package hydraulic.shell

import hydraulic.progress.ProgressReport
import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.tarImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream
import org.apache.commons.compress.archivers.cpio.CpioConstants
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.function.Consumer
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isExecutable
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText

class ArchivesTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Lazy because JUnit injects tmp after the instance is built. An eager initializer would read
     * the lateinit field too early and throw.
     */
    private val shell by lazy { Shell(tmp) }
    private val mtime = FileTime.from(Instant.parse("2024-05-06T07:08:09Z"))

    /** A subdirectory, an executable file and a relative symlink, with whole-second mtimes. */
    private fun sampleTree(): Path {
        val src = (tmp / "src").createDirectories()
        (src / "sub").createDirectories()
        (src / "sub/a.txt").writeText("hello")
        (src / "run.sh").writeText("#!/bin/sh\necho hi\n")
        (src / "run.sh").setPosixFilePermissions(rwx("rwxr-xr-x"))
        (src / "link").createSymbolicLinkPointingTo(Path.of("sub/a.txt"))
        // Only the two regular files get the fixed mtime; setting it on the link would follow it
        // to sub/a.txt anyway.
        for (file in listOf("sub/a.txt", "run.sh")) (src / file).setLastModifiedTime(mtime)
        return src
    }

    private fun assertSameTree(copy: Path) {
        assertEquals("hello", (copy / "sub/a.txt").readText())
        // Exec bits check that permissions survive: run.sh was rwxr-xr-x, and a.txt had no exec
        // bit.
        assertTrue((copy / "run.sh").isExecutable())
        assertFalse((copy / "sub/a.txt").isExecutable())
        assertEquals(mtime, (copy / "run.sh").getLastModifiedTime())
        assertTrue((copy / "link").isSymbolicLink())
        assertEquals(Path.of("sub/a.txt"), (copy / "link").readSymbolicLink())
    }

    /**
     * Each archive extracts to tmp/out-<archive file name>, so extracting the same archive twice
     * reuses one destination.
     */
    private fun extract(archive: Path, options: Shell.ExtractOptions = Shell.ExtractOptions()): Path {
        val dest = tmp / "out-${archive.fileName}"
        shell.extractImpl(archive, dest, options)
        return dest
    }

    private fun tarball(name: String, vararg entries: Pair<TarArchiveEntry, String?>): Path {
        val file = tmp / name
        TarArchiveOutputStream(file.outputStream()).use { tos ->
            for ((entry, text) in entries) {
                // The size must be set before putArchiveEntry writes the header. String length
                // equals byte count here because all the test text is ASCII. Entries without text
                // keep size 0.
                text?.let { entry.size = it.length.toLong() }
                tos.putArchiveEntry(entry)
                text?.let { tos.write(it.toByteArray()) }
                tos.closeArchiveEntry()
            }
        }
        return file
    }

    @Test
    fun `tarballs round trip under every codec`() {
        val src = sampleTree()
        // Every codec is chosen by file extension alone, and each archive gets its own name and
        // output directory.
        for (ext in listOf("tar", "tar.gz", "tar.bz2", "tar.xz", "tar.zstd")) {
            shell.archiveImpl(src, tmp / "x.$ext")
            assertSameTree(extract(tmp / "x.$ext"))
        }
    }

    @Test
    fun `tar options land in the headers`() {
        val src = sampleTree()
        val when_ = Instant.parse("2020-01-02T03:04:05Z")
        shell.tarImpl(tmp / "x.tar", src, Shell.TarOptions("root", when_, 1234, 5678, "alice", "staff"))
        val entries = TarArchiveInputStream(Files.newInputStream(tmp / "x.tar")).use { tis ->
            generateSequence { tis.nextTarEntry }.toList()
        }
        // The root option prefixes every name with "root/", and directories keep a trailing "/".
        assertEquals(setOf("root/", "root/sub/", "root/sub/a.txt", "root/run.sh", "root/link"), entries.map { it.name }.toSet())
        for (entry in entries) {
            assertEquals(when_, entry.modTime.toInstant())
            assertEquals(listOf(1234L, 5678L, "alice", "staff"), listOf(entry.longUserId, entry.longGroupId, entry.userName, entry.groupName))
            // The top four mode bits hold the file type: 0xA000 for a link, 0x4000 for a
            // directory, 0x8000 for a regular file.
            assertEquals(if (entry.isSymbolicLink) 0xA000 else if (entry.isDirectory) 0x4000 else 0x8000, entry.mode and 0xF000, entry.name)
        }
        // The link target is stored as written, relative, not resolved.
        assertEquals("sub/a.txt", entries.single { it.isSymbolicLink }.linkName)
    }

    @Test
    fun `unknown extensions and failed runs leave no file`() {
        val src = sampleTree()
        assertThrows<UnsupportedOperationException> { shell.archiveImpl(src, tmp / "x.rar") }
        assertThrows<UnsupportedOperationException> { shell.tarImpl(tmp / "x.tar.foo", src, Shell.TarOptions()) }
        assertThrows<NoSuchFileException> { shell.tarImpl(tmp / "y.tar", tmp / "missing", Shell.TarOptions()) }
        // Only src is left, so none of the three failures left a partial archive behind.
        assertEquals(listOf(tmp / "src"), tmp.listDirectoryEntries())
    }

    @Test
    fun `tar Z round trips`() {
        val src = (tmp / "src").createDirectories()
        (src / "words.txt").writeText((1..40_000).joinToString("\n") { "line $it of ${it * 7919 % 1000}" })
        shell.tarImpl(tmp / "x.tar.Z", src, Shell.TarOptions())
        assertEquals((src / "words.txt").readText(), (extract(tmp / "x.tar.Z") / "words.txt").readText())
    }

    @Test
    fun `zips round trip into a directory named after the file`() {
        shell.archiveImpl(sampleTree(), tmp / "x.zip")
        // A null destination extracts next to the archive into a directory named after it without
        // the extension: x.zip becomes tmp/x.
        shell.extractImpl(tmp / "x.zip", null, Shell.ExtractOptions())
        assertSameTree(tmp / "x")
    }

    @Test
    fun `ar and cpio archives extract, with cpio symlinks`() {
        ArArchiveOutputStream((tmp / "x.a").outputStream()).use {
            // ar stores whole seconds, so the mtime is passed in seconds; the mode 755 must come
            // back as an executable file.
            it.putArchiveEntry(ArArchiveEntry("tool", 3, 0, 0, "755".toInt(8), mtime.toMillis() / 1000))
            it.write("abc".toByteArray())
            it.closeArchiveEntry()
        }
        assertEquals("abc", (extract(tmp / "x.a") / "tool").readText())
        assertTrue((tmp / "out-x.a/tool").isExecutable())
        assertEquals(mtime, (tmp / "out-x.a/tool").getLastModifiedTime())

        CpioArchiveOutputStream((tmp / "x.cpio").outputStream()).use { cpio ->
            for ((name, mode, data) in listOf(Triple("d/f", CpioConstants.C_ISREG or "644".toInt(8), "data"), Triple("d/l", CpioConstants.C_ISLNK or "777".toInt(8), "f"))) {
                cpio.putArchiveEntry(CpioArchiveEntry(name, data.length.toLong()).also { it.mode = mode.toLong() })
                cpio.write(data.toByteArray())
                cpio.closeArchiveEntry()
            }
        }
        val out = extract(tmp / "x.cpio")
        assertEquals("data", (out / "d/f").readText())
        assertEquals(Path.of("f"), (out / "d/l").readSymbolicLink())
    }

    @Test
    fun `hard links are skipped`() {
        // LF_LINK makes h a hard link to f; extraction should write f and create nothing for h.
        val link = TarArchiveEntry("h", TarConstants.LF_LINK).also { it.linkName = "f" }
        val out = extract(tarball("x.tar", TarArchiveEntry("f") to "content", link to null))
        assertEquals("content", (out / "f").readText())
        assertFalse((out / "h").exists())
    }

    @Test
    fun `xar archives made by bsdtar extract`() {
        val xar = tmp / "sample.xar"
        // The sample comes from a classpath resource beside this test class and is copied out so
        // it can be extracted like any other file.
        javaClass.getResourceAsStream("sample.xar")!!.use { Files.copy(it, xar) }
        val out = extract(xar)
        assertEquals("tool\n", (out / "app/bin/tool").readText())
        assertTrue((out / "app/bin/tool").isExecutable())
        assertEquals("read me\n", (out / "app/readme.txt").readText())
        assertFalse((out / "app/readme.txt").isExecutable())
    }

    @Test
    fun `remap spec renames and drops entries`() {
        val archive = tarball(
            "x.tar",
            TarArchiveEntry("app/bin/x/y") to "y",
            TarArchiveEntry("app/logs/run.log") to "log",
            TarArchiveEntry("app/readme") to "readme",
        )
        val out = extract(archive, Shell.ExtractOptions(remapSpec = RemapSpec(listOf("-**/*.log", "app/bin/** -> tools/"))))
        assertEquals("y", (out / "tools/x/y").readText())
        assertFalse((out / "app/logs/run.log").exists())
        assertEquals("readme", (out / "app/readme").readText())
        // The glob starts with a wildcard, so its literal start is empty and every path gains a
        // "../" prefix, escaping the destination. The refusal surfaces as an IOException caused by
        // UserError.
        val escaping = assertThrows<IOException> { extract(archive, Shell.ExtractOptions(RemapSpec(listOf("** -> ../")))) }
        assertInstanceOf(UserError::class.java, escaping.cause)
    }

    @Test
    fun `skipSingleRoot strips a lone top directory but not a bundle's Contents`() {
        val single = tarball("single.tar", TarArchiveEntry("top/") to null, TarArchiveEntry("top/top/f") to "f")
        // Only the lone top directory is stripped, so top/top/f lands at top/f.
        assertEquals("f", (extract(single, Shell.ExtractOptions(skipSingleRoot = true)) / "top/f").readText())
        val bundle = tarball("bundle.tar", TarArchiveEntry("Contents/Home/f") to "f")
        // A single root named Contents is kept, as the test name says.
        assertTrue((extract(bundle, Shell.ExtractOptions(skipSingleRoot = true)) / "Contents/Home/f").exists())
        val two = tarball("two.tar", TarArchiveEntry("a/f") to "f", TarArchiveEntry("b/g") to "g")
        // Two top-level directories mean no single root, so nothing is stripped.
        assertTrue((extract(two, Shell.ExtractOptions(skipSingleRoot = true)) / "a/f").exists())
    }

    @Test
    fun `bad input is refused`() {
        // "../x" would resolve from tmp/out-up.tar to tmp/x. The test requires a refusal and no
        // file written there.
        val parent = assertThrows<IOException> { extract(tarball("up.tar", TarArchiveEntry("../x") to "x")) }
        assertInstanceOf(UserError::class.java, parent.cause)
        assertFalse((tmp / "x").exists())
        ZipArchiveOutputStream(tmp / "abs.zip").use {
            it.putArchiveEntry(ZipArchiveEntry("/x"))
            it.closeArchiveEntry()
        }
        // An absolute entry name fails as a UserError directly, not wrapped in an IOException.
        assertThrows<UserError> { extract(tmp / "abs.zip") }
        (tmp / "notes.txt").writeText("not an archive at all")
        val unknown = assertThrows<UserError> { extract(tmp / "notes.txt") }
        // The message for unrecognized input must list the supported formats, TAR among them.
        assertTrue(unknown.message!!.contains("Supported formats are:") && unknown.message!!.contains("TAR"), unknown.message)
        assertThrows<NoSuchFileException> { extract(tmp / "missing.zip") }
    }

    @Test
    fun `tar progress ends complete`() {
        val reports = mutableListOf<Progress>()
        shell.progressTracker = Consumer { reports += it }
        shell.tarImpl(tmp / "x.tar.gz", sampleTree(), Shell.TarOptions())
        val last = reports.last() as ProgressReport
        // 23 is the 5 bytes of sub/a.txt plus the 18 of run.sh, so the expected total counts file
        // contents only, not the link or directories.
        assertEquals(23L, last.expectedTotal)
        assertEquals(last.expectedTotal, last.completed)
    }
}

/**
 * Turns "rwxr-xr-x" style text into a permission set.
 */
private fun rwx(text: String) = java.nio.file.attribute.PosixFilePermissions.fromString(text)

/**
 * Lets tests write tmp / "name" for resolve.
 */
private operator fun Path.div(other: String): Path = resolve(other)
