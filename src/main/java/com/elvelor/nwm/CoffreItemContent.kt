/*
 * Renders one coffre row of a lazy list as a radio button beside the option's nom. The button is
 * checked when the shared coffreId state holds that option's id, and a click writes the id into
 * that state.
 */
package com.elvelor.nwm

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvelor.nwm.data.CoffreOption

class CoffreItemContent(
    internal val items: List<CoffreOption>,
    internal val coffreId: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Looks up the option by position, so an index outside items throws.
        val coffreOption = items[index]
        val row: @Composable () -> Unit = {
            Row(
                modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically
            ) {
                // Every row reads the same coffreId, so selecting one option leaves the others
                // unchecked on recomposition. Remembering the action keyed on the option reuses
                // one handler per option.
                RadioButton(
                    selected = coffreId.intValue == coffreOption.id,
                    onClick = remember(coffreOption) { SelectCoffreAction(coffreOption, coffreId) }
                )
                Text(text = coffreOption.nom)
            }
        }
        // Runs the row with the composer handed in by the lazy list
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit).invoke(composer, 0)
    }
}
