/*
 * Stand-in for androidx.work's requests, constraints and data (not served): only what the project
 * calls.
 */
package androidx.work

enum class NetworkType { CONNECTED }

class Constraints private constructor(val requiredNetworkType: NetworkType?, val requiresStorageNotLow: Boolean) {

    class Builder {
        /**
         * Left unset, this stays null; androidx.work defaults it to NetworkType.NOT_REQUIRED.
         */
        private var requiredNetworkType: NetworkType? = null
        private var requiresStorageNotLow = false

        fun setRequiredNetworkType(networkType: NetworkType) = apply { requiredNetworkType = networkType }

        fun setRequiresStorageNotLow(requiresStorageNotLow: Boolean) = apply { this.requiresStorageNotLow = requiresStorageNotLow }

        fun build() = Constraints(requiredNetworkType, requiresStorageNotLow)
    }
}

class Data internal constructor(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val inputData: Data,
    val constraints: Constraints,
    val tags: Set<String>,
) {

    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = Data(emptyMap())
        private var constraints = Constraints.Builder().build()
        /**
         * Starts empty here; androidx.work's builder always adds the worker class name as a tag.
         */
        private val tags = mutableSetOf<String>()

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        fun addTag(tag: String) = apply { tags += tag }

        fun setInputData(inputData: Data) = apply { this.inputData = inputData }

        fun build() = OneTimeWorkRequest(workerClass, inputData, constraints, tags.toSet())
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)
