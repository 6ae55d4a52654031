/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: offer constraints; none are
 * set by this library, so an offer is made with webrtc-java's default options.
 */
package org.webrtc

class MediaConstraints
