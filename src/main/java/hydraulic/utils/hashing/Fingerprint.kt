package hydraulic.utils.hashing

import hydraulic.kotlin.utils.text.toHexString
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

/** A fingerprint is the first 16 bytes of the SHA-256 of the content, in hex. */
private fun fingerprintOf(stream: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(stream, digest).use { it.transferTo(OutputStream.nullOutputStream()) }
    return digest.digest().copyOf(16).toHexString()
}

fun Path.fingerprint(): String = fingerprintOf(Files.newInputStream(this))

fun String.fingerprint(): String = fingerprintOf(toByteArray().inputStream())
