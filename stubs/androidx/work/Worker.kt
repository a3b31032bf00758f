/*
 * Stand-in for androidx.work's workers (not served): only what the project calls.
 */
package androidx.work

import android.content.Context

class WorkerParameters internal constructor(val inputData: Data)

/**
 * The context argument is dropped, unlike androidx.work, which keeps it for
 * getApplicationContext().
 */
abstract class ListenableWorker(context: Context, private val workerParams: WorkerParameters) {

    val inputData: Data
        get() = workerParams.inputData

    class Result private constructor(private val name: String) {
        override fun toString() = name

        companion object {
            @JvmStatic
            fun success() = Result("SUCCESS")

            @JvmStatic
            fun failure() = Result("FAILURE")
        }
    }
}

abstract class CoroutineWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {

    abstract suspend fun doWork(): Result
}
