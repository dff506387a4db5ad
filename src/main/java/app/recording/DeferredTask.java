/*
 * A Runnable whose taskKind selects one of three deferred jobs. Kind 0 delivers a KeySigner
 * response to a MethodChannel.Result. Kind 1 starts a capture engine for a RecordingController.
 * Any other kind calls RecordingForegroundService.runTask. Kind 1 registers the recording channels
 * and the talvotra/app_signature channel on the engine's messenger before running the
 * recordingCaptureMain entrypoint, so both exist before the entrypoint starts.
 */
package app.recording;

import android.content.Context;
import android.util.Log;

import com.talvotra.app.RecordingForegroundService;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.BinaryMessenger;
import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredTask implements Runnable {
    public final int taskKind;
    public final Object payload;
    public final Object target;

    public DeferredTask(int taskKind, Object config, Object target) {
        this.taskKind = taskKind;
        this.payload = config;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.taskKind;
        Object target = this.target;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                MethodChannel.Result channelResult = (MethodChannel.Result) target;
                Object result = payload;
                // A null exception means the payload is a plain value, which is sent as the
                // success result.
                Throwable exception = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                if (exception == null) {
                     channelResult.success(result);
                } else if (exception instanceof NotImplementedError) {
                     channelResult.notImplemented();
                } else if (exception instanceof KeyUnavailableException) {
                     channelResult.error("KEY_MISSING", null, null);
                } else {
                     // Other failures send only the exception's simple class name as the message,
                     // with no details.
                     channelResult.error("KEYSTORE_FAILED", exception.getClass().getSimpleName(), null);
                }
                return;
            case 1:
                RecordingController controller = (RecordingController) payload;
                FlutterLoader request = (FlutterLoader) target;
                // started is cleared first, so even a controller that was stopped in the meantime
                // is no longer marked as starting.
                controller.started = false;
                Context context = controller.appContext;
                // A controller stopped before this task ran gets no engine.
                if (controller.stopped) {
                    return;
                }
                Context appContext = context;
                FlutterEngine captureEngine = new FlutterEngine(appContext);
                // Stored on the controller before any channel is registered.
                controller.session = captureEngine;
                
                HashMap pending = RecordingChannels.pendingResults;
                DartExecutor engine = captureEngine.getDartExecutor();
                BinaryMessenger messenger = engine.getBinaryMessenger();
                Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");
                Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
                // The FlushRecordingsTask refers to the controller's onReady method; the channel
                // returned by register is kept on the controller.
                controller.channel = RecordingChannels.register(messenger, appContext, new FlushRecordingsTask(0, (Object) controller, RecordingController.class, "onReady", "onReady()V", 0, 0));
                
                BinaryMessenger messenger2 = engine.getBinaryMessenger();
                Intrinsics.checkNotNullExpressionValue(messenger2, "getBinaryMessenger(...)");
                Context appContext2 = appContext.getApplicationContext();
                io.flutter.plugin.common.MethodChannel methodChannel = new io.flutter.plugin.common.MethodChannel(messenger2, "talvotra/app_signature");
                // Uses an AlarmHandler built on the application context to answer calls on this
                // channel.
                methodChannel.setMethodCallHandler(new AlarmHandler(appContext2, 2));
                
                // Runs last, once every channel exists; the bundle path comes from the request.
                engine.executeDartEntrypoint(new DartExecutor.DartEntrypoint(request.findAppBundlePath(), "recordingCaptureMain"));
                Log.i("RecordingCaptureEngine", "capture engine started");
                return;
            default:
                RecordingForegroundService recordingTask = (RecordingForegroundService) payload;
                ScheduledEntry task = (ScheduledEntry) target;
                RecordingForegroundService.runTask(recordingTask, task);
        }
    }
}
