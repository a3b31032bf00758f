/*
 * The app's own Flutter plugin for push: while it is attached to the activity, it keeps a
 * PushBroadCastReceiver registered for the push token broadcast.
 */
package com.renvovan.service.push

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * While attached to an activity, keeps one PushBroadCastReceiver registered there for
 * ACTION_PUSH_TOKEN. Attaching to the engine does nothing.
 */
class PushPlugin : FlutterPlugin, ActivityAware {
    /**
     * Held so that detaching unregisters the receiver from the same activity it was registered on.
     */
    private var binding: ActivityPluginBinding? = null
    private var receiver: PushBroadCastReceiver? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val pushReceiver = PushBroadCastReceiver(binding)
        val filter = IntentFilter(ACTION_PUSH_TOKEN)
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps don't reach it. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            binding.activity.registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            binding.activity.registerReceiver(pushReceiver, filter)
        }
        this.binding = binding
        receiver = pushReceiver
    }

    /**
     * A configuration change detaches fully, and reattaching registers a new receiver.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        // Does nothing when no receiver is registered, so a repeated detach has no effect.
        receiver?.let { binding?.activity?.unregisterReceiver(it) }
        receiver = null
        binding = null
    }

    companion object {
        const val ACTION_PUSH_TOKEN = "com.renvovan.service.PUSH_TOKEN"
    }
}
