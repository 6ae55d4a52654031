/*
 * The library's runnable example, written as a caller would: it starts the LAN direct server,
 * approves every viewer, sends each viewer that attaches one v3 keyframe and a text line, and
 * prints what viewers send. It runs until its standard input closes.
 */
package dev.alvaza.vela.example

import dev.alvaza.vela.AndroidLanServer
import dev.alvaza.vela.EncodedV3Tile
import dev.alvaza.vela.VelaProtocol
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private const val WIDTH = 64
private const val HEIGHT = 48

private fun smallJpeg(): ByteArray {
    val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color(30, 110, 200); fillRect(0, 0, WIDTH, HEIGHT); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

fun main() {
    val token = VelaProtocol.generateHexToken()
    val keyframe = VelaProtocol.encodeFrameV3(VelaProtocol.FLAG_KEYFRAME, 1, WIDTH, HEIGHT,
        listOf(EncodedV3Tile(0, 0, WIDTH, HEIGHT, VelaProtocol.TILE_CODEC_JPEG, smallJpeg())))
    val essential = VelaProtocol.isEssentialVideoPacket(keyframe)
    lateinit var server: AndroidLanServer
    server = AndroidLanServer(
        expectedToken = token,
        isViewerApproved = { true },
        onViewerAttached = { id, endpoint ->
            println("viewer $id attached from $endpoint")
            for (fragment in VelaProtocol.fragmentVideoPacket(keyframe, 1)) server.sendVideoTo(id, fragment, essential)
            server.sendTextTo(id, "hello from the host")
        },
        onViewerDetached = { id -> println("viewer $id detached") },
        onTextMessage = { id, text -> println("text from $id: $text") },
        onBinaryMessage = { id, frame ->
            VelaProtocol.decodeFrameAck(frame)?.let { println("frame ack from $id: seq $it") }
            VelaProtocol.decodeBinaryMouseMove(frame)?.let { println("mouse move from $id: ${it.nx}, ${it.ny} (seq ${it.seq})") }
        },
    )
    val port = server.start()
    println("viewer URL: ws://127.0.0.1:$port/ws/direct?token=$token&viewer_id=viewer1")
    println("LAN addresses: ${server.localAddresses()}")
    System.`in`.readBytes()
    server.stop()
}
