// Stand-in for the host runtime (io.dcloud.uts): written from the modules' calls, not the host's code.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

// JavaScript timers, run on the main looper.
private val timerHandler = Handler(Looper.getMainLooper())
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = ++lastTimerId
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = task
    timerHandler.postDelayed(task, delay.toLong())
    return id
}

fun clearTimeout(id: Number) {
    val task = timers.remove(id.toInt()) ?: return
    timerHandler.removeCallbacks(task)
}
