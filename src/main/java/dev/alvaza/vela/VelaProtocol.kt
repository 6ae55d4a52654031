/*
 * Builds and parses the relay's little-endian binary messages: random pairing codes and hex
 * tokens, v2 single-rect and v3 multi-tile video frames, fragmentation of oversized packets, a
 * droppability test, and frame-ack and mouse-move decoders. Everything is stateless except the
 * shared random source, so no call order is required.
 */
package dev.alvaza.vela

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

/** Pure helpers and binary wire constants of the Vela protocol. */
object VelaProtocol {

    const val RELAY_WS_URL = "wss://desk-relay.example/ws/host"
    const val WEB_VIEWER_URL = "https://desk-relay.example"
    const val HEADER_SIZE_V2 = 18
    const val FRAME_KEYFRAME: Byte = 1
    const val FRAME_DELTA: Byte = 2
    const val FRAME_CRISP: Byte = 3
    const val FRAME_VERSION_V2: Byte = 2
    const val FRAME_VERSION_V3: Byte = 3
    const val FLAG_KEYFRAME: Byte = 1
    const val FLAG_REFINEMENT: Byte = 2
    const val TILE_CODEC_JPEG: Byte = 0
    const val HEADER_SIZE_V3 = 12
    const val TILE_HEADER_SIZE_V3 = 13
    const val BIN_OP_MOUSE_MOVE: Byte = 0x10
    const val BIN_OP_FRAME_ACK: Byte = 0x06

    private val rng = SecureRandom()

    /**
     * nextInt(900000) yields 0 through 899999, so the code always has six digits, 100000 through
     * 999999.
     */
    fun generateCode(): String = (100000 + rng.nextInt(900000)).toString()

    fun generateHexToken(numBytes: Int = 12): String {
        val buf = ByteArray(numBytes)
        rng.nextBytes(buf)
        // Each byte becomes two hex digits, so the default 12 bytes give a 24-character token.
        return buf.joinToString("") { "%02x".format(it) }
    }

    fun formatCode(code: String): String {
        val digits = code.filter { it.isDigit() }
        // For example "123456" becomes "123 456"; any other digit count returns the input
        // unchanged, non-digits included.
        return if (digits.length == 6) "${digits.substring(0, 3)} ${digits.substring(3)}" else code
    }

    fun encodeFrameV2(
        type: Byte, seq: Int,
        fullW: Int, fullH: Int,
        rectX: Int, rectY: Int, rectW: Int, rectH: Int,
        jpegBuf: ByteArray, jpegLen: Int,
    ): ByteArray {
        // The 18-byte header is version, type, seq u32, then six u16 fields: full width and height
        // and rect x, y, w, h; toShort keeps only the low 16 bits.
        val buf = ByteArray(HEADER_SIZE_V2 + jpegLen)
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        bb.put(FRAME_VERSION_V2)
        bb.put(type)
        bb.putInt(seq)
        bb.putShort(fullW.toShort())
        bb.putShort(fullH.toShort())
        bb.putShort(rectX.toShort())
        bb.putShort(rectY.toShort())
        bb.putShort(rectW.toShort())
        bb.putShort(rectH.toShort())
        System.arraycopy(jpegBuf, 0, buf, HEADER_SIZE_V2, jpegLen)
        return buf
    }

    fun encodeFrameV3(flags: Byte, seq: Int, fullW: Int, fullH: Int, tiles: List<EncodedV3Tile>): ByteArray {
        // The 12-byte header is version, flags, seq u32, full width, full height and tile count as
        // u16; each tile adds 13 header bytes plus its payload.
        var size = HEADER_SIZE_V3
        for (t in tiles) size += TILE_HEADER_SIZE_V3 + t.payloadLen
        val buf = ByteArray(size)
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        bb.put(FRAME_VERSION_V3)
        bb.put(flags)
        bb.putInt(seq)
        bb.putShort(fullW.toShort())
        bb.putShort(fullH.toShort())
        bb.putShort(tiles.size.toShort())
        var p = HEADER_SIZE_V3
        for (t in tiles) {
            // The position is reset before every field because payloads are copied with arraycopy,
            // which does not move the buffer's position; p tracks the real write offset.
            bb.position(p); p += 2; bb.putShort(t.x.toShort())
            bb.position(p); p += 2; bb.putShort(t.y.toShort())
            bb.position(p); p += 2; bb.putShort(t.w.toShort())
            bb.position(p); p += 2; bb.putShort(t.h.toShort())
            bb.position(p); p += 1; bb.put(t.codec)
            bb.position(p); p += 4; bb.putInt(t.payloadLen)
            System.arraycopy(t.payload, 0, buf, p, t.payloadLen)
            p += t.payloadLen
        }
        return buf
    }

