package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

object ThreadUtils {

    /** One background thread, also the GL thread, that runs tasks in order. */
    @JvmField
    val worker = Worker()

    @JvmStatic
    fun postToMainThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    /** A task for the main thread: [invoke] runs it at once there, else posts it. */
    abstract class MainThreadRunnable : Runnable {
        operator fun invoke() {
            // Runs inline only when already on the main thread. From any other thread this returns
            // before the task has run.
            if (Looper.myLooper() == Looper.getMainLooper()) run() else postToMainThread(this)
        }
    }

    /** A worker task; one whose [id] is still queued is not queued twice. */
    abstract class ReplaceThreadRunnable(val id: String) : Runnable

    class Worker {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "GlWorker").apply { isDaemon = true } }
        private val queued = HashSet<String>()

        fun addTask(task: ReplaceThreadRunnable) {
            // While a task with the same id still waits, the add returns here and the new task is
            // dropped.
            synchronized(queued) { if (!queued.add(task.id)) return }
            executor.execute {
                // The id is freed before the task runs, so a task added while it runs is queued
                // again instead of being dropped.
                synchronized(queued) { queued.remove(task.id) }
                // A failing task is logged with its id, and the later tasks on the worker still
                // run.
                try {
                    task.run()
                } catch (e: Throwable) {
                    Log.e("ThreadUtils", "Worker task ${task.id} failed", e)
                }
            }
        }
    }
}
