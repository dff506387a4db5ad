/*
 * The start. On a phone, Android loads MainActivity and Dart drives its channels. Here Robolectric
 * plays Android and this console plays Dart and the device: it starts MainActivity (SDK 35) to
 * resumed and focused, then reads standard input line by line until it ends and prints one line
 * per thing that happens. The README lists the commands.
 */
package com.talvotra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.talvotra.app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import app.recording.DeviceKeys;
import keystore.AndroidKeyStoreProvider;

/**
 * Runs Session once under JUnit so that Robolectric sets up Android, and turns its outcome into
 * the process exit status.
 */
public final class Console {
    /** What the console prints; the rest of standard output (Robolectric's own notes) is dropped. */
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void main(String[] args) {
        // Swapped before the run so that everything Robolectric prints while starting goes
        // nowhere; the console's own lines use out, which writes straight to the standard output
        // descriptor.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> out.println("failed " + f.getTrace()));
        // Exit status 0 only if Session passed; System.exit also ends the JVM even if threads
        // started by the app are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The clock that the app's and the stand-ins' own code reads is the device's, as on a phone. */
    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = {"com.talvotra.app", "app.recording", "source"})
    public static class Session {
        private final Application app = RuntimeEnvironment.getApplication();
        private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Maps each Dart executor to its engine number. Numbers are assigned in the order
        // entrypoints run, so the first engine started is 1.
        private final Map<DartExecutor, Integer> engines = new LinkedHashMap<>();
        // Keyed "engine channel method". A value is "never", "notImplemented", "error CODE" or a
        // JSON text, as read by dartCall.
        private final Map<String, String> answers = new HashMap<>();
        // One controller per service class name, so later starts of the same service reuse the
        // instance that was already created.
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        // Alarms and permission requests already printed, so show reports each of them only once.
        private final Set<Object> shown = new HashSet<>();
        // Notifications seen at the last look, keyed "tag:id"; a null tag gives "null:id".
        private final Map<String, Notification> posted = new HashMap<>();
        // Lines gathered by settle and show, printed and cleared only by show.
        private final List<String> events = new ArrayList<>();
        private ActivityController<MainActivity> activity;
        // Number of the engine that commands act on; "engine N" changes it.
        private int engine = 1;
        // Incremented before each start command, so start ids run 1, 2, 3 and so on.
        private int startId;
        // Picture-in-picture state seen at the last settle, so the callback is sent only on the
        // change from off to on.
        private boolean inPip;
        private boolean refuseForeground;
        // Last clipboard line reported. It is seeded after startup, so a clip that exists at
        // launch is not reported as a change.
        private String clipboardShown;

