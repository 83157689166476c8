package com.garbefen.fgnative

/**
 * Kết quả dò layout. [Found] mang ref để inflate; [Missing] mang message lỗi.
 */
internal sealed class LayoutLookup {
    /**
     * The sealed class limits results to these two cases, so a when over them needs no else
     * branch.
     */
    class Found(val ref: LayoutRef) : LayoutLookup()
    class Missing(val message: String) : LayoutLookup()
}
