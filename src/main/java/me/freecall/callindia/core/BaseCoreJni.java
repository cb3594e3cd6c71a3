package me.freecall.callindia.core;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The body cipher of the API, both ways: AES-128/CBC with a random IV in front of the data. The
 * key is the SHA-256 of the app secret and the given bytes (the request's timestamp, or the
 * reply's Authorization header).
 */
public class BaseCoreJni {
    private static final byte[] SECRET = "app.v2.body.key".getBytes(StandardCharsets.UTF_8);

    /** Encrypts a JSON body; null when the platform lacks the cipher. */
    public static byte[] ged2(Context context, byte[] json, byte[] key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(json);
            byte[] out = Arrays.copyOf(iv, 16 + data.length);
            System.arraycopy(data, 0, out, 16, data.length);
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Decrypts a body made by ged2 with the same key; "" when it does not decrypt. */
    public static String gdd2j(Context context, byte[] body, byte[] key) {
        if (body == null || body.length < 32) {
            return "";
        }
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(body, 16))
                    .doFinal(body, 16, body.length - 16);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(SECRET);
        byte[] hash = digest.digest(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
