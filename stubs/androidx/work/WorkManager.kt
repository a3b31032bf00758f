/*
 * Stand-in for androidx.work's WorkManager (not served): only what the project calls. It runs each
 * enqueued request for real on the app's main looper: it creates the request's worker class with
 * the request's input data and runs doWork. A unique work name stays taken until its work has
 * run, and under ExistingWorkPolicy.KEEP a request under a taken name is dropped. Constraints are
 * kept with the request but not checked: there is no network or storage state to watch here.
 */
package androidx.work

import android.content.Context
import android.os.Handler
import android.util.Log
import kotlinx.coroutines.runBlocking

enum class ExistingWorkPolicy { KEEP }

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(context.mainLooper)
    private val pendingNames = mutableSetOf<String>()

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        synchronized(pendingNames) {
            when (existingWorkPolicy) {
                ExistingWorkPolicy.KEEP -> if (!pendingNames.add(uniqueWorkName)) return
            }
        }
        handler.post {
            try {
                run(request)
            } finally {
                synchronized(pendingNames) { pendingNames.remove(uniqueWorkName) }
            }
        }
    }

    private fun run(request: OneTimeWorkRequest) {
        val worker = request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(request.inputData))
        val result = runBlocking { (worker as CoroutineWorker).doWork() }
        Log.d("WorkManager", "${request.workerClass.simpleName} finished: $result")
    }

    companion object {
        private var instance: WorkManager? = null

        /** One instance for each application; a new application (a new test) gets a new one. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val application = context.applicationContext
            return instance?.takeIf { it.context === application }
                ?: WorkManager(application).also { instance = it }
        }
    }
}
