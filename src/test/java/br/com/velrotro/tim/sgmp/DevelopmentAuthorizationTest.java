/*
 * Checks that DevelopmentAuthorization.verify rejects tokens built to this app's format and claims
 * but signed with a key made by the test itself. claims() and signedToken() build a
 * header.claims.signature token; SgmpSecurityModuleTest also uses them. reason() verifies against
 * the same app id, version and build type as the claims, so only the format or the signature
 * decides the result. A well-formed token gives "signature", and broken ones give "invalid", which
 * shows that the format checks run before the signature check.
 */
package br.com.velrotro.tim.sgmp;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevelopmentAuthorizationTest {
    static final String HEADER = "{\"alg\":\"RS256\",\"typ\":\"SGMP-DEV-AUTH\"}";

    /** Claims that fit this app's release build; only the signature, made with a key of the test's own, keeps them out. */
    static JSONObject claims(String jti) throws Exception {
        // Epoch seconds, so the claims are valid now: for example, now 1000 gives iat 940 and exp
        // 4600.
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject()
                .put("schema", 1).put("aud", "sgmp-development").put("jti", jti)
                .put("applicationId", "br.com.velrotro.tim.sgmp").put("versionCode", 200002300L)
                .put("versionName", "2.0.23").put("buildType", "release")
                .put("allowSuspiciousExecution", true).put("allowDisableSslPinning", true)
                .put("iat", now - 60).put("exp", now + 3600);
    }

    /** header.claims.signature, signed with a freshly generated key, which is not the maker's. */
    static String signedToken(String header, JSONObject claims) throws Exception {
        // A new 2048-bit key on each call, so no token made here can carry the expected signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        String signed = encode(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // The signature covers the ASCII text of the first two segments joined by the dot, in JWS
        // style.
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + encode(signature.sign());
    }

    private static String encode(byte[] bytes) {
        // URL-safe Base64 with no '=' padding, so adding '=' makes a segment malformed.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String reason(String token) {
        return DevelopmentAuthorization.verify(token, "br.com.velrotro.tim.sgmp", 200002300L, "2.0.23", "release",
                System.currentTimeMillis() / 1000).reason;
    }

    @Test
    public void malformedTokensAreInvalidBeforeTheSignatureIsChecked() throws Exception {
        String token = signedToken(HEADER, claims("a"));
        // The baseline: a well-formed token fails only at the signature.
        assertEquals("signature", reason(token));

        String[] parts = token.split("\\.");
        // Each broken token below is still signed, so getting "invalid" instead of "signature"
        // proves the format check came first.
        assertEquals("padded segment", "invalid", reason(parts[0] + "=." + parts[1] + "." + parts[2]));
        String threeMembers = "{\"alg\":\"RS256\",\"typ\":\"SGMP-DEV-AUTH\",\"kid\":\"1\"}";
        assertEquals("third header member", "invalid", reason(signedToken(threeMembers, claims("a"))));
        // A jti of 8192 characters makes the claims segment alone longer than 8192 characters once
        // it is encoded.
        String tooLong = signedToken(HEADER, claims("a".repeat(8192)));
        assertEquals("over 8192 characters", "invalid", reason(tooLong));
    }
}
