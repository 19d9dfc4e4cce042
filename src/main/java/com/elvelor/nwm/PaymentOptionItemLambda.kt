package com.elvelor.nwm

import androidx.compose.runtime.Composer

/**
 * Holds every value paymentOptionItem needs, so it can be called later with just the composer
 * and change flags
 */
class PaymentOptionItemLambda(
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
    override fun invoke(composer: Any?, changed: Any?) = paymentOptionItem(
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
        composer as Composer,
        changed as Int
    )
}

/** A payment option's lambda: composes its content for the coffre, else the tarif, at index, with the composer handed in. */
@Suppress("UNCHECKED_CAST")
fun paymentOptionItem(
    coffres: List<*>, tarifs: List<*>, coffreId: Int, tarifId: Int, price: Double, nom: String, description: String, unit: String,
    enabled: Boolean, onClick: Function0<*>, content: Function4<*, *, *, *, *>, onSelect: Function1<*, *>, count: Int, index: Int,
    composer: Composer, changed: Int,
) {
    (content as Function4<Any?, Int, Composer, Int, Any?>)(coffres.getOrNull(index) ?: tarifs.getOrNull(index), index, composer, changed)
}
