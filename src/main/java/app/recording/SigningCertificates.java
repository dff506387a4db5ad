/*
 * Returns one string per signing certificate of this app. Each string comes from the SHA-256
 * digest of the certificate bytes, joined by joinToString with an empty separator. The
 * package manager is queried differently depending on the API level. When no signatures are found,
 * an empty list is returned.
 */
package app.recording;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class SigningCertificates {
    public static List getSignatureHashes(Context context) throws android.content.pm.PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(context, "context");
        PackageManager pm = context.getPackageManager();
        Signature[] signatures;
        // From API 28 the signers come from signingInfo; a null signingInfo leads to the empty
        // list.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 134217728);
            SigningInfo info = pi.signingInfo;
            if (info != null) {
                signatures = info.getApkContentsSigners();
            } else {
                signatures = null;
            }
        } else {
            // Older releases read the signatures field of the package info.
            signatures = pm.getPackageInfo(context.getPackageName(), 64).signatures;
        }
        if (signatures != null) {
            ArrayList out = new ArrayList(signatures.length);
            for (Signature signature : signatures) {
                byte[] raw = signature.toByteArray();
                Intrinsics.checkNotNullExpressionValue(raw, "toByteArray(...)");
                // A new MessageDigest is created for each certificate, so no digest state carries
                // over between certificates.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                out.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> String.format("%02x", b)));
            }
            return out;
        }
        // Callers get the empty list rather than null when there are no signatures.
        return CollectionsKt.emptyList();
    }
}
