/*
 * Loads the miui_long_screenshot native library once when the class initializes and exposes its
 * entry points. The scroll wrappers check the load result and return false without calling native
 * code if loading failed. registerSendPort and initializeApi have no such check.
 */
package io.github.pelvovo.miui_long_screenshot;

import annotations.KeepNative;

@KeepNative
public final class NativeLongScreenshotJni {
    private static final boolean LOADED;

    static {
        // Any Throwable from loading, such as UnsatisfiedLinkError, leaves this false.
        boolean loaded = false;
        try {
            System.loadLibrary("miui_long_screenshot");
            loaded = true;
        } catch (Throwable e) {
            // Library unavailable; native calls stay disabled.
        }
        LOADED = loaded;
    }

    private NativeLongScreenshotJni() {
    }

    public static native void registerSendPort(long port);

    public static native int initializeApi(long api);

    public static boolean isLoaded() {
        return LOADED;
    }

    public static boolean requestCanScrollVertically(int direction, boolean checkTheEnd) {
        // The third native argument is always 0 here.
        return LOADED && nativeCanScrollVertically(direction, checkTheEnd, 0);
    }

    public static boolean requestScrollBy(int x, int y, int requestId) {
        return LOADED && nativeScrollBy(x, y, requestId);
    }

    private static native boolean nativeCanScrollVertically(
            int direction,
            boolean checkTheEnd,
            int unused
    );

    private static native boolean nativeScrollBy(int x, int y, int requestId);
}
