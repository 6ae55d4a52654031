package dev.alvaza.vela

/**
 * Mutable pixel-coordinate dirty rectangle.
 */
internal data class DirtyRect(var x: Int, var y: Int, var w: Int, var h: Int)
