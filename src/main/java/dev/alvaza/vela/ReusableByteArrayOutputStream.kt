/*
 * rawBuf returns the live internal array, which later writes may overwrite or replace, so only its
 * first rawCount bytes are valid.
 */
package dev.alvaza.vela

import java.io.ByteArrayOutputStream

/**
 * `ByteArrayOutputStream` subclass that exposes the protected backing
 * `buf` + `count` so callers can read the written bytes without the
 * copy made by `toByteArray()`.
 */
internal class ReusableByteArrayOutputStream(initialCapacity: Int) :
    ByteArrayOutputStream(initialCapacity) {
    fun rawBuf(): ByteArray = buf
    fun rawCount(): Int = count
}
