/*
 * Puts the state's notice into a lazy-list item, with the view model's clearMessage as its
 * callback.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessageItem(
    private val state: NwmState,
    private val vm: NwmViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        Message(state.notice, false, vm::clearMessage)
    }
}
