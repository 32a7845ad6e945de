package ru.jallario.stubs.server

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the club's second factor: RFC 6238 time-based one-time codes (HMAC-SHA1, 30-second
 * steps, 6 digits) over a user's base32 secret, as an authenticator app computes them.
 */
object Totp {
    private const val STEP_SEC = 30L

    /** The code valid at [epochSec]. */
    fun code(secret: String, epochSec: Long = System.currentTimeMillis() / 1000): String =
        hotp(base32(secret), epochSec / STEP_SEC)

    /** True when [code] matches the current step or one step either side (clock drift). */
    fun check(secret: String, code: String, epochSec: Long = System.currentTimeMillis() / 1000): Boolean {
        val key = base32(secret)
        return (-1L..1L).any { hotp(key, epochSec / STEP_SEC + it) == code }
    }

    /** RFC 4226: HMAC-SHA1 of the big-endian counter, dynamic truncation, 6 decimal digits. */
    private fun hotp(key: ByteArray, counter: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        val off = h[h.size - 1].toInt() and 0x0f
        val bin = ((h[off].toInt() and 0x7f) shl 24) or ((h[off + 1].toInt() and 0xff) shl 16) or
            ((h[off + 2].toInt() and 0xff) shl 8) or (h[off + 3].toInt() and 0xff)
        return "%06d".format(bin % 1_000_000)
    }

    /** RFC 4648 base32 (A–Z, 2–7); padding, spaces and case are ignored. */
    private fun base32(s: String): ByteArray {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in s.uppercase()) {
            if (c == '=' || c == ' ') continue
            val v = alphabet.indexOf(c)
            require(v >= 0) { "bad base32 character '$c'" }
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
