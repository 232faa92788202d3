/*
 * Exception that carries a numeric status alongside its message text.
 */
package com.mellerix.pda

class ApiException(
    val status: Int,
    message: String,
) : Exception(message)
