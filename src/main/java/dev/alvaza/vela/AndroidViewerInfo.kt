/*
 * Viewer details; route defaults to AFR-RELAY and controlRequested to false.
 */
package dev.alvaza.vela

data class AndroidViewerInfo(
    val id: String,
    val name: String,
    val mode: String,
    val route: String = "AFR-RELAY",
    val controlRequested: Boolean = false,
)
