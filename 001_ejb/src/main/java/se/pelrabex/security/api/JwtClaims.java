/*
 * Immutable holder for four registered JWT claims, built through a Builder that starts from the
 * issuer. The Builder's setters chain, and build copies its fields. toJson writes the claims as
 * iss, sub, iat and exp, with times as whole epoch seconds. Jwts.signRSA signs that JSON.
 */
package se.pelrabex.security.api;

import java.time.Instant;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * The registered claims of a JWT: issuer, subject, issued at and expires at.
 */
public final class JwtClaims {

    private final String issuer;
    private final String subject;
    private final Instant issuedAt;
    private final Instant expiresAt;

    /**
     * Copies the builder's fields, so later builder calls do not change a built instance.
     */
    private JwtClaims(Builder builder) {
        issuer = builder.issuer;
        subject = builder.subject;
        issuedAt = builder.issuedAt;
        expiresAt = builder.expiresAt;
    }

    public static Builder withIssuer(String issuer) {
        return new Builder(issuer);
    }

    /**
     * Every claim must be set before this runs. The JSON builder throws NullPointerException on a
     * null string, and a null Instant fails at getEpochSecond. build checks none of this.
     */
    JsonObject toJson() {
        return Json.createObjectBuilder()
                .add("iss", issuer)
                .add("sub", subject)
                .add("iat", issuedAt.getEpochSecond())
                .add("exp", expiresAt.getEpochSecond())
                .build();
    }

    public static final class Builder {

        private final String issuer;
        private String subject;
        private Instant issuedAt;
        private Instant expiresAt;

        private Builder(String issuer) {
            this.issuer = issuer;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder issuedAt(Instant issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public JwtClaims build() {
            return new JwtClaims(this);
        }
    }

}
