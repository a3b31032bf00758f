/*
 * Stand-in for the Flutter engine's BinaryMessenger, with no codec: whoever plays the engine and
 * the Dart side implements it. It hands each native call to the Dart side and the answer back to
 * the Result, and keeps the handler that each channel set for Dart's calls.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** A native call to Dart on the channel; Dart's answer goes to result. */
    void send(String channel, MethodCall call, MethodChannel.Result result);

    /** The handler of Dart's calls on the channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
