/*
 * Records the outcome of one MethodChannel call made as if from Dart: call() hands a fresh Reply
 * to callFromDart and returns it, and whichever Result callback runs sets done and its own fields.
 * Until an answer arrives, done stays false and every other field keeps its default.
 */
package testing;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/** Dart's side of one method call: what the app answered, once it has. */
public final class Reply implements MethodChannel.Result {
    public boolean done, notImplemented;
    public Object value;
    public String code, message;
    public Object details;

    public static Reply call(DartExecutor dart, String channel, String method, Object args) {
        Reply reply = new Reply();
        dart.callFromDart(channel, method, args, reply);
        return reply;
    }

    @Override public void success(Object result) { done = true; value = result; }

    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
        done = true; code = errorCode; message = errorMessage; details = errorDetails;
    }

    @Override public void notImplemented() { done = true; notImplemented = true; }
}
