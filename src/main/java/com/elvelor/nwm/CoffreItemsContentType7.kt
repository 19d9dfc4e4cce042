package com.elvelor.nwm

import com.elvelor.nwm.data.Tarif

class CoffreItemsContentType7(
    internal val contentType: Function1<Tarif, Any?>,
    internal val items: List<Tarif>
) : Function1<Int, Any?> {
    /**
     * Resolves index p1 to its Tarif first; out-of-range indexes throw
     */
    override fun invoke(p1: Int) = this.contentType(this.items[p1])
}
