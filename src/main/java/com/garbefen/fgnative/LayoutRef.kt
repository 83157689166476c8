package com.garbefen.fgnative

/**
 * Ref tới 1 layout: [name], resource id [res], và [fromApp] cho biết layout lấy từ app.
 */
class LayoutRef(val name: String, val res: Int, val fromApp: Boolean)
