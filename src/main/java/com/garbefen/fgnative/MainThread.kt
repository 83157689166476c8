package com.garbefen.fgnative

import android.os.Handler
import android.os.Looper

/**
 * Đẩy khối code lên main thread nếu đang ở worker. AdMob/View bắt buộc gọi từ main.
 */
internal object MainThread {

    /**
     * Created on first use, the first time run is called off the main thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** True nếu đang ở main thread. */
    fun isMain(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Chạy [block] trên main: nếu đã ở main thì chạy trực tiếp, không thì post. */
    fun run(block: () -> Unit) {
        // On main, block runs before run returns. Otherwise it runs later, after the current call
        // has finished.
        if (isMain()) block() else handler.post { block() }
    }
}