    const val FRAG_MAGIC: Byte = 0x54
    const val FRAG_HEADER_SIZE = 9
    const val DEFAULT_MAX_FRAG_PAYLOAD = 48 * 1024

    fun fragmentVideoPacket(pkt: ByteArray, frameSeq: Int, maxPayload: Int = DEFAULT_MAX_FRAG_PAYLOAD): List<ByteArray> {
        // A small packet starting with 0x54 is still wrapped, so a receiver can always read a
        // leading 0x54 as a fragment header.
        if (pkt.size <= maxPayload && (pkt.isEmpty() || pkt[0] != FRAG_MAGIC)) return listOf(pkt)
        // For a 100000-byte packet and the 49152 default, this gives 3 fragments of 49152, 49152
        // and 1696 bytes.
        val fragCount = ((pkt.size + maxPayload - 1) / maxPayload).coerceAtLeast(1)
        return (0 until fragCount).map { idx ->
            val start = idx * maxPayload
            val end = (start + maxPayload).coerceAtMost(pkt.size)
            val buf = ByteArray(FRAG_HEADER_SIZE + (end - start))
            val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
            // The 9-byte fragment header is magic, frame seq u32, fragment index u16 and fragment
            // count u16.
            bb.put(FRAG_MAGIC)
            bb.putInt(frameSeq)
            bb.putShort(idx.toShort())
            bb.putShort(fragCount.toShort())
            System.arraycopy(pkt, start, buf, FRAG_HEADER_SIZE, end - start)
            buf
        }
    }

    fun isEssentialVideoPacket(pkt: ByteArray): Boolean {
        // Too short to classify, so it is kept.
        if (pkt.size < 2) return true
        val version = pkt[0]
        val flags = pkt[1]
        // Only a v3 frame with neither low flag bit set (no keyframe or refinement), or a v2 frame
        // of type delta, counts as droppable.
        return !(version == FRAME_VERSION_V3 && ((flags.toInt() and 3) == 0) || version == FRAME_VERSION_V2 && flags == FRAME_DELTA)
    }

    /** 5-byte ack: [0x06][frameSeq u32 LE] → frameSeq, or null otherwise. */
    fun decodeFrameAck(pkt: ByteArray): Int? {
        if (pkt.size != 5 || pkt[0] != BIN_OP_FRAME_ACK) return null
        return ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN).getInt(1)
    }

    /** Mouse-move wire formats (little-endian). The 5-byte form carries no seq. */
    fun decodeBinaryMouseMove(pkt: ByteArray): DecodedMouseMove? {
        if (pkt.isEmpty() || pkt[0] != BIN_OP_MOUSE_MOVE) return null
        val bb = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN)
        return when (pkt.size) {
            // Each u16 coordinate is scaled to 0.0 through 1.0, so 65535 gives 1.0 and 32768 about
            // 0.5; the 9-byte form places a u32 seq before them.
            5 -> DecodedMouseMove(null, (bb.getShort(1).toInt() and 0xFFFF) / 65535.0, (bb.getShort(3).toInt() and 0xFFFF) / 65535.0)
            9 -> DecodedMouseMove(bb.getInt(1), (bb.getShort(5).toInt() and 0xFFFF) / 65535.0, (bb.getShort(7).toInt() and 0xFFFF) / 65535.0)
            else -> null
        }
    }

    /** Wrap-around 32-bit seq ordering; a last seq of 0 accepts any seq. */
    fun isNewerMouseSeq(seq: Int, last: Int): Boolean = last == 0 || seq - last > 0
}
