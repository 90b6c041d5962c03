/*
 * Seals text with AES-GCM under one static key and opens it again. encrypt draws a fresh IV, puts
 * it before the ciphertext and tag, and Base64url-encodes the whole; decrypt splits that same
 * layout apart. The two methods work only as a pair, and they must agree on the IV length, the tag
 * size and the key.
 */
package zaltatia.entry.lib.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 描述:与统一登录网关共用的对称加密（sendData、biz、e Cookie）。
 * AES-GCM，随机 IV 在密文之前，整体为不带填充的 URL 安全 Base64，可原样通过 URL 解码和 Cookie。
 */
public class EntrySecurityUtil {

    /**
     * AES accepts only 16, 24 or 32 key bytes. Changing this value makes every string sealed under
     * the old key decrypt to null.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("zaltatia.entry.k".getBytes(StandardCharsets.UTF_8), "AES");

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * decrypt treats exactly this many leading bytes as the IV, so both methods rely on this one
     * constant.
     */
    private static final int IV_LENGTH = 12;

    /**
     * doFinal appends the full 16-byte tag after the ciphertext. On decrypt, a change to any byte
     * makes doFinal throw.
     */
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String plain) {
        byte[] iv = new byte[IV_LENGTH];
        // Each call gets a new IV, so sealing the same text twice gives different strings. GCM
        // must never reuse an IV under one key.
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For example, a 14-byte plaintext gives 12 + 14 + 16 = 42 bytes, which encode to
            // exactly 56 unpadded characters.
            byte[] all = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
        } catch (GeneralSecurityException e) {
            // These exceptions come from cipher setup, not from the input, so they are rethrown
            // unchecked rather than turned into null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解密，null、空串或无法解密的内容返回 null
     */
    public static String decrypt(String sealed) {
        if (StringUtil.isEmpty(sealed)) {
            return null;
        }
        try {
            // Text that is not Base64url makes the decoder throw IllegalArgumentException, which
            // the catch below turns into null.
            byte[] all = Base64.getUrlDecoder().decode(sealed);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Decoded input shorter than 12 bytes also makes GCMParameterSpec throw
            // IllegalArgumentException, so it yields null as well.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
            // doFinal checks the tag before returning any text. A mismatch raises
            // AEADBadTagException, a GeneralSecurityException, so the result is null.
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
