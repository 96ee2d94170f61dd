/*
 * Computes a hash string for a file or a directory tree. A regular file is digested by content or
 * fingerprinted; with caching on, the result is kept in an extended attribute keyed by algorithm
 * and checked against the file's modification time. A directory is first rendered as an annotated
 * text tree, walked without following symlinks, and that text is then fingerprinted or digested.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.inputStreamWithProgress
import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

fun Shell.hashImpl(algorithm: String, path: Path, cache: Boolean = false): String {
    // The aliases sha2 and sha256 map to SHA-256, and sha1 maps to SHA-1. Any other name passes
    // through unchanged, so an unknown name fails only when a digest is requested.
    val algo = when (algorithm.lowercase()) {
        "sha2" -> "SHA-256"
        "sha256" -> "SHA-256"
        "sha1" -> "SHA-1"
        else -> algorithm
    }
    return if (Files.isRegularFile(path)) {
        val cached = if (cache) tryReadHashCache(algo, path) else null
        if (cached != null) {
            cached
        } else {
            val hash = when (algo) {
                "fingerprint"    -> path.fingerprint()
                "fingerprint-metadata" -> (path.fileName.toString() + "/" + annotateWithMetadata().annotate(path)).fingerprint()
                else                   -> hashStreamContents(path.inputStreamWithProgress(progressTracker, "Hashing ${path.fileName}"), algo)
            }
            // Metadata fingerprints are never cached, so they are recomputed on every call.
            if (cache && algo != "fingerprint-metadata")
                cacheHash(algo, path, hash)
            hash
        }
    } else {
        val annotator = when (algo) {
            "fingerprint-metadata" -> annotateWithMetadata()
            "fingerprint" -> annotateWithFingerprints()
            else -> annotateWithHashes(algo)
        }
        // Symlink following is forced to NEVER_FOLLOW for the walk. The finally block restores the
        // previous setting even if tree throws.
        val previousSymlinkFollowing = symLinkFollowing
        try {
            symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            // CRLF is turned into LF so that the same tree gives the same hash whatever line
            // separator the tree text uses.
            val treeSummary = tree(path, annotator = annotator).replace("\r\n", "\n")
            when (algo) {
                "fingerprint", "fingerprint-metadata" -> treeSummary.fingerprint()
                else -> MessageDigest.getInstance(algo).digest(treeSummary.toByteArray()).toHexString()
            }
        } finally {
            symLinkFollowing = previousSymlinkFollowing
        }
    }
}

private fun Shell.tryReadHashCache(algo: String, path: Path): String? {
    try {
        // The attribute name is the lowercased algorithm, and its value is "millis:hash". A
        // missing attribute is a cache miss.
        val existingCache = xattr(path, algo.lowercase()) ?: return null
        // A value with no colon makes the destructuring throw, and the catch then returns null.
        val (timestampStr, hash) = existingCache.split(':')
        val fileTimestamp = Files.getLastModifiedTime(path)
        // A value such as "1700000000000:ab12" is used only if the file's modification time in
        // millis is exactly 1700000000000.
        return if (fileTimestamp.toMillis() == timestampStr.toLong()) hash else null
    } catch (e: Exception) { return null }
}

/**
 * Any failure while writing the cache is swallowed, so the caller still gets the computed hash.
 */
private fun Shell.cacheHash(algo: String, path: Path, hash: String) {
    try {
        val lastModified = Files.getLastModifiedTime(path)
        val cacheValue = "${lastModified.toMillis()}:$hash"
        xattr(path, algo.lowercase(), cacheValue)
    } catch (ignored: Exception) {
    }
}

fun hashStreamContents(stream: InputStream, algorithm: String): String {
    val digest = DigestInputStream(stream, MessageDigest.getInstance(algorithm))
    val buffer = ByteArray(1_048_576)
    // The loop reads in 1 MiB chunks only to push the bytes through the digest, and use closes the
    // stream afterwards.
    digest.use { while (it.read(buffer) != -1) {} }
    return digest.messageDigest.digest().toHexString()
}
