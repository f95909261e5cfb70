package io.evnera.communicator.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The class to encrypt or decrypt the message
 */
public class AesCipher {

    /**
     * Encrypt message with symmetric key algorism
     *
     * @param message a message to encrypt
     * @param key a SDK key
     * @return result to encrypt message
     */
    public static String encrypt(String message, String key) {
        String s = null;
        try {
            SecretKeySpec keySpec = buildKey(key);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] b = cipher.doFinal(message.getBytes("UTF-8"));
            s = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Build a symmetric key for encrypting or decrypting
     *
     * @param keyString a SDK key
     * @return a symmetric key
     */

    private static SecretKeySpec buildKey(String keyString){
        SecretKeySpec keySpec = null;
        try {
            byte[] key = (keyString).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key,  16);
            keySpec = new SecretKeySpec(key, "AES");
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keySpec;
    }

    /**
     * Decrypt the encrypted message with symmetric key algorism
     *
     * @param message a encrypted message
     * @param key a SDK key
     * @return result to decrypt message
     */

    public static String decrypt(String message, String key){
        String s = null;
        try {
            SecretKeySpec keySpec = buildKey(key);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] b = cipher.doFinal(Base64.decode(message, Base64.DEFAULT));
            s = new String(b);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException
                | IllegalBlockSizeException | InvalidKeyException e) {
            e.printStackTrace();
        }

        return s;
    }
}
