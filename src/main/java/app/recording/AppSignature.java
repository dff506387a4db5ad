/*
 * Answers talvotra/app_signature: "getSignatureHashes" replies with the app's signing-certificate
 * SHA-256 hashes as SigningCertificates computes them, one hex string per certificate. Other
 * methods are not implemented; a package manager failure is answered as SIGNATURE_FAILED.
 */
package app.recording;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public abstract class AppSignature {
    public static void onMethodCall(Context context, MethodCall call, MethodChannel.Result result) {
        if (!"getSignatureHashes".equals(call.method)) {
            result.notImplemented();
            return;
        }
        try {
            result.success(SigningCertificates.getSignatureHashes(context));
        } catch (Exception e) {
            // The message carries the failure's class name, e.g. NameNotFoundException.
            result.error("SIGNATURE_FAILED", e.getClass().getSimpleName(), null);
        }
    }
}
