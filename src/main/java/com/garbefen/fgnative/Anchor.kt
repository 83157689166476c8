package com.garbefen.fgnative

/** Mốc neo vị trí hiển thị. */
enum class Anchor { TOP, BOTTOM, CENTER, COORDINATE }
