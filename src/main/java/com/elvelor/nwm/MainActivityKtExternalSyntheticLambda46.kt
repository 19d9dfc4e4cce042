package com.elvelor.nwm

import androidx.compose.runtime.Composer

/**
 * Holds every value mainActivityLambda46 needs, so it can be called later with just the composer
 * and change flags
 */
class MainActivityKtExternalSyntheticLambda46(
    val coffres: List<*>,
    val tarifs: List<*>,
    val coffreId: Int,
    val tarifId: Int,
    val price: Double,
    val nom: String,
    val description: String,
    val unit: String,
    val enabled: Boolean,
    val onClick: Function0<*>,
    val content: Function4<*, *, *, *, *>,
    val onSelect: Function1<*, *>,
    val count: Int,
    val index: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments that are not a Composer and an Int throw ClassCastException
     */
    override fun invoke(p1: Any?, p2: Any?) = mainActivityLambda46(
        this.coffres,
        this.tarifs,
        this.coffreId,
        this.tarifId,
        this.price,
        this.nom,
        this.description,
        this.unit,
        this.enabled,
        this.onClick,
        this.content,
        this.onSelect,
        this.count,
        this.index,
        p1 as Composer,
        p2 as Int
    )
}
