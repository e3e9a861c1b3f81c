/*
 * Capacitor plugin that gives the web layer an encrypted key-value store and HMAC-SHA256 signing
 * for a handshake. secureSet, secureGet and secureRemove keep values in one private
 * SharedPreferences file, encrypted with AES-GCM under a single AndroidKeyStore key that is
 * created on first use and shared by both encryption and decryption. signHandshake and
 * verifyHandshakeAck each derive an HMAC key by passing the SHA-256 of the app's signing
 * certificate to NativeVault.prepare, sign a joined payload, and wipe the key bytes afterwards.
 */
package id.ac.fenvitor.idss.mobile;

import text.Payload;

import com.getcapacitor.annotation.CapacitorPlugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import vault.NativeVault;

@CapacitorPlugin(name = "IdssSecurity")
public class IdssSecurityPlugin extends Plugin {

  private static final String VAULT_PREFS_NAME = "idss_secure_vault_v1";
  private static final String VAULT_KEY_ALIAS = "idss_mobile_secure_vault_v1";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int GCM_TAG_LENGTH_BITS = 128;
  /**
   * Stored values have the form v1:<Base64 IV>:<Base64 ciphertext>, and decryption rejects
   * anything lacking this prefix.
   */
  private static final String PAYLOAD_PREFIX = "v1:";

  private SharedPreferences getVaultPrefs() {
    return getContext().getSharedPreferences(VAULT_PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Synchronized so that two calls on this plugin cannot both find the alias missing and each
   * generate a key, one replacing the other.
   */
  private synchronized SecretKey getOrCreateVaultKey()
      throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
    // The AndroidKeyStore must be loaded, with no input stream, before any alias can be queried.
    keyStore.load(null);

    if (keyStore.containsAlias(VAULT_KEY_ALIAS)) {
      KeyStore.Entry entry = keyStore.getEntry(VAULT_KEY_ALIAS, null);
      if (entry instanceof KeyStore.SecretKeyEntry) {
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      }
      // An entry under the alias that is not a secret key cannot be used for AES, so it is deleted
      // and a new key is generated in its place.
      keyStore.deleteEntry(VAULT_KEY_ALIAS);
    }

    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
        VAULT_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build();

    keyGenerator.init(keySpec);
    return keyGenerator.generateKey();
  }

  private String encryptWithKeystore(String plainValue)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKey key = getOrCreateVaultKey();

    Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
    // No IV is passed here; the cipher creates one, which must be read back afterwards and stored
    // next to the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key);

    byte[] iv = cipher.getIV();
    // In GCM mode the authentication tag is appended to the returned ciphertext, so both are saved
    // together.
    byte[] encrypted = cipher.doFinal(plainValue.getBytes(StandardCharsets.UTF_8));

    String ivEncoded = Base64.encodeToString(iv, Base64.NO_WRAP);
    String ciphertextEncoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
    // The Base64 alphabet has no colon, so the first colon after the prefix always separates the
    // IV from the ciphertext.
    return PAYLOAD_PREFIX + ivEncoded + ":" + ciphertextEncoded;
  }

  private String decryptWithKeystore(String encryptedPayload)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (!encryptedPayload.startsWith(PAYLOAD_PREFIX)) {
      throw new IllegalArgumentException("Unsupported encrypted payload format");
    }

    String raw = encryptedPayload.substring(PAYLOAD_PREFIX.length());
    int separatorIndex = raw.indexOf(':');
    // Both parts must be non-empty: for v1::abc the separator sits at index 0, and for v1:abc: it
    // sits at the last index, so both are rejected.
    if (separatorIndex <= 0 || separatorIndex >= raw.length() - 1) {
      throw new IllegalArgumentException("Malformed encrypted payload");
    }

    byte[] iv = Base64.decode(raw.substring(0, separatorIndex), Base64.NO_WRAP);
    byte[] ciphertext = Base64.decode(raw.substring(separatorIndex + 1), Base64.NO_WRAP);

