package com.elvelor.nwm

// Adapts the Job-returning call to a plain () -> Unit callback.
private fun claimClientPromotionReference(vm: NwmViewModel): () -> Unit = vm::claimClientPromotion
