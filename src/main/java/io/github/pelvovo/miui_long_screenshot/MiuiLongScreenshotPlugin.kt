/*
 * Connects a full-size native overlay view to a Flutter scrollable, so that scrolls made on the
 * overlay during a long screenshot move the Flutter content instead. When an activity attaches, it
 * adds a MiuiLongScreenshotControlView over the content root and keeps a weak reference to the
 * first other child as the drawing target. It also registers a receiver for screenshot broadcasts
 * and a DUMP-guarded debug receiver. Each scroll goes to Dart through NativeLongScreenshotJni,
 * tracked by request id in pendingScrolls, or else through the method channel; both paths move the
 * overlay's scrollY by what Flutter consumed. Can-scroll answers come from volatile cached flags
 * that Dart refreshes asynchronously.
 */
package io.github.pelvovo.miui_long_screenshot

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Tag for the timing and state lines written by perf, which logs only while ENABLE_PERF_LOG is
 * true.
 */
internal const val PERF_TAG = "MiuiLongScreenshotPerf"

internal const val RAW_TAG = "MiuiLongScreenshotRaw"

class MiuiLongScreenshotPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
  ActivityAware, MiuiLongScreenshotControlView.Delegate {
  private var channel: MethodChannel? = null
  private var activity: Activity? = null
  private var targetViewRef: WeakReference<View>? = null
  private var controlView: MiuiLongScreenshotControlView? = null
  /**
   * True until the first scroll of a screenshot session, which gets the longer stabilize sleep;
   * set again by a screenshot broadcast, resetControlView and the adb reset command.
   */
  private var firstScrollAfterScreenshot = true
  /**
   * Whether Dart reports a scroll target (hasTarget); while false, scrolls only resync the overlay
   * and method-channel state requests are skipped.
   */
  @Volatile
  private var dartTargetReady = false
  /**
   * Read synchronously by canScrollVerticallyFromDart, so its answer reflects the last refresh
   * that arrived, not the one it just requested.
   */
  @Volatile
  private var cachedCanScrollDown = false
  @Volatile
  private var cachedCanScrollUp = false
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Ids start at 1 and getAndIncrement hands out each one once per plugin instance.
   */
  private val nextScrollRequestId = AtomicInteger(1)
  /**
   * Holds the context of each scroll posted through JNI until its result arrives; entries leave on
   * result, on a failed post, or all at once on detach.
   */
  private val pendingScrolls = ConcurrentHashMap<Int, PendingScroll>()
  /**
   * Signed pixels Flutter consumed on the latest scroll; with zeroConsumedScrollCount it feeds
   * adjustCanScrollResult.
   */
  @Volatile
  private var lastConsumedScrollY = 0
  @Volatile
  private var zeroConsumedScrollCount = 0
  /**
   * Each screenshot broadcast starts a fresh session: first-scroll flag, consumption counters and
   * overlay offset are reset, then Dart is asked for state with startScreenshot true.
   */
  private val screenshotReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      log("screenshot broadcast: ${intent?.action}")
      firstScrollAfterScreenshot = true
      resetScrollSession()
      controlView?.resetScrollY()
      requestDartScrollState(1, true)
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Static callbacks from native code reach the plugin only through activePlugin; a later engine
    // attach replaces it.
    activePlugin = this
    NativeLongScreenshotJni.isLoaded()
    channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
      it.setMethodCallHandler(this)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
    // Cleared only if still this instance, so detaching an older engine does not cut off a newer
    // plugin.
    if (activePlugin === this) activePlugin = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Deferred to a later main-thread turn through the decor view, so setup runs after this attach
    // call returns.
    binding.activity.window.decorView.post {
      installControlView()
      registerScreenshotReceiver()
      registerDebugReceiver()
    }
  }

  override fun onDetachedFromActivityForConfigChanges() = detachActivity()

  /**
   * Repeats full setup; installControlView returns early if the overlay is still in the same root.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() = detachActivity()

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        "updateScrollState" -> {
          updateCachedScrollState(call.arguments)
          result.success(null)
        }
        "resetControlView" -> {
          firstScrollAfterScreenshot = true
          resetScrollSession()
          controlView?.resetScrollY()
          result.success(null)
        }
        else -> result.notImplemented()
      }
    } catch (t: Throwable) {
      Log.e(TAG, "method call failed", t)
      result.error("miui_long_screenshot_error", t.message, null)
    }
  }

  /**
   * Dart-target check first, then the JNI path, and the method channel only when the JNI post is
   * refused.
   */
  override fun scrollByFromMiui(x: Int, y: Int, controlScrollYBefore: Int, source: String) {
    // The first-scroll flag is consumed even when the scroll is then dropped.
    val firstScroll = firstScrollAfterScreenshot
    if (firstScroll) firstScrollAfterScreenshot = false
    // Without a Dart target the overlay is put back to its pre-scroll offset, so the request has
    // no visible effect.
    if (!dartTargetReady) {
      controlView?.syncScrollY(controlScrollYBefore)
      return
    }
    val start = SystemClock.uptimeMillis()
    if (NativeLongScreenshotJni.isLoaded()) {
      val requestId = nextScrollRequestId.getAndIncrement()
      // Stored before posting so the result, looked up by id in handleNativeScrollResult, can find
      // its entry.
      pendingScrolls[requestId] = PendingScroll(x, y, controlScrollYBefore, source, firstScroll, start)
      if (NativeLongScreenshotJni.requestScrollBy(x, y, requestId)) {
        perf("scroll source=$source x=$x y=$y path=ffi_post requestId=$requestId cost=${SystemClock.uptimeMillis() - start}ms")
        return
      }
      // Post refused: the entry is dropped so it cannot match a later result, and the scroll falls
      // through to the method channel.
      pendingScrolls.remove(requestId)
    }
    scrollByWithMethodChannel(x, y, controlScrollYBefore, source, firstScroll, start)
  }

  /**
   * Fires an asynchronous refresh and answers at once from the cache; positive direction reads the
   * down flag, any other reads the up flag.
   */
  override fun canScrollVerticallyFromDart(direction: Int): Boolean {
    val start = SystemClock.uptimeMillis()
    requestDartScrollState(direction, false)
    val canScroll = adjustCanScrollResult(direction, if (direction > 0) cachedCanScrollDown else cachedCanScrollUp)
    perf("canScroll dir=$direction result=$canScroll path=ffi_cached nativeLoaded=${NativeLongScreenshotJni.isLoaded()} ready=$dartTargetReady cost=${SystemClock.uptimeMillis() - start}ms")
    return canScroll
  }

  override val drawingCacheTarget: View?
    get() = targetViewRef?.get()

  private fun installControlView() {
    // Both lookups bail out quietly, leaving no overlay, if the activity or its content root is
    // missing.
    val currentActivity = activity ?: return
    val root = currentActivity.findViewById<ViewGroup>(android.R.id.content) ?: return
    // Already in this root: skipped, so reattaching does not stack a second overlay.
    if (controlView?.parent === root) return
    // Searched before the overlay is added; the weak reference does not keep the view alive after
    // the activity goes.
    findFlutterContentView(root)?.let { targetViewRef = WeakReference(it) }
    val view = MiuiLongScreenshotControlView(currentActivity, this)
    // Fills the whole content root so it sits above the Flutter view.
    root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    controlView = view
    perf("install controlView nativeLoaded=${NativeLongScreenshotJni.isLoaded()} root=${root.width}x${root.height}")
    requestDartScrollState(1, true)
  }

  private fun uninstallControlView() {
    val view = controlView ?: return
    (view.parent as? ViewGroup)?.removeView(view)
    controlView = null
    targetViewRef = null
  }

  private fun registerScreenshotReceiver() {
    val currentActivity = activity ?: return
    val filter = IntentFilter()
    SCREENSHOT_ACTIONS.forEach(filter::addAction)
    runCatching {
      // API 33 and later need an explicit export flag; failures of either call are logged, not
      // thrown.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        currentActivity.registerReceiver(screenshotReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        currentActivity.registerReceiver(screenshotReceiver, filter)
      }
    }.onFailure { Log.e(TAG, "register screenshot receiver failed", it) }
  }

  private fun unregisterScreenshotReceiver() {
    // runCatching absorbs the IllegalArgumentException thrown when the receiver was never
    // registered.
    activity?.let { runCatching { it.unregisterReceiver(screenshotReceiver) } }
  }

  // ── ADB debug receiver ──────────────────────────────────────────────
  // Only senders holding DUMP reach it: adb's shell holds it, other apps don't.

  private val debugReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Commands run only if the token extra equals DEBUG_TOKEN; a missing intent or token is
      // logged and dropped.
      val token = intent?.getStringExtra("token")
      if (intent == null || token != DEBUG_TOKEN) {
        perf("adb denied action=${intent?.action}")
        return
      }
      // Negative delays count as 0; e.g. delayMs=500 runs the command on the main handler 500 ms
      // later.
      val delayMs = intent.getIntExtra("delayMs", 0).coerceAtLeast(0)
      if (delayMs > 0) {
        perf("adb schedule cmd=${intent.getStringExtra("cmd")} delayMs=$delayMs")
        mainHandler.postDelayed({ handleDebugCommand(intent) }, delayMs.toLong())
        return
      }
      handleDebugCommand(intent)
    }
  }

  private fun registerDebugReceiver() {
    val currentActivity = activity ?: return
    val filter = IntentFilter().apply { addAction(DEBUG_ACTION) }
    runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Senders must hold DUMP; the receiver is exported on API 33 and later so a shell
        // broadcast can reach it.
        currentActivity.registerReceiver(debugReceiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)
      } else {
        currentActivity.registerReceiver(debugReceiver, filter, Manifest.permission.DUMP, null)
      }
      perf("adb debug receiver registered action=$DEBUG_ACTION")
    }.onFailure { Log.e(TAG, "register adb debug receiver failed", it) }
  }

  private fun unregisterDebugReceiver() {
    activity?.let { runCatching { it.unregisterReceiver(debugReceiver) } }
  }

  /**
   * scroll and scrollTo drive the overlay directly, with defaults x 0 and y 800; reset matches the
   * screenshot broadcast plus a state log; state only logs and refreshes.
   */
  private fun handleDebugCommand(intent: Intent) {
    val cmd = intent.getStringExtra("cmd")
    when (cmd) {
      "scroll" -> {
        val x = intent.getIntExtra("x", 0)
        val y = intent.getIntExtra("y", 800)
        val view = controlView
        if (view == null) { perf("adb scroll ignored controlView=null"); return }
        perf("adb scroll request x=$x y=$y beforeY=${view.scrollY}")
        view.scrollBy(x, y)
      }
      "scrollTo" -> {
        val x = intent.getIntExtra("x", 0)
        val y = intent.getIntExtra("y", 800)
        val view = controlView
        if (view == null) { perf("adb scrollTo ignored controlView=null"); return }
        perf("adb scrollTo request x=$x y=$y beforeY=${view.scrollY}")
        view.scrollTo(x, y)
      }
      "reset" -> {
        firstScrollAfterScreenshot = true
        resetScrollSession()
        controlView?.resetScrollY()
        logDebugState("adb_reset")
        requestDartScrollState(1, true)
      }
      "state" -> {
        logDebugState("adb_state")
        requestDartScrollState(1, true)
      }
      else -> perf("adb unknown cmd=$cmd")
    }
  }

  private fun logDebugState(source: String) {
    val view = controlView
    perf("debug source=$source nativeLoaded=${NativeLongScreenshotJni.isLoaded()} ready=$dartTargetReady pending=${pendingScrolls.size} down=$cachedCanScrollDown up=$cachedCanScrollUp first=$firstScrollAfterScreenshot controlY=${view?.scrollY} controlSize=${view?.width}x${view?.height} lastConsumed=$lastConsumedScrollY zeroCount=$zeroConsumedScrollCount")
  }

  /**
   * Fallback scroll path: Dart answers with a map that supplies both the consumed pixels and new
   * scroll flags.
   */
  private fun scrollByWithMethodChannel(
    x: Int, y: Int, controlScrollYBefore: Int, source: String, firstScroll: Boolean, start: Long
  ) {
    channel?.invokeMethod("scrollBy", mapOf("x" to x, "y" to y), object : MethodChannel.Result {
      override fun success(result: Any?) {
        consumedNativeY(result)?.let {
          updateScrollConsumption(it)
          // Consumed pixels are applied to the pre-scroll offset and clamped at 0: before 300,
          // consumed -500 gives 0.
          controlView?.syncScrollY((controlScrollYBefore + it).coerceAtLeast(0))
        }
        updateCachedScrollState(result)
        // Sleeps on the thread running this callback and returns the sleep length for the log
        // line.
        val stabilize = stabilizeAfterFlutterScroll(firstScroll)
        perf("scroll source=$source x=$x y=$y consumedY=${consumedNativeY(result)} path=method_channel first=$firstScroll stabilize=${stabilize}ms canDown=$cachedCanScrollDown controlY=${controlView?.scrollY} zeroCount=$zeroConsumedScrollCount cost=${SystemClock.uptimeMillis() - start}ms")
      }
      // Failures are only logged; the overlay offset and cached flags stay as they were.
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        log("scrollBy error: $errorCode $errorMessage")
      }
      override fun notImplemented() { log("scrollBy not implemented") }
    })
  }

  private fun requestDartScrollState(direction: Int, startScreenshot: Boolean) {
    // The JNI post is tried even without a Dart target; the method channel is used only when a
    // target is known and the channel exists.
    if (NativeLongScreenshotJni.requestCanScrollVertically(direction, startScreenshot)) {
      perf("requestState dir=$direction start=$startScreenshot path=ffi_post down=$cachedCanScrollDown up=$cachedCanScrollUp")
      return
    }
    if (!dartTargetReady || channel == null) return
    val start = SystemClock.uptimeMillis()
    channel?.invokeMethod("canScrollVertically", mapOf(
      "direction" to direction, "startScreenshot" to startScreenshot
    ), object : MethodChannel.Result {
      override fun success(result: Any?) {
        updateCachedScrollState(result)
        perf("requestState dir=$direction start=$startScreenshot down=$cachedCanScrollDown up=$cachedCanScrollUp cost=${SystemClock.uptimeMillis() - start}ms")
      }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        log("canScrollVertically error: $errorCode $errorMessage")
      }
      override fun notImplemented() { log("canScrollVertically not implemented") }
    })
  }

  private fun updateCachedScrollState(result: Any?) {
    // Non-map results are ignored, and a missing or non-boolean key keeps the current cached
    // value.
    val data = result as? Map<*, *> ?: return
    updateCachedScrollStateFromNative(
      dartTargetReady = data["hasTarget"] as? Boolean ?: dartTargetReady,
      canScrollDown = data["canScrollDown"] as? Boolean ?: cachedCanScrollDown,
      canScrollUp = data["canScrollUp"] as? Boolean ?: cachedCanScrollUp
    )
    logFlutterScrollMetrics(data)
  }

  private fun updateCachedScrollStateFromNative(
    dartTargetReady: Boolean, canScrollDown: Boolean, canScrollUp: Boolean
  ) {
    this.dartTargetReady = dartTargetReady
    // Only the down flag passes through adjustCanScrollResult; the up flag is stored as given.
    cachedCanScrollDown = adjustCanScrollResult(1, canScrollDown)
    cachedCanScrollUp = canScrollUp
  }

  private fun consumedNativeY(result: Any?): Int? =
    ((result as? Map<*, *>)?.get("consumedNativeY") as? Number)?.toInt()

  private fun logFlutterScrollMetrics(result: Map<*, *>) {
    // Metrics are logged only when the map carries requestedNativeY.
    val requestedY = (result["requestedNativeY"] as? Number)?.toInt() ?: return
    perf("flutterMetrics reqY=$requestedY consumedY=${number(result, "consumedNativeY")} dpr=${number(result, "devicePixelRatio")} factor=${number(result, "scrollFactor")} before=${number(result, "beforePixels")} target=${number(result, "targetPixels")} after=${number(result, "afterPixels")} delta=${number(result, "logicalDelta")} consumedLogical=${number(result, "consumedLogicalY")} max=${number(result, "maxPixels")} skip=${result["skipReason"]}")
  }

  /**
   * Context kept for one JNI scroll round trip; startMs lets the result log report total cost.
   */
  data class PendingScroll(
    val x: Int, val y: Int, val controlScrollYBefore: Int,
    val source: String, val firstScroll: Boolean, val startMs: Long
  )

  companion object {
    private const val TAG = "MIUI_LONG_SCREENSHOT"
    private const val CHANNEL = "miui_long_screenshot"
    private const val DEBUG_ACTION = "io.github.devuser.miui_long_screenshot.DEBUG"
    private const val DEBUG_TOKEN = "miui-long-screenshot-adb"
    /**
     * Sleep after the first scroll of a session (64 ms) and after later ones (16 ms);
     * MIN_CONSUMED_SCROLL_Y is the pixel threshold for a scroll that counts as doing nothing.
     */
    private const val FIRST_SCROLL_STABILIZE_MS = 64L
    private const val MIN_CONSUMED_SCROLL_Y = 2
    private const val SCROLL_STABILIZE_MS = 16L
    private const val ENABLE_PERF_LOG = true
    @Volatile
    private var activePlugin: MiuiLongScreenshotPlugin? = null

    /**
     * Every action in this list goes into the screenshot receiver's filter.
     */
    private val SCREENSHOT_ACTIONS = listOf(
      "android.intent.action.SCREENSHOT",
      "miui.intent.TAKE_SCREENSHOT",
      "com.miui.gallery.intent.action.SCREENSHOT",
      "com.miui.screenshot.action.SCREENSHOT",
    )

    // Bit 0 of the encoded result: the target can still scroll down.
    private fun decodeCanScrollDown(encodedResult: Int): Boolean = (encodedResult and 1) == 1

    // Bit 1 of the encoded result is the sign, the bits above it the consumed magnitude.
    private fun decodeConsumedScrollY(encodedResult: Int): Int {
      // ushr keeps the top bit as magnitude: 401 gives magnitude 100, bit 1 clear, so +100, and
      // bit 0 set means can scroll down; 10 gives -2.
      val magnitude = encodedResult ushr 2
      return if ((encodedResult and 2) == 2) -magnitude else magnitude
    }

    /**
     * Floats and doubles print with two decimals, other numbers as they are, and anything else as
     * "null".
     */
    private fun number(map: Map<*, *>, key: String): String =
      when (val value = map[key]) {
        is Float -> "%.2f".format(value)
        is Double -> "%.2f".format(value)
        is Number -> value.toString()
        else -> "null"
      }

    private fun perf(message: String) {
      if (ENABLE_PERF_LOG) Log.d(PERF_TAG, message)
    }

    @JvmStatic
    fun handleDartScrollResult(requestId: Int, encodedResult: Int) {
      // Posts to the main handler so pendingScrolls and the overlay are handled there; results are
      // dropped when no plugin is active.
      val plugin = activePlugin ?: return
      plugin.mainHandler.post {
        plugin.handleNativeScrollResult(requestId, encodedResult)
      }
    }

    @JvmStatic
    fun updateCachedScrollStateFromDart(
      hasTarget: Boolean, canScrollDown: Boolean, canScrollUp: Boolean
    ) {
      // Runs on the caller's thread without posting; it does nothing when no plugin is active.
      activePlugin?.updateCachedScrollStateFromNative(hasTarget, canScrollDown, canScrollUp)
    }
  }

  /**
   * Only a down answer of false is overridden: e.g. last consumed 120 px with zeroCount 0 still
   * reports true, but after a 1 px scroll zeroCount is 1 and it reports false.
   */
  private fun adjustCanScrollResult(direction: Int, canScroll: Boolean): Boolean {
    return if (direction > 0 && !canScroll) {
      abs(lastConsumedScrollY) > MIN_CONSUMED_SCROLL_Y && zeroConsumedScrollCount == 0
    } else {
      canScroll
    }
  }

  private fun updateScrollConsumption(consumedNativeY: Int) {
    lastConsumedScrollY = consumedNativeY
    // Counts consecutive scrolls consuming at most 2 px either way; any larger consumption resets
    // the count to 0.
    if (abs(consumedNativeY) <= MIN_CONSUMED_SCROLL_Y) zeroConsumedScrollCount++ else zeroConsumedScrollCount = 0
  }

  private fun resetScrollSession() { lastConsumedScrollY = 0; zeroConsumedScrollCount = 0 }

  private fun stabilizeAfterFlutterScroll(firstScroll: Boolean): Long {
    val sleep = if (firstScroll) FIRST_SCROLL_STABILIZE_MS else SCROLL_STABILIZE_MS
    if (sleep > 0) SystemClock.sleep(sleep)
    return sleep
  }

  private fun handleNativeScrollResult(requestId: Int, encodedResult: Int) {
    // Unknown ids, such as those cleared on detach, are logged and ignored.
    val pending = pendingScrolls.remove(requestId)
    if (pending == null) {
      perf("scroll result ignored requestId=$requestId reason=no_pending")
      return
    }
    val consumedY = decodeConsumedScrollY(encodedResult)
    updateScrollConsumption(consumedY)
    // Offset works as in the method-channel path: before 200, consumed 150 gives 350.
    val targetY = (pending.controlScrollYBefore + consumedY).coerceAtLeast(0)
    controlView?.syncScrollY(targetY)
    cachedCanScrollDown = adjustCanScrollResult(1, decodeCanScrollDown(encodedResult))
    // The up flag comes from the new overlay offset, not from Dart: a target of 0 means no
    // scrolling up.
    cachedCanScrollUp = targetY > 0
    val stabilize = stabilizeAfterFlutterScroll(pending.firstScroll)
    perf("scroll source=${pending.source} x=${pending.x} y=${pending.y} consumedY=$consumedY canDown=$cachedCanScrollDown path=ffi_callback first=${pending.firstScroll} stabilize=${stabilize}ms controlY=${controlView?.scrollY} zeroCount=$zeroConsumedScrollCount cost=${SystemClock.uptimeMillis() - pending.startMs}ms")
  }

  private fun findFlutterContentView(container: ViewGroup): View? {
    // Returns the first child that is not an overlay in child order, or null if there is none.
    for (i in 0 until container.childCount) {
      val child = container.getChildAt(i)
      if (child !is MiuiLongScreenshotControlView) return child
    }
    return null
  }

  private fun detachActivity() {
    // activity is cleared last, because both unregister calls reach the receivers through it.
    uninstallControlView(); unregisterScreenshotReceiver(); unregisterDebugReceiver()
    pendingScrolls.clear(); activity = null
  }

  /**
   * Returns Log.d's result so the body stays a single expression.
   */
  private fun log(message: String): Int = Log.d(TAG, message)
}
