/*
 * Turns hardware scanning back on whenever OperationPage's dialog effect ends.
 */
package com.mellerix.pda

import androidx.compose.runtime.DisposableEffectResult

internal class OperationDisposer(
    private val vm: PdaViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.scanEnabled = true
    }
}
