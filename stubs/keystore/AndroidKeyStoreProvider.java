/*
 * Stands in for the phone's "AndroidKeyStore" JCA provider (the platform installs it in every app
 * process; off a phone no package provides it). It offers a KeyStore and an EC KeyPairGenerator
 * that takes a KeyGenParameterSpec and holds an EC P-256 key pair in memory under the spec's
 * alias, with a certificate whose public key is the key's. With an attestation challenge the
 * key's chain holds attestationChainLength certificates (leaf, intermediates, root; the leaf
 * carries the challenge as an octet string under the key attestation extension's OID), without
 * one a single self-signed certificate. Like a device without StrongBox, it refuses
 * StrongBox-backed specs with StrongBoxUnavailableException. install() registers it, as the
 * platform would; the start console and the tests call it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AndroidKeyStoreProvider extends Provider {
    /** How many certificates an attested key's chain holds; devices differ in their intermediates. */
    public static volatile int attestationChainLength = 2;
    /** Every spec a generator was initialised with, in order, as the device's keystore log shows. */
    public static final List<KeyGenParameterSpec> requests = new CopyOnWriteArrayList<>();

    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<String, Entry> keys = new ConcurrentHashMap<>();

    private record Entry(PrivateKey key, Certificate[] chain, Date created) {
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Registers the provider (again, if one from another class loader holds the name). */
    public static synchronized void install() {
        Provider present = Security.getProvider("AndroidKeyStore");
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider("AndroidKeyStore");
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
            requests.add(spec);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("No StrongBox on this device");
            }
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
                ec.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = ec.generateKeyPair();
                byte[] challenge = spec.getAttestationChallenge();
                int length = challenge == null ? 1 : attestationChainLength;
                // Level i is signed by level i + 1; the last level signs itself.
                KeyPair[] pairs = new KeyPair[length];
                pairs[0] = pair;
                for (int i = 1; i < length; i++) {
                    pairs[i] = ec.generateKeyPair();
                }
                Certificate[] chain = new Certificate[length];
                Date now = new Date();
                Date end = new Date(now.getTime() + 3650L * 24 * 3600 * 1000);
                X500Name[] names = new X500Name[length];
                for (int i = 0; i < length; i++) {
                    names[i] = new X500Name(i == 0 ? "CN=" + spec.getKeystoreAlias() : "CN=attestation level " + i);
                }
                for (int i = 0; i < length; i++) {
                    int issuer = Math.min(i + 1, length - 1);
                    var builder = new JcaX509v3CertificateBuilder(names[issuer], BigInteger.valueOf(i + 1), now, end, names[i], pairs[i].getPublic());
                    if (i == 0 && challenge != null) {
                        builder.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, new DEROctetString(challenge));
                    }
                    var signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(pairs[issuer].getPrivate());
                    chain[i] = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
                }
                keys.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), chain, now));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = keys.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = keys.get(alias);
            return entry == null ? null : entry.chain().clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = keys.get(alias);
            return entry == null ? null : entry.chain()[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = keys.get(alias);
            return entry == null ? null : entry.created();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (var entry : keys.entrySet()) {
                if (entry.getValue().chain()[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the keys live in memory, as on a phone they live in the keystore.
        }
    }
}
