package com.elvelor.nwm

import com.elvelor.nwm.data.CoffreOption

class CoffreItemsContentType3(
    internal val contentType: Function1<CoffreOption, Any?>,
    internal val items: List<CoffreOption>
) : Function1<Int, Any?> {
    /**
     * Resolves index p1 to its item first; out-of-range indexes throw
     */
    override fun invoke(p1: Int) = this.contentType(this.items[p1])
}
