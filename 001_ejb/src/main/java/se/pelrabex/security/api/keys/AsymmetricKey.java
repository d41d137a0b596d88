/*
 * Pairs an RSA private key with its public key behind a private constructor. create generates a
 * fresh pair and wraps provider failures in JWTException. from wraps two existing keys as given.
 * Jwts.signRSA reads only the private key.
 */
package se.pelrabex.security.api.keys;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import se.pelrabex.security.api.JWTException;

/**
 * An RSA key pair.
 */
public final class AsymmetricKey {

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    private AsymmetricKey(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public static AsymmetricKey create() throws JWTException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Fixes the modulus at 2048 bits for every generated pair.
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            return new AsymmetricKey(keyPair.getPrivate(), keyPair.getPublic());
        } catch (GeneralSecurityException ex) {
            // Converts the checked provider exception to JWTException, so callers handle one
            // exception type for key and signing failures.
            throw new JWTException("Failed to create RSA key pair", ex);
        }
    }

    /**
     * Does no check that the two keys belong together or are non-null.
     */
    public static AsymmetricKey from(PrivateKey privateKey, PublicKey publicKey) {
        return new AsymmetricKey(privateKey, publicKey);
    }

    public PrivateKey privateKey() {
        return privateKey;
    }

    public PublicKey publicKey() {
        return publicKey;
    }

}