    SecretKey key = getOrCreateVaultKey();
    Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);

    // The tag length must match the one used at encryption, or the tag check fails.
    GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
    cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

    // doFinal checks the GCM tag; tampered data or data sealed under a different key throws
    // AEADBadTagException, a subclass of BadPaddingException.
    byte[] plainBytes = cipher.doFinal(ciphertext);
    return new String(plainBytes, StandardCharsets.UTF_8);
  }

  @PluginMethod
  public void secureSet(PluginCall call) {
    String key = call.getString("key", "");
    String value = call.getString("value", null);

    // Keys must be 1 to 128 characters and not only whitespace; an empty value is allowed, but a
    // missing one is not.
    if (key == null || key.trim().isEmpty() || key.length() > 128 || value == null) {
      call.reject("Invalid secure storage arguments");
      return;
    }

    try {
      String encrypted = encryptWithKeystore(value);
      // apply writes to disk in the background, so the call resolves before the write is
      // persisted.
      getVaultPrefs().edit().putString(key, encrypted).apply();
      call.resolve();
    } catch (Exception exception) {
      // Every failure, whether keystore, cipher or encoding, ends up in this one generic
      // rejection.
      call.reject("Failed to encrypt and store value");
    }
  }

  @PluginMethod
  public void secureGet(PluginCall call) {
    String key = call.getString("key", "");

    if (key == null || key.trim().isEmpty() || key.length() > 128) {
      call.reject("Invalid secure storage key");
      return;
    }

    SharedPreferences prefs = getVaultPrefs();
    String encrypted = prefs.getString(key, null);
    JSObject response = new JSObject();

    if (encrypted == null) {
      // JSONObject.NULL makes the response carry value: null, rather than leaving the field out.
      response.put("value", JSONObject.NULL);
      call.resolve(response);
      return;
    }

    try {
      String plain = decryptWithKeystore(encrypted);
      response.put("value", plain);
      call.resolve(response);
    } catch (IllegalArgumentException | BadPaddingException exception) {
      prefs.edit().remove(key).apply();
      response.put("value", JSONObject.NULL);
      call.resolve(response);
    } catch (Exception exception) {
      call.reject("Failed to read stored value");
    }
  }

  @PluginMethod
  public void secureRemove(PluginCall call) {
    String key = call.getString("key", "");

    if (key == null || key.trim().isEmpty() || key.length() > 128) {
      call.reject("Invalid secure storage key");
      return;
    }

    // Removing a key that is not stored changes nothing, and the call still resolves.
    getVaultPrefs().edit().remove(key).apply();
    call.resolve();
  }

  /**
   * Produces lowercase hex, 64 characters for the 32-byte HMAC-SHA256 output.
   */
  private static String computeHmacSha256Hex(byte[] keyBytes, String payload) throws InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
    byte[] signature = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));

    StringBuilder hex = new StringBuilder(signature.length * 2);
    for (byte current : signature) {
      // Masking with 0xff turns a byte such as -1 into 255, which is printed as ff.
      hex.append(String.format("%02x", current & 0xff));
    }
    return hex.toString();
  }

  /**
   * Returns the 32-byte SHA-256 digest of the first certificate in the signer list that is found.
   */
  private byte[] getSigningCertificateSha256() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    PackageManager packageManager = getContext().getPackageManager();
    String packageName = getContext().getPackageName();

    Signature[] signatures;
    // From API 28 signers come from SigningInfo; older versions use the signatures field of
    // PackageInfo.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
      SigningInfo signingInfo = packageInfo.signingInfo;
      if (signingInfo == null) {
        throw new IllegalStateException("Missing signingInfo");
      }

      // With several signers the current APK signers are used; with one signer the certificate
      // history is used instead.
      if (signingInfo.hasMultipleSigners()) {
        signatures = signingInfo.getApkContentsSigners();
      } else {
        signatures = signingInfo.getSigningCertificateHistory();
      }
    } else {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      signatures = packageInfo.signatures;
    }

    if (signatures == null || signatures.length == 0) {
      throw new IllegalStateException("No APK signature found");
    }

    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    return digest.digest(signatures[0].toByteArray());
  }

  @PluginMethod
  public void signHandshake(PluginCall call) {
    String clientId = call.getString("clientId", "");
    String deviceId = call.getString("deviceId", "");
    String timestamp = call.getString("timestamp", "");
    String nonce = call.getString("nonce", "");

    if (clientId.isEmpty() || deviceId.isEmpty() || timestamp.isEmpty() || nonce.isEmpty()) {
      call.reject("Missing required handshake parameters");
      return;
    }

    // Kept null until prepare succeeds, so the finally block wipes only key bytes that were
    // actually obtained.
    byte[] keyBytes = null;
    try {
      try {
        // The inner try rejects and returns on its own, while the outer finally still runs on this
        // path.
        keyBytes = NativeVault.prepare(getSigningCertificateSha256());
      } catch (Exception exception) {
        call.reject("Native handshake signing failed");
        return;
      }
      // An empty array from prepare is treated as a vault that has not been set up, not as a
      // usable key.
      if (keyBytes.length == 0) {
        call.reject("Native security vault is not initialized");
        return;
      }

      // The first element, HANDSHAKE, differs from the HANDSHAKE_ACK used in verification, which
      // keeps the two signed payloads apart.
      String payload = Payload.join(new CharSequence[]{"HANDSHAKE", clientId, deviceId, timestamp, nonce});
      String signature = computeHmacSha256Hex(keyBytes, payload);

      JSObject result = new JSObject();
      result.put("signature", signature);
      call.resolve(result);
    } catch (Exception exception) {
      call.reject("Native handshake signing failed");
    } finally {
      if (keyBytes != null) {
        // The derived key is overwritten with zeros on every exit path, including the early
        // returns above.
        Arrays.fill(keyBytes, (byte) 0);
      }
    }
  }

  @PluginMethod
  public void verifyHandshakeAck(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    String sessionKey = call.getString("sessionKey", "");
    String nonce = call.getString("nonce", "");
    String serverTime = call.getString("serverTime", "");
    String serverSignature = call.getString("serverSignature", "");

    if (sessionId.isEmpty() || sessionKey.isEmpty() || nonce.isEmpty() || serverTime.isEmpty() || serverSignature.isEmpty()) {
      call.reject("Missing required handshake verification parameters");
      return;
    }

    byte[] keyBytes = null;
    try {
      try {
        keyBytes = NativeVault.prepare(getSigningCertificateSha256());
      } catch (Exception exception) {
        call.reject("Native handshake verification failed");
        return;
      }
      if (keyBytes.length == 0) {
        call.reject("Native security vault is not initialized");
        return;
      }

      String payload = Payload.join(new CharSequence[]{"HANDSHAKE_ACK", sessionId, sessionKey, nonce, serverTime});
      String expected = computeHmacSha256Hex(keyBytes, payload);
      // The expected hex is lowercase, so trimming and lowercasing the incoming signature lets an
      // uppercase or padded copy still match.
      String normalizedIncoming = serverSignature.trim().toLowerCase();
      // MessageDigest.isEqual compares every byte instead of stopping at the first mismatch;
      // inputs of different lengths give false.
      boolean valid = MessageDigest.isEqual(
          expected.getBytes(StandardCharsets.UTF_8),
          normalizedIncoming.getBytes(StandardCharsets.UTF_8)
      );

      JSObject result = new JSObject();
      // A mismatch resolves with valid false; the call is rejected only when computing the
      // signature fails.
      result.put("valid", valid);
      call.resolve(result);
    } catch (Exception exception) {
      call.reject("Native handshake verification failed");
    } finally {
      if (keyBytes != null) {
        Arrays.fill(keyBytes, (byte) 0);
      }
    }
  }
}
