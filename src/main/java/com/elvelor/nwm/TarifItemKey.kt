/*
 * Turns a list index into the key computed for the tarif there.
 */
package com.elvelor.nwm

import com.elvelor.nwm.data.Tarif

class TarifItemKey(
    internal val key: Function1<Tarif, Any?>,
    internal val items: List<Tarif>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
