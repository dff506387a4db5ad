/*
 * Adapts one Flutter method-call handler interface to MainActivity's channel handlers: each
 * instance is fixed at construction to one index and forwards every call and its result to the
 * handler for that index on the stored activity.
 */
package app.recording;

import com.talvotra.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ChannelHandler implements MethodChannel.MethodCallHandler {
    public final int index;
    public final MainActivity activity;

    public ChannelHandler(MainActivity mainActivity, int index) {
        this.index = index;
        this.activity = mainActivity;
    }

    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Indexes 0 to 4 pick a specific handler; any other value, negative or above 4, goes to
        // handleTelevisionCall. Example: index 3 routes to handlePipCall.
        switch (this.index) {
            case 0:
                this.activity.handleAndroidIdCall(call, result);
                return;
            case 1:
                this.activity.handleDisplayVolumeCall(call, result);
                return;
            case 2:
                this.activity.handleBatteryCall(call, result);
                return;
            case 3:
                this.activity.handlePipCall(call, result);
                return;
            case 4:
                this.activity.handleExternalPlayerCall(call, result);
                return;
            default:
                this.activity.handleTelevisionCall(call, result);
                return;
        }
    }
}
