package dev.alvaza.vela

/**
 * A single V3 tile emitted to the viewer.
 *
 *  * [x] / [y] / [w] / [h]  pixel coordinates of the tile's top-left
 *                           corner + dimensions.
 *  * [codec]                codec identifier byte of the tile.
 *  * [payload]              byte buffer backing the tile's compressed
 *                           bytes.
 *  * [payloadLen]           valid prefix length of [payload]; defaults
 *                           to the whole buffer.
 */
data class EncodedV3Tile(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val codec: Byte,
    val payload: ByteArray,
    val payloadLen: Int = payload.size,
)
