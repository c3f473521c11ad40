package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the licensing library's (not served) AES obfuscator: AES-CBC with a key derived
 * (PBKDF2) from the salt, the package name and the device id, so stored values only read back on
 * the same install and device, and only under the key they were stored for.
 */
public class AESObfuscator implements Obfuscator
{
    private static final byte[] IV = new byte[16];
    private static final String HEADER = "com.android.vending.licensing.AESObfuscator-1|";

    private final SecretKeySpec mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, mKey, new IvParameterSpec(IV));
        return cipher;
    }

    @Override
    public String obfuscate(String original, String key)
    {
        if (original == null)
            return null;
        try
        {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException
    {
        if (obfuscated == null)
            return null;
        String plain;
        try
        {
            plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            throw new ValidationException(e.getMessage());
        }
        if (!plain.startsWith(HEADER + key))
            throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
        return plain.substring(HEADER.length() + key.length());
    }
}
