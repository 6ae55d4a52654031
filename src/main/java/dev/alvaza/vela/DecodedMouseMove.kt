/*
 * Mouse position as nx and ny, with an optional seq.
 */
package dev.alvaza.vela

data class DecodedMouseMove(val seq: Int?, val nx: Double, val ny: Double)
