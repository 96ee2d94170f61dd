/*
 * Formats bytes as lowercase two-digit hex; e.g. bytes 0x0F,0xA0 give "0fa0".
 */
package hydraulic.kotlin.utils.text

fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
