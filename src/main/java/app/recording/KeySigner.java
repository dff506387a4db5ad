/*
 * A Runnable whose kind selects one of three jobs. Kinds 0 and 1 pass the payload, context and
 * extra to RecordingForegroundService.processList or completeList. Any other kind answers a
 * MethodCall about the device signing key in the Android Keystore. The key job turns every
 * outcome, a value or a thrown exception, into one response object. It then posts a kind-0
 * DeferredTask on DeviceKeys.mainHandler, which delivers that response to the
 * MethodChannel.Result.
 */
package app.recording;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.talvotra.app.RecordingForegroundService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.ExecutorService;

import kotlin.NotImplementedError;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class KeySigner implements Runnable {
    /**
     * 0 and 1 select service list work; any other value selects the key call, where payload is the
     * MethodCall and extra is its Result.
     */
    public final int kind;
    public final Object payload;
    public final Context context;
    public final Object extra;

    public KeySigner(Object payload, Context context, Object extra, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.context = context;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object extra = this.extra;
        Context context = this.context;
        Object payload = this.payload;
        switch (kind) {
            case 0: RecordingForegroundService.processList((Ref.BooleanRef)payload, (RecordingForegroundService)context, (List)extra);
                return;
            case 1: RecordingForegroundService.completeList((Ref.BooleanRef)payload, (RecordingForegroundService)context, (List)extra);
                return;
            default:
                MethodCall call = (MethodCall) payload;
                MethodChannel.Result result = (MethodChannel.Result) extra;
                ExecutorService executor = DeviceKeys.ioExecutor;
                Object response;
                try {
                    // A null method name is handled like an unknown one, and DeferredTask turns
                    // both into notImplemented.
                    String name = call.method;
                    if (name != null) {
                        switch (name) {
                            case "publicKey":
                                response = DeviceKeys.getPublicKey();
                                break;
                            case "hasKey":
                                // Answers true only when DeviceKeys.getPrivateKey returns a key.
                                response = DeviceKeys.getPrivateKey() != null;
                                break;
                            case "generate":
                                Intrinsics.checkNotNull(context);
                                // A missing challenge throws IllegalArgumentException, which is
                                // caught below and reported through DeferredTask as
                                // KEYSTORE_FAILED with that class name as the message.
                                String challenge = (String) call.argument("challenge");
                                if (challenge == null) {
                                    throw new IllegalArgumentException("challenge");
                                }
                                response = DeviceKeys.generateDeviceKey(context, challenge);
                                break;
                            case "delete":
                                // Removes the alias only if it is present, so deleting when no key
                                // exists still succeeds with a null response.
                                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                                keyStore.load(null);
                                if (keyStore.containsAlias("talvotra_device_key_v1")) {
                                    keyStore.deleteEntry("talvotra_device_key_v1");
                                }
                                response = null;
                                break;
                            case "sign":
                                // The message argument must arrive as a byte array; if it is
                                // absent, the call fails like a missing challenge.
                                byte[] data = (byte[]) call.argument("message");
                                if (data == null) {
                                    throw new IllegalArgumentException("message");
                                }
                                PrivateKey privateKey = DeviceKeys.getPrivateKey();
                                if (privateKey == null) {
                                    // DeferredTask reports this exception as KEY_MISSING.
                                    throw new KeyUnavailableException();
                                }
                                try {
                                    // Signs the message bytes with ECDSA over SHA-256; the
                                    // resulting signature bytes become the response.
                                    Signature signature = Signature.getInstance("SHA256withECDSA");
                                    signature.initSign(privateKey);
                                    signature.update(data);
                                    response = signature.sign();
                                    Intrinsics.checkNotNull(response);
                                } catch (KeyPermanentlyInvalidatedException e) {
                                    throw new KeyUnavailableException();
                                }
                                break;
                            default:
                                throw new NotImplementedError("An operation is not implemented.");
                        }
                    } else {
                        throw new NotImplementedError("An operation is not implemented.");
                    }
                } catch (Throwable exception) {
                    response = ResultKt.createFailure(exception);
                }
                // Posted to the main handler because a MethodChannel.Result must be answered on
                // the platform thread.
                DeviceKeys.mainHandler.post(new DeferredTask(0, response, result));
        }
    }
}
