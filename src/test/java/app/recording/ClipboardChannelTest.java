/*
 * Drives the talvotra/clipboard channel of a real MainActivity under Robolectric. Each test starts
 * after copySensitiveText has put a text on the clipboard with a 30000 ms purge deadline. The
 * tests check that the clip is flagged sensitive, that it survives a focus change before the
 * deadline and is gone once the main looper has idled 30 seconds, and that a clip the user sets
 * afterwards is kept.
 */
package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.talvotra.app.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class ClipboardChannelTest {
    private MainActivity activity;
    private ClipboardManager clipboard;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The setup requires the call to be answered without an error code, so every test starts
        // from the app's own clip.
        Reply copied = Reply.call(activity.getFlutterEngine().getDartExecutor(), "talvotra/clipboard", "copySensitiveText", Map.of("text", "secret", "purgeDeadline", 30000));
        assertTrue(copied.done);
        assertEquals(null, copied.code);
    }

    @Test
    public void copiedTextIsSensitiveAndClearedOnlyAfterTheDelay() {
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("secret", clip.getItemAt(0).getText().toString());
        // The clip description's extras carry the platform's sensitive-content flag under this
        // key.
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));

        // Focus regained before the clear is due leaves the clip.
        activity.onWindowFocusChanged(true);
        assertTrue(clipboard.hasPrimaryClip());

        // Idling the main looper for 30 seconds runs the clear scheduled for the 30000 ms
        // deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void aLaterClipOfTheUserIsNeverCleared() {
        // The user's own clip replaces the app's before the clear is due, so neither the timed
        // clear nor the later focus regain may remove it.
        clipboard.setPrimaryClip(ClipData.newPlainText("TalvoTra", "mine"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        activity.onWindowFocusChanged(true);
        assertEquals("mine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
