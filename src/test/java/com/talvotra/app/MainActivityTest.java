/*
 * Tests the platform channels that a launched MainActivity serves to Dart: battery exemption,
 * picture-in-picture, device class and identity, brightness and volume, the external player, and
 * clean-up across the lifecycle. Each test sets up the activity, sends calls to the engine's Dart
 * executor through Reply, and checks the answer or the intents the activity started. The handles
 * helper registers an activity and intent filter in Robolectric's package manager so that intent
 * resolution finds an app. With checkActivities on, starting an intent that nothing handles fails
 * as it would on a device. Events collects what an event channel streams.
 */
package com.talvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import app.recording.ChannelRetry;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    private ShadowPackageManager packages;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        packages = shadowOf(activity.getPackageManager());
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // registered activity resolves, which is what makes the unavailable paths below reachable.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private Reply call(String channel, String method, Object args) {
        return Reply.call(dart, channel, method, args);
    }

    /**
     * Registers pkg.Viewer with a filter for the action plus an optional scheme and MIME type.
     * CATEGORY_DEFAULT is added because implicit startActivity intents only match filters that
     * list it.
     */
    private void handles(String pkg, String action, String scheme, String type) throws Exception {
        ComponentName name = new ComponentName(pkg, pkg + ".Viewer");
        packages.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        packages.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void batteryAnswersExemptionAndFallsBackToDetailsThenUnavailable() throws Exception {
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(true, call("talvotra/battery", "isIgnoring", null).value);

        // With no settings screen registered, every attempt fails and the answer is
        // BATTERY_SETTINGS_UNAVAILABLE.
        Reply none = call("talvotra/battery", "openSettings", null);
        assertEquals("BATTERY_SETTINGS_UNAVAILABLE", none.code);

        // Only the app details screen exists, so that fallback opens and the call succeeds without
        // a code.
        handles("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package", null);
        Reply details = call("talvotra/battery", "openSettings", null);
        assertTrue(details.done && details.code == null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the battery-optimization list also resolves, it is opened in preference to the
        // details screen, which shows the order tried.
        handles("com.android.settings", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null, null);
        call("talvotra/battery", "openSettings", null);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pipEntersOnlyWithFeatureAndOffTelevisionAndStreamsChanges() {
        // Without the picture-in-picture feature, both support and entry answer false.
        assertEquals(false, call("talvotra/pip", "isPipSupported", null).value);
        assertEquals(false, call("talvotra/pip", "enterPip", null).value);

        packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, call("talvotra/pip", "isPipSupported", null).value);
        // Auto-enter is armed here, so the user leaving the activity is what moves it into
        // picture-in-picture.
        call("talvotra/pip", "setAutoEnter", true);
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());

        List<Object> events = new ArrayList<>();
        // Mode changes reach Dart as booleans on the pip_mode event channel, in the order they
        // happen.
        dart.listenFromDart("talvotra/pip_mode", null, new Events(events));
        activity.onPictureInPictureModeChanged(true, new Configuration());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(List.of(true, false), events);

        // In television UI mode, entry is refused even though the feature is present.
        television();
        assertEquals(false, call("talvotra/pip", "enterPip", null).value);
    }

    private void television() {
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void deviceClassAndIdentity() {
        assertEquals(false, call("talvotra/device_class", "isTelevision", null).value);
        television();
        assertEquals(true, call("talvotra/device_class", "isTelevision", null).value);

        // An empty Android ID answers success with a null value, not an error.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        Reply empty = call("talvotra/device_identity", "getAndroidId", null);
        assertTrue(empty.done && empty.value == null && empty.code == null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", call("talvotra/device_identity", "getAndroidId", null).value);
    }

    @Test
    public void deviceOutputReadsAndSetsBrightnessAndVolume() {
        // The system setting runs from 0 to 255, so 51 reads as 51 / 255 = 0.2.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2, (Double) call("talvotra/device_output", "getBrightness", null).value, 1e-6);
        // A request for 0.0 reads back as 0.01, not 0. Clearing the override returns to the
        // system's 0.2.
        call("talvotra/device_output", "setBrightness", 0.0);
        assertEquals(0.01, (Double) call("talvotra/device_output", "getBrightness", null).value, 1e-6);
        call("talvotra/device_output", "clearBrightnessOverride", null);
        assertEquals(0.2, (Double) call("talvotra/device_output", "getBrightness", null).value, 1e-6);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 0.5 is applied as round(0.5 × max) steps of the music stream. With a max of 15
        // that is 8, read back as 8 / 15 ≈ 0.533.
        call("talvotra/device_output", "setVolume", 0.5);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(0.5 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((double) Math.round(0.5 * max) / max, (Double) call("talvotra/device_output", "getVolume", null).value, 1e-6);
    }

    @Test
    public void externalPlayerLaunchesStreamThroughChooserAndAnswersOnReturn() throws Exception {
        // The chooser is registered under the android package so the launch passes the resolution
        // check.
        handles("android", Intent.ACTION_CHOOSER, null, null);
        Reply reply = call("talvotra/external_player", "launch",
                Map.of("url", "https://example.test/live.m3u8", "userAgent", "UA", "headers", Map.of("X-A", "1")));
        // The launch stays open until the player returns, and a second launch in the meantime is
        // answered BUSY.
        assertFalse(reply.done);
        assertTrue(call("talvotra/external_player", "launch", Map.of("url", "https://example.test/b")).code.equals("BUSY"));

        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the VIEW intent, which carries the URL as data, the user agent under
        // http-user-agent, and the headers as one flat array of name then value.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.test/live.m3u8", view.getDataString());
        assertEquals("UA", view.getStringExtra("http-user-agent"));
        assertEquals(List.of("X-A", "1"), List.of(view.getStringArrayExtra("headers")));

        // The returned extras position, extra_duration and end_by are answered as positionMs,
        // durationMs and endBy.
        Intent back = new Intent().putExtra("position", 4200).putExtra("extra_duration", 90000L).putExtra("end_by", "user");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, back);
        assertEquals(Map.of("positionMs", 4200, "durationMs", 90000, "endBy", "user"), reply.value);
    }

    @Test
    public void externalPlayerRefusesBadUrlsAndMissingApps() throws Exception {
        // A missing URL, an ftp URL, and a file URL in getFilesDir, outside the recordings
        // directory used in the next test, all answer BAD_ARGS.
        assertEquals("BAD_ARGS", call("talvotra/external_player", "launch", Map.of()).code);
        assertEquals("BAD_ARGS", call("talvotra/external_player", "launch", Map.of("url", "ftp://host/x.ts")).code);
        File outside = new File(activity.getFilesDir(), "0001.ts");
        assertEquals("BAD_ARGS", call("talvotra/external_player", "launch", Map.of("url", outside.toURI().toString())).code);

        // rtsp passes the URL check. A named package that is not installed answers NOT_INSTALLED,
        // with the package name as details.
        Reply missing = call("talvotra/external_player", "launch", Map.of("url", "rtsp://cam/1", "package", "org.player"));
        assertEquals("NOT_INSTALLED", missing.code);
        assertEquals("org.player", missing.details);
    }

    @Test
    public void externalPlayerSharesRecordingThroughFileProviderWithReadGrant() throws Exception {
        // getDir("flutter") yields the app_flutter directory, so the recording sits in
        // app_flutter/recordings.
        File dir = new File(activity.getDir("flutter", Context.MODE_PRIVATE), "recordings");
        assertTrue(dir.mkdirs());
        File recording = new File(dir, "0042.ts");
        assertTrue(recording.createNewFile());
        handles("org.player", Intent.ACTION_VIEW, "content", "video/*");

        Reply reply = call("talvotra/external_player", "launch",
                Map.of("url", recording.toURI().toString(), "package", "org.player", "title", "News"));
        // The file URL is turned into a content URI under the app's file provider authority. Read
        // permission is granted as the only flag, and the intent is aimed at the requested
        // package.
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(reply.done);
        assertEquals("content://com.talvotra.app.fileprovider/recordings/0042.ts", view.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        assertEquals("org.player", view.getPackage());
        assertEquals("News", view.getStringExtra("title"));
        // Opening the URI shows that the provider can open the shared file.
        assertNotNull(activity.getContentResolver().openFileDescriptor(view.getData(), "r"));
    }

    @Test
    public void lifecycleRegistersScreenOnReceiverAsksPermissionAndReleasesOnDestroy() {
        // Notification permission is requested during setup.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
        // The screen-on receiver exists only while the activity is started: one after setup, none
        // after pause and stop.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(screenOn).size());
        controller.pause().stop();
        assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(screenOn).size());

        int channels = ChannelRetry.channels.size();
        // The test then listens on events/1 for the player just created.
        call("com.talvotra.app/media3", "create", Map.of());
        List<Object> events = new ArrayList<>();
        dart.listenFromDart("com.talvotra.app/media3/events/1", null, new Events(events));
        call("talvotra/clipboard", "copySensitiveText", Map.of("text", "secret", "purgeDeadline", 1000));
        // Destroying the activity removes one channel from ChannelRetry.channels and ends the
        // player's event stream.
        controller.destroy();
        assertEquals(channels - 1, ChannelRetry.channels.size());
        assertEquals(List.of("end"), events);
        // Two seconds after destroy the copied text is still on the clipboard, so destruction does
        // not clear it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Records what an event channel sends, in order: each value, the code of each error, and "end"
     * when the stream closes.
     */
    private static final class Events implements EventChannel.EventSink {
        private final List<Object> events;

        Events(List<Object> events) {
            this.events = events;
        }

        @Override public void success(Object event) { events.add(event); }
        @Override public void error(String code, String message, Object details) { events.add(code); }
        @Override public void endOfStream() { events.add("end"); }
    }
}
