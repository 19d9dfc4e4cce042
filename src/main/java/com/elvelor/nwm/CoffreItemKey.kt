/*
 * Turns a list index into the key computed for the coffre at that index.
 */
package com.elvelor.nwm

import com.elvelor.nwm.data.CoffreOption

class CoffreItemKey(
    internal val key: Function1<CoffreOption, Any?>,
    internal val items: List<CoffreOption>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
