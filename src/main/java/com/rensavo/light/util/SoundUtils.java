package com.rensavo.light.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class SoundUtils
{

    /**
     * Stays null until loadAlgorithm() runs, and decryptBytes() needs it set, so loadAlgorithm()
     * must be called before any decryptHex().
     */
    private static String cipherAlgorithm;

    public static final String cipherKey;
    public static final String auxValueA;
    public static final String auxValueB;
    public static final String auxValueC;
    public static final String auxValueD;
    static byte[] keyBytes;

    /**
     * Runs once, on first use of the class. The library has to be loaded before any native method
     * is called, or the call throws UnsatisfiedLinkError.
     */
    static
    {
        // The values below come from the native library
        System.loadLibrary("soundLib");

        cipherKey = soundVolume15();
        auxValueA = soundVolume20();
        auxValueB = soundVolume29();
        auxValueC = soundVolume33();
        auxValueD = soundVolume42();

        // getBytes() uses the platform default charset. The key length must suit the algorithm, or
        // cipher.init() throws InvalidKeyException.
        keyBytes = cipherKey.getBytes();
    }


    public static native String soundVolume15();

    public static native String soundVolume20();

    public static native String soundVolume29();

    public static native String soundVolume33();

    public static native String soundVolume39();

    public static native String soundVolume42();

    /**
     * Converts the hex input to bytes and decrypts them with the key and
     * algorithm taken from the native library.
     */
    public static String decryptHex(String hexInput) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // An odd trailing character is dropped and non-hex characters throw NumberFormatException.
        byte[] encryptedBytes = hexToBytes(hexInput);

        byte[] decryptedString = decryptBytes(encryptedBytes);
        return new String(decryptedString);
    }

    private static byte[] decryptBytes(byte[] encryptedBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec localSecretKeySpec = new SecretKeySpec(keyBytes, cipherAlgorithm);
        // A new Cipher is built on every call, so no cipher state is shared between calls or
        // threads.
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        cipher.init(Cipher.DECRYPT_MODE, localSecretKeySpec);

        // Decrypt the string
        byte[] decrypted = cipher.doFinal(encryptedBytes);
        return decrypted;
    }

    /**
     * Needs soundVolume39() to return at least 4 characters, or substring throws. Four Base64
     * characters decode to at most 3 bytes.
     */
    public static void loadAlgorithm()
    {
        // The algorithm name is the Base64 decoding of the first 4 characters of the native value
        byte[] algorithmBytes = Base64.decode(soundVolume39().substring(0, 4),
                Base64.DEFAULT);


        try
        {
            // Convert the bytes to a string using UTF-8
            cipherAlgorithm = new String(algorithmBytes, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            // On failure cipherAlgorithm keeps its previous value, which is null if this is the
            // first call.
            e.printStackTrace();
        }
    }

    /**
     * Converts each pair of hex characters to one byte; a trailing odd character is ignored.
     */
    public static byte[] hexToBytes(String data)
    {
        // For example, "0aff1" gives len 2 and the bytes {10, -1}: "ff" parses to 255, and
        // byteValue() wraps it to -1. An empty string gives an empty array.
        int len = data.length() / 2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++)
        {
            result[i] = Integer.valueOf(data.substring(2 * i, 2 * i + 2), 16)
                    .byteValue();
        }

        return result;
    }

}
