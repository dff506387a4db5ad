/*
 * Drives the device key channel through a real activity's Dart executor, with
 * AndroidKeyStoreProvider installed; its attestation chain length and its list of recorded key
 * requests are static fields that the tests set and read. The key helper sends a call, waits for
 * ioExecutor and the main looper, and returns the reply once it has settled, so every assertion
 * sees a finished answer. The tests cover generation, signing and deletion, the error codes, the
 * limits on the attestation chain, the StrongBox-first attempt order and the certificate hashes
 * from the app signature channel.
 */
package app.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.security.keystore.KeyGenParameterSpec;

import com.talvotra.app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyChannelTest {
    private DartExecutor dart;

    @Before
    public void start() throws Exception {
        // The chain length is static, so it is set back to 2 here after any test that raised it.
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.attestationChainLength = 2;
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Deleting first removes any key left from an earlier test. Clearing requests afterwards
        // means the lists inspected below hold only this test's generations.
        key("delete", null);
        AndroidKeyStoreProvider.requests.clear();
    }

    /** Calls talvotra/device_key as Dart does and waits for the answer posted back from ioExecutor. */
    private Reply key(String method, Object args) throws Exception {
        Reply reply = Reply.call(dart, "talvotra/device_key", method, args);
        // Waiting on an empty task submitted after the call lets the channel's background work
        // run. The main looper is then idled to deliver the answer posted to it, and the assertion
        // checks that the reply really settled.
        DeviceKeys.ioExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertTrue(reply.done);
        return reply;
    }

    @Test
    public void generatesSignsAndDeletesTheKey() throws Exception {
        // Generation answers a map with the public key as spki bytes and the attestation chain as
        // a list whose size follows attestationChainLength, here 2.
        Map<?, ?> made = (Map<?, ?>) key("generate", Map.of("challenge", "abc")).value;
        byte[] spki = (byte[]) made.get("spki");
        assertEquals(91, spki.length);
        assertEquals(2, ((List<?>) made.get("chain")).size());
        // publicKey answers the same bytes again without a new generation.
        assertArrayEquals(spki, (byte[]) key("publicKey", null).value);
        assertEquals(true, key("hasKey", null).value);

        byte[] message = {1, 2, 3};
        // The JDK verifier checks the result against the returned spki, which shows that sign
        // answers an ECDSA signature over the SHA-256 of the raw message bytes.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki)));
        verifier.update(message);
        assertTrue(verifier.verify((byte[]) key("sign", Map.of("message", message)).value));

        // Deleting answers success with a null value. Afterwards hasKey is false and signing fails
        // with KEY_MISSING.
        Reply deleted = key("delete", null);
        assertEquals(null, deleted.value);
        assertEquals(null, deleted.code);
        assertEquals(false, key("hasKey", null).value);
        assertEquals("KEY_MISSING", key("sign", Map.of("message", message)).code);
    }

    @Test
    public void missingChallengeFailsAndUnknownMethodIsNotImplemented() throws Exception {
        // Without a challenge, generation fails as KEYSTORE_FAILED, with the simple class name of
        // the thrown exception as the message.
        Reply failed = key("generate", Map.of());
        assertEquals("KEYSTORE_FAILED", failed.code);
        assertEquals("IllegalArgumentException", failed.message);
        // A method the channel does not know answers notImplemented rather than an error.
        assertTrue(key("rotate", null).notImplemented);
    }

    @Test
    public void chainOutsideTheLimitsIsSentEmpty() throws Exception {
        // With nine certificates the chain is sent as an empty list while the key is still made.
        // Eight pass just below, so the count limit lies between the two.
        AndroidKeyStoreProvider.attestationChainLength = 9;
        Map<?, ?> nine = (Map<?, ?>) key("generate", Map.of("challenge", "abc")).value;
        assertEquals(List.of(), nine.get("chain"));
        assertEquals(91, ((byte[]) nine.get("spki")).length);

        // The leaf carries the challenge, so a long one makes it over 6000 bytes.
        AndroidKeyStoreProvider.attestationChainLength = 8;
        assertEquals(8, ((List<?>) ((Map<?, ?>) key("generate", Map.of("challenge", "abc")).value).get("chain")).size());
        // A 7000-character challenge pushes the same eight-certificate chain past the size limit,
        // so it is emptied too.
        Map<?, ?> large = (Map<?, ?>) key("generate", Map.of("challenge", "x".repeat(7000))).value;
        assertEquals(List.of(), large.get("chain"));
    }

    @Test
    public void strongBoxIsTriedFirstOnlyWhereTheFeatureExists() throws Exception {
        // Without the StrongBox system feature, the first recorded request is not
        // StrongBox-backed.
        key("generate", Map.of("challenge", "abc"));
        assertFalse(AndroidKeyStoreProvider.requests.get(0).isStrongBoxBacked());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.strongbox_keystore", true);
        AndroidKeyStoreProvider.requests.clear();
        // This device refuses StrongBox, so the attested key without it is made next.
        Map<?, ?> made = (Map<?, ?>) key("generate", Map.of("challenge", "abc")).value;
        List<KeyGenParameterSpec> tried = AndroidKeyStoreProvider.requests;
        // Two requests show the order: first a StrongBox-backed attempt that fails, then the
        // attested key without StrongBox, which still yields the two-certificate chain.
        assertEquals(2, tried.size());
        assertTrue(tried.get(0).isStrongBoxBacked());
        assertFalse(tried.get(1).isStrongBoxBacked());
        assertEquals(2, ((List<?>) made.get("chain")).size());
    }

    @Test
    public void appSignatureAnswersTheCertificateHashes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As the installer would: the package is signed with one certificate.
        byte[] certificate = {0x30, 0x03, 0x02, 0x01, 0x01};
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        // Only the SHA-256 of these bytes, as lower-case hex from HexFormat.of(), is compared with
        // the channel's answer.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));

        // This channel's answer is ready as soon as Reply.call returns, with no executor wait.
        assertEquals(List.of(hash), Reply.call(dart, "talvotra/app_signature", "getSignatureHashes", null).value);
        assertTrue(Reply.call(dart, "talvotra/app_signature", "verify", null).notImplemented);
    }
}
