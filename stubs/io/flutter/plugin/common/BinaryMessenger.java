/*
 * Stand-in for the Flutter embedding's BinaryMessenger (the engine is not served). Messages stay in
 * this process as Java values, with no codec: the channels below hand their handlers to the
 * messenger, and the messenger hands the app's calls toward Dart to whoever plays Dart.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Installs, or with null removes, the handler of Dart's calls on a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Installs, or with null removes, the handler of Dart's listens on an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Sends the app's call toward Dart; result may be null when no answer is wanted. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result);
}
