package com.elvelor.nwm

import com.elvelor.nwm.data.Tarif

class CoffreItemsKey6(
    internal val key: Function1<Tarif, Any?>,
    internal val items: List<Tarif>
) : Function1<Int, Any?> {
    /**
     * Maps a list index to that Tarif's key; out-of-range indexes throw
     */
    override fun invoke(p1: Int) = this.key(this.items[p1])
}
