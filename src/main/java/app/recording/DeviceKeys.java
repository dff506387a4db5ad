/*
 * Creates and reads a single EC P-256 signing key pair held in the Android keystore under one
 * fixed alias. generateDeviceKey wipes any old key, then tries keystore settings from strongest to
 * weakest through generateKeyPair, reads the public key back with getPublicKey, and returns it
 * together with the attestation certificate chain. Every method opens the keystore afresh and they
 * share state only through the alias, so generating a key replaces the one getPrivateKey and
 * getPublicKey return. Failures inside generateDeviceKey are rethrown unchecked through
 * sneakyThrow.
 */
package app.recording;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.nio.charset.StandardCharsets;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class DeviceKeys {
    /**
     * Every method here reads, writes or deletes this one alias, so at most one device key exists
     * at a time.
     */
    private static final String DEVICE_KEY_ALIAS = "talvotra_device_key_v1";
    /**
     * One shared background thread: tasks submitted to it run one at a time, in submission order.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Handler bound to the main looper, for posting work back to the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The fixed DER prefix of an X.509 SubjectPublicKeyInfo for an uncompressed P-256 key:
     * SEQUENCE, AlgorithmIdentifier (id-ecPublicKey, prime256v1), BIT STRING header.
     */
    private static final byte[] P256_SPKI_PREFIX = {0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00};

    /**
     * Answers a talvotra/device_key call: the work runs on ioExecutor and the answer is posted
     * back to the main thread.
     */
    public static void onMethodCall(Context context, MethodCall call, MethodChannel.Result result) {
        ioExecutor.execute(new KeySigner(call, context, result, 2));
    }

    /**
     * Generates the key inside AndroidKeyStore and returns nothing; callers read the result back
     * by alias. With withChallenge, seed is set as the attestation challenge, so the issued
     * certificate chain carries it.
     */
    public static void generateKeyPair(byte[] seed, boolean strongBox, boolean withChallenge) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS, 4).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256");

        if (withChallenge) {
            builder.setAttestationChallenge(seed);
        }
        if (strongBox) {
            // StrongBox backing is only available from API 28.
            if (Build.VERSION.SDK_INT >= 28) {
                builder.setIsStrongBoxBacked(true);
            }
        }
        var spec = builder.build();

        var generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(spec);

        // The returned KeyPair is not kept; the key lives in the keystore under the alias, where
        // getPublicKey and getPrivateKey find it.
        generator.generateKeyPair();
    }

    /**
     * Returns a map with "spki", the 91-byte encoded public key, and "chain", a list of
     * DER-encoded certificates or the empty list. Example with StrongBox present: attempts
     * run as (StrongBox, challenge), (no StrongBox, challenge), (no StrongBox, no challenge); if
     * the first throws, its key is deleted and the second is tried, and the first attempt that
     * yields a public key and a chain lookup without error wins. Without the strongbox feature, or
     * below API 28, only the last two are tried.
     */
    public static Map generateDeviceKey(Context context, String seed) {
        try {
            // Start from a clean alias so no earlier key is reused.
            deleteExisting();

            // Encoded once; the same bytes serve as the challenge for every attempt that uses one.
            var attestationBytes = seed.getBytes(StandardCharsets.UTF_8);

            // Try StrongBox with attestation first when available, then attestation without StrongBox, then neither; a failed attempt is wiped before the next.
            var strongBoxAvailable = Build.VERSION.SDK_INT >= 28 && context.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore");

            var strategies = new ArrayList<Pair<Boolean, Boolean>>(10);
            if (strongBoxAvailable) {
                strategies.add(new Pair<>(Boolean.TRUE, Boolean.TRUE));
            }
            strategies.add(new Pair<>(Boolean.FALSE, Boolean.TRUE));
            strategies.add(new Pair<>(Boolean.FALSE, Boolean.FALSE));

            ListIterator iterator = strategies.listIterator(0);
            Exception failure = null;
            while (iterator.hasNext()) {
                var strategy = (Pair) iterator.next();
                // Each strategy pair holds the strongBox flag first and the withChallenge flag
                // second, in the order they were built above.
                boolean strongBox = (Boolean) strategy.getFirst();
                boolean withChallenge = (Boolean) strategy.getSecond();
                strategy: {
                    byte[] publicKey;
                    try {
                        generateKeyPair(attestationBytes, strongBox, withChallenge);

                        publicKey = getPublicKey();
                        // A key not in the expected P-256 form makes getPublicKey return null,
                        // which is treated like a generation failure so the next strategy runs.
                        if (publicKey == null) {
                            throw new IllegalStateException("no public key");
                        }
                    } catch (Exception generationFailure) {
                        failure = generationFailure;

                        // Leaves the labeled block, skipping the chain step and falling through to
                        // the deleteExisting call below.
                        break strategy;
                    }

                    List chain = CollectionsKt.emptyList();
                    try {
                        List encodedChain;
                        if (withChallenge) {
                            var keyStore = KeyStore.getInstance("AndroidKeyStore");
                            // An AndroidKeyStore must be loaded with a null parameter before any
                            // lookup.
                            keyStore.load(null);
                            // Null when the alias holds no certificate entry; the default chain is
                            // then kept.
                            var certificates = keyStore.getCertificateChain(DEVICE_KEY_ALIAS);
                            encodedChain = null;
                            if (certificates != null) {
                                var encoded = new ArrayList<>(certificates.length);
                                for (var certificate : certificates) {
                                    encoded.add(certificate.getEncoded());
                                }
                                encodedChain = encoded;
                            }
                            if (encodedChain == null) {
                                encodedChain = CollectionsKt.emptyList();
                            }
                        } else {
                            encodedChain = CollectionsKt.emptyList();
                        }

                        var spki = new Pair("spki", publicKey);

                        // Only a chain of 2 to 8 certificates, each at most 6000 bytes, is sent; otherwise the chain is left empty.
                        if (encodedChain.size() >= 2 && encodedChain.size() <= 8) {
                            boolean withinLimit = true;
                            // Example: three certificates of 700, 650 and 1400 bytes pass; a
                            // single one over 6000 bytes sets withinLimit false and the default is
                            // sent, as happens for any chain of 1 or 9 certificates.
                            for (Object entry : encodedChain) {
                                if (((byte[]) entry).length > 6000) {
                                    withinLimit = false;
                                    break;
                                }
                            }
                            if (withinLimit) {
                                chain = encodedChain;
                            }
                        }

                        var map = MapsKt.mapOf(spki, new Pair("chain", chain));

                        // On success the key stays in the keystore; only failed attempts are
                        // deleted.
                        return map;
                    } catch (Exception chainFailure) {
                        failure = chainFailure;
                    }
                }
                // Reached only after a failed attempt, so the next strategy starts with no key
                // under the alias.
                deleteExisting();
            }
            // Throws the exception of the last failed attempt; the outer catch turns it into an
            // unchecked rethrow.
            throw failure == null ? new IllegalStateException("key generation failed") : failure;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the same object, so callers see the original checked exception
            // type without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the private key handle, or null when the alias is missing or the key is permanently
     * invalidated; an entry that is not a private key raises IllegalStateException, and any other
     * UnrecoverableKeyException propagates.
     */
    public static PrivateKey getPrivateKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
            return null;
        }
        try {
            var key = keyStore.getKey(DEVICE_KEY_ALIAS, null);
            PrivateKey privateKey = key instanceof PrivateKey ? (PrivateKey) key : null;
            if (privateKey == null) {
                throw new IllegalStateException("alias holds no private key");
            }
            return privateKey;
        } catch (UnrecoverableKeyException e) {
            if (e.getCause() instanceof KeyPermanentlyInvalidatedException) {
                // A permanently invalidated key is reported as absent.
                return null;
            }
            throw e;
        }
    }

    /**
     * Returns the encoded public key from the alias's certificate, or null when there is no
     * certificate or the encoding lacks the exact shape checked below.
     */
    public static byte[] getPublicKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        var certificate = keyStore.getCertificate(DEVICE_KEY_ALIAS);

        var publicKey = certificate != null ? certificate.getPublicKey() : null;

        var encoded = publicKey != null ? publicKey.getEncoded() : null;

        // X.509 SubjectPublicKeyInfo for an uncompressed P-256 point is a fixed 26-byte prefix followed by the 65-byte point (0x04 ‖ X ‖ Y), 91 bytes total; check the length, prefix, and tag.
        if (encoded == null || encoded.length != 91 || !Arrays.equals(Arrays.copyOf(encoded, 26), P256_SPKI_PREFIX) || encoded[26] != 4) {
            return null;
        }

        return encoded;
    }

    /**
     * Deletes the key under the alias if present; with nothing stored it does nothing, so it can
     * run before and between attempts.
     */
    private static void deleteExisting() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        var containsAlias = keyStore.containsAlias(DEVICE_KEY_ALIAS);

        if (containsAlias) {
            keyStore.deleteEntry(DEVICE_KEY_ALIAS);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails; the RuntimeException return
        // type only lets callers write throw sneakyThrow(x).
        throw (T) thrown;
    }
}
