/*
 * Tests hashImpl on single files and whole trees. The single-file checks cover algorithm aliases,
 * the fingerprint prefix, hashing a link as a link, hashes cached in an extended attribute, and
 * progress. Tree hashes are expected to depend on names, contents and link-ness, but not on where
 * the tree sits or, for sha256, on mtimes. Expected digests are computed independently with
 * MessageDigest and toHexString.
 */
package hydraulic.shell

import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.hashStreamContents
import hydraulic.types.progress.Progress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.function.Consumer
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.moveTo
import kotlin.io.path.readBytes
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.walk
import kotlin.io.path.writeText

class HashingTest {
    @TempDir
    lateinit var tmp: Path

    private val shell by lazy { Shell(tmp) }

    private fun digest(algorithm: String, bytes: ByteArray) = MessageDigest.getInstance(algorithm).digest(bytes).toHexString()

    private fun tree(name: String): Path {
        val dir = tmp.resolve(name).createDirectories()
        dir.resolve("sub").createDirectories()
        dir.resolve("sub/a.txt").writeText("alpha")
        dir.resolve("b.txt").writeText("beta")
        dir.resolve("link").createSymbolicLinkPointingTo(Path.of("b.txt"))
        return dir
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private fun copyTree(from: Path, to: Path): Path {
        for (path in from.walk(kotlin.io.path.PathWalkOption.INCLUDE_DIRECTORIES))
            Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        return to
    }

    @Test
    fun `files hash by algorithm name`() {
        val file = tmp.resolve("f.bin")
        file.writeText("some bytes")
        val bytes = file.readBytes()
        // "sha2" is an alias for SHA-256, and names need not match the JDK's spelling or case.
        for ((name, algorithm) in listOf("sha256" to "SHA-256", "sha2" to "SHA-256", "sha1" to "SHA-1", "MD5" to "MD5"))
            assertEquals(digest(algorithm, bytes), shell.hashImpl(name, file))
        // A fingerprint is the first 32 hex characters (16 bytes) of the SHA-256.
        assertEquals(digest("SHA-256", bytes).take(32), shell.hashImpl("fingerprint", file))
    }

    @Test
    fun `equal trees hash equal and changes show`() {
        val a = tree("a")
        // b sits at a different depth and name, so equal hashes show the tree hash ignores
        // location.
        val b = copyTree(a, tmp.resolve("elsewhere").createDirectories().resolve("b"))
        for (algorithm in listOf("sha256", "fingerprint", "fingerprint-metadata"))
            assertEquals(shell.hashImpl(algorithm, a), shell.hashImpl(algorithm, b), algorithm)
        val original = shell.hashImpl("sha256", a)

        b.resolve("sub/a.txt").writeText("alphb")
        assertNotEquals(original, shell.hashImpl("sha256", b))
        b.resolve("sub/a.txt").writeText("alpha")
        // Rewriting changes the mtime, yet the sha256 hash returns to the original, so it does not
        // depend on mtimes.
        assertEquals(original, shell.hashImpl("sha256", b))
        // Same contents under a new name must change the hash, so names are hashed.
        b.resolve("sub/a.txt").moveTo(b.resolve("sub/z.txt"))
        assertNotEquals(original, shell.hashImpl("sha256", b))
    }

    @Test
    fun `symlinks are hashed as links`() {
        val a = tree("a")
        val original = shell.hashImpl("sha256", a)
        a.resolve("link").deleteExisting()
        // A regular file with the link target's contents hashes differently from the link, even
        // though symLinkFollowing is FOLLOW.
        Files.copy(a.resolve("b.txt"), a.resolve("link"))
        assertNotEquals(original, shell.hashImpl("sha256", a))
        assertEquals(Shell.SymlinkFollowing.FOLLOW, shell.symLinkFollowing)
    }

    @Test
    fun `cached hashes last while the mtime does`() {
        val file = tmp.resolve("f.txt")
        file.writeText("first")
        val first = shell.hashImpl("sha256", file, cache = true)
        // The cached value is the hash after a ':'-separated prefix in the "sha-256" attribute.
        assertEquals(first, shell.xattr(file, "sha-256")!!.substringAfter(':'))
        val mtime = file.getLastModifiedTime()
        file.writeText("other")
        // With the mtime put back, the stale cached hash of "first" is returned, not a hash of
        // "other".
        file.setLastModifiedTime(mtime)
        assertEquals(first, shell.hashImpl("sha256", file, cache = true))
        // Moving the mtime 5000 ms on makes the cache miss, so the hash is recomputed from
        // "other".
        file.setLastModifiedTime(FileTime.fromMillis(mtime.toMillis() + 5000))
        assertEquals(digest("SHA-256", "other".toByteArray()), shell.hashImpl("sha256", file, cache = true))
    }

    @Test
    fun `streams hash to hex and file hashing reports complete progress`() {
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            hashStreamContents("abc".byteInputStream(), "SHA-256")
        )
        val reports = mutableListOf<Progress>()
        shell.progressTracker = Consumer { reports += it }
        // A 3,000,000-byte file needs many reads, and the last report must show the full size as
        // both total and completed.
        tmp.resolve("f.txt").writeText("x".repeat(3_000_000))
        shell.hashImpl("sha256", tmp.resolve("f.txt"))
        assertEquals(3_000_000L, reports.last().expectedTotal)
        assertEquals(3_000_000L, reports.last().completed)
    }
}
