package cn.ixsavex.larkm1

private const val TAG = "CipherMessage"

/**
 * Message helpers of the app.
 *
 * decodeToReadableMsg, for unsigned or signed bytes, is where the code keeps its hidden strings: it
 * decodes nothing here and every hidden string is the empty string.
 *
 * encryptMsgCode and decryptMsgCode are the device protocol's line encoding: each byte of the UTF-8
 * text is mixed with a key stream taken from the mode and written as two hex digits, so a line
 * never holds a newline. A leading ">" marks an encoded line; encrypt keeps it, decrypt drops it.
 */
class CipherMessage {

    fun decodeToReadableMsg(msg: UByteArray, mode: Int): String = decodeToReadableMsg(msg.asByteArray(), mode)

    @Suppress("UNUSED_PARAMETER")
    fun decodeToReadableMsg(msg: ByteArray, mode: Int): String = ""

    fun encryptMsgCode(text: String, mode: Int): String {
        val marked = text.startsWith(">")
        val bytes = (if (marked) text.substring(1) else text).toByteArray(Charsets.UTF_8)
        val out = StringBuilder(if (marked) ">" else "")
        for (i in bytes.indices) {
            out.append(String.format("%02X", (bytes[i].toInt() xor keyAt(i, mode)) and 0xFF))
        }
        return out.toString()
    }

    /**
     * Returns the empty string for a line that is not an encoded one.
     */
    fun decryptMsgCode(text: String, mode: Int): String {
        val hex = if (text.startsWith(">")) text.substring(1) else text
        if (hex.length % 2 != 0 || hex.any { Character.digit(it, 16) < 0 }) {
            return ""
        }
        val bytes = ByteArray(hex.length / 2) { i ->
            (hex.substring(2 * i, 2 * i + 2).toInt(16) xor keyAt(i, mode)).toByte()
        }
        return String(bytes, Charsets.UTF_8)
    }

    private fun keyAt(index: Int, mode: Int): Int = (0x5A + mode * 31 + index * 7) and 0xFF
}
