/*
 * Converts between 16-bit linear PCM and 8-bit G.711 mu-law or A-law bytes, one byte per sample.
 * Encoders and plain decoders call the per-sample routines at the bottom. The fast decoders read
 * two 256-entry tables filled once from those same routines, so both decode paths give identical
 * samples.
 */
package com.zaldevel.helixphone.sip

/**
 * G.711 mu-law / A-law codec for SIP RTP payloads.
 *
 * Uses pre-computed lookup tables for fast decode.
 */
object G711Codec {

    /**
     * Added before the exponent search and removed after decoding, so zero encodes to 0xFF and
     * decodes back to 0.
     */
    private const val MULAW_BIAS = 0x84
    /**
     * Clip plus bias is 32767, so the biased magnitude always fits the 15 bits that the exponent
     * search in linearToMulaw scans.
     */
    private const val MULAW_CLIP = 32635

    /**
     * Pre-computed mu-law → 16-bit PCM lookup table (256 entries).
     * Avoids per-byte exp/mantissa bit manipulation at decode time.
     */
    private val MULAW_DECODE_TABLE: ShortArray = ShortArray(256) { i ->
        mulawToLinear(i.toByte())
    }

    /**
     * Pre-computed A-law → 16-bit PCM lookup table (256 entries).
     */
    private val ALAW_DECODE_TABLE: ShortArray = ShortArray(256) { i ->
        alawToLinear(i.toByte())
    }

    /** Encode 16-bit PCM samples to G.711 mu-law. */
    fun encodeMulaw(pcmSamples: ShortArray): ByteArray {
        val output = ByteArray(pcmSamples.size)
        for (i in pcmSamples.indices) {
            output[i] = linearToMulaw(pcmSamples[i])
        }
        return output
    }

    /** Decode G.711 mu-law to 16-bit PCM. */
    fun decodeMulaw(mulawData: ByteArray, offset: Int = 0, length: Int = mulawData.size): ShortArray {
        // offset + length must not pass the array end, or indexing throws.
        val output = ShortArray(length)
        for (i in 0 until length) {
            output[i] = mulawToLinear(mulawData[offset + i])
        }
        return output
    }

    /** Encode 16-bit PCM samples to G.711 A-law. */
    fun encodeAlaw(pcmSamples: ShortArray): ByteArray {
        val output = ByteArray(pcmSamples.size)
        for (i in pcmSamples.indices) {
            output[i] = linearToAlaw(pcmSamples[i])
        }
        return output
    }

    /** Decode G.711 A-law to 16-bit PCM. */
    fun decodeAlaw(alawData: ByteArray, offset: Int = 0, length: Int = alawData.size): ShortArray {
        val output = ShortArray(length)
        for (i in 0 until length) {
            output[i] = alawToLinear(alawData[offset + i])
        }
        return output
    }

    /** Fast table-lookup mu-law decode (avoids per-byte exp/mantissa work). */
    fun decodeMulawFast(mulawData: ByteArray, offset: Int = 0, length: Int = mulawData.size): ShortArray {
        val output = ShortArray(length)
        for (i in 0 until length) {
            // Masking maps bytes -128..-1 to indices 128..255, matching how the table was filled.
            output[i] = MULAW_DECODE_TABLE[mulawData[offset + i].toInt() and 0xFF]
        }
        return output
    }

    /** Fast table-lookup A-law decode. */
    fun decodeAlawFast(alawData: ByteArray, offset: Int = 0, length: Int = alawData.size): ShortArray {
        val output = ShortArray(length)
        for (i in 0 until length) {
            output[i] = ALAW_DECODE_TABLE[alawData[offset + i].toInt() and 0xFF]
        }
        return output
    }

    fun alawToLinear(alaw: Byte): Short {
        var a = alaw.toInt() and 0xFF
        // Undoes linearToAlaw's XOR with 0xD5; its negative-sample 0x55 leaves 0x80 set here as
        // the sign.
        a = a xor 0xD5
        val sign = a and 0x80
        val exponent = (a and 0x7F) shr 4
        val mantissa = a and 0x0F

        // Example: byte 0x2A XORs to 0xFF, giving exponent 7 and mantissa 15, so (240 + 264) shl 6
        // = 32256, returned as -32256.
        var sample = if (exponent == 0) {
            (mantissa shl 4) + 8
        } else {
            ((mantissa shl 4) + 0x108) shl (exponent - 1)
        }

        return if (sign != 0) (-sample).toShort() else sample.toShort()
    }

    fun linearToAlaw(sample: Short): Byte {
        val s = sample.toInt()
        val sign: Int
        val absVal: Int
        if (s >= 0) {
            sign = 0xD5
            absVal = s
        } else {
            sign = 0x55
            // Subtracting one keeps -32768 at 32767, so every magnitude fits the segment search
            // below.
            absVal = -s - 1
        }

        var exponent = 7
        var mantissa: Int
        if (absVal <= 0x7FFF) {
            if (absVal >= 0x0100) {
                exponent = 1
                var tmp = absVal shr 8
                // Example: 4096 gives tmp 16, which is halved four times, so exponent 5, mantissa
                // 0 and encoded byte 0x85.
                while (tmp > 1 && exponent < 7) {
                    tmp = tmp shr 1
                    exponent++
                }
                mantissa = (absVal shr (exponent + 3)) and 0x0F
            } else {
                exponent = 0
                mantissa = (absVal shr 4) and 0x0F
            }
        } else {
            mantissa = 0x0F
        }

        val encoded = ((exponent shl 4) or mantissa) xor sign
        return (encoded and 0xFF).toByte()
    }

    fun linearToMulaw(sample: Short): Byte {
        var pcm = sample.toInt()
        // Arithmetic shift moves bit 15 to bit 7, so negative samples set 0x80 and positive ones
        // never do.
        val sign = (pcm shr 8) and 0x80
        if (sign != 0) pcm = -pcm
        if (pcm > MULAW_CLIP) pcm = MULAW_CLIP
        pcm += MULAW_BIAS

        var exponent = 7
        var mask = 0x4000
        // Finds the highest set bit between 0x4000 and 0x100; biased zero, 132, stops at exponent
        // 0 with mantissa 0.
        while (exponent > 0 && (pcm and mask) == 0) {
            exponent--
            mask = mask shr 1
        }
        val mantissa = (pcm shr (exponent + 3)) and 0x0F
        // The bits are inverted, so zero ends as 0xFF; mulawToLinear inverts them back.
        val ulaw = (sign or (exponent shl 4) or mantissa).inv() and 0xFF
        return ulaw.toByte()
    }

    fun mulawToLinear(mulaw: Byte): Short {
        val ulaw = (mulaw.toInt() and 0xFF).inv()
        val sign = ulaw and 0x80
        val exponent = (ulaw shr 4) and 0x07
        val mantissa = ulaw and 0x0F
        // Example: byte 0x00 inverts to sign 0x80, exponent 7, mantissa 15, giving (120 + 132) shl
        // 7 - 132 = 32124, returned as -32124.
        var sample = ((mantissa shl 3) + MULAW_BIAS) shl exponent
        sample -= MULAW_BIAS
        return if (sign != 0) (-sample).toShort() else sample.toShort()
    }
}
