/*
 * Branches on the broadcast action, checks one boolean flag and, if it is set, starts the app's
 * launch activity. Both branches repeat the same launch steps and differ only in the flag key.
 */
package com.talvotra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Launches the app after boot or when the screen turns on, if the matching
 * startup flag is set.
 *
 * The flags are read directly from the "FlutterSharedPreferences" file,
 * where Flutter stores them with a "flutter." prefix.
 *
 * Both BOOT_COMPLETED and QUICKBOOT_POWERON count as boot.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored before any preferences are opened.
        if (action == null) return;

        SharedPreferences fp =
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        boolean launched = switch (action) {
            case Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON" -> {
                // A missing flag reads as false, so nothing launches until the flag has been
                // stored as true.
                if (!fp.getBoolean("flutter.startup.autoStartOnBoot", false)) yield false;
                Intent launch = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and then nothing is started.
                if (launch == null) yield false;
                // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK,
                // because there is no calling task to join.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
                yield true;
            }
            case Intent.ACTION_SCREEN_ON -> {
                if (!fp.getBoolean("flutter.startup.autoStartOnWake", false)) yield false;
                Intent launch = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                if (launch == null) yield false;
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
                yield true;
            }
            default -> {
                yield false;
            }
        };
    }
}
