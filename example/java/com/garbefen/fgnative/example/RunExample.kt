package com.garbefen.fgnative.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the example game under Robolectric and lets 5 s of the main looper's time pass. */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }
}
