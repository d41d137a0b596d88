package se.pelrabex.security.api;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA keys from their Base64 text: X.509 for public keys, PKCS#8 for private
 * keys (the encoded form of the keys). Line breaks in the text, as in PEM,
 * are skipped.
 */
public final class Security {

    private Security() {
    }

    public static PublicKey getPublicKey(String keyData) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(keyData)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Invalid public key", ex);
        }
    }

    public static PrivateKey getPrivateKey(String keyData) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(keyData)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Invalid private key", ex);
        }
    }

    private static byte[] decode(String keyData) {
        return Base64.getMimeDecoder().decode(keyData);
    }

}
