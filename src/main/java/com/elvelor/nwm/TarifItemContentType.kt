package com.elvelor.nwm

import com.elvelor.nwm.data.Tarif

class TarifItemContentType(
    internal val contentType: Function1<Tarif, Any?>,
    internal val items: List<Tarif>
) : Function1<Int, Any?> {
    /**
     * Resolves the index to its Tarif first; out-of-range indexes throw
     */
    override fun invoke(index: Int) = contentType(items[index])
}
