/*
 * Turns a receipt callback into a no-argument action that passes the sale's id.
 */
package com.elvelor.nwm

import com.elvelor.nwm.data.RechargeHistory

class ReceiptAction(
    private val onReceipt: (Int) -> Unit,
    private val sale: RechargeHistory
) : () -> Unit {
    override fun invoke() {
        onReceipt(sale.id)
    }
}
