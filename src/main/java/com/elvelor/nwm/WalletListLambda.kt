package com.elvelor.nwm

import androidx.compose.runtime.Composer
import com.elvelor.nwm.data.WalletResult

class WalletListLambda(
    val result: WalletResult,
    val enabled: Boolean,
    val onItemClick: Function1<*, *>,
    val body: Function3<*, *, *, *>,
    val header: Function4<*, *, *, *, *>,
    val onResult: Function1<*, *>,
    val count: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Throws ClassCastException unless composer is a Composer and changed an Int; the seven captured values
     * pass through in declared order
     */
    override fun invoke(composer: Any?, changed: Any?) = walletList(
        this.result,
        this.enabled,
        this.onItemClick,
        this.body,
        this.header,
        this.onResult,
        this.count,
        composer as Composer,
        changed as Int
    )
}

/** The wallet list's lambda: the header, then count rows of its transactions, with the composer handed in. */
@Suppress("UNCHECKED_CAST")
fun walletList(
    result: WalletResult, enabled: Boolean, onItemClick: Function1<*, *>, body: Function3<*, *, *, *>,
    header: Function4<*, *, *, *, *>, onResult: Function1<*, *>, count: Int, composer: Composer, changed: Int,
) {
    (header as Function4<Any?, Boolean, Composer, Int, Any?>)(result, enabled, composer, changed)
    result.transactions.take(count).forEach { (body as Function3<Any?, Composer, Int, Any?>)(it, composer, changed) }
}
