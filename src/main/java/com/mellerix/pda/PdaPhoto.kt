package com.mellerix.pda

/**
 * Pairs a photo id with its path, and equality compares both.
 */
data class PdaPhoto(val id: Long, val path: String)
