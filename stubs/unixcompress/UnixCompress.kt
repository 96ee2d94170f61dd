// Stand-in: a writer for Unix compress (.Z) files, which commons-compress reads but cannot write and which no
// package on Maven Central writes. Registered with commons-compress as the output compressor "z"; reading stays
// commons-compress's own.
package unixcompress

import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorInputStream
import org.apache.commons.compress.compressors.CompressorOutputStream
import org.apache.commons.compress.compressors.CompressorStreamProvider
import java.io.InputStream
import java.io.OutputStream

class UnixCompressProvider : CompressorStreamProvider {
    override fun createCompressorInputStream(name: String, input: InputStream, decompressUntilEOF: Boolean): CompressorInputStream =
        throw CompressorException("Compressor: $name not found.")

    override fun createCompressorOutputStream(name: String, out: OutputStream): CompressorOutputStream = UnixCompressOutputStream(out)

    override fun getInputStreamCompressorNames(): Set<String> = emptySet()

    override fun getOutputStreamCompressorNames(): Set<String> = setOf("z")
}

/** LZW as compress(1) writes it: codes of 9 up to 16 bits, least significant bit first, without block mode. */
class UnixCompressOutputStream(private val out: OutputStream) : CompressorOutputStream() {
    private val maxBits = 16
    private val table = HashMap<Int, Int>()
    private var nextFree = 256
    private var bits = 9
    private var prefix = -1
    private var bitBuffer = 0
    private var bitCount = 0
    private var codesInGroup = 0
    private var finished = false

    init {
        // Magic, then a flags byte holding only maxBits; compress(1) also sets block mode by
        // default, so here 256 is an ordinary code, not a clear code.
        out.write(byteArrayOf(0x1f, 0x9d.toByte(), maxBits.toByte()))
    }

    override fun write(b: Int) {
        val byte = b and 0xff
        if (prefix < 0) {
            prefix = byte
            return
        }
        val key = (prefix shl 8) or byte
        val known = table[key]
        if (known != null) {
            prefix = known
            return
        }
        writeCode(prefix)
        if (nextFree < (1 shl maxBits))
            table[key] = nextFree++
        prefix = byte
    }

    private fun writeBits(code: Int) {
        bitBuffer = bitBuffer or (code shl bitCount)
        bitCount += bits
        while (bitCount >= 8) {
            out.write(bitBuffer and 0xff)
            bitBuffer = bitBuffer ushr 8
            bitCount -= 8
        }
        codesInGroup = (codesInGroup + 1) % 8
    }

    /** Codes go in groups of 8; a group in progress is padded to its full size before the codes widen. */
    private fun writeCode(code: Int) {
        writeBits(code)
        if (nextFree > (1 shl bits) - 1 && bits < maxBits) {
            while (codesInGroup != 0) writeBits(0)
            bits++
        }
    }

    fun finish() {
        if (finished) return
        finished = true
        if (prefix >= 0) writeCode(prefix)
        if (bitCount > 0) out.write(bitBuffer and 0xff)
        out.flush()
    }

    override fun close() {
        finish()
        out.close()
    }
}
