/*
 * Checks a compact token of three base64url segments (header, claims and RSA signature) and turns
 * it into a Grant that enables development mode only when every check passes. verify validates the
 * header, checks an SHA256withRSA signature over the first two segments against the embedded
 * public key, then matches the claims against the caller's package, version, build variant and
 * clock. A failed stage yields a restricted Grant naming that stage, and any thrown exception
 * becomes "invalid".
 */
package br.com.velrotro.tim.sgmp;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class DevelopmentAuthorization {
    /**
     * Restricted grants have both flags false and expiresAt 0, while a valid grant carries its
     * expiry in milliseconds.
     */
    public static final class Grant {
        public final boolean developmentMode;
        public final boolean allowDisableSslPinning;
        public final long expiresAt;
        public final String reason;
        private Grant(boolean developmentMode, boolean allowDisableSslPinning, long expiresAt, String reason) {
            this.developmentMode = developmentMode;
            this.allowDisableSslPinning = allowDisableSslPinning;
            this.expiresAt = expiresAt;
            this.reason = reason;
        }
        public static Grant restricted(String reason) {
            return new Grant(false,false,0,reason);
        }
    }

    /**
     * Seven days in seconds: 7 × 24 × 60 × 60 = 604800.
     */
    public static final long MAX_VALIDITY_SECONDS = 7L * 24L * 60L * 60L;
    /**
     * X.509 SubjectPublicKeyInfo in standard base64, used only to verify token signatures.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlRrUKcStS3U5Iyq7GJ180E3aY1dbSlid9uICa2M9qP6BBjJy/39MuJ7UZrAY/MwLKi92SD/azN0YRph7dVFjL6l5lLo/Agkgf3bxlxX3qtJrgMWOiBmTByhQm0idJZyIATeFBK0izc16CVeKHo4iAptK2wjBmQVW71L4YkEulLaaj2AbKEz4stQF88Zv3dpXoRIsm9i7T76iKGgRQ6SU/41yZ4OaIYJ1/e9HHsqik2/goxq8eqp0KdlIawRXzyFmxKbe8LEO0osIxh//657QwlRdt921ZyPY6GPMcITtlMhpHGipBNh+MQ5u4xhbi/6nrbk0te9mAg3owN+cF9zDVwIDAQAB"; 

    /**
     * nowSeconds is Unix seconds, compared with iat and exp; a null packageName, versionName or
     * buildVariant throws inside the try and is reported as invalid.
     */
    public static Grant verify(String token, String packageName, long versionCode, String versionName, String buildVariant, long nowSeconds) {
        try {
            if (token == null || token.isEmpty()) return Grant.restricted("missing");
            // Thrown SecurityExceptions land in the catch as "invalid"; the -1 split limit keeps
            // trailing empty segments, so "a.b." counts as three parts and then fails decoding.
            if (token.length() > 8192) throw new SecurityException();
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) throw new SecurityException();

            JSONObject header = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
            // Any header member beyond alg and typ rejects the token, and get throws if either is
            // absent.
            if (header.length() != 2 || !"RS256".equals(header.get("alg")) || !"SGMP-DEV-AUTH".equals(header.get("typ"))) {
                throw new SecurityException();
            }

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            // The signed bytes are the encoded segments joined by a dot, not the decoded JSON.
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(decode(parts[2]))) return Grant.restricted("signature");

            JSONObject claims = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
            // Eleven claims means exactly the nine checked here plus iat and exp, so any extra
            // claim fails the scope check.
            if (claims.length() != 11
                    || integer(claims, "schema") != 1
                    || !"sgmp-development".equals(claims.get("aud"))
                    || !(claims.get("jti") instanceof String) || claims.getString("jti").isEmpty()
                    || !packageName.equals(claims.get("applicationId"))
                    || integer(claims, "versionCode") != versionCode
                    || !versionName.equals(claims.get("versionName"))
                    || !buildVariant.equals(claims.get("buildType"))
                    || !Boolean.TRUE.equals(claims.get("allowSuspiciousExecution"))
                    || !(claims.get("allowDisableSslPinning") instanceof Boolean)) {
                return Grant.restricted("scope");
            }

            long issued = integer(claims, "iat");
            long expires = integer(claims, "exp");
            // "exp" must lie after "iat" and now, and within MAX_VALIDITY_SECONDS of "iat"
            if (issued <= 0 || issued > nowSeconds
                    || expires <= 0 || expires <= nowSeconds || expires <= issued
                    || expires - issued > MAX_VALIDITY_SECONDS) {
                return Grant.restricted("validity");
            }
            // exp is in seconds and the Grant stores milliseconds, so an exp of 600 becomes
            // 600000.
            return new Grant(true, claims.getBoolean("allowDisableSslPinning"), expires * 1000L, "valid");
        } catch (Exception ignored) {
            return Grant.restricted("invalid");
        }
    }

    /**
     * Only values parsed as Integer or Long pass; a number like 1.0 or a quoted "1" throws, so the
     * token is reported invalid.
     */
    private static long integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new SecurityException();
        return ((Number) value).longValue();
    }

    // Strict base64url without padding: the value must re-encode to itself
    private static byte[] decode(String value) {
        // The pattern rejects empty input, padding and standard-alphabet characters such as + and
        // / before decoding.
        if (!value.matches("[A-Za-z0-9_-]+")) throw new SecurityException();
        byte[] bytes = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        if (!Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).equals(value)) {
            throw new SecurityException();
        }
        return bytes;
    }
}
