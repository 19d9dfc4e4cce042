package com.elvelor.nwm

import com.elvelor.nwm.data.CoffreOption

class CoffreItemContentType(
    internal val contentType: Function1<CoffreOption, Any?>,
    internal val items: List<CoffreOption>
) : Function1<Int, Any?> {
    /**
     * Resolves the index to its item first; out-of-range indexes throw
     */
    override fun invoke(index: Int) = contentType(items[index])
}
