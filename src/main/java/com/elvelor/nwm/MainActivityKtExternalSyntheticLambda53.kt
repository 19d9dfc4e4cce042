package com.elvelor.nwm

import androidx.compose.runtime.Composer
import com.elvelor.nwm.data.WalletResult

class MainActivityKtExternalSyntheticLambda53(
    val result: WalletResult,
    val enabled: Boolean,
    val onItemClick: Function1<*, *>,
    val body: Function3<*, *, *, *>,
    val header: Function4<*, *, *, *, *>,
    val onResult: Function1<*, *>,
    val count: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Throws ClassCastException unless p1 is a Composer and p2 an Int; the seven captured values
     * pass through in declared order
     */
    override fun invoke(p1: Any?, p2: Any?) = mainActivityLambda53(
        this.result,
        this.enabled,
        this.onItemClick,
        this.body,
        this.header,
        this.onResult,
        this.count,
        p1 as Composer,
        p2 as Int
    )
}
