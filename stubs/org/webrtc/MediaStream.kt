/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: a media stream, named only in
 * PeerConnection.Observer; the host carries no media, so none is ever handed on.
 */
package org.webrtc

class MediaStream
