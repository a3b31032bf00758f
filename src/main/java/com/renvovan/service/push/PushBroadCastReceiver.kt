/*
 * Receives push-token broadcasts and schedules WorkManager work to process the client id they
 * carry. The stored Flutter activity binding serves only to reach the application context. Each
 * token yields a one-time PushCIdWorker request with the id as input, run once the network is
 * connected and storage is not low.
 */
package com.renvovan.service.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.renvovan.service.push.server.PushCIdWorker

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PushBroadCastReceiver(binding: ActivityPluginBinding) : BroadcastReceiver() {

    @JvmField
    val activityBinding: ActivityPluginBinding = binding

    override fun onReceive(context: Context?, intent: Intent?) {
        // Exceptions during handling are caught and discarded, so none escape onReceive.
        runCatching {
            PushLogger.instance.log("PushBroadCastReceiver receive intent :  ${intent?.extras}")
            when (intent?.action) {
                "com.renvovan.service.PUSH_TOKEN" -> {
                    // A missing extra gives null, which is logged as no data and still passed to
                    // the worker.
                    val cid = intent.getStringExtra("cid")
                    PushLogger.instance.log("PushBroadCastReceiver receive cid :${if (cid == null) "no data" else cid}")

                    val instance = WorkManager.getInstance(activityBinding.activity.applicationContext)
                    // With ExistingWorkPolicy.KEEP below, a new request is ignored while earlier
                    // work named "download" is still pending.
                    val constraint = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresStorageNotLow(true).build()

                    // Hand the new client id to the worker once the network is available
                    instance.enqueueUniqueWork(
                        "download",
                        ExistingWorkPolicy.KEEP,
                        OneTimeWorkRequestBuilder<PushCIdWorker>()
                            .setConstraints(constraint)
                            .addTag("1")
                            .setInputData(workDataOf("cid" to cid))
                            .build(),
                    )
                }
            }
        }
    }
}
