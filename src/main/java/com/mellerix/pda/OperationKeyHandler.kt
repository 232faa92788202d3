/*
 * Serves as the onPreviewKeyEvent handler of each OperationPage field, and index must match that
 * field's position in fields and fieldFocus. While the view model is busy it returns false,
 * letting Enter pass through unhandled, and any other key also passes through. Moving only on
 * key-up means one press advances exactly one field.
 */
package com.mellerix.pda

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/* Enter 在抬起时跳到下一个字段，最后一个字段则清除焦点；按下和抬起都会被消费。 */
internal class OperationKeyHandler(
    private val vm: PdaViewModel,
    private val index: Int,
    private val fields: List<FormField>,
    private val fieldFocus: List<FocusRequester>,
    private val focus: FocusManager,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(event: KeyEvent): Boolean {
        if (vm.busy || (event.key != Key.Enter && event.key != Key.NumPadEnter)) return false
        if (event.type == KeyEventType.KeyUp) {
            if (index < fields.lastIndex) fieldFocus[index + 1].requestFocus() else focus.clearFocus()
        }
        return true
    }
}
