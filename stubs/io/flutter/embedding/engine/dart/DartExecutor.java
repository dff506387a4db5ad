/*
 * Stand-in for the Flutter embedding's DartExecutor, which is also the engine's BinaryMessenger.
 * No Dart VM runs here: Dart's part is played from outside (the start's console, or a test) through
 * callFromDart, listenFromDart and cancelFromDart, and the app's calls toward Dart go to `dart`.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class DartExecutor implements BinaryMessenger {
    /** Receives the app's calls toward Dart. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    /** Told of each entrypoint that starts, so that whoever plays Dart can take the engine up. */
    public static BiConsumer<DartExecutor, DartEntrypoint> onEntrypoint;

    /** Who answers the app's calls; null answers notImplemented, as a Dart side without handler. */
    public DartSide dart;

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, Sink> activeSinks = new HashMap<>();
    private boolean isExecutingDart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public boolean isExecutingDart() {
        return isExecutingDart;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        executeDartEntrypoint(dartEntrypoint, null);
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        if (isExecutingDart) return;
        isExecutingDart = true;
        if (onEntrypoint != null) onEntrypoint.accept(this, dartEntrypoint);
    }

    /** The engine is gone: no handler is reached any more. */
    public void detach() {
        methodHandlers.clear();
        streamHandlers.clear();
        activeSinks.clear();
        dart = null;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
            activeSinks.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result == null ? new Reply(new Ignored()) : new Reply(result);
        if (dart == null) reply.notImplemented();
        else dart.onMethodCall(channel, call, reply);
    }

    /** Dart calls a method; the reply comes whenever the app answers it. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        Reply once = new Reply(reply);
        if (handler == null) {
            once.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, StandardMessageCodec.normalize(arguments)), once);
        } catch (RuntimeException e) {
            once.error("error", e.getMessage(), null);
        }
    }

    /** Dart listens on an event channel; a listen while one is active cancels that one first. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("error", "No stream handler on " + channel, null);
            return;
        }
        if (activeSinks.remove(channel) != null) handler.onCancel(null);
        Sink sink = new Sink(channel, events);
        activeSinks.put(channel, sink);
        try {
            handler.onListen(StandardMessageCodec.normalize(arguments), sink);
        } catch (RuntimeException e) {
            activeSinks.remove(channel);
            events.error("error", e.getMessage(), null);
        }
    }

    /** Dart stops listening; events the app sends after this are dropped. */
    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (activeSinks.remove(channel) != null && handler != null) handler.onCancel(StandardMessageCodec.normalize(arguments));
    }

    /** Passes one answer on, in the codec's types; a second answer is refused as by the engine. */
    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private boolean done;

        Reply(MethodChannel.Result target) {
            this.target = target;
        }

        private void once() {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }

        @Override
        public void success(Object result) {
            once();
            target.success(StandardMessageCodec.normalize(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            once();
            target.error(errorCode, errorMessage, StandardMessageCodec.normalize(errorDetails));
        }

        @Override
        public void notImplemented() {
            once();
            target.notImplemented();
        }
    }

    private static final class Ignored implements MethodChannel.Result {
        @Override public void success(Object result) {}
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
        @Override public void notImplemented() {}
    }

    /** The sink of one listen: it delivers while it is the channel's active sink and not ended. */
    private final class Sink implements EventChannel.EventSink {
        private final String channel;
        private final EventChannel.EventSink events;
        private boolean ended;

        Sink(String channel, EventChannel.EventSink events) {
            this.channel = channel;
            this.events = events;
        }

        private boolean live() {
            return !ended && activeSinks.get(channel) == this;
        }

        @Override
        public void success(Object event) {
            if (live()) events.success(StandardMessageCodec.normalize(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (live()) events.error(errorCode, errorMessage, StandardMessageCodec.normalize(errorDetails));
        }

        @Override
        public void endOfStream() {
            if (!live()) return;
            ended = true;
            events.endOfStream();
        }
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
