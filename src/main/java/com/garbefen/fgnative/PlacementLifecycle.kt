package com.garbefen.fgnative

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Global [Application.ActivityLifecycleCallbacks]: hook 1 lần vào vòng đời Activity, rồi broadcast
 * `onActivityResumed` / `onActivityPaused` xuống TOÀN BỘ [Placement] trong [AdRegistry].
 *
 * Vòng đời class này:
 *  - Không tự register: chỉ register khi [register] được gọi.
 *  - Idempotent: [register] gọi nhiều lần chỉ register 1 lần ([registered] cờ).
 *  - Reversible: [unregister] gỡ khỏi `Application` + clear cờ.
 *
 * Thread-safe: [register]/[unregister] sync trên chính object này.
 */
object PlacementLifecycle : Application.ActivityLifecycleCallbacks {

    /** Application đã register — giữ để [unregister] gỡ đúng instance. */
    private var appRef: WeakReference<Application>? = null

    /** Cờ idempotent: đã register rồi thì không register lại. */
    private var registered = false

    /**
     * Hook [app] để broadcast resume/pause tới mọi [Placement]. Idempotent — gọi nhiều lần chỉ hiệu lực 1.
     */
    @Synchronized
    fun register(app: Application) {
        // The flag is read and set under the object lock, so concurrent calls register the
        // callbacks only once.
        if (registered) {
            FGLog.d("PlacementLifecycle: đã register rồi — bỏ qua (idempotent)")
            return
        }
        app.registerActivityLifecycleCallbacks(this)
        // A weak reference, so this singleton does not keep the Application alive.
        appRef = WeakReference(app)
        registered = true
        FGLog.i("PlacementLifecycle: registered")
    }

    /**
     * Gỡ khỏi `Application`, clear cờ để có thể register lại.
     */
    @Synchronized
    fun unregister() {
        if (!registered) return
        // If the Application has already been collected, only the stored state is cleared.
        appRef?.get()?.unregisterActivityLifecycleCallbacks(this)
        appRef = null
        registered = false
        FGLog.i("PlacementLifecycle: unregistered")
    }

    /**
     * The activity is attached before placements are notified, so the registry already holds it
     * when each placement's onActivityResumed runs.
     */
    override fun onActivityResumed(activity: Activity) {
        // Gắn activity vào AdRegistry.
        AdRegistry.attachActivity(activity)
        // Báo resume cho mọi placement.
        for (placement in AdRegistry.all()) {
            placement.onActivityResumed(activity)
        }
    }

    /**
     * Only destroy detaches. Pause and stop leave the activity attached.
     */
    override fun onActivityDestroyed(activity: Activity) {
        // Activity destroy → gỡ khỏi AdRegistry để không giữ Activity đã chết.
        AdRegistry.detachActivity(activity)
    }

    /**
     * No activity is passed on. Every placement in the registry is notified, whichever activity
     * paused.
     */
    override fun onActivityPaused(activity: Activity) {
        // Báo pause cho mọi placement.
        for (placement in AdRegistry.all()) {
            placement.onActivityPaused()
        }
    }

    // Các callback không dùng — để trống (interface yêu cầu implement đủ).
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
    override fun onActivityStarted(activity: Activity) { }
    override fun onActivityStopped(activity: Activity) { }
}
