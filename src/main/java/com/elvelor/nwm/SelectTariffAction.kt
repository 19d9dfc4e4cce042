/*
 * Zero-argument action that passes the captured tarif's id to select.
 */
package com.elvelor.nwm

import com.elvelor.nwm.data.Tarif

internal class SelectTariffAction(
    private val select: (Int) -> Unit,
    private val tarif: Tarif
) : () -> Unit {
    override fun invoke() = select(tarif.id)
}
