/*
 * Drives the app's media3 method and event channels through the Dart executor of a MainActivity
 * built by Robolectric. Each test runs against a local JDK HttpServer on a free loopback port, and
 * the server's handler records per-path hit counts and the last request's headers so tests can
 * check what the player sent and how often it retried. Player tests create a player, listen on its
 * event channel, then make channel calls. Each state event is flattened into a "state playing
 * positionMs" string so whole sequences compare as lists. Other tests call the RefusalPolicy and
 * Media3SourceFactory singletons directly.
 */
package com.talvotra.app.media3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.talvotra.app.MainActivity;

import datasource.InvalidResponseCodeException;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import source.StreamSource;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class Media3Test {
    /**
     * Method channel name; each player's event channel is this plus "/events/" and the player id,
     * for example "/events/1".
     */
    private static final String CHANNEL = "com.talvotra.app/media3";

    private HttpServer server;
    /**
     * Concurrent because the server's handler thread writes counts while the test thread reads
     * them in await.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Written on the server thread and read on the test thread, hence volatile; it holds only the
     * most recent request's headers.
     */
    private volatile Headers lastHeaders;
    private DartExecutor dart;

    /** Collects what Dart would receive on one player's event channel. */
    private static final class Events implements EventChannel.EventSink {
        final List<String> states = new ArrayList<>();
        final List<Map<?, ?>> errors = new ArrayList<>();
        boolean ended;

        @Override public void success(Object event) {
            Map<?, ?> e = (Map<?, ?>) event;
            // A state event becomes one string, for example state ready, playing true and position
            // 1500 become "ready true 1500". Any map whose "event" key is not "state" lands in
            // errors.
            if ("state".equals(e.get("event"))) states.add(e.get("state") + " " + e.get("playing") + " " + e.get("positionMs"));
            else errors.add(e);
        }
        /**
         * An error sent on the event channel fails the running test, with its code as the message.
         */
        @Override public void error(String code, String message, Object details) { fail(code); }
        @Override public void endOfStream() { ended = true; }
    }

    /** Answers /status/N with N and anything else with 200, counting requests per path. */
    @Before
    public void start() throws IOException {
        // Port 0 lets the OS choose a free port, and url() reads the chosen port back; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            lastHeaders = exchange.getRequestHeaders();
            // The code is the path after "/status/", for example "/status/503" gives 503; every
            // other path gets 200.
            int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        // setup() takes the activity to resumed, so its Flutter engine and executor exist before
        // any call.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = a.getFlutterEngine().getDartExecutor();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Reply call(String method, Object args) {
        return Reply.call(dart, CHANNEL, method, args);
    }

    private Events createAndListen() {
        // Pins the first player to id 1 and texture 0; the tests hard-code playerId 1, so this
        // must be each test's first create.
        assertEquals(Map.of("playerId", 1, "textureId", 0), call("create", Map.of()).value);
        Events events = new Events();
        dart.listenFromDart(CHANNEL + "/events/1", null, events);
        return events;
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each round so callbacks posted
     * back from loader threads run; the closing assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private StreamSource source(String path, Map<String, String> headers) {
        return Media3SourceFactory.INSTANCE.build(RuntimeEnvironment.getApplication(), url(path), headers,
                new OpenState(), 2_000, 2_000);
    }

    @Test
    public void createPingAndDisposeEndTheEventStream() {
        assertEquals("pong", call("ping", null).value);
        Events events = createAndListen();
        // The dispose reply is already complete when call returns, and disposing also ends the
        // player's event stream.
        Reply disposed = call("dispose", Map.of("playerId", 1));
        assertTrue(disposed.done);
        assertTrue(events.ended);
        assertEquals("unknown_player", call("play", Map.of("playerId", 1)).code);
    }

    @Test
    public void callsNeedALivePlayerAndUnknownMethodsAreNotImplemented() {
        createAndListen();
        // A missing playerId and an unknown id give different error codes, and an unknown method
        // is notImplemented even with a live player.
        assertEquals("no_player_id", call("play", Map.of()).code);
        assertEquals("unknown_player", call("play", Map.of("playerId", 2)).code);
        assertTrue(call("volume", Map.of("playerId", 1)).notImplemented);
    }

    @Test
    public void openPlayPauseSeekStopReportTheirStates() throws Exception {
        Events events = createAndListen();
        call("open", Map.of("playerId", 1, "url", url("/live.ts"), "headers", Map.of("Referer", "talvotra")));
        // Opening loads over HTTP on another thread, so the test waits for ready; the header map
        // given to open reaches the request.
        await(() -> events.states.contains("ready false 0"));
        assertEquals("talvotra", lastHeaders.getFirst("Referer"));

        call("play", Map.of("playerId", 1));
        call("seek", Map.of("playerId", 1, "positionMs", 1500));
        call("pause", Map.of("playerId", 1));
        call("stop", Map.of("playerId", 1));
        // Compared right after the calls, with no await, so each call's state must already be
        // recorded. Open yields buffering then ready, and stop keeps the last position 1500 while
        // going idle.
        assertEquals(List.of("buffering false 0", "ready false 0", "ready true 0", "ready true 1500",
                "ready false 1500", "idle false 1500"), events.states);
        assertTrue(events.errors.isEmpty());
    }

    @Test
    public void refusedFirstRequestSendsItsVerdict() throws Exception {
        Events events = createAndListen();
        call("open", Map.of("playerId", 1, "url", url("/status/400")));
        await(() -> !events.errors.isEmpty());
        // A 400 on the first request is reported with its code and the "refused" verdict, and the
        // player is left idle at position 0.
        assertEquals(400, events.errors.get(0).get("code"));
        assertEquals("refused", events.errors.get(0).get("verdict"));
        assertEquals("idle false 0", events.states.get(events.states.size() - 1));
    }

    @Test
    public void refusalPolicyVerdicts() {
        RefusalPolicy p = RefusalPolicy.INSTANCE;
        // By these cases, 404 and 418 map to "gone" and "refused" only when the second argument is
        // true and otherwise to "network", while 429 and 503 stay "network" either way.
        assertEquals("auth", p.verdictForHttp(403, false));
        assertEquals("gone", p.verdictForHttp(404, true));
        assertEquals("network", p.verdictForHttp(404, false));
        assertEquals("refused", p.verdictForHttp(418, true));
        assertEquals("network", p.verdictForHttp(418, false));
        assertEquals("network", p.verdictForHttp(429, true));
        assertEquals("network", p.verdictForHttp(503, true));
    }

    @Test
    public void userAgentOfAnyCaseGoesIntoItsSlotAndOtherHeadersAsDefaults() throws Exception {
        // prepare() returns after the request is served, so lastHeaders is set. A header name in
        // any case ends up as exactly one User-Agent value, and the other headers are sent
        // alongside it.
        source("/ok", Map.of("uSeR-aGeNt", "TalvotraTV/1", "Referer", "r")).prepare();
        assertEquals(List.of("TalvotraTV/1"), lastHeaders.get("User-Agent"));
        assertEquals("r", lastHeaders.getFirst("Referer"));
    }

    @Test
    public void hlsIsDetectedByPathEndingWithoutQuery() {
        // The extension is matched on the path only, in any case, and covers both .m3u8 and .m3u;
        // a query that contains ".m3u8" does not count.
        assertTrue(Media3SourceFactory.INSTANCE.looksLikeHls("https://h/live/index.M3U8?token=a"));
        assertTrue(Media3SourceFactory.INSTANCE.looksLikeHls("http://h/list.m3u"));
        assertFalse(Media3SourceFactory.INSTANCE.looksLikeHls("http://h/video.ts?list=.m3u8"));
    }

    @Test
    public void firstRequestRefusalIsNotRetriedWhileA503Is() throws Exception {
        try {
            source("/status/400", Map.of()).prepare();
            fail();
        } catch (InvalidResponseCodeException e) {
            assertEquals(400, e.responseCode);
        }
        // Exactly one hit proves the refused first request was not repeated.
        assertEquals(1, (int) hits.get("/status/400"));

        StreamSource unavailable = source("/status/503", Map.of());
        // A 503 keeps prepare retrying, so it runs on its own thread. Two hits prove a retry;
        // release then ends prepare, possibly with an IOException, and join waits for the thread
        // to finish.
        Thread loading = new Thread(() -> {
            try {
                unavailable.prepare();
            } catch (IOException ignored) {
                // Released below.
            }
        });
        loading.start();
        await(() -> hits.getOrDefault("/status/503", 0) >= 2);
        unavailable.release();
        loading.join();
    }
}
