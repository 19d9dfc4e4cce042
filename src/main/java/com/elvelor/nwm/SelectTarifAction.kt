/*
 * Click action that writes its tarif's id into the shared state, selecting it.
 */
package com.elvelor.nwm

import androidx.compose.runtime.MutableIntState
import com.elvelor.nwm.data.Tarif

internal class SelectTarifAction(
    val tarif: Tarif,
    val tarifId: MutableIntState
) : Function0<Unit> {
    override fun invoke() { this.tarifId.intValue = this.tarif.id }
}
