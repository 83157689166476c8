package com.garbefen.fgnative

/**
 * Config tối thiểu của 1 placement: chỉ cần [id] + [adUnitId].
 */
data class PlacementConfig(
    val id: String,
    val adUnitId: String
)
