/*
 * Holds only two private string constants and no methods.
 */
package io.github.pelvovo.miui_long_screenshot;

public final class MiuiLongScreenshotPluginKt {
    private static final String PERF_TAG = "MiuiLongScreenshotPerf";

    private static final String RAW_TAG = "MiuiLongScreenshotRaw";
}
