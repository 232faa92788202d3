package com.mellerix.pda

/**
 * Pairs a photo id with its path, and equality compares both.
 */
data class PdaPhoto(val id: Long, val path: String)

/**
 * The photo file as base64, the form the media upload takes.
 */
fun encodedPhoto(path: String): String = android.util.Base64.encodeToString(java.io.File(path).readBytes(), android.util.Base64.NO_WRAP)
