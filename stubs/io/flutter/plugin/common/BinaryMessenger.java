// Stand-in for Flutter's BinaryMessenger: method calls pass between the sides as objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform side to the Dart side. */
    void send(String channel, MethodCall call);
}
