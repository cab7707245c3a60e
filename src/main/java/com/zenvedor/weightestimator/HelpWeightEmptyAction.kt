package com.zenvedor.weightestimator

// Empty action for views that need no click handling.
internal object HelpWeightEmptyAction : () -> Unit {
    /**
     * Stateless singleton, so one instance serves every such view.
     */
    override fun invoke() {}
}
