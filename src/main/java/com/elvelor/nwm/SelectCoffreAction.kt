/*
 * Click action that writes its coffre's id into the shared state, selecting that coffre.
 */
package com.elvelor.nwm

import androidx.compose.runtime.MutableIntState
import com.elvelor.nwm.data.CoffreOption

internal class SelectCoffreAction(
    val coffre: CoffreOption,
    val coffreId: MutableIntState
) : Function0<Unit> {
    override fun invoke() { this.coffreId.intValue = this.coffre.id }
}
