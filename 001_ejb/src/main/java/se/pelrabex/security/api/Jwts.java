/*
 * Builds a compact JWT signed with RS256. The header and the claims JSON are UTF-8 encoded and
 * then base64url encoded, joined with a dot, and signed with the key pair's private key. The
 * encoded signature is appended after a second dot.
 */
package se.pelrabex.security.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;

import se.pelrabex.security.api.keys.AsymmetricKey;

public final class Jwts {

    private Jwts() {
    }

    /**
     * Compact JWT signed with RS256 (SHA256withRSA):
     * base64url(header).base64url(claims).base64url(signature).
     */
    public static String signRSA(JwtClaims claims, AsymmetricKey keyPair) throws JWTException {
        JsonObject header = Json.createObjectBuilder()
                .add("alg", "RS256")
                .add("typ", "JWT")
                .build();
        // The signature covers exactly this header.claims text, so it must be built before signing
        // and reused unchanged in the result.
        String content = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(claims.toJson().toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.privateKey());
            // US-ASCII is enough here because base64url output and the dot are all ASCII.
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + encode(signature.sign());
        } catch (GeneralSecurityException ex) {
            // Wraps any provider failure, such as a missing algorithm or an unusable key, in the
            // checked JWTException.
            throw new JWTException("Failed to sign JWT", ex);
        }
    }

    private static String encode(byte[] data) {
        // URL alphabet without padding: 5 bytes give 7 characters rather than 8 ending in '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

}
