/*
 * Gives callers a bound reference, so each call refreshes this model.
 */
package com.mellerix.pda

fun pdaRefreshAction(model: PdaViewModel): () -> Unit = model::refresh
