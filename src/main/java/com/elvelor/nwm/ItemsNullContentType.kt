/*
 * Content-type function that returns null for every item it receives.
 */
package com.elvelor.nwm

object ItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
