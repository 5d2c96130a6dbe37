// Stand-in for Flutter's Dart executor, which plays the Dart side of the channels: callFromDart
// hands a method call to the channel's handler and returns its reply, and the calls that the
// platform side sends to Dart are kept for the caller to read. Objects pass as they are, no codec.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> callsToDart = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        getCallsToDart(channel).add(call);
    }

    /** The calls sent to the Dart side on the channel, oldest first. */
    public List<MethodCall> getCallsToDart(String channel) {
        return callsToDart.computeIfAbsent(channel, name -> new ArrayList<>());
    }

    /** Sends a call from the Dart side; a channel with no handler answers not implemented. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            reply.notImplemented();
        else
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What the platform side answered to one call; "no reply" while it has not answered. */
    public static class Reply implements MethodChannel.Result {
        private String text = "no reply";
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            text = "success: " + result;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            text = "error " + code + ": " + message;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
