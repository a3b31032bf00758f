/*
 * Background WorkManager job that logs the input "cid", then binds it on the push server via
 * bindCid only when a user id exists, logging the reply message.
 */
package com.renvovan.service.push.server

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvovan.service.account.AccountStore
import com.renvovan.service.push.PushLogger

class PushCIdWorker (val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        return try {
            // A missing "cid" ends the work as failure, not retry.
            var cid = inputData.getString("cid") ?: return Result.failure()
            PushLogger.instance.log(cid)
            // Nothing is sent without a logged-in user
            AccountStore.instance.getUserId() ?: return Result.failure()
            val cidResult = PushServerApi.instance.bindCid(cid)
            PushLogger.instance.log(cidResult.message)
            Result.success()
        } catch (e: Exception) {
            // Any exception, such as one from bindCid, reports failure rather than retry.
            Result.failure()
        }
    }

}
