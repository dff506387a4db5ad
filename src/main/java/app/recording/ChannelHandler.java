/*
 * Adapts one Flutter method-call handler interface to MainActivity's static handlers: each
 * instance is fixed at construction to one index and forwards every call and its result to the
 * handler for that index on the stored activity.
 */
package app.recording;

import com.talvotra.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ChannelHandler implements io.flutter.plugin.common.d_2 {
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
                // result must be an io.flutter.plugin.common.a_2 or the cast throws
                // ClassCastException.
                MainActivity.handleAndroidIdCall(this.activity, call, (io.flutter.plugin.common.a_2) result);
                return;
            case 1:
                MainActivity.handleDisplayVolumeCall(this.activity, call, (io.flutter.plugin.common.a_2) result);
                return;
            case 2:
                MainActivity.handleBatteryCall(this.activity, call, (io.flutter.plugin.common.a_2) result);
                return;
            case 3:
                MainActivity.handlePipCall(this.activity, call, (io.flutter.plugin.common.a_2) result);
                return;
            case 4:
                MainActivity.handleExternalPlayerCall(this.activity, call, (io.flutter.plugin.common.a_2) result);
                return;
            default:
                MainActivity.handleTelevisionCall(this.activity, call, (io.flutter.plugin.common.a_2) result);
                return;
        }
    }
}
