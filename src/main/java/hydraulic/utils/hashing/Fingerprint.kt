package hydraulic.utils.hashing

import hydraulic.shell.impl.hashStreamContents
import java.nio.file.Files
import java.nio.file.Path

/** A fingerprint is the first 16 bytes of the SHA-256 of the content, in hex. */
fun Path.fingerprint(): String = hashStreamContents(Files.newInputStream(this), "SHA-256").take(32)

/**
 * Hashes the UTF-8 bytes; 32 hex digits are the first 16 hash bytes.
 */
fun String.fingerprint(): String = hashStreamContents(toByteArray().inputStream(), "SHA-256").take(32)
