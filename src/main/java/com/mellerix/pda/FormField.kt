/*
 * Describes one operation-form input: draft key, shown label, required and numeric flags.
 */
package com.mellerix.pda

data class FormField(
    val key: String,
    val label: String,
    val required: Boolean = true,
    val numeric: Boolean = false,
)
