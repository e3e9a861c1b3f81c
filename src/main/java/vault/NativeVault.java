package vault;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives the handshake's HMAC key, bound to the APK's signing certificate. The vault's secret is
 * provisioned through the system property {@value #SECRET_PROPERTY}; it is never in the source.
 */
public final class NativeVault {
    public static final String SECRET_PROPERTY = "idss.vault.secret";

    private NativeVault() {
    }

    /**
     * Returns HMAC-SHA256(secret, signingCertSha256) as a new array the caller wipes, or an empty
     * array when no secret is provisioned (the vault is not initialized).
     */
    public static byte[] prepare(byte[] signingCertSha256) throws GeneralSecurityException {
        String secret = System.getProperty(SECRET_PROPERTY, "");
        if (secret.isEmpty()) {
            return new byte[0];
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(signingCertSha256);
    }
}
