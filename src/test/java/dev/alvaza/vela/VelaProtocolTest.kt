/*
 * Checks VelaProtocol's pure functions byte by byte: pairing codes and tokens, the v2 and v3 frame
 * encoders, splitting packets into fragments, telling essential packets apart, and decoding the
 * binary messages viewers send. Multi-byte fields are read back little-endian through le, in the
 * order the encoders write them.
 */
package dev.alvaza.vela

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class VelaProtocolTest {
    private fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun pairingCredentials() {
        val code = VelaProtocol.generateCode()
        // A code is six digits with no leading zero, shown as two groups of three.
        assertTrue(code, code.matches(Regex("[1-9]\\d{5}")))
        assertEquals("${code.take(3)} ${code.drop(3)}", VelaProtocol.formatCode(code))
        val token = VelaProtocol.generateHexToken()
        assertTrue(token, token.matches(Regex("[0-9a-f]{24}")))
        // The argument counts pairs of hex digits: 4 gives 8 characters, and the default gives 24.
        assertEquals(8, VelaProtocol.generateHexToken(4).length)
        assertNotEquals(token, VelaProtocol.generateHexToken())
    }

    @Test
    fun formatCodeGroupsOnlySixDigits() {
        // Non-digits are dropped and the rest grouped when exactly six digits remain; the other
        // cases come back unchanged.
        assertEquals("123 456", VelaProtocol.formatCode("12-34 56"))
        assertEquals("12345", VelaProtocol.formatCode("12345"))
        assertEquals("1234567", VelaProtocol.formatCode("1234567"))
        assertEquals("abc", VelaProtocol.formatCode("abc"))
    }

    @Test
    fun encodesV3FrameWithTiles() {
        val payload = byteArrayOf(9, 8, 7, 6)
        // payloadLen 3 keeps only the first three payload bytes, so each tile carries 9, 8, 7.
        val tile = EncodedV3Tile(16, 32, 64, 48, VelaProtocol.TILE_CODEC_JPEG, payload, payloadLen = 3)
        val frame = VelaProtocol.encodeFrameV3(VelaProtocol.FLAG_KEYFRAME, 0x01020304, 1920, 1080, listOf(tile, tile.copy(x = 80)))
        assertEquals(VelaProtocol.HEADER_SIZE_V3 + 2 * (VelaProtocol.TILE_HEADER_SIZE_V3 + 3), frame.size)
        val bb = le(frame)
        assertEquals(VelaProtocol.FRAME_VERSION_V3, bb.get())
        assertEquals(VelaProtocol.FLAG_KEYFRAME, bb.get())
        assertEquals(0x01020304, bb.getInt())
        // After version, flags and the 32-bit seq come width, height and tile count as 16-bit
        // values. Each tile then has x, y, w, h, a codec byte, a 32-bit length and its bytes.
        assertEquals(listOf(1920, 1080, 2), List(3) { bb.getShort().toInt() })
        for (x in listOf(16, 80)) {
            assertEquals(listOf(x, 32, 64, 48), List(4) { bb.getShort().toInt() })
            assertEquals(VelaProtocol.TILE_CODEC_JPEG, bb.get())
            assertEquals(3, bb.getInt())
            assertArrayEquals(byteArrayOf(9, 8, 7), ByteArray(3).also { bb.get(it) })
        }
    }

    @Test
    fun encodesV2FrameHeader() {
        val jpeg = byteArrayOf(1, 2, 3, 4, 5)
        // The final 4 is the JPEG length used, so only four of the five bytes follow the header.
        val frame = VelaProtocol.encodeFrameV2(VelaProtocol.FRAME_DELTA, 77, 1280, 720, 10, 20, 300, 200, jpeg, 4)
        assertEquals(VelaProtocol.HEADER_SIZE_V2 + 4, frame.size)
        val bb = le(frame)
        assertEquals(VelaProtocol.FRAME_VERSION_V2, bb.get())
        assertEquals(VelaProtocol.FRAME_DELTA, bb.get())
        assertEquals(77, bb.getInt())
        assertEquals(listOf(1280, 720, 10, 20, 300, 200), List(6) { bb.getShort().toInt() })
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), frame.copyOfRange(VelaProtocol.HEADER_SIZE_V2, frame.size))
    }

    @Test
    fun fragmentsLargePackets() {
        val pkt = ByteArray(100_000) { it.toByte() }
        val frags = VelaProtocol.fragmentVideoPacket(pkt, 42)
        // 100,000 = 49,152 + 49,152 + 1,696, so payloads are cut at 49,152 bytes. Each fragment
        // starts with the magic, the packet seq, its index and the count.
        assertEquals(listOf(49152, 49152, 1696).map { it + VelaProtocol.FRAG_HEADER_SIZE }, frags.map { it.size })
        frags.forEachIndexed { i, f ->
            val bb = le(f)
            assertEquals(VelaProtocol.FRAG_MAGIC, bb.get())
            assertEquals(42, bb.getInt())
            assertEquals(i, bb.getShort().toInt())
            assertEquals(3, bb.getShort().toInt())
        }
        assertArrayEquals(pkt, frags.flatMap { it.drop(VelaProtocol.FRAG_HEADER_SIZE) }.toByteArray())
    }

    @Test
    fun fragmentBoundaryAndMagicWrap() {
        val exact = ByteArray(100) { 1 }
        // A packet that fits in one fragment comes back as the same array, with no header added.
        assertSame(exact, VelaProtocol.fragmentVideoPacket(exact, 1, maxPayload = 100).single())
        assertEquals(2, VelaProtocol.fragmentVideoPacket(ByteArray(101) { 1 }, 1, maxPayload = 100).size)
        val magic = byteArrayOf(VelaProtocol.FRAG_MAGIC, 5)
        // A packet that begins with the fragment magic is wrapped even when short, as fragment 0
        // of 1 with seq 9. This keeps its first byte from being read as a fragment header.
        val wrapped = VelaProtocol.fragmentVideoPacket(magic, 9).single()
        assertArrayEquals(byteArrayOf(0x54, 9, 0, 0, 0, 0, 0, 1, 0, 0x54, 5), wrapped)
        val empty = ByteArray(0)
        assertSame(empty, VelaProtocol.fragmentVideoPacket(empty, 1).single())
    }

    @Test
    fun classifiesEssentialPackets() {
        fun essential(vararg b: Int) = VelaProtocol.isEssentialVideoPacket(ByteArray(b.size) { b[it].toByte() })
        // By first byte: packets starting 3 are essential with a second byte of 1 or 2, and those
        // starting 2 only with 1. Fragments and one-byte packets count as essential too.
        assertTrue(essential(3, 1, 0))
        assertTrue(essential(3, 2, 0))
        assertFalse(essential(3, 0, 0))
        assertFalse(essential(3, 4, 0))
        assertTrue(essential(2, 1, 0))
        assertFalse(essential(2, 2, 0))
        assertTrue(essential(0x54, 0))
        assertTrue(essential(3))
    }

    @Test
    fun decodesViewerMessages() {
        assertEquals(0x01020304, VelaProtocol.decodeFrameAck(byteArrayOf(6, 4, 3, 2, 1)))
        // Five bytes give a move with no seq; x bytes −1, −1 read as 65535 and scale to 1.0.
        assertEquals(DecodedMouseMove(null, 1.0, 0.0), VelaProtocol.decodeBinaryMouseMove(byteArrayOf(0x10, -1, -1, 0, 0)))
        // The nine-byte form puts seq 7 first; x bytes 0, −128 are 32768, so nx is 32768 / 65535.
        val move = VelaProtocol.decodeBinaryMouseMove(byteArrayOf(0x10, 7, 0, 0, 0, 0, -128, -1, -1))!!
        assertEquals(7, move.seq)
        assertEquals(32768 / 65535.0, move.nx, 0.0)
        assertEquals(1.0, move.ny, 0.0)
        assertTrue(VelaProtocol.isNewerMouseSeq(5, 4))
    }

    @Test
    fun decodersRefuseWrongSizeOrOpcode() {
        // An ack must be exactly five bytes starting with 6. A move must start with 0x10 and be
        // five or nine bytes, so six bytes or none give null.
        assertNull(VelaProtocol.decodeFrameAck(byteArrayOf(6, 1, 0, 0)))
        assertNull(VelaProtocol.decodeFrameAck(byteArrayOf(7, 1, 0, 0, 0)))
        assertNull(VelaProtocol.decodeBinaryMouseMove(byteArrayOf(0x10, 0, 0, 0, 0, 0)))
        assertNull(VelaProtocol.decodeBinaryMouseMove(byteArrayOf(0x11, 0, 0, 0, 0)))
        assertNull(VelaProtocol.decodeBinaryMouseMove(ByteArray(0)))
    }

    @Test
    fun mouseSeqOrderWrapsAt32Bits() {
        // These cases pin the order at the wrap: 1 is newer than −1 and Int.MIN_VALUE is newer
        // than Int.MAX_VALUE, an equal seq is not newer, and −5 counts as newer than 0.
        assertTrue(VelaProtocol.isNewerMouseSeq(-5, 0))
        assertFalse(VelaProtocol.isNewerMouseSeq(4, 5))
        assertFalse(VelaProtocol.isNewerMouseSeq(5, 5))
        assertTrue(VelaProtocol.isNewerMouseSeq(1, -1))
        assertFalse(VelaProtocol.isNewerMouseSeq(-1, 1))
        assertTrue(VelaProtocol.isNewerMouseSeq(Int.MIN_VALUE, Int.MAX_VALUE))
    }
}
