package com.elvelor.nwm

import androidx.compose.runtime.Composer

/** The coffre option's lambda: composes its content for the option at index, with the composer handed in. */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda46(
    coffres: List<*>, tarifs: List<*>, coffreId: Int, tarifId: Int, price: Double, nom: String, description: String, unit: String,
    enabled: Boolean, onClick: Function0<*>, content: Function4<*, *, *, *, *>, onSelect: Function1<*, *>, count: Int, index: Int,
    composer: Composer, changed: Int,
) {
    (content as Function4<Any?, Int, Composer, Int, Any?>)(coffres.getOrNull(index) ?: tarifs.getOrNull(index), index, composer, changed)
}

/** The wallet list's lambda: the header, then count rows of its transactions, with the composer handed in. */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda53(
    result: com.elvelor.nwm.data.WalletResult, enabled: Boolean, onItemClick: Function1<*, *>, body: Function3<*, *, *, *>,
    header: Function4<*, *, *, *, *>, onResult: Function1<*, *>, count: Int, composer: Composer, changed: Int,
) {
    (header as Function4<Any?, Boolean, Composer, Int, Any?>)(result, enabled, composer, changed)
    result.transactions.take(count).forEach { (body as Function3<Any?, Composer, Int, Any?>)(it, composer, changed) }
}
