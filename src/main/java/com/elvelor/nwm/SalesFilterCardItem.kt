/*
 * Wraps the sales filter form in a Card for use as a lazy-list item. The caller's search and date
 * states and its filter callback are handed to a new SalesFilterCardContent each time this
 * composes.
 */
package com.elvelor.nwm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SalesFilterCardItem(
    private val searchState: MutableState<String>,
    private val onFilter: (Int, String, String, String) -> Unit,
    private val fromState: MutableState<String>,
    private val toState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card {
            // apply makes the content object the receiver, and the Card's ColumnScope is also in
            // scope, so the extension Content can be called.
            SalesFilterCardContent(searchState, onFilter, fromState, toState).apply {
                Content()
            }
        }
    }
}
