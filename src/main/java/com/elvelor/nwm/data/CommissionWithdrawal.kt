/*
 * Commission withdrawal record; phone, operator, reviewedAt and adminNote are nullable and default
 * to null.
 */
package com.elvelor.nwm.data

data class CommissionWithdrawal(
    val id: Long,
    val amount: Double,
    val phone: String? = null,
    val operator: String? = null,
    val status: String,
    val requestedAt: String,
    val reviewedAt: String? = null,
    val adminNote: String? = null,
)
