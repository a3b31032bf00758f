/*
 * The example: under Robolectric it plays the Flutter engine and the Dart side, attaches the app's
 * plugins as Flutter's plugin registry would, and runs each job once, printing what happens.
 * Start it with `mvn -q test -Dtest=Example`; `mvn test` doesn't take it for a test.
 */
package example

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import com.android.internal.widget.IRemoteViewsFactory
import com.renvovan.service.account.AccountStore
import com.renvovan.service.common.ApkProvider
import com.renvovan.service.push.PushPlugin
import com.renvovan.service.push.WBYPushService
import com.renvovan.service.push.server.PushServerApi
import com.renvovan.service.widget.WidgetCardService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.github.pelvovo.miui_long_screenshot.MiuiLongScreenshotControlView
import io.github.pelvovo.miui_long_screenshot.MiuiLongScreenshotPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pushserver.PushServerStub
import widgetdata.CardDataProvider
import java.io.File

/**
 * Runs under Robolectric so the activity, broadcasts, package manager and main looper act as on a
 * device, and the other tests reuse DartSide, App and the companion helpers.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /** The engine and the Dart side: a list of contentHeight pixels, viewportHeight of them shown. */
    class DartSide(private val contentHeight: Int, private val viewportHeight: Int) : BinaryMessenger {
        /**
         * These are the native handlers that plugins register, keyed by channel name. call() looks
         * them up with getValue, so calling a channel with no handler throws
         * NoSuchElementException.
         */
        private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
        /**
         * Holds every call the native side sent, in order, including those answered
         * notImplemented. Tests count them by method name.
         */
        val received = mutableListOf<MethodCall>()
        /**
         * Scroll offset in pixels, kept within 0 to contentHeight - viewportHeight, which is 0 to
         * 1600 for 2000 and 400.
         */
        var position = 0
            private set

        /**
         * A target always exists. Dart can scroll down until position reaches the end, and up
         * while position is above 0.
         */
        fun state() = mapOf(
            "hasTarget" to true,
            "canScrollDown" to (position < contentHeight - viewportHeight),
            "canScrollUp" to (position > 0),
        )

        /**
         * Answers inside the call itself, so the native caller has its result before send returns.
         */
        override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
            received += call
            when (call.method) {
                "canScrollVertically" -> result.success(state())
                "scrollBy" -> {
                    val before = position
                    // scrollBy needs a map argument whose "y" is an Int; any other shape throws
                    // here.
                    val dy = (call.arguments as Map<*, *>)["y"] as Int
                    // The new position is clamped: from 1500, a dy of 300 gives 1800, which
                    // becomes 1600.
                    position = (position + dy).coerceIn(0, contentHeight - viewportHeight)
                    // consumedNativeY is the distance actually moved, 100 in that case. It is less
                    // than dy whenever the end cuts the step short.
                    result.success(state() + ("consumedNativeY" to position - before))
                }
                else -> result.notImplemented()
            }
        }

        override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        /** A Dart call to the native side: the value answered, NOT_IMPLEMENTED or the error code. */
        fun call(channel: String, method: String, arguments: Any? = null): Any? {
            // Stays null when the handler replies success(null), or doesn't reply before
            // onMethodCall returns.
            var answer: Any? = null
            handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
                override fun notImplemented() { answer = NOT_IMPLEMENTED }
            })
            return answer
        }
    }

    /** The Flutter activity, its view, and the app's plugins attached as the plugin registry would. */
    class App(val dart: DartSide) {
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val flutterView = View(activity)
        private val engine = FlutterPlugin.FlutterPluginBinding(dart)
        private val plugins = listOf<FlutterPlugin>(MiuiLongScreenshotPlugin(), PushPlugin())

        init {
            activity.setContentView(flutterView)
            val binding = ActivityPluginBinding { activity }
            plugins.forEach {
                // Each plugin is attached to the engine first, then to the activity. The cast
                // below throws for a plugin that isn't ActivityAware.
                it.onAttachedToEngine(engine)
                (it as ActivityAware).onAttachedToActivity(binding)
            }
            // Runs whatever the plugins posted to the main looper while attaching.
            idle()
        }

        /**
         * The first MiuiLongScreenshotControlView among content's direct children. It is null when
         * there is none, as after detach.
         */
        val controlView: MiuiLongScreenshotControlView?
            get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
                (0 until content.childCount).map(content::getChildAt)
                    .filterIsInstance<MiuiLongScreenshotControlView>().firstOrNull()
            }

        fun broadcast(intent: Intent) {
            // Robolectric delivers broadcasts on the main looper, so idle() lets the registered
            // receivers run before this returns.
            activity.sendBroadcast(intent)
            idle()
        }

        /**
         * Each plugin leaves the activity before the engine, the reverse of attaching.
         */
        fun detach() {
            plugins.forEach {
                (it as ActivityAware).onDetachedFromActivity()
                it.onDetachedFromEngine(engine)
            }
        }
    }

    @Test
    fun run() {
        // Dart can scroll at most 2000 - 400 = 1600 px.
        val dart = DartSide(contentHeight = 2000, viewportHeight = 400)
        val app = App(dart)
        val control = app.controlView!!
        println("control view over android.R.id.content: ${control.parent === app.activity.findViewById(android.R.id.content)}")
        // Dart reports its state first; without this the control view snaps back instead of
        // scrolling.
        dart.call(CHANNEL, "updateScrollState", dart.state())

        // The system's long screenshot.
        app.broadcast(Intent("android.intent.action.SCREENSHOT"))
        // Caps the loop at 50 steps. Here 300 px steps reach 1600 after six calls, and the last
        // one moves only 100.
        var steps = 0
        while (control.canScrollVertically(1) && steps++ < 50) {
            control.scrollBy(0, 300)
            println("scrollBy(0, 300): Dart position ${dart.position}, control view scrollY ${control.scrollY}")
        }
        println("end: Dart position ${dart.position} of 1600, control view scrollY ${control.scrollY}, canScrollVertically(1) ${control.canScrollVertically(1)}")

        // adb's shell, which holds DUMP, sends the debug commands.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.DUMP)
        // The debug receiver acts only for a sender holding DUMP, granted above, and only with the
        // token. reset puts the control view back at scrollY 0.
        app.broadcast(Intent(DEBUG_ACTION).putExtra("token", DEBUG_TOKEN).putExtra("cmd", "reset"))
        println("debug reset with the token: control view scrollY ${control.scrollY}")
        app.broadcast(Intent(DEBUG_ACTION).putExtra("token", "wrong").putExtra("cmd", "scroll"))
        // last() throws when nothing was logged under MiuiLongScreenshotPerf.
        println("debug scroll with a wrong token: ${ShadowLog.getLogsForTag("MiuiLongScreenshotPerf").last().msg}, control view scrollY ${control.scrollY}")

        // Push: the push SDK's client-id callback broadcasts the cid.
        val server = PushServerStub()
        // bindCid reads this property on each call, so it must be set before the token broadcast.
        System.setProperty(PushServerApi.BASE_URL_PROPERTY, server.baseUrl)
        // Without a signed-in user nothing reaches the server, as PushTest checks.
        AccountStore.instance.setUserId("user-1")
        app.broadcast(Intent(PushPlugin.ACTION_PUSH_TOKEN).putExtra("cid", "cid-4711"))
        println("push server recorded: ${server.boundCids}")
        app.broadcast(Intent(PushPlugin.ACTION_PUSH_TOKEN))
        println("after a broadcast with no cid, push server recorded: ${server.boundCids}")
        server.stop()
        val pushService = Robolectric.setupService(WBYPushService::class.java)
        println("push service declared: ${declaredService(app.activity, WBYPushService::class.java)}, started: ${pushService.javaClass.simpleName}")

        // The widget's card list, as the Flutter side stored it.
        storeCards(app.activity, listOf("Mail" to "2 new messages", "Feedback" to "Your question was answered"))
        widgetRows(app.activity).forEachIndexed { i, row -> println("widget row $i: ${row.first} / ${row.second}") }

        // The installer reads a downloaded APK through the provider.
        File(app.activity.filesDir, "update.apk").writeBytes(ByteArray(1234) { it.toByte() })
        // The URI uses the authority declared for ApkProvider, so the read below goes through the
        // provider, not the file path.
        val uri = apkUri(app.activity, "update.apk")
        // The content resolver opens the file through the provider, and all 1234 bytes are
        // counted.
        val size = app.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().size }
        println("served $uri: type ${app.activity.contentResolver.getType(uri)}, $size bytes")
        app.detach()
    }

    companion object {
        /**
         * The channel DartSide.call uses for the screenshot plugin's calls from Dart.
         */
        const val CHANNEL = "miui_long_screenshot"
        const val NOT_IMPLEMENTED = "notImplemented"
        const val DEBUG_ACTION = "io.github.devuser.miui_long_screenshot.DEBUG"
        /**
         * The token that debug broadcasts carry in their "token" extra. Any other value is
         * refused, as MiuiLongScreenshotPluginTest checks.
         */
        const val DEBUG_TOKEN = "miui-long-screenshot-adb"

        /**
         * Runs each task already due on the main looper. Delayed tasks wait until the clock is
         * advanced with idleFor.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun declaredService(context: Context, service: Class<*>): Boolean =
            context.packageManager.getServiceInfo(ComponentName(context, service), 0) != null

        /** What the Flutter side writes for the widget. */
        fun storeCards(context: Context, cards: List<Pair<String, String>>) {
            // An array of objects with title and content, the form CardDataProvider.loadCards
            // parses.
            val json = JSONArray(cards.map { JSONObject().put("title", it.first).put("content", it.second) })
            // commit writes synchronously, so the cards are stored before widgetRows reads them.
            context.getSharedPreferences(CardDataProvider.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(CardDataProvider.KEY_CARDS, json.toString()).commit()
        }

        /** Binds WidgetCardService as the widget host does and reads what each row's view shows. */
        fun widgetRows(context: Context): List<Pair<CharSequence, CharSequence>> {
            val intent = Intent(context, WidgetCardService::class.java)
            val service: RemoteViewsService = Robolectric.setupService(WidgetCardService::class.java)
            // The binder from onBind is used through the IRemoteViewsFactory interface, as the
            // widget host uses it.
            val factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent))
            // Makes the factory load the cards now stored before count is read.
            factory.onDataSetChanged()
            val rows = (0 until factory.count).map {
                // Inflates the row's RemoteViews into real views, with a FrameLayout as parent.
                val row = factory.getViewAt(it).apply(context, FrameLayout(context))
                // text1 holds the card's title and text2 its content.
                row.findViewById<TextView>(android.R.id.text1)!!.text to row.findViewById<TextView>(android.R.id.text2)!!.text
            }
            factory.onDestroy(intent)
            return rows
        }

        /** A file's URI under ApkProvider's authority from the manifest. */
        fun apkUri(context: Context, path: String): Uri {
            val provider = context.packageManager.getProviderInfo(ComponentName(context, ApkProvider::class.java), 0)
            return Uri.parse("content://${provider.authority}/$path")
        }
    }
}
