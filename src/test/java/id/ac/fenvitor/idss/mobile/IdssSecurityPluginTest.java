/*
 * Calls the IdssSecurity plugin through AppHost's bridge as the page would, then checks the
 * replies and the raw entries in the plugin's preferences file. It covers encrypted secure
 * storage, argument checks, deletion of unreadable entries, and handshake signing and verification
 * against an HMAC worked out here from the same secret and certificate. Each test starts a fresh
 * AppHost with the vault secret set and clears it afterwards.
 */
package id.ac.fenvitor.idss.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vault.NativeVault;

@RunWith(RobolectricTestRunner.class)
public class IdssSecurityPluginTest {
    private static final byte[] CERT = {1, 2, 3};
    private AppHost app;
    private SharedPreferences prefs;

    @Before
    public void start() {
        // A system property outlives the test, so clearSecret removes it;
        // signHandshakeSignsTheJoinedFields also clears it partway through.
        System.setProperty(NativeVault.SECRET_PROPERTY, "test-secret");
        app = new AppHost(CERT);
        // The file the plugin writes, opened here to read stored ciphertext and to plant raw
        // entries.
        prefs = app.activity.getSharedPreferences("idss_secure_vault_v1", Context.MODE_PRIVATE);
    }

    @After
    public void clearSecret() {
        System.clearProperty(NativeVault.SECRET_PROPERTY);
    }

    /**
     * Options come as name, value pairs, so call("secureGet", "key", "token") sends
     * {"key":"token"}; the result is the data on success and the error object otherwise, where
     * tests read "message".
     */
    private JSONObject call(String method, String... options) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < options.length; i += 2) {
            json.put(options[i], options[i + 1]);
        }
        JSONObject reply = app.call(method, json);
        return reply.getBoolean("success") ? reply.optJSONObject("data") : reply.getJSONObject("error");
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** The lowercase hex HMAC the other side computes over payload with the vault's key. */
    private static String expectedSignature(String payload) throws Exception {
        // Repeats NativeVault.prepare with the test secret over the SHA-256 of CERT, the
        // certificate AppHost installs.
        byte[] key = hmac("test-secret".getBytes(StandardCharsets.UTF_8), MessageDigest.getInstance("SHA-256").digest(CERT));
        // Signum 1 keeps the value positive and %064x pads to 64 digits, so leading zero bytes of
        // the MAC still show.
        return String.format("%064x", new BigInteger(1, hmac(key, payload.getBytes(StandardCharsets.UTF_8))));
    }

    private JSONObject sign(String deviceId) throws Exception {
        return call("signHandshake", "clientId", "c1", "deviceId", deviceId, "timestamp", "17", "nonce", "n1");
    }

    private JSONObject verify(String serverTime, String signature) throws Exception {
        // With no signature the pair becomes other: null, and JSONObject.put with a null value
        // stores nothing, so serverSignature is absent.
        return call("verifyHandshakeAck", "sessionId", "s1", "sessionKey", "k1", "nonce", "n1", "serverTime", serverTime,
                signature == null ? "other" : "serverSignature", signature);
    }

    @Test
    public void secureSetGetRemoveKeepValuesEncrypted() throws Exception {
        call("secureSet", "key", "token", "value", "s3cret");
        call("secureSet", "key", "empty", "value", "");
        assertEquals("s3cret", call("secureGet", "key", "token").getString("value"));
        assertEquals("", call("secureGet", "key", "empty").getString("value"));
        String stored = prefs.getString("token", "");
        // The entry is stored as v1 with two Base64 parts, and the plaintext never appears.
        assertTrue(stored.matches("v1:[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+") && !stored.contains("s3cret"));
        Security.removeProvider("AndroidKeyStore");
        // Without the keystore provider the read fails with an error yet leaves the entry, unlike
        // an entry that does not decrypt.
        assertTrue(call("secureGet", "key", "token").has("message") && prefs.contains("token"));

        call("secureRemove", "key", "token");
        assertTrue(call("secureGet", "key", "token").isNull("value"));
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void secureStorageRejectsBadKeysAndMissingValues() throws Exception {
        String tooLong = "k".repeat(129);
        // A blank key, a 129-character key and a missing value all get the same message.
        for (String[] options : new String[][]{{"key", " ", "value", "v"}, {"key", tooLong, "value", "v"}, {"key", "k"}}) {
            assertEquals("Invalid secure storage arguments", call("secureSet", options).getString("message"));
        }
        assertEquals("Invalid secure storage key", call("secureGet", "key", "").getString("message"));
        assertEquals("Invalid secure storage key", call("secureRemove", "key", tooLong).getString("message"));
    }

    @Test
    public void unreadableEntriesResolveNullAndAreDeleted() throws Exception {
        // plain lacks the v1 shape; forged has it but cannot decrypt under the stored key.
        prefs.edit().putString("plain", "s3cret").putString("forged", "v1:AAAAAAAAAAAAAAAA:AAAA").commit();
        for (String key : new String[]{"plain", "forged"}) {
            assertTrue(call("secureGet", "key", key).isNull("value"));
            assertFalse(prefs.contains(key));
        }
    }

    @Test
    public void signHandshakeSignsTheJoinedFields() throws Exception {
        String signature = sign("d1").getString("signature");
        // Fields are joined in the order clientId, deviceId, timestamp, nonce after the HANDSHAKE
        // tag.
        assertEquals(expectedSignature("HANDSHAKE|c1|d1|17|n1"), signature);
        assertNotEquals(signature, sign("d2").getString("signature"));
        // An empty deviceId counts as missing.
        assertEquals("Missing required handshake parameters", sign("").getString("message"));
        System.clearProperty(NativeVault.SECRET_PROPERTY);
        // With no secret the vault gives an empty key, and signing reports an error instead.
        assertEquals("Native security vault is not initialized", sign("d1").getString("message"));
    }

    @Test
    public void verifyHandshakeAckChecksTheServerSignature() throws Exception {
        // The acknowledgement joins sessionId, sessionKey, nonce and serverTime after
        // HANDSHAKE_ACK.
        String good = expectedSignature("HANDSHAKE_ACK|s1|k1|n1|99");
        assertTrue(verify("99", good).getBoolean("valid"));
        // Surrounding spaces and uppercase hex still match.
        assertTrue(verify("99", " " + good.toUpperCase() + " ").getBoolean("valid"));
        // A changed serverTime gives valid false, not an error.
        assertFalse(verify("98", good).getBoolean("valid"));
        assertEquals("Missing required handshake verification parameters", verify("99", null).getString("message"));
    }
}
