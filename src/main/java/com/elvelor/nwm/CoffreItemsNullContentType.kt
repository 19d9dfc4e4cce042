/*
 * Gives null as the content type for any item passed in.
 */
package com.elvelor.nwm

object CoffreItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
