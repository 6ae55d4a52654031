/*
 * Holds a pending viewer's id, name and whether its PIN matched.
 */
package dev.alvaza.vela

data class AndroidPendingViewer(
    val id: String,
    val name: String,
    val pinMatched: Boolean,
)
