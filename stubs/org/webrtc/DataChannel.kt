/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: a data channel that hands
 * sends, state, buffered amount and observer events on to webrtc-java's RTCDataChannel.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import java.nio.ByteBuffer

class DataChannel internal constructor(private val native: RTCDataChannel) {
    class Init {
        @JvmField var ordered = true
        @JvmField var maxRetransmits = -1

        internal fun toNative() = RTCDataChannelInit().also {
            it.ordered = ordered
            it.maxRetransmits = maxRetransmits
        }
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer?)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    fun registerObserver(observer: Observer) = native.registerObserver(object : RTCDataChannelObserver {
        override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
        override fun onStateChange() = observer.onStateChange()
        override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
    })

    fun unregisterObserver() = native.unregisterObserver()

    fun state(): State = State.valueOf(native.state.name)

    fun bufferedAmount(): Long = native.bufferedAmount

    /** Returns false when webrtc-java refuses the message, as on a channel that is not open. */
    fun send(buffer: Buffer): Boolean = try {
        native.send(RTCDataChannelBuffer(buffer.data, buffer.binary))
        true
    } catch (_: Exception) {
        false
    }

    fun close() = native.close()

    fun dispose() = native.dispose()
}
