/*
 * Holds an AES key for CBC mode with PKCS5 padding, built from a string, and encrypts or decrypts
 * whole byte arrays in one call. A static helper also hashes a string's UTF-8 bytes with MD5 and
 * returns them hex-encoded.
 */
package crypto;

import request.ApiRequest;
import request.HexEncoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    /**
     * Leaves both specs unset, so encrypt and decrypt fail and return null on an instance made
     * this way.
     */
    public AesCipher() {

    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes an unchecked exception, so md5 never returns a partial
            // result.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String md5(String input) {
        byte[] inputBytes = ApiRequest.toBytes(input, "UTF-8");
        byte[] digestValue = getDigest("MD5").digest(inputBytes);
        return HexEncoder.encode(digestValue);
    }

    public AesCipher(String keyString) {
        try {
            // getBytes uses the platform default charset, so non-ASCII key text can give different
            // bytes on different platforms. The ASCII text abc fills bytes 0 to 2 and leaves 3 to
            // 15 zero, and bytes past 16 are ignored.
            byte[] keyBytes = keyString.getBytes();
            // Key and IV are the key string's bytes, cut or zero-padded to 16
            byte[] key = new byte[16];
            for(int i = 0; i < keyBytes.length && i < key.length; i++)
                key[i] = keyBytes[i];

            keySpec = new SecretKeySpec(key, "AES");
            ivSpec = new IvParameterSpec(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(byte[] byteArray) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure is swallowed and shows up only as a null result, so callers must check
            // for null.
            return null;
        }
    }

    public byte[] decrypt(byte[] byteArray) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            // Wrong padding or a wrong key also ends here as null, not as an exception.
            return null;
        }
    }
}