        @Test
        public void run() throws Exception {
            device();
            // Installed before the activity is built, so the engine started during setup is caught
            // and numbered too. Calls that engine sends toward Dart go to dartCall with that
            // engine's number.
            DartExecutor.onEntrypoint = (executor, entrypoint) -> {
                // engines only grows, so the size plus one gives each new executor the next unused
                // number.
                int n = engines.size() + 1;
                engines.put(executor, n);
                // The lambda captures n, so each executor keeps its own number no matter which
                // engine is selected later.
                executor.dart = (channel, call, result) -> dartCall(n, channel, call.method, call.arguments, result);
                out.println("engine " + n + " started " + entrypoint.dartEntrypointFunctionName);
            };
            activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
            // From here on, starting an activity for an intent that no registered activity
            // resolves throws. That is why device registers handlers for the settings screens and
            // the chooser.
            shadowOf(app).checkActivities(true);
            settle();
            clipboardShown = clipboard();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until end of input and skips blank lines and lines starting with "#". A
            // failing command is printed and the loop goes on, and settle runs after every
            // command, including failed ones.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                try {
                    command(line.trim());
                } catch (Exception e) {
                    out.println("failed " + line + ": " + e);
                }
                settle();
            }
        }

        /** What the phone holds before the app runs: settings screens, a chooser, a keystore, a signature. */
        private void device() {
            ShadowAlarmManager.setAutoSchedule(true);
            // Installs the keystore provider before any app code can ask for it.
            AndroidKeyStoreProvider.install();
            viewer("com.android.settings", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null);
            viewer("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
            viewer("com.android.settings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package");
            viewer("android", Intent.ACTION_CHOOSER, null);
            // Gives the app's own package signing info with a single signature, which is what code
            // reading its signatures will see.
            PackageInfo own = packages.getInternalMutablePackageInfo(app.getPackageName());
            own.signingInfo = new SigningInfo();
            shadowOf(own.signingInfo).setSignatures(new Signature[] {new Signature("c0ffee")});
        }

        private void viewer(String pkg, String action, String scheme) {
            // Names the handler after the action's hash, so different actions get distinct
            // components in one package and repeated calls for the same action reuse the same
            // name.
            ComponentName name = new ComponentName(pkg, pkg + ".Handler" + Integer.toHexString(action.hashCode()));
            packages.addActivityIfNotPresent(name);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // With a scheme, the filter matches only intents whose data uses it, for example the
            // "package" scheme of the app-details screen.
            if (scheme != null) filter.addDataScheme(scheme);
            try {
                if (action.equals(Intent.ACTION_VIEW)) filter.addDataType("video/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            packages.addIntentFilterForActivity(name, filter);
        }

        private void command(String line) throws Exception {
            // The first word is the command. The rest is split into at most three parts so the
            // last keeps its spaces; for example, "call ch m {"a": 1}" gives ch, m and the JSON
            // {"a": 1} as a[2].
            String[] w = line.split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] a = rest.split(" ", 3);
            // Resolved before the switch, so every command, "engine" included, needs the currently
            // selected engine to exist.
            DartExecutor dart = executor(engine);
            switch (w[0]) {
                case "engine" -> engine = Integer.parseInt(rest);
                // The arguments are optional JSON, and the reply is printed as "reply channel
                // method" followed by the outcome.
                case "call" -> dart.callFromDart(a[0], a[1], a.length > 2 ? fromJson(a[2]) : null, reply("reply " + a[0] + " " + a[1]));
                case "listen" -> dart.listenFromDart(a[0], null, sink(a[0]));
                case "cancel" -> dart.cancelFromDart(a[0], null);
                // The answer applies only to the currently selected engine; a[2] holds the whole
                // remainder, so JSON with spaces survives.
                case "answer" -> answers.put(engine + " " + a[0] + " " + a[1], a[2]);
                case "broadcast" -> {
                    Intent intent = new Intent(a[0]);
                    // The extras JSON is cut from rest just after the action and one space, so
                    // spaces inside it are kept.
                    if (a.length > 1) extras(intent, rest.substring(a[0].length() + 1));
                    app.sendBroadcast(intent);
                }
                case "activity" -> activity(rest);
                case "result" -> {
                    Intent data = new Intent();
                    if (!rest.isEmpty()) extras(data, rest);
                    MainActivity main = activity.get();
                    // Answers the oldest pending start-for-result with RESULT_OK and consumes it;
                    // if none is pending this throws, and run prints it as a failure.
                    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
                }
                // Advances the main looper's clock by that many milliseconds, running every task
                // that falls due.
                case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                case "install" -> {
                    // Registers view handlers in the named package for six schemes, so view and
                    // chooser intents for those links resolve to it.
                    for (String scheme : List.of("http", "https", "rtsp", "rtmp", "content", "file")) viewer(rest, Intent.ACTION_VIEW, scheme);
                }
                case "recording" -> {
                    // Creates an empty file under the app's "flutter" private directory, in
                    // "recordings", and prints its file URI.
                    File file = new File(new File(app.getDir("flutter", Context.MODE_PRIVATE), "recordings"), rest);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    out.println("recording " + Uri.fromFile(file));
                }
                case "prefs" -> {
                    SharedPreferences.Editor edit = app.getSharedPreferences(a[0], Context.MODE_PRIVATE).edit();
                    Object value = fromJson(a[2]);
                    // JSON true or false is stored as a boolean, and a whole number as a long,
                    // since fromJson never returns an Integer. null removes the key, and anything
                    // else, doubles included, is stored as a string. commit writes synchronously.
                    if (value instanceof Boolean b) edit.putBoolean(a[1], b);
                    else if (value instanceof Long n) edit.putLong(a[1], n);
                    else if (value == null) edit.remove(a[1]);
                    else edit.putString(a[1], value.toString());
                    edit.commit();
                }
                case "system" -> system(a[0], a[1]);
                case "show" -> show();
                default -> out.println("unknown " + line);
            }
        }

        private DartExecutor executor(int n) {
            for (Map.Entry<DartExecutor, Integer> e : engines.entrySet()) if (e.getValue() == n) return e.getKey();
            throw new IllegalArgumentException("no engine " + n);
        }

        private void activity(String what) {
            switch (what) {
                // Restarts a stopped activity and resumes it.
                case "start" -> activity.restart().start().resume();
                case "stop" -> activity.pause().stop();
                // Sends the user-leaving hint before pausing, as when the user navigates away,
                // unlike plain stop.
                case "leave" -> activity.userLeaving().pause().stop();
                case "focus" -> activity.windowFocusChanged(true);
                case "unfocus" -> activity.windowFocusChanged(false);
                // Calls the activity's callback directly with an empty Configuration.
                case "pip on", "pip off" -> activity.get().onPictureInPictureModeChanged(what.equals("pip on"), new Configuration());
                case "destroy" -> activity.pause().stop().destroy();
                default -> throw new IllegalArgumentException(what);
            }
        }

        private void system(String fact, String value) {
            // Parsed for every fact, but only the flag facts use it; anything other than "true",
            // in any case, counts as false.
            boolean on = Boolean.parseBoolean(value);
            switch (fact) {
                case "android_id" -> Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, value);
                case "screen_brightness" -> Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Integer.parseInt(value));
                case "television" -> {
                    // Sets both the UI mode and the leanback feature, so either check the app
                    // makes sees the same answer.
                    shadowOf((UiModeManager) activity.get().getSystemService(Context.UI_MODE_SERVICE))
                            .setCurrentModeType(on ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
                    packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, on);
                }
                case "pip_feature" -> packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, on);
                case "ignoring_battery" -> shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                        .setIgnoringBatteryOptimizations(app.getPackageName(), on);
                case "exact_alarms" -> ShadowAlarmManager.setCanScheduleExactAlarms(on);
                case "strongbox" -> packages.setSystemFeature("android.hardware.strongbox_keystore", on);
                // Takes effect from the next start command handled in services().
                case "refuse_foreground" -> refuseForeground = on;
                default -> throw new IllegalArgumentException(fact);
            }
        }

        /** Runs the main looper's due work and what background threads post back, then the services. */
        private void settle() throws Exception {
            // Runs a no-op on DeviceKeys.ioExecutor and waits for it before idling the main
            // looper.
            DeviceKeys.ioExecutor.submit(() -> {}).get();
            // Six rounds, each followed by a 20 ms sleep, give background threads time to post
            // back. Work one round triggers, such as a service starting another, is handled in a
            // later round.
            for (int i = 0; i < 6; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                services();
                notifications();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The system tells the activity when it has entered picture-in-picture.
            boolean pip = activity.get().isInPictureInPictureMode();
            if (pip && !inPip) activity.get().onPictureInPictureModeChanged(true, new Configuration());
            inPip = pip;
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Started and stopped services are created, given their intents and destroyed as Android would. */
        @SuppressWarnings("unchecked")
        private void services() throws ClassNotFoundException {
            Intent intent;
            // Drains the queue of started services. The first start of a class builds and creates
            // its service by reflection, later starts reuse it, and each start gets the next start
            // id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                events.add("service " + describe(intent));
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                // Android refuses a foreground start from the background with this exception.
                shadowOf(service.get()).setThrowInStartForeground(refuseForeground
                        ? new ForegroundServiceStartNotAllowedException("startForeground not allowed from the background") : null);
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // A stop request for a service with no controller is dropped.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) destroy(service);
            }
            // destroy always returns true, so removeIf drops each service that stopped itself; &&
            // keeps services that have not from being destroyed.
            services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && destroy(service));
        }

        private boolean destroy(ServiceController<? extends Service> service) {
            service.destroy();
            events.add("service stopped " + service.get().getClass().getName());
            return true;
        }

        /** Notifications posted (or replaced) and removed since the last look. */
        private void notifications() {
            Map<String, Notification> now = new HashMap<>();
            for (StatusBarNotification sbn : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                // A tag and id pair identifies a notification across looks.
                String key = sbn.getTag() + ":" + sbn.getId();
                now.put(key, sbn.getNotification());
                // Compared by reference, so posting again under the same key with a new
                // Notification is reported again, while the same object is not.
                if (posted.get(key) != sbn.getNotification()) events.add("notification " + describe(sbn.getNotification()));
            }
            posted.forEach((key, n) -> {
                if (!now.containsKey(key)) events.add("notification removed " + describe(n));
            });
            // After removals are reported, the snapshot replaces the previous one for the next
            // look.
            posted.clear();
            posted.putAll(now);
        }

        private String describe(Notification n) {
            // Channel id, then title and text as JSON strings, or null when either is missing.
            return n.getChannelId() + " " + json(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    + " " + json(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        /** The clipboard's label, text and extras, as show prints them. */
        private String clipboard() {
            ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if (clip == null) return "clipboard empty";
            // A TreeMap keeps the keys sorted, so equal clipboards give equal lines and show can
            // compare them as strings.
            Map<String, Object> map = new TreeMap<>();
            map.put("label", clip.getDescription().getLabel());
            map.put("text", clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null);
            PersistableBundle extras = clip.getDescription().getExtras();
            // Extras keys go into the same map beside label and text.
            if (extras != null) for (String key : extras.keySet()) map.put(key, extras.get(key));
            return "clipboard " + json(map);
        }

        private void show() {
            // Drains the started-activities queue, so each started activity is reported once.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) events.add("activity " + describe(started));
            String clip = clipboard();
            // The clipboard line is reported only when it differs from the last one reported.
            if (!clip.equals(clipboardShown)) events.add(clipboardShown = clip);
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                // Prints the alarm's trigger time and the intent saved in its pending intent.
                if (shown.add(alarm)) events.add("alarm " + alarm.triggerAtTime + " " + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
            var permissions = shadowOf(activity.get()).getLastRequestedPermission();
            // Only the latest permission request is checked; an earlier one between two shows is
            // not seen.
            if (permissions != null && shown.add(permissions)) events.add("permission " + json(List.of(permissions.requestedPermissions)));
            // Prints everything settle gathered since the last show, in order, before this show's
            // own lines clear out.
            events.forEach(out::println);
            events.clear();
        }

        private String describe(Intent intent) {
            Map<String, Object> map = new TreeMap<>();
            map.put("action", intent.getAction());
            map.put("data", intent.getDataString());
            map.put("type", intent.getType());
            map.put("flags", intent.getFlags());
            // Falls back to the component's class name when no package is set.
            map.put("package", intent.getPackage() != null ? intent.getPackage()
                    : intent.getComponent() != null ? intent.getComponent().getClassName() : null);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Map<String, Object> values = new TreeMap<>();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // A nested intent is described recursively and kept as a JSON string inside
                    // the outer object.
                    values.put(key, value instanceof Intent inner ? describe(inner) : value);
                }
                map.put("extras", values);
            }
            return json(map);
        }

        private void dartCall(int n, String channel, String method, Object arguments, MethodChannel.Result result) {
            // Every call toward engine n is printed first, whatever the answer turns out to be.
            out.println("dart " + n + " " + channel + " " + method + " " + json(arguments));
            String answer = answers.getOrDefault(n + " " + channel + " " + method, "notImplemented");
            // "never" leaves the result unanswered, so the app keeps waiting; with no stored
            // answer the call gets notImplemented.
            if (answer.equals("never")) return;
            if (answer.equals("notImplemented")) result.notImplemented();
            else if (answer.startsWith("error ")) result.error(answer.substring(6), null, null);
            else result.success(fromJson(answer));
        }

        private MethodChannel.Result reply(String prefix) {
            return new MethodChannel.Result() {
                @Override public void success(Object result) { out.println(prefix + " ok " + json(result)); }
                @Override public void error(String code, String message, Object details) {
                    out.println(prefix + " error " + code + " " + message + " " + json(details));
                }
                @Override public void notImplemented() { out.println(prefix + " notImplemented"); }
            };
        }

        // Prints each event, error and end of stream on this channel, tagged with the channel
        // name.
        private EventChannel.EventSink sink(String channel) {
            return new EventChannel.EventSink() {
                @Override public void success(Object event) { out.println("event " + channel + " " + json(event)); }
                @Override public void error(String code, String message, Object details) {
                    out.println("event " + channel + " error " + code + " " + message + " " + json(details));
                }
                @Override public void endOfStream() { out.println("event " + channel + " end"); }
            };
        }

        private void extras(Intent intent, String text) {
            ((Map<?, ?>) fromJson(text)).forEach((k, v) -> {
                // "long:5" forces a long extra. A whole number that fits an int goes in as an int,
                // for example 7, while 5000000000 stays long. Any other value, including nested
                // maps and lists, goes in as its string form.
                if (v instanceof String s && s.startsWith("long:")) intent.putExtra((String) k, Long.parseLong(s.substring(5)));
                else if (v instanceof Long n && n == n.intValue()) intent.putExtra((String) k, n.intValue());
                else if (v instanceof Long n) intent.putExtra((String) k, (long) n);
                else if (v instanceof Boolean b) intent.putExtra((String) k, b);
                else if (v instanceof Double d) intent.putExtra((String) k, d);
                else intent.putExtra((String) k, String.valueOf(v));
            });
        }

        private static Object fromJson(String text) {
            return fromJson(JsonParser.parseString(text));
        }

        private static Object fromJson(JsonElement e) {
            if (e.isJsonNull()) return null;
            if (e.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                e.getAsJsonArray().forEach(item -> list.add(fromJson(item)));
                return list;
            }
            if (e.isJsonObject()) {
                Map<String, Object> map = new LinkedHashMap<>();
                e.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), fromJson(entry.getValue())));
                return map;
            }
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                String s = p.getAsString();
                // A number whose text holds '.', 'e' or 'E' becomes a Double and any other becomes
                // a Long, for example 1500 gives 1500L and 1.5 gives 1.5.
                return s.contains(".") || s.contains("e") || s.contains("E") ? (Object) p.getAsDouble() : (Object) p.getAsLong();
            }
            String s = p.getAsString();
            // A "hex:" string becomes bytes, two hex digits per byte; for example "hex:0aff" gives
            // 10 and -1, and an odd trailing digit is dropped.
            if (!s.startsWith("hex:")) return s;
            byte[] bytes = new byte[(s.length() - 4) / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(4 + 2 * i, 6 + 2 * i), 16);
            return bytes;
        }

        private static String json(Object value) {
            // serializeNulls prints null map values instead of omitting them, and
            // disableHtmlEscaping prints characters such as < and = as they are.
            return new GsonBuilder().disableHtmlEscaping().serializeNulls().create().toJson(tree(value));
        }

        private static JsonElement tree(Object value) {
            if (value == null) return JsonNull.INSTANCE;
            if (value instanceof Boolean b) return new JsonPrimitive(b);
            if (value instanceof Number n) return new JsonPrimitive(n);
            // Checked before the general array case so bytes print in the same "hex:" form that
            // fromJson reads, for example 10 and -1 give "hex:0aff".
            if (value instanceof byte[] bytes) {
                StringBuilder hex = new StringBuilder("hex:");
                for (byte b : bytes) hex.append(String.format("%02x", b));
                return new JsonPrimitive(hex.toString());
            }
            if (value instanceof Map<?, ?> map) {
                JsonObject object = new JsonObject();
                // Keys are sorted for stable output, which needs keys that compare with one
                // another.
                new TreeMap<>(map).forEach((k, v) -> object.add(String.valueOf(k), tree(v)));
                return object;
            }
            if (value instanceof Iterable<?> || value.getClass().isArray()) {
                JsonArray array = new JsonArray();
                if (value instanceof Iterable<?> items) items.forEach(item -> array.add(tree(item)));
                else for (int i = 0; i < Array.getLength(value); i++) array.add(tree(Array.get(value, i)));
                return array;
            }
            // Anything else, such as an enum or a CharSequence, prints as its toString.
            return new JsonPrimitive(value.toString());
        }
    }
}
