package com.mellerix.pda

import android.util.Base64
import java.io.File

/**
 * Pairs a photo id with its path, and equality compares both.
 */
data class PdaPhoto(val id: Long, val path: String)

/**
 * The photo file as base64, the form the media upload takes.
 */
fun encodedPhoto(path: String): String = Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
