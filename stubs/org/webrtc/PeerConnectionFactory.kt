/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java (dev.onvoid.webrtc), whose
 * Android build cannot run on a desktop JVM: initialize loads webrtc-java's native library, and
 * the factory makes real webrtc-java peer connections with a headless audio module.
 */
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.internal.NativeLoader
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

class PeerConnectionFactory private constructor() {
    private val factory = dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule())

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            /** webrtc-java has no internal tracer, so the setting is taken and has no effect. */
            fun setEnableInternalTracer(enable: Boolean): Builder = this
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Options

    class Builder internal constructor() {
        fun setOptions(options: Options): Builder = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val native = RTCConfiguration()
        native.iceServers = config.iceServers.map { server -> RTCIceServer().also { it.urls = server.urls } }
        if (config.tcpCandidatePolicy == PeerConnection.TcpCandidatePolicy.DISABLED) {
            native.portAllocatorConfig.setDisableTcp(true)
        }
        val peer = PeerConnection(observer)
        peer.native = factory.createPeerConnection(native, peer.nativeObserver) ?: return null
        return peer
    }

    fun dispose() = factory.dispose()

    companion object {
        /** Loads webrtc-java's native library; throws when it cannot be loaded. */
        @JvmStatic
        fun initialize(options: InitializationOptions) {
            NativeLoader.loadLibrary("webrtc-java")
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
